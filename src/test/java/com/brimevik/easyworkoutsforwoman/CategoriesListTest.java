/*
 * Robolectric tests that start CategoriesList from the package's launch intent and check four
 * things: its list rows, the Workout intent that a row tap sends, the English fallback for another
 * locale, and icon corner rounding. The launch helper first confirms that the launcher entry is
 * CategoriesList and then builds the activity. The list helper forces the ListView to create its
 * rows so that getChildAt returns them. The French test relies on restoreLocale to reset the
 * default afterwards.
 */
package com.brimevik.easyworkoutsforwoman;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives Bitmaps real pixels, so the getPixel checks read what was actually
 * drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CategoriesListTest {
    /**
     * JUnit builds a new instance for each test, so this captures the default before that test
     * body changes it.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    private CategoriesList launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.brimevik.easyworkoutsforwoman");
        assertEquals(CategoriesList.class.getName(), launcher.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the list is filled before
        // the activity is returned.
        return Robolectric.buildActivity(CategoriesList.class, launcher).setup().get();
    }

    private ListView list(CategoriesList activity) {
        ListView listView = activity.findViewById(R.id.listview);
        // Without a layout pass the ListView has no child views; populateItems creates them from
        // its adapter.
        shadowOf(listView).populateItems();
        return listView;
    }

    @Test
    public void startShowsTitleAndOneRoundedRowPerCategory() {
        CategoriesList activity = launch();
        assertEquals("Easy Workouts", activity.getActionBar().getTitle());
        ListView listView = list(activity);
        assertEquals(2, listView.getChildCount());
        assertEquals("Legs and glutes", ((TextView) listView.getChildAt(0).findViewById(R.id.firstLine)).getText());
        assertEquals("Arms and abs", ((TextView) listView.getChildAt(1).findViewById(R.id.firstLine)).getText());
        Bitmap icon = ((BitmapDrawable) ((ImageView) listView.getChildAt(0).findViewById(R.id.icon)).getDrawable()).getBitmap();
        // A transparent corner with the accent colour at the centre shows the icon was rounded
        // rather than just drawn.
        assertEquals(Color.TRANSPARENT, icon.getPixel(0, 0));
        assertEquals(0xFFE91E63, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
    }

    @Test
    public void tappingARowOpensWorkoutWithItsCategoryFile() {
        CategoriesList activity = launch();
        // Position 1 is the second row, and the expected name ends in 2_, so file numbering starts
        // at 1 while positions start at 0.
        shadowOf(list(activity)).performItemClick(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Workout.class.getName(), started.getComponent().getClassName());
        assertEquals("category_items_2_", started.getStringExtra("filename"));
    }

    @Test
    public void localeWithoutItsOwnFileFallsBackToEnglish() {
        Locale.setDefault(Locale.FRENCH);
        ListView listView = list(launch());
        assertEquals(2, listView.getChildCount());
        assertEquals("Legs and glutes", ((TextView) listView.getChildAt(0).findViewById(R.id.firstLine)).getText());
    }

    @Test
    public void roundingClearsTheCornersAndKeepsTheRest() {
        Bitmap square = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.BLUE);
        Bitmap rounded = CategoriesList.getRoundedCornerBitmap(square);
        // (0,0) and (799,799) are opposite corners of the 800x800 bitmap, while (400,0), the
        // middle of the top edge, must stay blue, so the corner radius is under 400.
        assertEquals(Color.TRANSPARENT, rounded.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, rounded.getPixel(799, 799));
        assertEquals(Color.BLUE, rounded.getPixel(400, 400));
        assertEquals(Color.BLUE, rounded.getPixel(400, 0));
    }
}

/*
 * Lists the workout categories read from a JSON asset in the device language and opens the workout
 * screen for the category the user taps. onCreate fills the shared categories list before it sets
 * the adapter, because the adapter's getCount and getView read that list directly and the click
 * handler indexes it by row position. Each row shows the category name and, when a drawable named
 * after the category's ident exists, that image cut to rounded corners. The tapped category's
 * ident becomes a file name prefix, which Workout completes with a language code.
 */
package com.brimevik.easyworkoutsforwoman;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesList extends AppCompatActivity {
    public ItemsListAdapter adapter;
    private ListView listview;
    /**
     * Category objects in asset order; list row i shows element i and opens element i when tapped.
     */
    private ArrayList<JSONObject> categories;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_list);

        Toolbar myToolbar;
        myToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(myToolbar);

        // Runs before the list gets its adapter, so getCount already sees the loaded categories.
        parceJsonListData();

        // The title goes on the action bar just installed from the toolbar; if the bar is null,
        // the exception is caught and printed and the screen still loads.
        try {
            getSupportActionBar().setTitle(R.string.toolbar_title);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        listview = findViewById(R.id.listview);
        listview.setAdapter(new ItemsListAdapter(this));

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject object = categories.get(position);
                    Log.e("JSON OBJECT", object.toString());
                    Intent intent = new Intent(view.getContext(), Workout.class);
                    // Only a prefix is passed: ident 3 gives "category_items_3_", and Workout
                    // appends a language code and ".json" to it.
                    intent.putExtra("filename", "category_items_" + object.getInt("ident") + "_");
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void parceJsonListData() {
        categories = new ArrayList<JSONObject>();
        // English is the fallback used whenever no asset exists for the device language.
        String filename = "categories_en.json";
        try {
            // The asset root is searched for an exact name: language "de" picks
            // "categories_de.json" when that file exists, otherwise "categories_en.json" stays.
            if (Arrays.asList(getAssets().list("")).contains("categories_" + Locale.getDefault().getLanguage() + ".json")) {
                filename = "categories_" + Locale.getDefault().getLanguage() + ".json";
            }
            InputStream is = getAssets().open(filename);
            JSONObject jsonObject = Utils.parseJSONFile(is);
            // Without a "categories" key the list stays empty and the screen shows no rows; a
            // missing asset or malformed JSON ends in the catch below, keeping any entries already
            // added.
            if (jsonObject.has("categories")) {
                JSONArray jsonArray = jsonObject.getJSONArray("categories");
                Log.e("JSON ITEMS 2", jsonObject.toString());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject categoryData = jsonArray.getJSONObject(i);
                    categories.add(categoryData);
                }
            }
            Log.e("JSON OBJECTS CAT:", categories.toString());
        } catch (Exception e) {
            Log.e("JSON ERROR", e.getLocalizedMessage());
        }
    }

    /**
     * Returns a new ARGB bitmap of the same size that holds the source image only inside a rounded
     * rectangle; the source bitmap is not drawn on.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // The colour only marks the mask area; with SRC_IN below, the result keeps the source
        // pixels, so this colour never shows.
        final int color = 0xffff9900;
        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        // A fixed 200-pixel corner radius: a 400 x 400 icon comes out as a full circle, while
        // larger icons keep straight edges between the curves.
        final float roundPx = 200;

        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent, so everything outside the rounded shape
        // stays see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps the bitmap drawn next only where the rounded shape was painted, which cuts
        // off the corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    public class ItemsListAdapter extends BaseAdapter {

        private Context context;

        public ItemsListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout rowLayout = null;
            try {
                JSONObject object = categories.get(position);
                Log.e("JSON OBJECT", object.toString());

                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // A recycled row from the ListView is reused as it is, so only the text and icon
                // below are set again.
                if (convertView == null) {
                    rowLayout = (LinearLayout) inflater.inflate(R.layout.list_item, null);
                } else
                    rowLayout = (LinearLayout) convertView;
                TextView firstLine = rowLayout.findViewById(R.id.firstLine);
                ImageView icon = rowLayout.findViewById(R.id.icon);

                // The drawable is found by name, for example ident 3 looks up "cat_3_icon";
                // getIdentifier returns 0 when no such drawable exists, and then the icon is not
                // set.
                int resId = getResources().getIdentifier("cat_" + object.getInt("ident") + "_icon", "drawable", context.getPackageName());

                if (resId > 0) {
                    Bitmap bm = getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(), resId));
                    icon.setImageBitmap(bm);
                }
                firstLine.setText(object.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return rowLayout;
        }

    }
}

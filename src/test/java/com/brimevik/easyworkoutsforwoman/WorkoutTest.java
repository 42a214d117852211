package com.brimevik.easyworkoutsforwoman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkoutTest {
    /**
     * Must match the description of the first step in category_items_1_.
     */
    private static final String SQUATS = "Stand with your feet apart, bend your knees and lower your hips, then stand up again.";
    /**
     * AsyncTask work waits here until idle() runs it, so each test decides when background loading
     * lands.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private final List<MediaPlayer> players = new ArrayList<>();
    private final Locale defaultLocale = Locale.getDefault();
    private ActivityController<Workout> controller;
    private Workout workout;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Every data source reports 1000 ms with no preparation delay, so a player can be made for
        // any raw file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps every player created so player(raw) can look it up later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
    }

    @After
    public void tearDown() {
        // Uses the controller set by start, so every test must call start.
        controller.pause();
        Locale.setDefault(defaultLocale);
    }

    /** Opens the workout as CategoriesList does and lets its real timer tick, then ticks by hand. */
    private void start(String filename) throws Exception {
        controller = Robolectric.buildActivity(Workout.class, new Intent().putExtra("filename", filename)).setup();
        workout = controller.get();
        // The timer is cancelled only after the first step has loaded. From then on, phases
        // advance only through tick().
        waitFor(() -> text(R.id.name).length() > 0);
        cancelTimer();
    }

    private void cancelTimer() throws Exception {
        // Reads the private field by name. Renaming it in Workout breaks these tests.
        Field timer = Workout.class.getDeclaredField("timer");
        timer.setAccessible(true);
        ((Timer) timer.get(workout)).cancel();
        idle();
    }

    private void idle() {
        // Background results are posted to the main looper, so the executor has to run before the
        // looper idles.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 seconds, before failing.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void tick() {
        // Does what one timer tick would do.
        workout.animateContent();
        idle();
    }

    /** Ticks until the ring shows the given second of the phase. */
    private void tickTo(int second) {
        // Always ticks at least once, so asking for the second already shown waits a full cycle.
        // It loops forever if that second never appears.
        do {
            tick();
        } while (ring().duration != second);
    }

    private Ring ring() {
        return workout.findViewById(R.id.timerIndicator);
    }

    private String text(int id) {
        return ((TextView) workout.findViewById(id)).getText().toString();
    }

    private Fragment fragment() {
        return workout.getFragmentManager().findFragmentById(R.id.container);
    }

    private int shownColor() {
        Drawable drawable = ((ImageView) fragment().getView().findViewById(R.id.img)).getDrawable();
        // Gives 0 when the step has no bitmap image.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0) : 0;
    }

    /** Plays the text-to-speech engine's part: it reports that it is ready. */
    private String spokenAfterInit() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Speech starts only once init succeeds. This returns null when nothing was spoken.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts.getLastSpokenText();
    }

    private MediaPlayer player(int raw) {
        DataSource source = DataSource.toDataSource("android.resource://" + workout.getPackageName() + "/" + raw);
        MediaPlayer found = null;
        // Keeps the last match, so a player made again for the same file wins. Returns null if
        // none was made.
        for (MediaPlayer player : players) {
            if (source.equals(shadowOf(player).getDataSource())) {
                found = player;
            }
        }
        return found;
    }

    @Test
    public void workoutRunsThroughBothPhasesOfEachStepToTheFinish() throws Exception {
        start("category_items_1_");
        assertEquals("Squats", text(R.id.name));
        assertEquals("1 / 2", text(R.id.steps_counter));
        assertTrue(fragment() instanceof WorkoutFragmentStart);
        assertEquals(0xFFF44336, shownColor());
        assertEquals(SQUATS, text(R.id.description));
        assertEquals("Squats", spokenAfterInit());
        // The start phase counts to 10 and ends with the arc full.
        tickTo(10);
        assertEquals(360, ring().arcAngle, 0);

        tick();
        assertTrue(fragment() instanceof WorkoutFragment);
        assertEquals(SQUATS, spokenAfterInit());
        assertTrue(player(R.raw.m2).isPlaying());
        waitFor(() -> shownColor() == 0xFFF44336);
        waitFor(() -> shownColor() == 0xFFFFC107);
        tick();
        // One second of a 30-second phase is 360 / 30 = 12 degrees.
        assertEquals(12, ring().arcAngle, 0);
        assertTrue(player(R.raw.m1).isPlaying());
        assertTrue(player(R.raw.m1).isLooping());
        assertNull(player(R.raw.m3));
        // The looping music is released at second 28, and the closing sound starts on the next
        // tick.
        tickTo(28);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(R.raw.m1)).getState());
        tick();
        assertTrue(player(R.raw.m3).isPlaying());

        tickTo(0);
        assertEquals("Lunges", text(R.id.name));
        assertEquals("2 / 2", text(R.id.steps_counter));
        assertTrue(fragment() instanceof WorkoutFragmentStart);
        tickTo(10);
        tickTo(30);
        assertTrue(fragment() instanceof WorkoutFragmentFinish);
        assertEquals(workout.getString(R.string.workout_finished), ((TextView) fragment().getView()).getText());
        assertEquals(View.INVISIBLE, ring().getVisibility());
        // After the finish, a pause and resume must not start the run again. The sleep gives a
        // restarted timer time to tick.
        controller.pause().resume();
        Thread.sleep(200);
        idle();
        assertTrue(fragment() instanceof WorkoutFragmentFinish);
    }

    @Test
    public void stepsFallBackToEnglishAndStepsWithMissingFieldsLeaveTheRunGoing() throws Exception {
        Locale.setDefault(Locale.FRENCH);
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
        start("category_items_2_");
        assertEquals("Push-ups", text(R.id.name));
        tickTo(10);
        tickTo(30);

        tickTo(10);
        tick();
        assertEquals("Crunches", text(R.id.name));
        waitFor(() -> shownColor() == 0xFFFF5722);
        waitFor(() -> shownColor() == 0xFF795548);
        tickTo(30);

        tickTo(0);
        assertEquals("Rest", text(R.id.name));
        assertEquals("3 / 3", text(R.id.steps_counter));
        // "Rest" has no description or image, so the text is empty and no bitmap is shown.
        assertEquals("", text(R.id.description));
        assertEquals(0, shownColor());
        assertEquals("Rest", spokenAfterInit());
        tickTo(10);
        tick();
        assertTrue(fragment() instanceof WorkoutFragment);
        // With no description, nothing is spoken in the exercise phase.
        assertNull(spokenAfterInit());
        tickTo(30);
        assertTrue(fragment() instanceof WorkoutFragmentFinish);
    }

    @Test
    public void nextSkipsToTheNextStepAndIsHiddenOnTheLast() throws Exception {
        start("category_items_1_");
        tickTo(10);
        tickTo(1);
        MediaPlayer music = player(R.raw.m1);
        assertTrue(music.isPlaying());
        View next = workout.findViewById(R.id.next);
        next.performClick();
        idle();
        // Skipping releases the music that was playing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        assertEquals("Lunges", text(R.id.name));
        assertEquals("2 / 2", text(R.id.steps_counter));
        Fragment lastStep = fragment();
        assertTrue(lastStep instanceof WorkoutFragmentStart);
        assertEquals(View.INVISIBLE, next.getVisibility());
        // On the last step the button is hidden and a click leaves the same fragment.
        next.performClick();
        idle();
        assertSame(lastStep, fragment());
    }

    @Test
    public void tappingTheRingPausesAndResumesTicksFramesMusicAndSpeech() throws Exception {
        start("category_items_1_");
        spokenAfterInit();
        Ring ring = ring();
        ShadowTextToSpeech nameSpeech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        ring.performClick();
        // Resuming speaks the step name again.
        nameSpeech.clearLastSpokenText();
        ring.performClick();
        assertEquals("Squats", nameSpeech.getLastSpokenText());
        // The resume started a real timer, which is cancelled again so ticking stays by hand.
        cancelTimer();
        tickTo(10);
        tickTo(1);
        spokenAfterInit();
        // A pause and resume lets the real timer advance the ring again.
        ring.performClick();
        ring.performClick();
        int running = ring.duration;
        waitFor(() -> ring.duration > running);

        ring.performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(R.raw.m1)).getState());
        int paused = ring.duration;
        int frame = shownColor();
        // For 1.5 seconds, neither the count nor the shown frame may change.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            idle();
            assertEquals(paused, ring.duration);
            assertEquals(frame, shownColor());
        }

        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.clearLastSpokenText();
        ring.performClick();
        // Resuming restarts the count, the frames and the music, and speaks the description again.
        waitFor(() -> ring.duration > paused && shownColor() != frame);
        assertTrue(player(R.raw.m1).isPlaying());
        assertEquals(SQUATS, tts.getLastSpokenText());

        ring.performClick();
        // A lifecycle pause and resume clears a pause made by tapping, so the ring runs again.
        controller.pause().resume();
        int back = ring.duration;
        waitFor(() -> ring.duration > back);
        ring.performClick();
        int stopped = ring.duration;
        Thread.sleep(1500);
        idle();
        assertEquals(stopped, ring.duration);
        // Next still works while the run is paused.
        workout.findViewById(R.id.next).performClick();
        idle();
        assertEquals("Lunges", text(R.id.name));
    }
}

/*
 * Runs a timed workout over the steps of one category, giving each step a 10-second pause phase
 * followed by a 30-second action phase. A java.util.Timer ticks once a second, and each tick is
 * posted to the UI thread and handled by animateContent, which advances the shared currentStep,
 * currentSecond and fragmentType and swaps the fragment in the container. Those fragments read the
 * step they show through getCurrentStepData when their views are built. Sounds are started from
 * AsyncTasks: a looping track during the action and one-shot cues at its start and end. onPause
 * and onResume stop and recreate the timer and music; tapping the ring calls them directly to
 * pause, and the next button skips ahead.
 */
package com.brimevik.easyworkoutsforwoman;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Workout extends AppCompatActivity implements View.OnClickListener {
    /**
     * The ring that draws elapsed time as an arc; tapping it pauses or resumes the workout.
     */
    ArcAngleAnimation animation;
    private Ring arcView;
    /**
     * Phase of the current step: 0 is the pause phase, 1 is the action phase.
     */
    private int fragmentType;
    private TextView nameView;
    private ImageView nextButton;
    private TextView stepsCounterView;
    private Timer timer;
    /**
     * Index into items of the step being shown; it goes back to 0 after the last step finishes.
     */
    private int currentStep;
    /**
     * Ticks counted within the current phase; it resets to 0 when the phase changes.
     */
    private int currentSecond;
    private ArrayList<JSONObject> items;
    private boolean soundStatus = true;
    /**
     * True while the looping action track should play; onPause leaves it true so that onResume
     * starts the track again.
     */
    private boolean bgSoundStatus = false;
    private BackgroundSound bgSound;
    /**
     * Length of each phase in seconds; animateContent changes phase when currentSecond passes
     * these values.
     */
    private final int pauseDuration = 10;
    private final int actionDuration = 30;
    private boolean isPause = false;
    /**
     * Releases a one-shot cue player once it has played.
     */
    private final MediaPlayer.OnCompletionListener releaseOnCompletion = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            player.release();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A prefix such as "category_items_3_" set by CategoriesList; the language code and
        // ".json" are added while parsing.
        String filename = getIntent().getStringExtra("filename");
        parceJsonListData(filename);

        nameView = findViewById(R.id.name);
        stepsCounterView = findViewById(R.id.steps_counter);

        arcView = findViewById(R.id.timerIndicator);
        arcView.setOnClickListener(this);

        nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(this);
    }

    public void parceJsonListData(String filename) {
        items = new ArrayList<JSONObject>();
        try {
            String fileToParce = filename;
            // Same fallback as the category list: language "fr" opens "category_items_3_fr.json"
            // when present, otherwise "category_items_3_en.json".
            if (Arrays.asList(getAssets().list("")).contains(filename + Locale.getDefault().getLanguage() + ".json")) {
                fileToParce += Locale.getDefault().getLanguage() + ".json";
            } else {
                fileToParce += "en.json";
            }
            InputStream is = getAssets().open(fileToParce);
            JSONObject jsonObject = Utils.parseJSONFile(is);
            // Without an "items" key the list stays empty, and onResume then never starts the
            // timer.
            if (jsonObject.has("items")) {
                JSONArray jsonArray = jsonObject.getJSONArray("items");
                Log.e("JSON ITEMS 2", jsonObject.toString());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject stepData = jsonArray.getJSONObject(i);
                    items.add(stepData);
                }
            }
            Log.e("JSON OBJECTS CAT:", items.toString());
        } catch (Exception e) {
            Log.e("JSON ERROR", e.getLocalizedMessage());
        }
    }

    public void old_animateStepContent() {
    }


    public void animateContent() {
        try {
            // Pause phase: the ring fills over the 10 seconds while the start fragment previews
            // the step.
            if (fragmentType == 0) { //pause
                arcView.setDuration(currentSecond);
                // 36 degrees per second, so the ring is full at second 10 (10 x 36 = 360).
                arcView.setArcAngle(currentSecond * 36);
                arcView.invalidate();
                arcView.requestLayout();
                // The first tick of a pause sets up the step: counter, name and the start
                // fragment.
                if (currentSecond == 0) {
                    if (currentStep < items.size()) {
                        JSONObject item = getCurrentStepData();
                        // The counter is 1-based: index 2 of 5 steps shows "3 / 5".
                        stepsCounterView.setText(String.valueOf(currentStep + 1) + " / " + String.valueOf(items.size()));
                        try {
                            if (item.has("name")) {
                                nameView.setText(item.getString("name"));
                            }
                        } catch (Exception e) {
                            Log.e("JSON ERROR", e.getLocalizedMessage());
                        }
                        Fragment stepDetails = new WorkoutFragmentStart();
                        getFragmentManager().beginTransaction().setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right).replace(R.id.container, stepDetails).commit();
                    }
                    // On the last step the next button is hidden and unhooked, as there is no step
                    // to skip to.
                    if (currentStep == items.size() - 1) {
                        nextButton.setOnClickListener(null);
                        nextButton.setVisibility(View.INVISIBLE);
                    }
                    currentSecond++;
                } else {
                    currentSecond++;
                    // currentSecond has just been incremented, so the phase ends once the tick for
                    // second 10 has been handled: ticks 0 to 10 make up the pause, then the action
                    // starts from 0.
                    if (currentSecond - 1 == pauseDuration) {
                        currentSecond = 0;
                        fragmentType = 1;
                    }
                }
            } else {
                arcView.setDuration(currentSecond);
                // 12 degrees per second, so the ring is full at second 30 (30 x 12 = 360).
                arcView.setArcAngle(currentSecond * 12);
                arcView.invalidate();
                arcView.requestLayout();

                // The first tick of an action shows the animated step fragment and plays the start
                // cue.
                if (currentSecond == 0) {
                    if (currentStep < items.size()) {
                        Fragment stepDetails = new WorkoutFragment();
                        getFragmentManager().beginTransaction().setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right).replace(R.id.container, stepDetails).commit();
                        new BackgroundSoundStart().execute();
                    }
                    currentSecond++;
                } else {

                    // The looping track starts at second 1 and stops at second 28, and the end cue
                    // plays at second 29, before the phase ends at 30.
                    if (currentSecond == 1) {
                        bgSound = new BackgroundSound();
                        bgSound.execute();
                    } else if (currentSecond == 28) {
                        bgSound.stopMusic();
                        bgSound = null;
                    } else if (currentSecond == 29) {
                        new BackgroundSoundStop().execute();
                    }
                    currentSecond++;
                    // After the tick for second 30 the step is over: the next step's pause starts
                    // from 0.
                    if (currentSecond - 1 == actionDuration) {
                        currentSecond = 0;
                        fragmentType = 0;
                        currentStep++;
                        // Past the last step the finish screen is shown, the ring is hidden and
                        // the timer is stopped; the hidden ring also keeps onResume from starting
                        // a new timer.
                        if (currentStep >= items.size()) {
                            currentStep = 0;
                            Fragment finishDetails = new WorkoutFragmentFinish();
                            getFragmentManager().beginTransaction().setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right).replace(R.id.container, finishDetails).commit();
                            arcView.setOnClickListener(null);
                            arcView.setVisibility(View.INVISIBLE);
                            timer.cancel();
                            timer.purge();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Valid only while currentStep is below items.size(); the fragments call it when their views
     * are built, so currentStep must already point at the step they show.
     */
    public JSONObject getCurrentStepData() {
        return items.get(currentStep);
    }

    @Override
    public void onClick(View v) {
        if (v == nextButton) {
            // Skipping is only allowed when a later step exists; it restarts the pause phase of
            // that step at once, and the running timer goes on from second 1.
            if (currentStep + 1 < items.size()) {
                currentSecond = 0;
                fragmentType = 0;
                currentStep++;
                //stop music (a pause through the ring has already stopped it and left bgSound null)
                if (bgSoundStatus) {
                    if (bgSound != null) {
                        bgSound.stopMusic();
                    }
                    bgSound = null;
                    bgSoundStatus = false;
                }
                animateContent();
            }
        } else if (v == arcView) {
            // The ring toggles a pause: the fragment is paused first so its own timer and speech
            // stop, then this activity's onPause stops the clock and music.
            if (!isPause) {
                //stop fragment animation
                getFragmentManager().findFragmentById(R.id.container).onPause();
                onPause();
                isPause = true;
            } else {
                //start fragment animation
                getFragmentManager().findFragmentById(R.id.container).onResume();
                // onResume makes a new timer that goes on from the saved currentSecond, so the
                // phase continues where it stopped.
                onResume();
                isPause = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume by the system ends a pause made through the ring, as it resumes the fragment too.
        isPause = false;
        // With no steps loaded, or once the finished workout has hidden the ring, no timer starts,
        // so the screen stays idle.
        if (items.size() > 0 && arcView.getVisibility() == View.VISIBLE) {
            // A cancelled java.util.Timer cannot schedule again, so each resume creates a new one;
            // the first tick runs at once, then every 1000 ms.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // run on ui thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            animateContent();
                        }
                    });
                }
            }, 0, 1000);
        }

        // Restarts the looping track when the activity was paused during an action.
        if (bgSoundStatus) {
            bgSound = new BackgroundSound();
            bgSound.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // bgSoundStatus is set back to true so that onResume restarts the looping music. After a
        // pause through the ring, bgSound is already null and the music already stopped.
        if (bgSoundStatus && bgSound != null) {
            bgSound.stopMusic();
            bgSound = null;
            bgSoundStatus = true;
        }
        // The timer is null when onResume never created one, for example with no steps loaded.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * Plays the one-shot cue that marks the start of an action; the player is created on the UI
     * thread in onPreExecute and started on the background thread.
     */
    public class BackgroundSoundStart extends AsyncTask<Void, Void, Void> {
        MediaPlayer mp;

        protected void onPreExecute() {
            mp = MediaPlayer.create(Workout.this, R.raw.m2);
        }

        @Override
        protected Void doInBackground(Void... params) {
            mp.setLooping(false);
            mp.setVolume(100, 100);
            mp.setOnCompletionListener(releaseOnCompletion);
            mp.start();
            return null;
        }
    }

    /**
     * Plays the one-shot cue one second before an action ends.
     */
    public class BackgroundSoundStop extends AsyncTask<Void, Void, Void> {
        MediaPlayer mp1;

        protected void onPreExecute() {
            mp1 = MediaPlayer.create(Workout.this, R.raw.m3);
        }

        @Override
        protected Void doInBackground(Void... params) {
            mp1.setLooping(false);
            mp1.setVolume(100, 100);
            mp1.setOnCompletionListener(releaseOnCompletion);
            mp1.start();
            return null;
        }
    }

    /**
     * Plays the looping action track; the task keeps its player so that stopMusic can end it
     * later.
     */
    public class BackgroundSound extends AsyncTask<Void, Void, Void> {
        MediaPlayer mMediaPlayer;

        protected void onPreExecute() {
            mMediaPlayer = MediaPlayer.create(Workout.this, R.raw.m1);
        }

        @Override
        protected Void doInBackground(Void... params) {
            mMediaPlayer.setLooping(true);
            mMediaPlayer.setVolume(100, 100);
            mMediaPlayer.start();
            // Set from the background thread once the track is playing, so onPause and the next
            // button know there is music to stop.
            bgSoundStatus = true;
            return null;
        }

        /**
         * Stops and releases the player only while it is playing; a released player cannot play
         * again, so callers drop this task and create a new one to restart the music.
         */
        private void stopMusic() {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    bgSoundStatus = false;
                }
            }
        }
    }

}

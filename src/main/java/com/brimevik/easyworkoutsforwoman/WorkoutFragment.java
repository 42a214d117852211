/*
 * Shows the action phase of the current step: it cycles through the step's frame drawables on a
 * timer and reads the step's description aloud. onCreateView takes the step from Workout, builds
 * the drawable names and reads the frame interval; onActivityCreated sets the resources that the
 * frame timer uses once onResume starts it. onPause stops speech and the frame timer and onResume
 * starts both again, which Workout also triggers directly when the ring is tapped. The speech
 * engine is created once per fragment and shut down in onDestroy.
 */
package com.brimevik.easyworkoutsforwoman;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkoutFragment extends Fragment implements TextToSpeech.OnInitListener {
    Resources resources;
    private Workout activity;
    private JSONObject currentStepData;
    private ImageView imageView;

    private Timer timer;
    /**
     * Index of the next frame to show; it is kept across a pause, so the animation goes on from
     * the same frame.
     */
    private int currentFrame;
    private ArrayList<String> frames;
    /**
     * Milliseconds between frames; the step's "animation_interval" replaces this 500 ms default
     * when present.
     */
    private int animation_interval = 500;
    private TextToSpeech tts;
    private final int PAUSE = 1;
    private final int ACTION = 0;

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (Workout) getActivity();

        // The engine starts up asynchronously and calls onInit on this fragment when it is ready.
        tts = new TextToSpeech(activity, this);
        currentStepData = activity.getCurrentStepData();

        View view = inflater.inflate(R.layout.fragment_workout, container, false);
        imageView = view.findViewById(R.id.img);

        parceJsonListData();
        try {
            // A missing or non-integer value keeps the 500 ms default.
            animation_interval = currentStepData.getInt("animation_interval");
        } catch (Exception e) {
            Log.e("JSON ERROR", e.getLocalizedMessage());
        }

        return view;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (activity != null && isAdded()) {
            resources = activity.getResources();
        }
    }

    public void parceJsonListData() {
        frames = new ArrayList<String>();
        try {
            if (currentStepData.has("frames")) {
                JSONArray jsonArray = currentStepData.getJSONArray("frames");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject frameData = jsonArray.getJSONObject(i);
                    // Drawable names follow "i_<ident>_<step_sort_order>_<sort_order>": ident 7,
                    // step order 2, frame order 1 gives "i_7_2_1".
                    frames.add("i_" + currentStepData.getString("ident") + "_" + frameData.getString("step_sort_order") + "_" + frameData.getString("sort_order"));
                }
                Log.e("FRAMES", frames.toString());
            }

        } catch (Exception e) {
            Log.e("JSON ERROR", e.getLocalizedMessage());
        }
    }

    public void animateStepContent() {
        // With no frames no timer starts and the image keeps its layout content.
        if (frames.size() > 0) {
            timer = new Timer();
            // The first frame appears after 300 ms, then a new one every animation_interval
            // milliseconds; each resume creates a new timer because onPause cancels the old one.
            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    // run on ui thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The name is resolved on every tick; 0 means no such drawable, and
                            // the previous image stays.
                            int resId = resources.getIdentifier(frames.get(currentFrame), "drawable", activity.getPackageName());
                            if (resId > 0) {
                                imageView.setImageDrawable(ContextCompat.getDrawable(activity, resId));
                            }
                            // The index wraps, so three frames show 0, 1, 2, 0, 1 and so on.
                            if (currentFrame < frames.size() - 1) {
                                currentFrame++;
                            } else {
                                currentFrame = 0;
                            }
                        }
                    });
                }
            }, 300, animation_interval);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // The device locale is used, so the spoken language follows the same setting that
            // chose the JSON asset.
            int result = tts.setLanguage(Locale.getDefault());
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            } else {
                speakOut();
            }
        } else {
            Log.e("TTS", "Initilization Failed!");
        }
    }


    @SuppressWarnings("deprecation")
    private void speakOut() {
        try {
            if (currentStepData.has("description")) {
                // API 21 and above take the overload with a Bundle and an utterance id; older
                // versions take the HashMap form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tts.speak(currentStepData.getString("description"), TextToSpeech.QUEUE_ADD, null, null);
                } else {
                    tts.speak(currentStepData.getString("description"), TextToSpeech.QUEUE_ADD, null);
                }
            }
        } catch (Exception e) {
            Log.e("JSON ERROR", e.getLocalizedMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        animateStepContent();
        speakOut();
    }

    @Override
    public void onPause() {
        // Speech only stops here: the engine, made once in onCreateView, is shut down in onDestroy,
        // so speakOut is heard again after a pause and resume through the ring.
        if (tts != null) {
            tts.stop();
        }
        // The frame timer is cancelled so no frame updates run while paused; onResume creates a
        // new one.
        super.onPause();
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}

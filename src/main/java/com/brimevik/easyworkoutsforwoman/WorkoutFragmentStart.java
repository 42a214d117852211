/*
 * Shows the pause phase preview of the current step: its description as text, its first frame as a
 * still image, and its name read aloud. onCreateView takes the step from Workout, fills in the
 * description and builds the drawable names; onActivityCreated sets the resources and then shows
 * the first frame. Speech starts when the engine reports ready in onInit and again on each resume,
 * and stops on pause; the engine is shut down in onDestroy.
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkoutFragmentStart extends Fragment implements TextToSpeech.OnInitListener {
    Resources resources;
    private Workout activity;
    private JSONObject currentStepData;
    private ImageView imageView;
    private TextView descriptionView;
    private TextToSpeech tts;
    /**
     * Drawable names of the step's frames, built as in the action fragment; only the first one is
     * shown here.
     */
    private ArrayList<String> frames;

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (Workout) getActivity();
        // The engine starts up asynchronously and calls onInit on this fragment when it is ready.
        tts = new TextToSpeech(activity, this);
        currentStepData = activity.getCurrentStepData();
        View view = inflater.inflate(R.layout.fragment_workout_start, container, false);
        imageView = view.findViewById(R.id.img);
        descriptionView = view.findViewById(R.id.description);

        parceJsonListData();
        try {

            // A step without "description" leaves the text view as the layout defines it.
            if (currentStepData.has("description")) {
                descriptionView.setText(currentStepData.getString("description"));
            }

        } catch (Exception e) {
            Log.e("JSON ERROR", e.getLocalizedMessage());
        }
        return view;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The resources must be set before setStepContent, which resolves the frame name through
        // them.
        resources = activity.getResources();
        setStepContent();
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

    public void setStepContent() {
        // Only the first frame is shown; with no frames, or no drawable of that name
        // (getIdentifier returns 0), the image keeps its layout content.
        if (frames.size() > 0) {
            int resId = resources.getIdentifier(frames.get(0), "drawable", activity.getPackageName());
            if (resId > 0) {
                imageView.setImageDrawable(ContextCompat.getDrawable(activity, resId));
            }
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
            // The name is spoken here rather than the description, which is shown as text and read
            // aloud later by the action fragment.
            if (currentStepData.has("name")) {
                // API 21 and above take the overload with a Bundle and an utterance id; older
                // versions take the HashMap form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tts.speak(currentStepData.getString("name"), TextToSpeech.QUEUE_ADD, null, null);
                } else {
                    tts.speak(currentStepData.getString("name"), TextToSpeech.QUEUE_ADD, null);
                }
            }
        } catch (Exception e) {
            Log.e("JSON ERROR", e.getLocalizedMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Speaks the name again on each resume, including a resume through the ring.
        speakOut();
    }

    @Override
    public void onPause() {
        // Speech only stops here: the engine, made once in onCreateView, is shut down in onDestroy,
        // so speakOut is heard again after a pause and resume through the ring.
        if (tts != null) {
            tts.stop();
        }
        super.onPause();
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

/*
 * A Fragment whose whole view is the fragment_workout_finish layout, with no state or logic of its
 * own.
 */
package com.brimevik.easyworkoutsforwoman;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shown after the last step of a workout.
 */
public class WorkoutFragmentFinish extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The false flag is needed because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_workout_finish, container, false);
    }
}

/*
 * Displays a zoomable image of the venue plan named by a Map's plan image id. The Map comes from
 * the saved state when the fragment is recreated, otherwise from the arguments set by the caller,
 * and is written back in onSaveInstanceState so it survives rotation. onCreateView passes the
 * image id, the TouchImageView and the progress bar to ImageUtil to load the image.
 */
package com.calvivel.eventor.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.calvivel.eventor.R;
import com.calvivel.eventor.TouchImageView;
import com.calvivel.eventor.model.Map;
import com.calvivel.eventor.utils.ImageUtil;
import com.calvivel.eventor.utils.LogUtil;

public class PlanFragment extends Fragment {
    public static final String TAG = PlanFragment.class.getSimpleName();

    public static final String MAP_EXTRA_KEY = "PlanFragment.map";
    public static final String MAP_SAVED_STATE_KEY = "PlanFragment.map_saved";

    private Map map;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logDebug(TAG, "onCreate");

        Bundle args = getArguments();

        // Saved state is checked first, so a recreated fragment does not depend on its arguments.
        if (savedInstanceState != null) {
            map = (Map) savedInstanceState.getSerializable(MAP_SAVED_STATE_KEY);
        } else if (args != null) {
            map = (Map) args.getSerializable(MAP_EXTRA_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logDebug(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_plan, container, false);
        TouchImageView planTouchImageView = (TouchImageView) rootView.findViewById(R.id.planTouchImageView);
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        // map must have been set in onCreate; if neither saved state nor arguments carried it,
        // this line throws a NullPointerException.
        String imageId = map.getPlanImageId();
        ImageUtil.getInstance(getContext().getApplicationContext()).getImageForTouchImageView(imageId, planTouchImageView, progressBar, R.drawable.ic_stub);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under its own key, separate from the argument key, and read back first in
        // onCreate.
        outState.putSerializable(MAP_SAVED_STATE_KEY, map);
    }

}

/*
 * Wraps the inherited discovery view in the home layout. The parent class builds its view with the
 * discovery container as parent, and that view is then added to the container. The near and far
 * buttons share one click listener, which picks the screen to start from the clicked view's id.
 */
package com.renmenix.findery.fragments.sections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renmenix.findery.R;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.utils.UIUtils;

/**
 * The main screen's discover tab: the discovery lists under buttons to the near notes and the far
 * destinations, with the add-note button.
 */
public class HomeFragment extends DiscoverFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        ViewGroup discovery = UIUtils.findViewById(v, R.id.container_home_discovery);
        discovery.addView(super.onCreateView(inflater, discovery, savedInstanceState));
        UIUtils.setOnClickListener(v, new Integer[] {
                R.id.button_home_near,
                R.id.button_home_far
        }, mClickListener);
        return v;
    }

    /**
     * Built as a field initializer, so it exists before onCreateView registers it; getActivity is
     * read at click time, not at creation.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Views with any other id do nothing.
            switch (view.getId()) {
                case R.id.button_home_near:
                    Interactions.startNearListActivity(getActivity());
                    break;

                case R.id.button_home_far:
                    Interactions.startFarDestinations(getActivity());
                    break;
            }
        }
    };
}

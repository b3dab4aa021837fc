/*
 * Shows one page of a four-page walkthrough, with the picture and headline chosen by the page
 * position. The position indexes two parallel resource arrays; page 2 adds a create-note tip, and
 * page 3 adds a save-note tip and a get-started label that finishes the host activity.
 */
package com.renmenix.findery.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmenix.findery.R;

public class WalkthroughFragment extends Fragment {

    /**
     * Parallel to HEADLINE_LABELS and indexed by position, so only positions 0 to 3 are valid; any
     * other value throws ArrayIndexOutOfBoundsException in onCreateView.
     */
    private static final int[] BACKGROUND_DRAWABLE = new int[] {
        R.drawable.walkthrough1,
        R.drawable.walkthrough2,
        R.drawable.walkthrough3,
        R.drawable.walkthrough4
    };

    private static final int[] HEADLINE_LABELS = new int[] {
        R.string.walkthrough_headline_1,
        R.string.walkthrough_headline_2,
        R.string.walkthrough_headline_3,
        R.string.walkthrough_headline_4
    };

    /**
     * Set by newInstance and replaced from the arguments in onCreateView.
     */
    private int mPosition;

    public static WalkthroughFragment newInstance(int position) {
        WalkthroughFragment instance = new WalkthroughFragment();
        // The position is kept in the arguments as well as the field, so a fragment the system
        // re-creates shows the same page.
        Bundle args = new Bundle();
        args.putInt("position", position);
        instance.setArguments(args);
        instance.mPosition = position;
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View v = inflater.inflate(R.layout.fragment_walkthrough, container, false);
        if (getArguments() != null) {
            // A fragment re-created by the system has mPosition at its default of 0, so the stored
            // argument restores the page; the field is only the fallback when the key is absent.
            mPosition = getArguments().getInt("position", mPosition);
        }

        ImageView iv = (ImageView) v.findViewById(R.id.image_walkthrough_main);
        iv.setImageResource(BACKGROUND_DRAWABLE[mPosition]);
        TextView headline = (TextView) v.findViewById(R.id.label_walkthrough_headline);
        headline.setText(HEADLINE_LABELS[mPosition]);
        TextView getStarted = (TextView) v.findViewById(R.id.label_walkthrough_getstarted);
        getStarted.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v_) {
                // Finishing the host activity is how the walkthrough ends.
                getActivity().finish();
            }
        });

        TextView saveNoteTip = (TextView) v.findViewById(R.id.label_walkthrough_save_note_tip);
        // Page 3 is the last index; for example position 3 shows walkthrough4 and headline 4
        // together with the get-started label and the save-note tip.
        if (mPosition == 3) {
            getStarted.setVisibility(View.VISIBLE);
            saveNoteTip.setVisibility(View.VISIBLE);
        } else {
            getStarted.setVisibility(View.GONE);
            saveNoteTip.setVisibility(View.GONE);
        }

        TextView createNoteTip = (TextView) v.findViewById(R.id.label_walkthrough_create_note_tip);
        // Only page 2 shows the create-note tip; every other page hides it.
        if (mPosition == 2) {
            createNoteTip.setVisibility(View.VISIBLE);
        } else {
            createNoteTip.setVisibility(View.GONE);
        }

        return v;
    }
}

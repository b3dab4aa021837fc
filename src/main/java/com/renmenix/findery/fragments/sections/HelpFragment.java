/*
 * Help section that shows the app's version name and wires three buttons to the Help actions for
 * FAQ, feedback and about. Both setup steps run in onActivityCreated, after the view exists,
 * because they find views through getView().
 */
package com.renmenix.findery.fragments.sections;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmenix.findery.R;
import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.help.Help;
import com.renmenix.findery.utils.UIUtils;

import timber.log.Timber;

public class HelpFragment extends SectionFragment {

    public HelpFragment() {
        super(R.string.title_section_help);
    }

    @Override
    public void onStart() {
        super.onStart();
        Tracking.fragmentStart(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupVersionLabel();
        setupButtons();
    }

    private void setupVersionLabel() {

        TextView version = (TextView) UIUtils.findViewById(getView(), R.id.help_label_version);
        // The version name is read from the package manager for this app's own package; if that
        // lookup fails, the error is logged and the label is hidden.
        try {
            String versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            version.setText(getResources().getString(R.string.format_version, (versionName)));
            version.setVisibility(View.VISIBLE);

        } catch (PackageManager.NameNotFoundException e) {
            Timber.e("Can't extract app version.", e);
            version.setVisibility(View.GONE);
        }
    }

    private void setupButtons() {
        // One listener handles all three buttons and chooses the action by the tapped view's id.
        UIUtils.setOnClickListener(getView(), new Integer[] {
                R.id.help_button_faq,
                R.id.help_button_feedback,
                R.id.help_button_about
        }, mClickListener);
    }

    /**
     * Ids other than the three buttons fall through the switch and do nothing.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.help_button_faq:
                    Help.faq(getActivity());
                    break;

                case R.id.help_button_feedback:
                    Help.feedback(getActivity());
                    break;

                case R.id.help_button_about:
                    Help.about(getActivity());
                    break;
            }
        }
    };
}

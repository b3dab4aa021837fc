package com.renmenix.findery.activities;

import android.os.Bundle;

import com.renmenix.findery.fragments.sections.HelpFragment;

/**
 * Hosts HelpFragment: FAQ, feedback and about.
 */
public class HelpActivity extends ChildActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HelpFragment()).commit();
        }
    }
}

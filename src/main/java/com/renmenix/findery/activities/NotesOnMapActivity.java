package com.renmenix.findery.activities;

import android.os.Bundle;

import com.renmenix.findery.R;
import com.renmenix.findery.ui.widget.NotesOnMapFragment;

import java.util.ArrayList;

/**
 * Full-screen, interactive map of the notes NotesOnMapFragment passed in NOTES.
 */
public class NotesOnMapActivity extends ChildActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes_on_map);

        NotesOnMapFragment map = (NotesOnMapFragment) getSupportFragmentManager().findFragmentById(R.id.notes_map);
        map.setInteractive(true);
        map.setNotes((ArrayList<Bundle>) getIntent().getSerializableExtra("com.renmenix.findery.activities.extras.NOTES"));
    }
}

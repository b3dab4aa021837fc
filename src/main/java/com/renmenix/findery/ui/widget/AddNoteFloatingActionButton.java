/*
 * Registers itself as its own click listener when created, so every click starts the add-note flow
 * from the button's context.
 */
package com.renmenix.findery.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.renmenix.findery.ui.Interactions;

/**
 * Floating button that starts the add-note flow.
 */
public class AddNoteFloatingActionButton extends Button implements View.OnClickListener {

    public AddNoteFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A later call to setOnClickListener replaces this listener and removes the add-note
        // action.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Interactions.startAddNoteFlow(getContext());
    }
}

/*
 * Turns fling gestures into left or right swipe callbacks on an ISwipeBehaviour.
 * makeAttachedTouchListener wraps a GestureDetector driven by this listener in an OnTouchListener
 * that forwards every MotionEvent to it. The detector then calls onFling, which checks vertical
 * drift, horizontal speed and horizontal distance before choosing a direction.
 */
package com.renmenix.findery.ui.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import timber.log.Timber;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Distances are compared against MotionEvent coordinates in pixels, and velocities in pixels
     * per second.
     */
    public static final float HORIZONTAL_MIN_DISTANCE_FOR_SWIPE = 150;

    private static final float VERTICAL_DISTANCE_OFF_SWIPE_PATH = 300;

    private static final float MINIMUM_SWIPE_VELOCITY = 300;

    private ISwipeBehaviour mBehaviour;

    public static View.OnTouchListener makeAttachedTouchListener(Context ctx, final ISwipeBehaviour behaviour) {
        final GestureDetector detector = new GestureDetector(ctx, new SwipeGestureListener(behaviour));
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return detector.onTouchEvent(motionEvent);
            }
        };
    }

    public SwipeGestureListener(ISwipeBehaviour behaviour) {
        mBehaviour = behaviour;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
        // Either event can be missing, in which case no swipe is reported.
        if (e1 == null || e2 == null) return false;

        boolean withinVertical = Math.abs(e1.getY() - e2.getY()) < VERTICAL_DISTANCE_OFF_SWIPE_PATH;
        boolean hasVel  = Math.abs(vX) > MINIMUM_SWIPE_VELOCITY;

        if (withinVertical && hasVel) {
            // Example: start x 400, end x 200, vertical drift 50 and vX -800 give 400 - 200 = 200
            // > 150, so onLeft runs. A horizontal travel under 150 pixels either way calls
            // neither.
            if(e1.getX() - e2.getX() > HORIZONTAL_MIN_DISTANCE_FOR_SWIPE) {
                mBehaviour.onLeft();
            } else if (e2.getX() - e1.getX() > HORIZONTAL_MIN_DISTANCE_FOR_SWIPE) {
                mBehaviour.onRight();
            }
        } else {
            Timber.d(String.format("fling not considered a swipe (withinVertical=%s; hasVel=%s)", withinVertical, hasVel));
        }
        // Always false, so the fling is never marked as consumed.
        return false;
    }

    public interface ISwipeBehaviour {

        // swipe behaviour method calls

        public void onLeft();

        public void onRight();
    }
}

/*
 * Forwards each touch on the view it is attached to straight to the fragment's onButtonTouch, with
 * the view and event unchanged.
 */
package com.fenvatec.remotecontrol;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hands a button's touches to RemoteControlFragment.onButtonTouch.
 */
public class ButtonTouchListener implements View.OnTouchListener {
    private final RemoteControlFragment fragment;

    public ButtonTouchListener(RemoteControlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The fragment's boolean becomes this listener's result, and true marks the touch as
        // consumed.
        return fragment.onButtonTouch(v, event);
    }
}

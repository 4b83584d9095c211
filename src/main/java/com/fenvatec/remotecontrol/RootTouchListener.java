/*
 * Forwards each touch on the fragment's root view to the fragment's onRootTouch, with the view and
 * event unchanged.
 */
package com.fenvatec.remotecontrol;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hands touches on the fragment's root view to RemoteControlFragment.onRootTouch.
 */
public class RootTouchListener implements View.OnTouchListener {
    private final RemoteControlFragment fragment;

    public RootTouchListener(RemoteControlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The fragment's boolean is returned as is, and true marks the touch as consumed.
        return fragment.onRootTouch(v, event);
    }
}

package com.fenvatec.remotecontrol;

import android.view.View;

/**
 * Hands a long press on the left button to RemoteControlFragment.onLeftClickLongPress.
 */
public class LeftClickLongPressListener implements View.OnLongClickListener {
    private final RemoteControlFragment fragment;

    public LeftClickLongPressListener(RemoteControlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(View v) {
        return fragment.onLeftClickLongPress(v);
    }
}

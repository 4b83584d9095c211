package a.d.a;

import android.view.View;

import com.fenvatec.remotecontrol.RemoteControlFragment;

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

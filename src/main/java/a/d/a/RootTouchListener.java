package a.d.a;

import android.view.MotionEvent;
import android.view.View;

import com.fenvatec.remotecontrol.RemoteControlFragment;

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
        return fragment.onRootTouch(v, event);
    }
}

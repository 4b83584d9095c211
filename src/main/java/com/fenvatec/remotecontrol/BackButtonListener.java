package com.fenvatec.remotecontrol;

import android.app.Activity;
import android.view.View;

/**
 * The scanner's back button: closes the activity it was built with.
 */
public class BackButtonListener implements View.OnClickListener {
    private final Activity activity;

    public BackButtonListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}

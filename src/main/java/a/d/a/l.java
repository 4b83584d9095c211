package a.d.a;

import android.app.Activity;
import android.view.View;

/**
 * The scanner's back button: closes the activity it was built with.
 */
public class l implements View.OnClickListener {
    private final Activity activity;

    public l(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}

/*
 * Tests that the main screen opens three tabs in a pager that ignores swipes, so only the bottom
 * bar changes tabs. The connection card must start visible and sit below the status row. It also
 * tests that the scanner screen starts, opens the camera from only one scanner, survives a pause,
 * state save and resume, and is finished by its back button.
 */
package com.fenvatec.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase {

    @Test
    public void opensThreeTabsSwitchedByTheBottomBarOnly() {
        launch();
        ViewPager pager = view(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, view(R.id.connection_card).getVisibility());
        // Compares window positions: the card's top must be at or below the bottom edge of the
        // toggle.
        assertTrue("the card leaves the status row and its buttons free",
                top(R.id.connection_card) >= top(R.id.server_toggle) + view(R.id.server_toggle).getHeight());

        // a swipe to the left does nothing
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 200},
                {MotionEvent.ACTION_MOVE, 50}, {MotionEvent.ACTION_UP, 10}}) {
            // Drags left from x 300 to x 10 at y 200. The pager rejects every touch, so it stays
            // on page 0.
            touch(pager, step[0], step[1], 200);
        }
        idle(1000);
        assertEquals(0, pager.getCurrentItem());

        showTab(R.id.navigation_media);
        assertEquals(1, pager.getCurrentItem());
        // Each tab's list or grid can be found once its tab is shown.
        assertNotNull(view(R.id.media_files_list));
        showTab(R.id.navigation_apps);
        assertEquals(2, pager.getCurrentItem());
        assertNotNull(view(R.id.app_grid_view));
        showTab(R.id.navigation_touchpad);
        assertEquals(0, pager.getCurrentItem());
    }

    private int top(int id) {
        int[] location = new int[2];
        view(id).getLocationInWindow(location);
        return location[1];
    }

    @Test
    public void scannerScreenRunsAndItsBackButtonClosesIt() {
        // The camera is granted to the whole application before the scanner activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<CustomScanActivity> scanner =
                Robolectric.buildActivity(CustomScanActivity.class).setup();
        CustomScanActivity activity = scanner.get();
        assertTrue(activity.findViewById(R.id.zxing_barcode_scanner) instanceof DecoratedBarcodeView);
        // Robolectric has no camera, so each scanner that opens it shows the camera error.
        waitUntil(() -> !ShadowDialog.getShownDialogs().isEmpty());
        // After the first error dialog, the extra real and looper time lets a second camera open
        // show its own dialog, so a count of 1 means only one scanner opened the camera.
        sleep(500);
        idle(0);
        assertEquals("one scanner opens the camera", 1, ShadowDialog.getShownDialogs().size());
        // A pause, state save and resume cycle must not finish the activity; only the back button
        // does.
        scanner.pause().saveInstanceState(new android.os.Bundle()).resume();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.back_button).performClick();
        assertTrue(activity.isFinishing());
        scanner.pause().stop().destroy();
    }
}

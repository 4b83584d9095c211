/*
 * Tests QR scanning. A tap on the scan button asks for the camera, and once it is granted the app
 * starts CustomScanActivity for a result. A code with type remote_control_server fills the card,
 * shows a toast and connects after a delay. Other codes show their own toasts, and a result
 * without contents changes nothing.
 */
package com.fenvatec.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ScanTest extends AppTestBase {

    /** Taps the scan button, grants the camera and returns the scanner's Intent. */
    private Intent tapScanAndGrantCamera() {
        click(R.id.scan_qr_button);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The permission request also shows up as a started activity with
        // ACTION_REQUEST_PERMISSIONS. It is taken off the queue here, so the next started activity
        // is the scanner.
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadow.getNextStartedActivityForResult().intent.getAction());
        shadow.grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered to the activity by hand, so it goes on to start the scanner.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(0);
        return shadow.getNextStartedActivityForResult().intent;
    }

    private void scanned(Intent scanner, String contents) {
        Intent result = new Intent();
        // A null contents leaves out the RESULT extra, as a scan closed without a code would.
        if (contents != null) {
            result.putExtra(Intents.Scan.RESULT, contents);
        }
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, result);
        idle(0);
    }

    @Test
    public void scannedServerCodeFillsTheCardAndConnects() {
        launch();
        Intent scanner = tapScanAndGrantCamera();
        assertEquals(CustomScanActivity.class.getName(), scanner.getComponent().getClassName());
        scanned(scanner, "{\"type\":\"remote_control_server\",\"ip\":\"127.0.0.1\",\"port\":" + pc.port() + "}");
        assertEquals("127.0.0.1", text(R.id.server_ip));
        assertEquals(String.valueOf(pc.port()), text(R.id.server_port));
        assertEquals("扫描成功，正在连接到 127.0.0.1:" + pc.port(), ShadowToast.getTextOfLatestToast());
        // The connection is not made at once: nothing is accepted until half a second of looper
        // time lets the delayed connect run.
        assertEquals(0, pc.accepted);
        idle(500);
        waitUntil(() -> string(R.string.connected).equals(text(R.id.connection_status)));
        assertEquals(1, pc.accepted);
    }

    @Test
    public void otherCodesShowTheirToastAndCancelDoesNothing() {
        launch();
        Intent scanner = tapScanAndGrantCamera();
        // Valid JSON without the server type gets one toast, and text that is not JSON gets
        // another.
        scanned(scanner, "{\"ip\":\"127.0.0.1\",\"port\":" + pc.port() + "}");
        assertEquals("无效的服务器连接二维码", ShadowToast.getTextOfLatestToast());
        scanned(scanner, "not json");
        assertEquals("扫描结果格式错误", ShadowToast.getTextOfLatestToast());
        // The toasts are cleared, so the null check can show that a result without contents shows
        // none.
        ShadowToast.reset();
        scanned(scanner, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        idle(1000);
        assertEquals("", text(R.id.server_ip));
        assertEquals(0, pc.accepted);
    }
}

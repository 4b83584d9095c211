/*
 * Launches the app through AppTestBase, works the touchpad tab's views and checks the commands the
 * fake PC receives. Each test pulls commands in order with next and inspects their params. Pointer
 * gestures, the wheel, the three mouse buttons, the speed bar and its persistence, and the
 * keyboard card are covered, along with silence after disconnecting.
 */
package com.fenvatec.remotecontrol;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;

import com.google.gson.JsonObject;

import org.junit.Test;

/** The touchpad tab's controls, each sending its command to the PC. */
public class TouchpadTest extends AppTestBase {

    /**
     * Takes the next mouseclick command and checks both its button name and its double flag.
     */
    private void assertClick(String button, boolean isDouble) {
        JsonObject params = params(next("mouseclick"));
        assertEquals(button, params.get("button").getAsString());
        assertEquals(isDouble, params.get("double").getAsBoolean());
    }

    private void tap(View pad) {
        touch(pad, ACTION_DOWN, 100, 100);
        touch(pad, ACTION_UP, 100, 100);
    }

    @Test
    public void movesAreScaledBySpeedAndSummedOver12Ms() {
        launchConnected();
        ((SeekBar) view(R.id.mouse_speed_seekbar)).setProgress(100);
        View pad = view(R.id.touchpad_view);
        touch(pad, ACTION_DOWN, 100, 100);
        touch(pad, ACTION_MOVE, 110, 100);
        touch(pad, ACTION_MOVE, 120, 100);
        idle(12);
        JsonObject params = params(next("mousemove"));
        assertEquals(60, params.get("dx").getAsInt());
        assertEquals(0, params.get("dy").getAsInt());
        assertFalse(params.get("absolute").getAsBoolean());
        touch(pad, ACTION_UP, 120, 100);
        // ESC must be the next command, which shows that the release after moving sent no click.
        click(R.id.send_key_esc);
        next("keyinput");
    }

    @Test
    public void tapClicksAndSecondTapWithin300MsDoubleClicks() {
        launchConnected();
        View pad = view(R.id.touchpad_view);
        // The two taps land at the same point back to back, well within 300 ms, so the second one
        // is a double click.
        tap(pad);
        assertClick("left", false);
        tap(pad);
        assertClick("left", true);
    }

    @Test
    public void stillHoldOf500MsRightClicksOnRelease() {
        launchConnected();
        View pad = view(R.id.touchpad_view);
        // A still 600 ms hold gives, on release, a single right click as the next command.
        touch(pad, ACTION_DOWN, 100, 100);
        idle(600);
        touch(pad, ACTION_UP, 100, 100);
        assertClick("right", false);
    }

    @Test
    public void holdThenMoveDrags() {
        launchConnected();
        View pad = view(R.id.touchpad_view);
        // After the hold, a 20 px move passes the 16 px threshold. mousedown comes first, the
        // batched move follows after 12 ms, and release sends mouseup.
        touch(pad, ACTION_DOWN, 100, 100);
        idle(600);
        touch(pad, ACTION_MOVE, 120, 100);
        assertEquals("left", params(next("mousedown")).get("button").getAsString());
        idle(12);
        next("mousemove");
        touch(pad, ACTION_UP, 120, 100);
        assertEquals("left", params(next("mouseup")).get("button").getAsString());
    }

    @Test
    public void wheelSwipesScroll() {
        launchConnected();
        View wheel = view(R.id.scrollwheel_view);
        // 20 px up scrolls 3 and 40 px down scrolls -6. The sign follows the direction, and the
        // amount scales with travel.
        touch(wheel, ACTION_DOWN, 20, 100);
        touch(wheel, ACTION_MOVE, 20, 80);
        assertEquals(3, params(next("mousewheel")).get("amount").getAsInt());
        touch(wheel, ACTION_MOVE, 20, 120);
        assertEquals(-6, params(next("mousewheel")).get("amount").getAsInt());
        touch(wheel, ACTION_UP, 20, 120);
    }

    @Test
    public void mouseButtonsClickAndLongLeftDoubleClicks() {
        launchConnected();
        click(R.id.left_click);
        assertClick("left", false);
        click(R.id.middle_click);
        assertClick("middle", false);
        click(R.id.right_click);
        assertClick("right", false);
        // performLongClick returns true only when a long-click handler consumed the press. The
        // left button's handler sends a double click.
        assertTrue(view(R.id.left_click).performLongClick());
        assertClick("left", true);
    }

    @Test
    public void speedSeekBarShowsAndKeepsTheFactor() {
        launch();
        SeekBar speed = view(R.id.mouse_speed_seekbar);
        // The default is 1.5x, and the ends of the bar show 0.2x and 3.0x.
        assertEquals("1.5x", text(R.id.mouse_speed_value));
        speed.setProgress(0);
        assertEquals("0.2x", text(R.id.mouse_speed_value));
        speed.setProgress(100);
        assertEquals("3.0x", text(R.id.mouse_speed_value));
        controller.pause().stop().destroy();

        // After the activity is destroyed, a new launch must restore progress 100 and its label.
        launch();
        assertEquals(100, ((SeekBar) view(R.id.mouse_speed_seekbar)).getProgress());
        assertEquals("3.0x", text(R.id.mouse_speed_value));
    }

    @Test
    public void keyboardCardSendsTextKeysAndCloseWindow() {
        launchConnected();
        // The card starts hidden, and the same toggle later hides it again.
        assertEquals(View.GONE, view(R.id.keyboard_card).getVisibility());
        click(R.id.keyboard_toggle);
        assertEquals(View.VISIBLE, view(R.id.keyboard_card).getVisibility());

        // Non-ASCII text goes out unchanged, with an empty keycodes array, and the field is
        // cleared after sending.
        type(R.id.keyboard_input, "hello 你好");
        click(R.id.send_text);
        JsonObject params = params(next("keyinput"));
        assertEquals("hello 你好", params.get("text").getAsString());
        assertEquals(0, params.getAsJsonArray("keycodes").size());
        assertEquals("", text(R.id.keyboard_input));

        click(R.id.send_text); // empty: nothing goes out before the next key
        // Each row is a button id followed by the key codes its keyinput must carry, in order. The
        // text stays empty for these keys.
        int[][] keys = {{R.id.send_key_ctrl_c, 0x11, 0x43}, {R.id.send_key_ctrl_v, 0x11, 0x56},
                {R.id.send_key_esc, 0x1B}, {R.id.send_key_enter, 0x0D}, {R.id.send_key_up, 0x26},
                {R.id.send_key_down, 0x28}, {R.id.send_key_left, 0x25}, {R.id.send_key_right, 0x27},
                {R.id.send_key_backspace, 0x08}};
        for (int[] key : keys) {
            click(key[0]);
            params = params(next("keyinput"));
            assertEquals("", params.get("text").getAsString());
            assertEquals(key.length - 1, params.getAsJsonArray("keycodes").size());
            for (int i = 1; i < key.length; i++) {
                assertEquals(key[i], params.getAsJsonArray("keycodes").get(i - 1).getAsInt());
            }
        }
        click(R.id.close_window);
        next("closewindow");

        click(R.id.keyboard_toggle);
        assertEquals(View.GONE, view(R.id.keyboard_card).getVisibility());
    }

    @Test
    public void nothingIsSentOrThrownAfterDisconnecting() {
        launchConnected();
        // Pressing the connect button while connected disconnects. Waiting for the status text
        // makes sure all later input meets the disconnected state.
        click(R.id.connect_button);
        waitUntil(() -> string(R.string.disconnected).equals(text(R.id.connection_status)));
        View pad = view(R.id.touchpad_view);
        // Every gesture and button is tried, and the test also fails if any handler throws.
        tap(pad);
        touch(pad, ACTION_DOWN, 100, 100);
        touch(pad, ACTION_MOVE, 140, 100);
        touch(pad, ACTION_UP, 140, 100);
        touch(view(R.id.scrollwheel_view), ACTION_DOWN, 20, 100);
        touch(view(R.id.scrollwheel_view), ACTION_MOVE, 20, 50);
        view(R.id.left_click).performLongClick();
        type(R.id.keyboard_input, "x");
        for (int id : new int[]{R.id.left_click, R.id.middle_click, R.id.right_click, R.id.send_text,
                R.id.send_key_ctrl_c, R.id.send_key_backspace, R.id.close_window}) {
            click(id);
        }
        // Gives delayed sends, such as the 12 ms move batch, time to run before the test checks
        // that the PC received nothing.
        idle(1000);
        assertTrue(pc.received.isEmpty());
    }
}

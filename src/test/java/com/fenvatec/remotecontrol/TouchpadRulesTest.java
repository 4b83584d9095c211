/*
 * Drives a bare TouchpadView and ScrollWheelView with synthetic touches and checks which gestures
 * reach their listeners. The test class is itself the touchpad listener: each callback appends a
 * short label to events. Each test replays DOWN, MOVE, UP and CANCEL sequences with touch and
 * idle, then compares the whole recorded list at once.
 */
package com.fenvatec.remotecontrol;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static com.fenvatec.remotecontrol.AppTestBase.idle;
import static com.fenvatec.remotecontrol.AppTestBase.touch;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The decisions TouchpadView and ScrollWheelView make before anything reaches the PC. */
@RunWith(RobolectricTestRunner.class)
public class TouchpadRulesTest implements TouchpadView.TouchpadListener {
    /**
     * Labels in arrival order. The list is fresh for every test, because JUnit builds a new
     * instance for each test method.
     */
    private final List<String> events = new ArrayList<>();
    private final TouchpadView pad = new TouchpadView(RuntimeEnvironment.getApplication());

    {
        // Runs after the field initializers above, so pad already exists when the listener is set.
        pad.setTouchpadListener(this);
    }

    private void tap(float x) {
        touch(pad, ACTION_DOWN, x, 100);
        touch(pad, ACTION_UP, x, 100);
    }

    @Test
    public void doubleTapNeedsBothTimeAndPlace() throws InterruptedException {
        // The first tap clicks. The second, 300 ms later, clicks again rather than doubling. The
        // first tap at 130 is 30 px from the last one, so it clicks. The next tap at 130 doubles,
        // and the one after that clicks, so doubles do not chain.
        tap(100);
        Thread.sleep(300); // the view times taps by the wall clock
        tap(100);
        tap(130);
        tap(130);
        tap(130);
        assertEquals(List.of("click", "click", "click", "double", "click"), events);
    }

    @Test
    public void movesWaitForTheClickBoxAndAreSmoothed() {
        // The 3 px move stays inside the click box and emits nothing. Only one event reaches the
        // listener, 6.0,1.0, which is a third of the 18,3 total travel.
        touch(pad, ACTION_DOWN, 100, 100);
        touch(pad, ACTION_MOVE, 103, 100);
        touch(pad, ACTION_MOVE, 106, 103);
        touch(pad, ACTION_MOVE, 118, 103);
        touch(pad, ACTION_UP, 118, 103);
        assertEquals(List.of("move 6.0,1.0"), events);
    }

    @Test
    public void holdDragsOnlyPast16PxAndCancelEndsTheDrag() {
        // After a 600 ms hold, 12 px of travel only moves, and the release sends neither a click
        // nor a right click. A 17 px move is reported before dragStart, and CANCEL sends dragEnd.
        touch(pad, ACTION_DOWN, 100, 100);
        idle(600);
        touch(pad, ACTION_MOVE, 112, 100);
        touch(pad, ACTION_UP, 112, 100);
        touch(pad, ACTION_DOWN, 100, 100);
        idle(600);
        touch(pad, ACTION_MOVE, 117, 100);
        touch(pad, ACTION_CANCEL, 117, 100);
        assertEquals(List.of("move 12.0,0.0", "move 17.0,0.0", "dragStart", "dragEnd"), events);
    }

    @Test
    public void moveBeforeTheHoldEndsCancelsTheRightClick() {
        // Moving 10 px within the first 100 ms rules out the right click. The move back adds no
        // event, and releasing after 1000 ms more is a plain click.
        touch(pad, ACTION_DOWN, 100, 100);
        idle(100);
        touch(pad, ACTION_MOVE, 110, 100);
        touch(pad, ACTION_MOVE, 100, 100);
        idle(1000);
        touch(pad, ACTION_UP, 100, 100);
        assertEquals(List.of("move 10.0,0.0", "click"), events);
    }

    @Test
    public void wheelSendsWholeStepsOfItsSensitivity() {
        List<Integer> scrolls = new ArrayList<>();
        ScrollWheelView wheel = new ScrollWheelView(RuntimeEnvironment.getApplication());
        wheel.setScrollWheelListener(scrolls::add);
        // Three upward moves of 20 px in all give two calls of 1. The move after UP is ignored.
        touch(wheel, ACTION_DOWN, 10, 100);
        touch(wheel, ACTION_MOVE, 10, 96);
        touch(wheel, ACTION_MOVE, 10, 93);
        touch(wheel, ACTION_MOVE, 10, 80);
        touch(wheel, ACTION_UP, 10, 80);
        touch(wheel, ACTION_MOVE, 10, 0);
        assertEquals(List.of(1, 1), scrolls);
    }

    @Override
    public void onTouchpadMove(float dx, float dy) {
        // A fixed format lets whole sequences be compared as strings; floats print as in 6.0.
        events.add("move " + dx + "," + dy);
    }

    @Override
    public void onTouchpadClick() {
        events.add("click");
    }

    @Override
    public void onTouchpadDoubleClick() {
        events.add("double");
    }

    @Override
    public void onTouchpadDragStart() {
        events.add("dragStart");
    }

    @Override
    public void onTouchpadDragEnd() {
        events.add("dragEnd");
    }

    @Override
    public void onTouchpadRightClick() {
        events.add("right");
    }
}

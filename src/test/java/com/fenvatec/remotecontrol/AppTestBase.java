package com.fenvatec.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Runs MainActivity as the app builds it against a FakePcServer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected FakePcServer pc;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void openServer() throws IOException {
        pc = new FakePcServer();
    }

    @After
    public void closeServer() throws IOException {
        pc.close();
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(0);
        return activity;
    }

    /** Runs the main looper's tasks due within the next ms of the app's clock. */
    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper while the sockets' threads work, for at most 5 s. */
    protected static void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            idle(0);
            if (done.getAsBoolean()) {
                return;
            }
            sleep(10);
        }
        fail("timed out");
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The next command the server received, heartbeats aside. */
    protected JsonObject next() {
        for (int i = 0; i < 500; i++) {
            idle(0);
            JsonObject command = pc.received.poll();
            if (command == null) {
                sleep(10);
            } else if (!"heartbeat".equals(command.get("command").getAsString())) {
                return command;
            }
        }
        throw new AssertionError("the server received nothing");
    }

    protected JsonObject next(String name) {
        JsonObject command = next();
        assertEquals(command.toString(), name, command.get("command").getAsString());
        return command;
    }

    /** The names of the next n commands, which the app's threads may send in any order. */
    protected Set<String> nextNames(int n) {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < n; i++) {
            names.add(next().get("command").getAsString());
        }
        return names;
    }

    protected static JsonObject params(JsonObject command) {
        return command.getAsJsonObject("params");
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** A view of one tab's fragment, where two tabs use the same id. */
    protected <T extends View> T tabView(Class<? extends Fragment> tab, int id) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return fragment.requireView().findViewById(id);
            }
        }
        throw new AssertionError(tab.getSimpleName() + " is not shown");
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    protected void click(int id) {
        view(id).performClick();
        idle(0);
    }

    protected String string(int id) {
        return activity.getString(id);
    }

    /** Types the fake server's address into the server card and taps Connect. */
    protected void connectFromCard() {
        type(R.id.server_ip, "127.0.0.1");
        type(R.id.server_port, String.valueOf(pc.port()));
        click(R.id.connect_button);
        waitUntil(() -> string(R.string.connected).equals(text(R.id.connection_status)));
    }

    /** Launches, connects through the card and returns the media tab's first request. */
    protected JsonObject launchConnected() {
        launch();
        connectFromCard();
        return next("mediaexplore");
    }

    /** Taps a tab in the bottom bar. */
    protected void showTab(int item) {
        view(R.id.bottom_navigation).findViewById(item).performClick();
        idle(1000);
    }

    protected static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}

/*
 * Tests the connection card and the life of the link. Connecting saves the ip, port and
 * auto_connect flag in RemoteControlPrefs and hides the card. Bad input and refused ports show
 * failures. Later launches, a recreate and a return to the foreground reconnect on their own, and
 * heartbeats keep running while connected. pc.accepted counts how many sockets the app really
 * opened, and several tests use it to tell a new connection from an old one.
 */
package com.fenvatec.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;

public class ConnectionTest extends AppTestBase {

    /**
     * The tests open the same preferences file the app writes, both to check what was saved and to
     * seed a saved server before a launch.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("RemoteControlPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void connectFromTheCardSavesTheServerAndHidesTheCard() {
        launch();
        assertEquals(View.VISIBLE, view(R.id.connection_card).getVisibility());
        connectFromCard();
        assertEquals(1, pc.accepted);
        // The status text turns opaque green, ARGB 0xFF00FF00, once connected.
        assertEquals(0xFF00FF00, ((TextView) view(R.id.connection_status)).getCurrentTextColor());
        assertEquals(string(R.string.disconnect), text(R.id.connect_button));
        assertEquals(View.GONE, view(R.id.connection_card).getVisibility());
        assertEquals("127.0.0.1", prefs().getString("server_ip", ""));
        assertEquals(String.valueOf(pc.port()), prefs().getString("server_port", ""));
        assertTrue(prefs().getBoolean("auto_connect", false));
    }

    @Test
    public void emptyPortTriesNoConnection() {
        launch();
        type(R.id.server_ip, "127.0.0.1");
        click(R.id.connect_button);
        // Five seconds of looper time would let any delayed attempt run. An empty port must still
        // lead to no accept, no saved server and the disconnected status.
        idle(5000);
        assertEquals(0, pc.accepted);
        assertEquals(string(R.string.disconnected), text(R.id.connection_status));
        assertEquals("", prefs().getString("server_ip", ""));
    }

    private void failOnAClosedPort() throws IOException {
        int closedPort;
        // Binding to port 0 gets a free port. Closing the socket at once leaves that port with no
        // listener, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        launch();
        type(R.id.server_ip, "127.0.0.1");
        type(R.id.server_port, String.valueOf(closedPort));
        click(R.id.connect_button);
        waitUntil(() -> string(R.string.connection_failed).equals(text(R.id.connection_status)));
    }

    @Test
    public void portWithNoServerShowsTheFailure() throws IOException {
        failOnAClosedPort();
        assertEquals(string(R.string.connect), text(R.id.connect_button));
    }

    @Test
    public void portOutOfRangeShowsTheFailure() {
        launch();
        type(R.id.server_ip, "127.0.0.1");
        // 70000 is above the highest TCP port, 65535, and must end in connection_failed rather
        // than a crash.
        type(R.id.server_port, "70000");
        click(R.id.connect_button);
        waitUntil(() -> string(R.string.connection_failed).equals(text(R.id.connection_status)));
    }

    @Test
    public void connectingRightAfterAFailureKeepsTheNewLink() throws IOException {
        failOnAClosedPort();
        connectFromCard();
        next("mediaexplore");
        // Four rounds of one looper second and 200 ms of real sleep give any late task from the
        // failed attempt time to run. The link made afterwards must still show connected and carry
        // a left click to the server.
        for (int second = 0; second < 4; second++) {
            idle(1000);
            sleep(200);
        }
        idle(0);
        assertEquals(string(R.string.connected), text(R.id.connection_status));
        click(R.id.left_click);
        assertEquals("left", params(next("mouseclick")).get("button").getAsString());
    }

    @Test
    public void tappingConnectWhileConnectedDisconnects() {
        launch();
        connectFromCard();
        click(R.id.connect_button);
        waitUntil(() -> string(R.string.disconnected).equals(text(R.id.connection_status)));
        // Waiting for clientClosed checks that the socket was really closed, not only that the
        // label changed.
        waitUntil(() -> pc.clientClosed);
        assertEquals(string(R.string.connect), text(R.id.connect_button));
    }

    @Test
    public void serverToggleShowsAndHidesTheCard() {
        launch();
        connectFromCard();
        click(R.id.server_toggle);
        assertEquals(View.VISIBLE, view(R.id.connection_card).getVisibility());
        click(R.id.server_toggle);
        assertEquals(View.GONE, view(R.id.connection_card).getVisibility());
    }

    @Test
    public void laterLaunchReconnectsToTheSavedServer() {
        launch();
        connectFromCard();
        controller.pause().stop().destroy();
        // Waiting for the old socket to close keeps the second launch's accept separate in the
        // count.
        waitUntil(() -> pc.clientClosed);

        launch();
        // With a saved server the card starts hidden. idle(1000) lets the delayed automatic
        // connect run, which makes the second accept.
        assertEquals(View.GONE, view(R.id.connection_card).getVisibility());
        idle(1000);
        waitUntil(() -> string(R.string.connected).equals(text(R.id.connection_status)));
        assertEquals(2, pc.accepted);
    }

    @Test
    public void closingRightAfterLaunchLeavesNoLinkBehind() {
        // commit writes at once, so the saved server is in place before launch.
        prefs().edit().putString("server_ip", "127.0.0.1").putString("server_port", String.valueOf(pc.port()))
                .putBoolean("auto_connect", true).commit();
        launch();
        // Destroying before the delayed automatic connect fires must cancel it: after 5 s of
        // looper time and half a second of real time, no socket has been accepted.
        controller.pause().stop().destroy();
        idle(5000);
        sleep(500);
        assertEquals(0, pc.accepted);
    }

    @Test
    public void turningThePhoneKeepsTheShownTabUpToDate() {
        launch();
        connectFromCard();
        controller.recreate();
        // recreate makes a new activity, so the field is updated for view() and text() to search
        // the new one. A second accept shows that the new one connected again.
        activity = controller.get();
        idle(1000);
        waitUntil(() -> string(R.string.connected).equals(text(R.id.connection_status)));
        assertEquals(2, pc.accepted);
    }

    @Test
    public void comingBackToTheForegroundReconnects() throws IOException {
        launch();
        connectFromCard();
        // While paused the app does not reconnect after the drop, and the count stays at 1 through
        // 5 s. After resume, one looper second brings a new connection.
        controller.pause();
        pc.dropClient();
        waitUntil(() -> string(R.string.disconnected).equals(text(R.id.connection_status)));
        idle(5000);
        assertEquals(1, pc.accepted);

        controller.resume();
        idle(1000);
        waitUntil(() -> string(R.string.connected).equals(text(R.id.connection_status)));
        assertEquals(2, pc.accepted);
    }

    @Test
    public void aClientThatReconnectsComesBackAfterTheServerDropsIt() throws IOException {
        // Uses TcpClient alone, without the activity. After the server closes it, one looper
        // second is enough for it to reconnect by itself.
        TcpClient client = new TcpClient("127.0.0.1", pc.port());
        client.connect();
        waitUntil(client::isConnected);
        pc.dropClient();
        waitUntil(() -> !client.isConnected());
        idle(1000);
        waitUntil(client::isConnected);
        assertEquals(2, pc.accepted);
    }

    @Test
    public void heartbeatEveryTwoSeconds() {
        launchConnected();
        // Each round moves the looper clock 2 s and then waits for a heartbeat. removeIf is true
        // only when one was queued, and it takes that heartbeat out, so each round needs a new
        // beat.
        for (int beat = 0; beat < 2; beat++) {
            idle(2000);
            waitUntil(() -> pc.received.removeIf(c -> "heartbeat".equals(c.get("command").getAsString())));
        }
    }

    @Test
    public void serverClosingTheLinkShowsDisconnectedOnEveryTab() throws IOException {
        launchConnected();
        pc.dropClient();
        waitUntil(() -> string(R.string.disconnected).equals(text(R.id.connection_status)));
        // The media tab shows the same disconnected text in its own empty_state_text, read through
        // tabView because the apps tab shares that id.
        TextView mediaText = tabView(MediaControlFragment.class, R.id.empty_state_text);
        assertEquals(string(R.string.disconnected), mediaText.getText().toString());
        assertEquals(string(R.string.connect), text(R.id.connect_button));
    }
}

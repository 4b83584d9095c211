/*
 * Tests the apps tab against FakePcServer. When it is shown while connected, the tab sends
 * appexplore and shows its progress bar until the reply arrives, then fills the grid. A tap on a
 * cell sends appopen. Not being connected, malformed replies and a dropped link each leave an
 * empty grid and their own message. The helpers look views up through tabView because the media
 * tab also has an empty_state_text, and the tests read that id here.
 */
package com.fenvatec.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.IOException;
import java.util.Set;

/** The apps tab listing the PC's programs and starting one. */
public class AppsTest extends AppTestBase {
    /**
     * Two programs: the first has every field, and the second has only name and path, so the test
     * of taps can check the defaults sent for a missing args and workdir.
     */
    private static final String APPS = "{\"command\":\"appexplore\",\"params\":{\"apps\":["
            + "{\"name\":\"Editor\",\"path\":\"C:/editor.exe\",\"args\":\"-n\",\"workdir\":\"C:/docs\"},"
            + "{\"name\":\"Calc\",\"path\":\"calc.exe\"}]}}";

    private GridView grid() {
        return view(R.id.app_grid_view);
    }

    private String message() {
        return ((TextView) tabView(AppControlFragment.class, R.id.empty_state_text)).getText().toString();
    }

    private void refresh() {
        tabView(AppControlFragment.class, R.id.refresh_button).performClick();
        idle(0);
    }

    /**
     * launchConnected has already used up the media tab's mediaexplore, so the next command must
     * be the apps tab's own request. The progress bar is checked before the reply, while that
     * request is still unanswered.
     */
    private void connectAndShowApps() throws IOException {
        launchConnected();
        showTab(R.id.navigation_apps);
        next("appexplore");
        assertEquals(View.VISIBLE, tabView(AppControlFragment.class, R.id.progress_bar).getVisibility());
        pc.send(APPS);
        waitUntil(() -> grid().getCount() == 2);
    }

    @Test
    public void connectingListsTheProgramsInTheGrid() throws IOException {
        connectAndShowApps();
        // Builds cell 0 through the grid's adapter with no view to reuse, so the name and icon are
        // what the grid draws.
        View cell = grid().getAdapter().getView(0, null, grid());
        assertEquals("Editor", ((TextView) cell.findViewById(R.id.app_name)).getText().toString());
        assertNotNull(((ImageView) cell.findViewById(R.id.app_icon)).getDrawable());
        assertEquals(View.GONE, tabView(AppControlFragment.class, R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, tabView(AppControlFragment.class, R.id.empty_state_text).getVisibility());

        // A refresh asks again, and an empty apps array empties the grid and shows
        // no_apps_available instead of a blank tab.
        refresh();
        next("appexplore");
        pc.send("{\"command\":\"appexplore\",\"params\":{\"apps\":[]}}");
        waitUntil(() -> grid().getCount() == 0);
        assertEquals(string(R.string.no_apps_available), message());
    }

    @Test
    public void tappingAProgramOpensIt() throws IOException {
        connectAndShowApps();
        // The view argument is null because only the position matters for picking the program.
        grid().performItemClick(null, 0, 0);
        JsonObject params = params(next("appopen"));
        assertEquals("{\"path\":\"C:/editor.exe\",\"args\":\"-n\",\"workdir\":\"C:/docs\"}", params.toString());
        grid().performItemClick(null, 1, 1);
        params = params(next("appopen"));
        // Calc had no args or workdir, so both are sent as empty strings rather than left out.
        assertEquals("{\"path\":\"calc.exe\",\"args\":\"\",\"workdir\":\"\"}", params.toString());
    }

    @Test
    public void notConnectedBadAnswersAndClosedLink() throws IOException {
        launch();
        showTab(R.id.navigation_apps);
        // A refresh with no link sends nothing and shows not_connected.
        refresh();
        assertEquals(string(R.string.not_connected), message());

        showTab(R.id.navigation_touchpad);
        // The apps fragment, already made when its tab was shown, asks as well as the media tab.
        // The two requests can arrive in either order, so they are compared as a set.
        connectFromCard(); // the apps tab, shown before, asks too
        assertEquals(Set.of("mediaexplore", "appexplore"), nextNames(2));
        showTab(R.id.navigation_apps);
        // A reply whose params have no apps array shows the literal message checked here.
        pc.send("{\"command\":\"appexplore\",\"params\":{}}");
        waitUntil(() -> "响应格式错误".equals(message()));
        // Removing Calc's path makes one entry bad, and the whole list is then refused: the grid
        // stays empty and error_loading_apps is shown.
        pc.send(APPS.replace(",\"path\":\"calc.exe\"", ""));
        waitUntil(() -> string(R.string.error_loading_apps).equals(message()));
        assertEquals(0, grid().getCount());

        pc.send(APPS);
        waitUntil(() -> grid().getCount() == 2);
        // When the server closes the socket, the grid is cleared and the tab shows disconnected.
        pc.dropClient();
        waitUntil(() -> grid().getCount() == 0);
        assertEquals(string(R.string.disconnected), message());
    }
}

/*
 * Tests the media tab against FakePcServer's replies. These cover listing the root and folders,
 * how paths and sizes are shown, back and refresh, opening or playing a file, the playback
 * buttons' commands, status and lists pushed by the server, and the error and disconnected states.
 * explored() reads the path of the next mediaexplore, so each step checks both the request that
 * was sent and the list that was drawn.
 */
package com.fenvatec.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.Set;

/** The media tab browsing the PC's folders through the server. */
public class MediaTest extends AppTestBase {
    /**
     * In ROOT the folders are objects with a name and a full path. In MUSIC the folders are bare
     * names and the one file has a size of 1536 bytes, which the tests below read.
     */
    private static final String ROOT = "{\"command\":\"mediaexplore\",\"params\":{\"root\":true,\"packet\":"
            + "{\"path\":\"/\",\"dirs\":[{\"name\":\"Music\",\"path\":\"C:/Music\"}],\"files\":[]}}}";
    private static final String MUSIC = "{\"command\":\"mediaexplore\",\"params\":{\"root\":false,\"packet\":"
            + "{\"path\":\"C:/Music\",\"dirs\":[\"Live\"],\"files\":[{\"name\":\"a.mp3\",\"ext\":\"mp3\","
            + "\"lm\":\"2024-05-01 10:00\",\"size\":1536}]}}}";

    private ListView list() {
        return view(R.id.media_files_list);
    }

    /** A row's two lines as the list's adapter draws them. */
    private String row(int position) {
        // The row is built through the adapter with no view to reuse, so the text is exactly what
        // the list draws for that position.
        View row = list().getAdapter().getView(position, null, list());
        return ((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
                + ((TextView) row.findViewById(android.R.id.text2)).getText();
    }

    private void answer(String json, int rows) throws IOException {
        pc.send(json);
        // answer returns only once the list holds the expected number of rows, so the checks after
        // it see the new reply.
        waitUntil(() -> list().getCount() == rows);
    }

    /** Connects and shows the media tab, whose neighbour asks for the apps. */
    private void connectAndShowMedia() {
        // Showing the media tab also makes the next tab's fragment, which sends appexplore. Taking
        // it here leaves next() free for the media commands.
        launchConnected();
        showTab(R.id.navigation_media);
        next("appexplore");
    }

    private String explored() {
        return params(next("mediaexplore")).get("path").getAsString();
    }

    /** Connects, lists the root and opens its Music folder. */
    private void openMusic() throws IOException {
        connectAndShowMedia();
        answer(ROOT, 1);
        // Tapping the root's Music row sends mediaexplore with the folder's full path from ROOT.
        list().performItemClick(null, 0, 0);
        assertEquals("C:/Music", explored());
        answer(MUSIC, 2);
    }

    @Test
    public void connectingListsTheRootFolders() throws IOException {
        assertEquals("/", params(launchConnected()).get("path").getAsString());
        showTab(R.id.navigation_media);
        answer(ROOT, 1);
        assertEquals("Music | 文件夹", row(0));
        assertEquals("根目录", text(R.id.current_path_text));
        assertFalse(view(R.id.back_button).isEnabled());
    }

    @Test
    public void foldersOpenGoBackAndRefresh() throws IOException {
        openMusic();
        // The path label shows C:/Music with backslashes, while the requests keep forward slashes.
        assertEquals("C:\\Music", text(R.id.current_path_text));
        assertEquals("Live | 文件夹", row(0));
        // The extension is shown in upper case, and 1536 / 1024 = 1.50 KB.
        assertEquals("a.mp3 | MP3 | 1.50 KB | 2024-05-01 10:00", row(1));
        assertTrue(view(R.id.back_button).isEnabled());

        list().performItemClick(null, 0, 0);
        // Live is a bare name, so it is joined to the current path as C:/Music/Live.
        assertEquals("C:/Music/Live", explored());
        assertEquals("C:\\Music\\Live", text(R.id.current_path_text));
        // Back goes to the parent, C:/Music, and then to the root "/", where the button is
        // disabled. A refresh then asks for "/" again.
        click(R.id.back_button);
        assertEquals("C:/Music", explored());
        click(R.id.back_button);
        assertEquals("/", explored());
        assertFalse(view(R.id.back_button).isEnabled());
        click(R.id.refresh_button);
        assertEquals("/", explored());
    }

    @Test
    public void tapOpensAFileAndLongPressOffersPlayOrOpen() throws IOException {
        openMusic();
        // Position 1 is a.mp3, which follows the folder row. A tap sends mediaopen with the full
        // path.
        list().performItemClick(null, 1, 1);
        assertEquals("C:/Music/a.mp3", params(next("mediaopen")).get("path").getAsString());

        for (int choice = 0; choice < 2; choice++) {
            // A long press opens a choice dialog. Item 0 sends play_media with path at the top
            // level, not under params, and item 1 sends mediaopen like a tap.
            list().getOnItemLongClickListener().onItemLongClick(list(), null, 1, 1);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
            idle(0);
            if (choice == 0) {
                assertEquals("C:/Music/a.mp3", next("play_media").get("path").getAsString());
            } else {
                assertEquals("C:/Music/a.mp3", params(next("mediaopen")).get("path").getAsString());
            }
        }
    }

    @Test
    public void playbackButtonsSendTheirActions() {
        connectAndShowMedia();
        // buttons and actions are paired by index, and each click must send its matching
        // mediacontrol action.
        int[] buttons = {R.id.play_pause_button, R.id.stop_button, R.id.previous_button,
                R.id.next_button, R.id.volume_up_button, R.id.volume_down_button};
        String[] actions = {"playpause", "stop", "previous", "next", "volumeup", "volumedown"};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(actions[i], params(next("mediacontrol")).get("action").getAsString());
        }
        click(R.id.sound_control_button);
        // These two views send keyinput, and keycodes is compared as JSON array text.
        assertEquals("[66]", params(next("keyinput")).get("keycodes").toString());
        click(R.id.media_title_text);
        assertEquals("[17,81]", params(next("keyinput")).get("keycodes").toString());
    }

    @Test
    public void serverStatusAndMediaListsAreShown() throws IOException {
        launchConnected();
        String pushed = "{\"command\":\"list_media\",\"media_files\":[{\"name\":\"b.mp4\",\"path\":\"D:/b.mp4\"}]}";
        // A list_media push that arrives while the touchpad tab shows is not kept: the media list
        // is empty when the tab opens. Sent again, it shows its row with a backslash path as the
        // second line.
        pc.send(pushed); // dropped while the touchpad tab shows
        // media_status fills current_media_info even while the media tab is not shown.
        pc.send("{\"command\":\"media_status\",\"media_info\":\"a.mp3\"}");
        TextView info = tabView(MediaControlFragment.class, R.id.current_media_info);
        waitUntil(() -> "a.mp3".equals(info.getText().toString()));
        showTab(R.id.navigation_media);
        assertEquals(0, list().getCount());
        answer(pushed, 1);
        assertEquals("b.mp4 | D:\\b.mp4", row(0));
    }

    @Test
    public void notConnectedBadAnswerAndClosedLink() throws IOException {
        launch();
        showTab(R.id.navigation_media);
        click(R.id.refresh_button);
        assertEquals(string(R.string.not_connected), text(R.id.empty_state_text));

        // Both tabs were made before connecting, so each asks at once and the order is not fixed.
        connectFromCard(); // both shown tabs ask at once
        assertEquals(Set.of("mediaexplore", "appexplore"), nextNames(2));
        // A file without a size makes the whole reply fail, with error_loading_media and an empty
        // list.
        pc.send(MUSIC.replace(",\"size\":1536", ""));
        waitUntil(() -> string(R.string.error_loading_media).equals(text(R.id.empty_state_text)));
        assertEquals(0, list().getCount());

        answer(MUSIC, 2);
        pc.dropClient();
        // A dropped link clears the list, shows disconnected and resets the path label to the
        // root.
        waitUntil(() -> list().getCount() == 0);
        assertEquals(string(R.string.disconnected), text(R.id.empty_state_text));
        assertEquals("根目录", text(R.id.current_path_text));
    }

    @Test
    public void fileSizesUseBase1024Units() throws IOException {
        connectAndShowMedia();
        // The sizes come out as 500 / 1024 = 0.488, shown as 0.49 KB; 5242880 = 5 × 1024², shown
        // as 5.00 MB; and 3221225472 = 3 × 1024³, shown as 3.00 GB. The last is above
        // Integer.MAX_VALUE.
        answer(MUSIC.replace("\"size\":1536}", "\"size\":500},{\"name\":\"b\",\"ext\":\"mkv\",\"lm\":\"x\","
                + "\"size\":5242880},{\"name\":\"c\",\"ext\":\"iso\",\"lm\":\"y\",\"size\":3221225472}"), 4);
        assertEquals("a.mp3 | MP3 | 0.49 KB | 2024-05-01 10:00", row(1));
        assertEquals("b | MKV | 5.00 MB | x", row(2));
        assertEquals("c | ISO | 3.00 GB | y", row(3));
    }
}

/*
 * Covers songs saved in the app's files directory under the name id + "Arosiring" + extension, and
 * what the player and the downloads playlist do with them: download, share, set as ringtone and
 * delete. downloaded() builds a finished download directly by copying the stub audio and cover and
 * inserting the database row, so a test can start from saved songs without going through the
 * network. The player is driven through PlayerTest. Row and player menus are MySpinners worked by
 * choose(). apply() confirms the dialog that delete and ringtone open, while share goes straight
 * to a chooser. Each test first calls Device.setUp, which resets the app's singletons and points
 * its hosts at the song server.
 */
package com.evtedor.arosiring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.appbrain.AppBrainBanner;
import com.evtedor.arosiring.Activities.PlayActivity;
import com.evtedor.arosiring.Activities.PlayListActivity;
import com.evtedor.arosiring.Cache.DBAdapter;
import com.evtedor.arosiring.Entities.Song;
import com.evtedor.arosiring.Views.MySpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import songserver.SongServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Downloads live in the app's private files directory, as the size check after a real download
     * confirms.
     */
    private static File file(String name) {
        return new File(Device.app().getFilesDir(), name);
    }

    /** A song as a finished download leaves it: both files and the database row. */
    private static Song downloaded(Song song) throws Exception {
        // The names follow the same id + "Arosiring" scheme as a real download, so
        // Utils.isFileExist and deleteFile find these files too.
        File audio = file(song.getId() + "Arosiring.mp3");
        File cover = file(song.getId() + "Arosiring.png");
        Files.copy(Paths.get("stubs/server/files/songs/tone.mp3"), audio.toPath());
        Files.copy(Paths.get("stubs/server/files/covers/red.png"), cover.toPath());
        // The url and thumbnail are rewritten to the local paths before the row is stored,
        // matching the row a real download leaves, whose url the first test reads back.
        song.setUrl(audio.getPath());
        song.setThumbnail(cover.getPath());
        DBAdapter.getInstance(Device.app()).insertSong(Device.app(), song);
        return song;
    }

    /**
     * Returns the menu labels in adapter order, read through toString.
     */
    private static List<String> items(MySpinner spinner) {
        List<String> items = new ArrayList<>();
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add(adapter.getItem(i).toString());
        return items;
    }

    /** The user opens the menu and picks an item. */
    private static void choose(MySpinner spinner, int position) {
        // The down event comes before setSelection, as a user's tap would. The 50 ms of looper
        // time then lets the spinner deliver its selection callback.
        spinner.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(position);
        Device.passTime(50);
    }

    /**
     * Presses OK on the most recent dialog. The 10 ms lets the work it posts run.
     */
    private static void apply() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.passTime(10);
    }

    /**
     * Opens the player on these songs at index 0 with no category, through a fresh PlayerTest.
     */
    private static PlayerTest openPlayer(List<Song> songs) throws Exception {
        PlayerTest player = new PlayerTest();
        player.open(PlayerTest.playIntent(songs, 0, null));
        return player;
    }

    /**
     * Waits until exactly rows row views are bound. With rows 0 the condition already holds on an
     * empty list, so it returns at once.
     */
    private static PlayListActivity openPlaylist(int rows) throws InterruptedException {
        PlayListActivity playlist = Robolectric.buildActivity(PlayListActivity.class).setup().get();
        RecyclerView list = playlist.findViewById(R.id.mRecycler_playlist);
        Device.waitFor(() -> list.getChildCount() == rows);
        return playlist;
    }

    /**
     * Rows are found by child index. This matches list position here because each list holds at
     * most two songs.
     */
    private static MySpinner rowMenu(PlayListActivity playlist, int row) {
        return ((RecyclerView) playlist.findViewById(R.id.mRecycler_playlist)).getChildAt(row).findViewById(R.id.mSpinner);
    }

    /**
     * Checks that the chooser wraps an ACTION_SEND whose text is name, space, artist, and whose
     * stream is a content URI from the app's file provider. Returns the inner send intent.
     */
    private static Intent sharedIntent(Intent chooser, Song song) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(song.getName() + " " + song.getArtist(), send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.evtedor.arosiring.provider", stream.getAuthority());
        return send;
    }

    @Test
    public void downloadFromThePlayerSavesTheSongItsCoverAndARow() throws Exception {
        SongServer server = Device.setUp("");
        List<Song> songs = PlayerTest.catalogueSongs(2);
        PlayerTest player = openPlayer(songs);
        // The progress bar shows while the download runs and hides when it ends, which is what the
        // wait below relies on.
        player.play.findViewById(R.id.mLayout_dl).performClick();
        assertEquals(View.VISIBLE, player.play.findViewById(R.id.mProgress_bar).getVisibility());
        Device.waitFor(() -> player.play.findViewById(R.id.mProgress_bar).getVisibility() == View.GONE);

        // The saved audio has the size of the server's stub tone.mp3, which shows the whole file
        // was written.
        assertEquals(4170, file("1Arosiring.mp3").length());
        assertTrue(file("1Arosiring.png").exists());
        assertEquals(R.drawable.download_ac, player.icon(R.id.mBtn_download));
        assertEquals(file("1Arosiring.mp3").getPath(), DBAdapter.getInstance(Device.app()).getSongs().get(0).getUrl());
        // After a download the menu offers ringtone and delete instead of download.
        assertEquals(Arrays.asList("Share", "Set as ringtone", "Delete"), items(player.play.findViewById(R.id.mSpinner)));
        assertEquals(player.play.getString(R.string.dl_completed), ShadowToast.getTextOfLatestToast());

        // A second tap on an already downloaded song must not ask the server for the audio again,
        // so the count of audio requests must not change.
        int fetched = Collections.frequency(server.getRequests(), "rj.music.example/songs/tone.mp3");
        player.click(R.id.mLayout_dl);
        Device.passTime(500);
        assertEquals(fetched, Collections.frequency(server.getRequests(), "rj.music.example/songs/tone.mp3"));

        // Deleted, the song is fetched again from the server.
        choose(player.play.findViewById(R.id.mSpinner), 2);
        // Item 2 is Delete on a downloaded song's menu.
        apply();
        assertFalse(file("1Arosiring.mp3").exists());
        // After the delete the download button works again, and the audio count rises by exactly
        // one.
        player.click(R.id.mBtn_download);
        Device.waitFor(() -> file("1Arosiring.mp3").length() == 4170);
        assertEquals(fetched + 1, Collections.frequency(server.getRequests(), "rj.music.example/songs/tone.mp3"));

        player.click(R.id.mLayout_next);
        player.waitForSong(songs.get(1));
        // When offline, the second song's download is refused with the connection toast and no
        // file is written.
        Device.offline();
        player.click(R.id.mLayout_dl);
        assertEquals(player.play.getString(R.string.connection_dialog_desc), ShadowToast.getTextOfLatestToast());
        assertFalse(file("2Arosiring.mp3").exists());
    }

    @Test
    public void playlistListsTheDownloadedSongsAndOpensThePlayerAtTheClickedOne() throws Exception {
        Device.setUp("");
        // With an empty database the playlist shows its no-data text and binds no rows.
        PlayListActivity empty = openPlaylist(0);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.mText_noData).getVisibility());

        List<Song> songs = PlayerTest.catalogueSongs(2);
        downloaded(songs.get(0));
        downloaded(songs.get(1));
        PlayListActivity playlist = openPlaylist(2);
        RecyclerView list = playlist.findViewById(R.id.mRecycler_playlist);
        assertEquals(View.GONE, playlist.findViewById(R.id.mText_noData).getVisibility());
        assertEquals(Arrays.asList(songs.get(0).getName(), songs.get(1).getName()), Device.texts(list, R.id.mName_song));
        assertEquals(Arrays.asList(songs.get(0).getArtist(), songs.get(1).getArtist()), Device.texts(list, R.id.mArtist_song));
        // Only the first row shows its border.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.mBorder).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.mBorder).getVisibility());
        android.widget.RelativeLayout banner = playlist.findViewById(R.id.adView);
        // The banner slot ends with an AppBrain banner.
        assertTrue(banner.getChildAt(banner.getChildCount() - 1) instanceof AppBrainBanner);

        // Clicking a row passes the whole list of 2 songs and the clicked position, 1, to the
        // player.
        list.getChildAt(1).performClick();
        Intent play = shadowOf(playlist).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(2, ((ArrayList<?>) play.getSerializableExtra("Songs")).size());
        assertEquals(1, play.getIntExtra("song_index", -1));
    }

    @Test
    public void shareSendsTheCoverThroughTheFileProviderWithNameAndArtist() throws Exception {
        Device.setUp("");
        List<Song> songs = PlayerTest.catalogueSongs(1);
        PlayerTest player = openPlayer(songs);
        // Both the share layout and the share button send the same chooser.
        player.click(R.id.mLayout_share);
        sharedIntent(shadowOf(player.play).getNextStartedActivity(), songs.get(0));
        player.click(R.id.mBtn_share);
        sharedIntent(shadowOf(player.play).getNextStartedActivity(), songs.get(0));

        Song song = downloaded(songs.get(0));
        PlayListActivity playlist = openPlaylist(1);
        // Share is item 0 in a row's menu and needs no confirming dialog.
        choose(rowMenu(playlist, 0), 0);
        sharedIntent(shadowOf(playlist).getNextStartedActivity(), song);
    }

    @Test
    public void deleteRemovesTheFilesAndTheRowFromPlayerAndPlaylist() throws Exception {
        Device.setUp("");
        List<Song> songs = PlayerTest.catalogueSongs(2);
        // The player is opened on a single downloaded song, so its menu is the three-item one and
        // item 2 is Delete.
        PlayerTest player = openPlayer(Collections.singletonList(downloaded(songs.get(0))));
        choose(player.play.findViewById(R.id.mSpinner), 2);
        apply();
        assertFalse(file("1Arosiring.mp3").exists());
        assertFalse(file("1Arosiring.png").exists());
        assertTrue(DBAdapter.getInstance(Device.app()).getSongs().isEmpty());
        assertEquals(player.play.getString(R.string.delete_completed), ShadowToast.getTextOfLatestToast());
        // After the delete, the download icon and the two-item menu return.
        assertEquals(R.drawable.btn_download_de, player.icon(R.id.mBtn_download));
        assertEquals(Arrays.asList("Share", "Download"), items(player.play.findViewById(R.id.mSpinner)));

        downloaded(songs.get(0));
        downloaded(songs.get(1));
        PlayListActivity playlist = openPlaylist(2);
        // Deleting row 0 moves the second song up into row 0.
        choose(rowMenu(playlist, 0), 2);
        apply();
        assertFalse(file("1Arosiring.mp3").exists());
        // The row that moves up is bound again, and its menu's first selection shares nothing.
        Device.passTime(500);
        // No share is started by the menu of the rebound row.
        assertNull(shadowOf(playlist).getNextStartedActivity());
        // The second delete empties the database, so the playlist falls back to its no-data text.
        choose(rowMenu(playlist, 0), 2);
        apply();
        assertFalse(file("2Arosiring.mp3").exists());
        assertTrue(DBAdapter.getInstance(Device.app()).getSongs().isEmpty());
        assertEquals(View.VISIBLE, playlist.findViewById(R.id.mText_noData).getVisibility());
    }

    @Test
    public void ringtoneMakesTheLocalFileTheDefaultRingtone() throws Exception {
        Device.setUp("");
        List<Song> songs = PlayerTest.catalogueSongs(2);
        // The saved copy comes from a separate catalogueSongs call, so the player's list keeps the
        // server url for song 1.
        downloaded(PlayerTest.catalogueSongs(1).get(0));
        // Downloaded earlier and opened again from the server's list: the song keeps its remote url.
        PlayerTest player = openPlayer(songs);
        // Without the write-settings grant, the system screen that grants it opens.
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Item 1 is Set as ringtone.
        choose(player.play.findViewById(R.id.mSpinner), 1);
        apply();
        // The settings screen is started on the application context, so it is read from the app's
        // shadow and not the activity's.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(Device.app()).getNextStartedActivity().getAction());

        // Once writing settings is allowed, the ringtone comes from the local file even though the
        // player's song has its remote url.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        choose(player.play.findViewById(R.id.mSpinner), 1);
        apply();
        assertRingtone(file("1Arosiring.mp3"));

        downloaded(songs.get(1));
        PlayListActivity playlist = openPlaylist(2);
        // Row 1 of the playlist holds song 2, so its file becomes the ringtone.
        choose(rowMenu(playlist, 1), 1);
        apply();
        assertRingtone(file("2Arosiring.mp3"));
    }

    /**
     * Sets the write-settings app op for this app's uid and package to the given mode.
     */
    private static void writeSettings(int mode) {
        Device.app().getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), Device.app().getPackageName(), mode);
    }

    /**
     * Checks the last MediaStore insert: its display name is the file's name and its relative path
     * is the ringtones directory. The default ringtone URI must be a child of the inserted URI,
     * for example the inserted path plus "/" plus an id, and reading it must give the file's exact
     * bytes.
     */
    private static void assertRingtone(File audio) throws Exception {
        ShadowContentResolver resolver = shadowOf(Device.app().getContentResolver());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        // Only the last insert is checked, since an earlier ringtone request in the same test also
        // inserted.
        ShadowContentResolver.InsertStatement last = inserts.get(inserts.size() - 1);
        assertEquals(audio.getName(), last.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_RINGTONES, last.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(Device.app(), RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        assertTrue(ringtone.getPath().startsWith(last.getUri().getPath() + "/"));
        try (InputStream in = Device.app().getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(Files.readAllBytes(audio.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void urlExtensionsAndTheDownloadedFileNames() throws Exception {
        Device.setUp("");
        Utils utils = new Utils();
        // The extension is taken from the last path segment, without any query. So
        // "a.b/cover.jpg?size=1.5" gives ".jpg", not ".5" or a part of "a.b". A last segment with
        // no dot gives "".
        assertEquals(".png", utils.GetUrlExt("http://rj.music.example/covers/red.png"));
        assertEquals(".jpg", utils.GetUrlExt("http://rj.music.example/a.b/cover.jpg?size=1.5"));
        assertEquals(".jpeg", utils.GetUrlExt("/data/files/12Arosiring.jpeg"));
        assertEquals("", utils.GetUrlExt("http://rj.music.example/covers/red"));

        Song song = new Song();
        song.setId("9");
        song.setThumbnail("http://rj.music.example/covers/red.jpg");
        // The song counts as saved once its mp3 and a cover exist. The cover's extension comes
        // from the thumbnail url, ".jpg" here, and deleteFile removes both files.
        assertFalse(utils.isFileExist(song, Device.app()));
        assertTrue(file("9Arosiring.mp3").createNewFile());
        assertTrue(file("9Arosiring.jpg").createNewFile());
        assertTrue(utils.isFileExist(song, Device.app()));
        utils.deleteFile(song, Device.app());
        assertFalse(file("9Arosiring.mp3").exists());
        assertFalse(file("9Arosiring.jpg").exists());
    }
}

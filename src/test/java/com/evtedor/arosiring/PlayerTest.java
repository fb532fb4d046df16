/*
 * Robolectric tests that open PlayActivity with song lists or a category from SongServer's
 * catalogue, then check what the screen shows and what MediaPlayerService does as taps and time
 * pass. Each test calls Device.setUp first, and open(intent) before any helper, because open fills
 * the shared controller, play and service fields that text, click, icon and waitForSong read.
 * Inside open the order is fixed: prepare the service controller, set up the activity, wait until
 * it has asked for the service to start, deliver that start, then wait for playback. Reopening or
 * recreating the screen replaces all three fields.
 */
package com.evtedor.arosiring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.audiofx.Visualizer;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtedor.arosiring.Activities.PlayActivity;
import com.evtedor.arosiring.Entities.Category;
import com.evtedor.arosiring.Entities.Song;
import com.evtedor.arosiring.Visualizer.CircleBarVisualizer;
import com.evtedor.arosiring.WebManager.APIClient;
import com.evtedor.arosiring.WebManager.APIInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import songserver.SongServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Replaced on each open or recreate, so the helpers always act on the current screen and its
     * service.
     */
    ActivityController<PlayActivity> controller;
    PlayActivity play;
    MediaPlayerService service;

    static APIInterface api() {
        return APIClient.getClient().create(APIInterface.class);
    }

    /** The first songs of the song server's catalogue, as the app receives them. */
    static List<Song> catalogueSongs(int count) throws java.io.IOException {
        // execute runs the request synchronously on the test thread; subList throws
        // IndexOutOfBoundsException if the catalogue has fewer than count songs.
        return api().getSongsDomestic().execute().body().subList(0, count);
    }

    /**
     * With songs null, only the category extra is added, so the activity gets no "Songs" or
     * "song_index" and has to load the category itself.
     */
    static Intent playIntent(List<Song> songs, int index, Category category) {
        Intent intent = new Intent(Device.app(), PlayActivity.class);
        if (songs != null)
            intent.putExtra("Songs", new ArrayList<>(songs)).putExtra("song_index", index);
        return intent.putExtra("category", category);
    }

    /** Opens the player as HomeActivity or PlayListActivity would, and waits for it to play. */
    void open(Intent intent) throws InterruptedException {
        // Prepared before the activity exists, so that a controller is ready to receive the start
        // the activity requests.
        ServiceController<MediaPlayerService> serviceController = Device.preparePlayerService();
        controller = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        play = controller.get();
        // Only once the activity has asked for the service to start can deliverStart hand that
        // start to it.
        Device.waitFor(() -> shadowOf(Device.app()).peekNextStartedService() != null);
        service = Device.deliverStart(serviceController);
        // open returns only once the service reports playing and the title view has text, so every
        // test begins on a playing screen.
        Device.waitFor(() -> service.isPlaying() && text(R.id.mName_song).length() > 0);
    }

    String text(int id) {
        return ((TextView) play.findViewById(id)).getText().toString();
    }

    /**
     * findViewById must find the view on the current screen, or performClick fails with a
     * NullPointerException; the 10 ms passed afterwards come before the caller's assertions.
     */
    void click(int id) {
        play.findViewById(id).performClick();
        Device.passTime(10);
    }

    void waitForSong(Song song) throws InterruptedException {
        Device.waitFor(() -> text(R.id.mName_song).equals(song.getName()));
    }

    /**
     * Robolectric's shadow records which resource the drawable came from, so tests can compare it
     * with ids such as R.drawable.btn_play.
     */
    int icon(int id) {
        return shadowOf(((ImageView) play.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsTheChosenSongAndShowsItsProgress() throws Exception {
        SongServer server = Device.setUp("");
        List<Song> songs = catalogueSongs(3);
        // Index 1 of three songs, so the second song must play rather than the first.
        open(playIntent(songs, 1, new Category("Pop", "covers/red.png")));

        assertEquals(songs.get(1).getName(), text(R.id.mName_song));
        assertEquals(songs.get(1).getArtist(), text(R.id.mArtist_song));
        assertEquals("Pop", text(R.id.mTitle));
        // SongServer records each request as Host header plus path, so the thumbnail URL loses its
        // first seven characters to match that form.
        Device.waitFor(() -> server.getRequests().contains(songs.get(1).getThumbnail().substring(7)));
        Device.passTime(5000);
        // The served song lasts one minute; after 5000 ms the start time is still under ten
        // seconds and progress is 5000/60000, about 8.3%, hence at least 8.
        assertEquals("1:00", text(R.id.mEnd_time));
        assertTrue(text(R.id.mStart_time).startsWith("0:0"));
        assertTrue(((SeekBar) play.findViewById(R.id.mSeek_bar)).getProgress() >= 8);
    }

    @Test
    public void categoryAloneFetchesItsSongsAndPagesInMoreAtTheEnd() throws Exception {
        SongServer server = Device.setUp("43211");
        Category pop = api().getCategories().execute().body().get(0);
        // Without a song list the activity fetches page 1 of this category, 15 songs a page, which
        // the assertion below checks against the request path.
        open(playIntent(null, 0, pop));
        assertEquals("Pop song 1", text(R.id.mName_song));
        assertEquals("Pop", text(R.id.mTitle));
        assertTrue(server.getRequests().contains("playlistrj.music.example/api/playListByCategory/1/1/15"));

        // Steps by next through the rest of the first page, songs 2 to 15.
        for (int i = 2; i <= 15; i++) {
            String name = "Pop song " + i;
            click(R.id.mLayout_next);
            Device.waitFor(() -> text(R.id.mName_song).equals(name));
        }
        // 61 seconds let the 15th song finish; reaching the end of the page brings in page 2,
        // whose first song is 16.
        Device.passTime(61000);
        Device.waitFor(() -> text(R.id.mName_song).equals("Pop song 16"));
        assertTrue(server.getRequests().contains("playlistrj.music.example/api/playListByCategory/1/2/15"));

        // The second page was short: after its last song no more pages are asked for, and
        // playback starts again from the first song.
        click(R.id.mLayout_next);
        // Song 17 is the last one the second page delivers.
        Device.waitFor(() -> text(R.id.mName_song).equals("Pop song 17"));
        Device.passTime(61000);
        Device.waitFor(() -> text(R.id.mName_song).equals("Pop song 1"));
        assertFalse(server.getRequests().contains("playlistrj.music.example/api/playListByCategory/1/3/15"));
        // The stored index is back to 0 after the wrap.
        assertEquals(0, new StorageUtil(play).loadSongIndex());
        assertTrue(service.isPlaying());
        Device.passTime(2000);
        // Time moves on after the wrap, so playback is running and not stuck at the start.
        assertNotEquals("0:00", text(R.id.mStart_time));

        // Turned while the category loads again, the new screen starts and binds the service itself.
        ServiceController<MediaPlayerService> next = Device.preparePlayerService();
        // recreate returns a new activity instance, so play is reassigned, and the service started
        // by the new screen goes through the fresh controller.
        play = controller.recreate().get();
        Device.waitFor(() -> shadowOf(Device.app()).peekNextStartedService() != null);
        service = Device.deliverStart(next);
        Device.waitFor(() -> service.isPlaying() && text(R.id.mName_song).equals("Pop song 1"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playButtonPausesAndResumesAndNextAndPreviousChangeTheSong() throws Exception {
        Device.setUp("");
        List<Song> songs = catalogueSongs(3);
        open(playIntent(songs, 0, null));
        // With no category the title falls back to the cat_download string.
        assertEquals(play.getString(R.string.cat_download), text(R.id.mTitle));

        // The first tap pauses and the icon turns to play; the second tap resumes and the icon
        // turns back to pause.
        click(R.id.mLayout_play);
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.btn_play, icon(R.id.mPlay_icon));
        // The cover, a disc with a hard edge, comes back blurred: its edge gets half-transparent pixels.
        Device.waitFor(() -> softEdge(((BitmapDrawable) ((ImageView) play.findViewById(R.id.mIcon_song)).getDrawable()).getBitmap()));
        click(R.id.mLayout_play);
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.btn_pause, icon(R.id.mPlay_icon));

        // The arrows themselves take the tap as well as the areas around them.
        click(R.id.mNext);
        // Next from index 0 gives the second song, and previous brings back the first.
        waitForSong(songs.get(1));
        click(R.id.mPrevious);
        waitForSong(songs.get(0));
    }

    /**
     * Checks the middle row for any pixel whose alpha, the top byte read unsigned by >>> 24, lies
     * strictly between 0 and 255. For example 0x80FFFFFF gives 128 and counts, while a fully
     * opaque or fully clear pixel does not. The calling test runs in native graphics mode so that
     * the bitmap holds drawn pixels.
     */
    private static boolean softEdge(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int alpha = bitmap.getPixel(x, bitmap.getHeight() / 2) >>> 24;
            if (alpha > 0 && alpha < 255)
                return true;
        }
        return false;
    }

    @Test
    public void repeatAndShuffleAreSavedReachTheServiceAndShowAgain() throws Exception {
        Device.setUp("");
        List<Song> songs = catalogueSongs(3);
        open(playIntent(songs, 0, null));
        // The repeat area turns repeat on, swaps in the active icon and stores IS_REPEAT.
        click(R.id.mLayout_repeat);
        assertEquals(R.drawable.btn_repeat_ac, icon(R.id.mBtn_repeat));
        assertTrue(new Utils().loadPreferencesBool(play, SharedKeys.IS_REPEAT));
        // With repeat on, the one-minute song ends and the index stays 0 while playback goes on:
        // the same song starts again.
        Device.passTime(61000);
        assertEquals(0, new StorageUtil(play).loadSongIndex());
        assertTrue(service.isPlaying());
        // Taps on the icons themselves also toggle, here turning repeat off and shuffle on.
        click(R.id.mBtn_repeat);
        assertEquals(R.drawable.btn_repeat_de, icon(R.id.mBtn_repeat));
        click(R.id.mBtn_shuffle);
        assertEquals(R.drawable.btn_shuffle_ac, icon(R.id.mBtn_shuffle));
        assertTrue(new Utils().loadPreferencesBool(play, SharedKeys.IS_SHUFFLE));

        // Repeat is stored as true straight into preferences. The reopened screen shows repeat
        // from that value but shows shuffle off, although IS_SHUFFLE was stored true above.
        new Utils().savePreferencesBool(play, SharedKeys.IS_REPEAT, true);
        // The first screen is torn down completely before open fills the fields anew.
        controller.pause().stop().destroy();
        open(playIntent(songs, 0, null));
        assertEquals(R.drawable.btn_repeat_ac, icon(R.id.mBtn_repeat));
        assertEquals(R.drawable.btn_shuffle_de, icon(R.id.mBtn_shuffle));
    }

    @Test
    public void serviceSkipsWrapsAndShufflesThroughTheList() throws Exception {
        Device.setUp("");
        List<Song> songs = catalogueSongs(3);
        open(playIntent(songs, 0, null));
        StorageUtil storage = new StorageUtil(play);

        // Previous from index 0 wraps round to the last song, index 2.
        click(R.id.mLayout_previous);
        waitForSong(songs.get(2));
        assertEquals(2, storage.loadSongIndex());
        // The last song ends: with no more pages the list starts again.
        Device.passTime(61000);
        waitForSong(songs.get(0));
        // Three nexts through a three-song list come back to index 0.
        click(R.id.mLayout_next);
        click(R.id.mLayout_next);
        click(R.id.mLayout_next);
        waitForSong(songs.get(0));

        click(R.id.mLayout_shuffle);
        // The service alone, as when the screen has gone.
        service.setCallbacks(null);
        Set<Integer> steps = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            int from = storage.loadSongIndex();
            service.skipToNext();
            // Each step is stored modulo 3; from 2 to 0 gives (0-2+3)%3 = 1, a plain next, and
            // from 0 to 2 gives 2. A set with more than one value shows that the order under
            // shuffle is not a fixed +1.
            steps.add((storage.loadSongIndex() - from + 3) % 3);
        }
        assertTrue(steps.size() > 1);
    }

    @Test
    public void timeHelpersConvertBothWays() {
        Utils utils = new Utils();
        // 5999 ms gives "0:05", so partial seconds are dropped; past an hour the hours lead and
        // the minutes get two digits.
        assertEquals("0:05", utils.milliSecondsToTimer(5999));
        assertEquals("12:34", utils.milliSecondsToTimer((12 * 60 + 34) * 1000));
        assertEquals("1:02:03", utils.milliSecondsToTimer((3600 + 2 * 60 + 3) * 1000));
        // 15000 of 60000 is 25%, and a zero duration gives 0 rather than a division error.
        assertEquals(25, utils.getProgressPercentage(15000, 60000));
        assertEquals(0, utils.getProgressPercentage(0, 0));
        // 75% of 60000 ms is 45000; 10800000 ms is three hours, and 100% of it comes back
        // unchanged.
        assertEquals(45000, utils.progressToTimer(75, 60000));
        assertEquals(10800000, utils.progressToTimer(100, 10800000));
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() throws Exception {
        Device.setUp("");
        List<Song> songs = catalogueSongs(1);
        open(playIntent(songs, 0, null));
        SeekBar seekBar = play.findViewById(R.id.mSeek_bar);
        // Robolectric's ShadowSeekBar gives access to the listener; calling start and stop
        // tracking around setProgress stands in for a drag.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(50);
        listener.onStopTrackingTouch(seekBar);
        Device.passTime(10);
        // 50% of the one-minute song is 30000 ms; the extra second allows for playback going on
        // after the seek.
        assertTrue(service.getPosition() >= 30000 && service.getPosition() < 31000);
    }

    /** The device's visualizer: its capture sizes and rate. */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = DeviceVisualizer.class)
    public void visualizerDrawsTheSessionOnlyWithThePermissionPreference() throws Exception {
        Device.setUp("");
        List<Song> songs = catalogueSongs(1);
        open(playIntent(songs, 0, null));
        CircleBarVisualizer view = play.findViewById(R.id.mVisualizer);
        // Without the VISUALIZER_PERMISSIONS preference, the view's Visualizer field stays null.
        assertNull(visualizerOf(view));
        controller.pause().stop().destroy();

        // The preference is stored on the application context before the screen is opened again.
        new Utils().savePreferencesBool(Device.app(), SharedKeys.VISUALIZER_PERMISSIONS, true);
        open(playIntent(songs, 0, null));
        CircleBarVisualizer attached = play.findViewById(R.id.mVisualizer);
        Device.waitFor(() -> visualizerOf(attached) != null);
        ShadowVisualizer shadow = shadowOf(visualizerOf(attached));
        // Alternating 0 and (byte)255 samples give a full-swing waveform. triggerDataCapture then
        // passes it to the view before it is drawn into a bitmap.
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                for (int i = 0; i < waveform.length; i++)
                    waveform[i] = (byte) (i % 2 == 0 ? 0 : 255);
                return Visualizer.SUCCESS;
            }
        });
        shadow.triggerDataCapture();
        Bitmap bitmap = Bitmap.createBitmap(attached.getWidth(), attached.getHeight(), Bitmap.Config.ARGB_8888);
        attached.draw(new Canvas(bitmap));
        // Counts only pixels that match the accent color exactly; more than 100 shows that bars
        // were drawn.
        int accent = play.getResources().getColor(R.color.colorAccent);
        int bars = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == accent)
                    bars++;
        assertTrue(bars > 100);
    }

    /**
     * Reads the private mVisualizer field by reflection, so renaming that field breaks these
     * tests; a lookup failure becomes an AssertionError, failing the test.
     */
    private static Visualizer visualizerOf(CircleBarVisualizer view) {
        try {
            Field field = CircleBarVisualizer.class.getDeclaredField("mVisualizer");
            field.setAccessible(true);
            return (Visualizer) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void backAreaLeavesTheScreenAndStopsTheService() throws Exception {
        Device.setUp("");
        List<Song> songs = catalogueSongs(1);
        open(playIntent(songs, 0, null));
        // The back area finishes the activity. After the lifecycle is torn down, the service has
        // stopped itself, as the shadow records.
        click(R.id.mLayout_back);
        assertTrue(play.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}

/*
 * Tests the home screen built directly, without the splash. The checks cover which server services
 * it calls for each SIM, the random tile and its ad counter, the category grid, and offline tile
 * clicks. They also cover the downloads tile, the retry dialog after a failed load, back handling
 * with the rate prompt, the settings drawer and the AppBrain ad fallbacks. openHome waits for the
 * grid through AppStartTest.waitForGrid. The dialog helpers act on ShadowDialog's most recent
 * dialog and run the looper briefly so a button's work completes. nextStarted gives null when no
 * activity was started, which is how the tests show that a click was refused.
 */
package com.evtedor.arosiring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.appbrain.AppBrainBanner;
import com.evtedor.arosiring.Activities.HomeActivity;
import com.evtedor.arosiring.Activities.PlayActivity;
import com.evtedor.arosiring.Activities.PlayListActivity;
import com.evtedor.arosiring.Cache.DBAdapter;
import com.evtedor.arosiring.Entities.Category;
import com.evtedor.arosiring.Entities.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import songserver.SongServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Returns the controller, not the activity, so a test can also drive the lifecycle.
     */
    private static ActivityController<HomeActivity> openHome() throws InterruptedException {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        AppStartTest.waitForGrid(controller.get());
        return controller;
    }

    /**
     * The index is the tile's child index in the grid: 0 is the downloads tile and the categories
     * follow.
     */
    private static void clickTile(HomeActivity home, int index) {
        RecyclerView grid = home.findViewById(R.id.mRecycler_category);
        grid.getChildAt(index).performClick();
        Device.passTime(10);
    }

    /** Waits for the snackbar with this text; one still shown by an earlier screen is let go first. */
    private static void waitForSnackbar(HomeActivity home, int text) throws InterruptedException {
        // Searches the whole home layout for the material snackbar's text views and passes once
        // any of them shows the text.
        Device.waitFor(() -> Device.texts(home.findViewById(R.id.mLayout_home_act), com.google.android.material.R.id.snackbar_text)
                .contains(home.getString(text)));
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must still be showing, not only have been created.
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static void clickDialog(int which) {
        latestDialog().getButton(which).performClick();
        Device.passTime(10);
    }

    private static String nextStarted(HomeActivity home) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void iranianSimGetsThePagedServicesOtherSimsTheDomesticOnes() throws Exception {
        // The simOperatorDecidesIsFromIran test shows that this operator counts as Iranian.
        SongServer server = Device.setUp("43235");
        // Only requests made after this point belong to this home screen.
        int before = server.getRequests().size();
        openHome();
        // Waiting for the cover image means the category and song requests before it have been
        // made.
        Device.waitFor(() -> server.getRequests().contains("images.example/covers/red.png"));
        List<String> iranian = server.getRequests().subList(before, server.getRequests().size());
        assertTrue(iranian.contains("playlistrj.music.example/api/playListCategories"));
        assertTrue(iranian.contains("playlistrj.music.example/api/playListShuffle/1/15"));

        // setUp resets the singletons, so the SIM check is made again with no operator.
        Device.setUp("");
        before = server.getRequests().size();
        HomeActivity home = openHome().get();
        // The lambda needs an effectively final copy of before, which is reassigned above.
        int from = before;
        Device.waitFor(() -> server.getRequests().subList(from, server.getRequests().size()).contains("rj.music.example/covers/green.png"));
        List<String> other = server.getRequests().subList(before, server.getRequests().size());
        assertTrue(other.contains("playlistrj.music.example/api/soundscats"));
        assertTrue(other.contains("playlistrj.music.example/api/sounds"));
        // The non-Iranian path must not touch the paged category service at all.
        assertFalse(other.toString().contains("playListCategories"));
        assertEquals(home.getString(R.string.random), Device.texts(home.findViewById(R.id.mLayout_first_cat), R.id.mTitle_first).get(0));
    }

    @Test
    public void simOperatorDecidesIsFromIran() throws Exception {
        Device.setUp("43211");
        DetectSimCart simCart = DetectSimCart.getInstance(Device.app());
        assertTrue(simCart.isFromIran());
        shadowOf(Device.app().getSystemService(TelephonyManager.class)).setSimOperator("43235");
        assertTrue(simCart.isFromIran());
        shadowOf(Device.app().getSystemService(TelephonyManager.class)).setSimOperator("43220");
        assertFalse(simCart.isFromIran());
        shadowOf(Device.app().getSystemService(TelephonyManager.class)).setSimOperator("");
        assertFalse(simCart.isFromIran());
        shadowOf(Device.app().getSystemService(TelephonyManager.class)).setSimOperator("43211");
        // A missing SIM gives false even when the stored operator counts as Iranian.
        shadowOf(Device.app().getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(simCart.isFromIran());
    }

    @Test
    public void randomTileOpensThePlayerWithAllBestSongsAndEveryThirdClickAsksForAnAd() throws Exception {
        Device.setUp("43211");
        HomeActivity home = openHome().get();
        // After three clicks the stored counter reads 1, 2, then 0, so the third click wraps it.
        int[] counters = {1, 2, 0};
        for (int counter : counters) {
            home.findViewById(R.id.mLayout_first_cat).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
            // The player gets the whole best-songs list from the server, starting at index 0,
            // under the random category.
            assertEquals(15, ((ArrayList<?>) intent.getSerializableExtra("Songs")).size());
            assertEquals(0, intent.getIntExtra("song_index", -1));
            assertEquals(home.getString(R.string.random), ((Category) intent.getSerializableExtra("category")).getName());
            assertEquals(counter, Utils.loadPreferencesInt(home, SharedKeys.SPLASH_AD));
        }
    }

    @Test
    public void withoutBestSongsTheRandomTileAsksToRetry() throws Exception {
        Device.setUp("43211");
        // The catalogue still has categories, so the grid fills, but the best-songs list is empty.
        Device.reachServerWithoutSongs();
        HomeActivity home = openHome().get();
        home.findViewById(R.id.mLayout_first_cat).performClick();
        // Instead of a player, a dialog asks to retry.
        assertNull(nextStarted(home));
        assertNotNull(latestDialog());
    }

    @Test
    public void gridTileTypesStayTheSameWhenAskedAgain() throws Exception {
        Device.setUp("");
        RecyclerView grid = openHome().get().findViewById(R.id.mRecycler_category);
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            types.add(grid.getChildViewHolder(grid.getChildAt(i)).getItemViewType());
        // Small, then two big and two small in turn.
        assertEquals(Arrays.asList(1, 0, 0, 1), types);
        // Asking the adapter again must give the same type for each position as the bound view
        // holders.
        for (int i = 0; i < types.size(); i++)
            assertEquals(types.get(i).intValue(), grid.getAdapter().getItemViewType(i));
    }

    @Test
    public void categoryClickOfflineShowsTheConnectionDialogOnlineOpensThePlayer() throws Exception {
        Device.setUp("43211");
        ActivityController<HomeActivity> controller = openHome();
        HomeActivity home = controller.get();
        // Tile 1 is the first server category, Pop.
        clickTile(home, 1);
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("Pop", ((Category) play.getSerializableExtra("category")).getName());

        Device.offline();
        // When offline, a tile click starts nothing and shows the connection dialog, and its
        // neutral button opens the downloads playlist.
        clickTile(home, 2);
        assertNull(nextStarted(home));
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(PlayListActivity.class.getName(), nextStarted(home));

        clickTile(home, 2);
        // Retrying while still offline starts nothing.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertNull(nextStarted(home));
        // Exactly one dialog is showing, so a failed retry does not stack dialogs.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        Device.online();
        // Back online, retrying opens the player on the tile that was clicked, Classic.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        play = shadowOf(home).getNextStartedActivity();
        assertEquals("Classic", ((Category) play.getSerializableExtra("category")).getName());

        Device.offline();
        clickTile(home, 3);
        // The negative button closes the app.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(home.isFinishing());
    }

    @Test
    public void downloadsTileOpensThePlaylistOnlyWhenSongsAreDownloaded() throws Exception {
        Device.setUp("");
        HomeActivity home = openHome().get();
        // With nothing downloaded, the tile starts nothing and shows a snackbar instead.
        clickTile(home, 0);
        assertNull(nextStarted(home));
        waitForSnackbar(home, R.string.no_data_text);

        Song song = new Song();
        song.setId("7");
        song.setName("Pop song 7");
        // A database row alone, with no files, is enough for the playlist to open.
        DBAdapter.getInstance(home).insertSong(home, song);
        clickTile(home, 0);
        assertEquals(PlayListActivity.class.getName(), nextStarted(home));
    }

    @Test
    public void errorDialogRetryRepeatsTheRequestThatFailed() throws Exception {
        SongServer server = Device.setUp("43211");
        // With the server unreachable, the first load fails and the error dialog appears.
        Device.reachServer(false);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        Device.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(PlayListActivity.class.getName(), nextStarted(home));

        Dialog first = ShadowDialog.getLatestDialog();
        // Pausing and resuming brings up a new dialog, which the wait below detects by identity.
        controller.pause().resume();
        Device.waitFor(() -> ShadowDialog.getLatestDialog() != first);
        Device.reachServer(true);
        int before = server.getRequests().size();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        AppStartTest.waitForGrid(home);
        // The first request after retry is the category request that failed, so retry repeats it
        // rather than starting over elsewhere.
        assertEquals("playlistrj.music.example/api/playListCategories", server.getRequests().get(before));

        Device.reachServer(false);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Device.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        // The negative button of the error dialog closes the app.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(home.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesAndCountsTowardTheRatePrompt() throws Exception {
        Device.setUp("");
        HomeActivity home = openHome().get();
        home.onBackPressed();
        waitForSnackbar(home, R.string.exit_app);
        // 2100 ms is past the two-second window, so the next back press starts the count again and
        // only shows the snackbar.
        Device.passTime(2100);
        home.onBackPressed();
        assertFalse(home.isFinishing());
        // This press falls within two seconds of the one before, so the app closes.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        // The one completed exit is counted toward the rate prompt.
        assertEquals(1, Utils.loadPreferencesInt(home, SharedKeys.RATE_COUNT));
    }

    @Test
    public void rateDialogShowsOnceAndNeverReturnsAfterARating() throws Exception {
        Device.setUp("");
        // Going through the splash stores the ad config, which the rate dialog's ad view uses.
        HomeActivity home = AppStartTest.launch();
        AppStartTest.waitForGrid(home);
        home.onBackPressed();
        AlertDialog dialog = latestDialog();
        assertNotNull(dialog.findViewById(R.id.adView_rate));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.mProgress).getVisibility());
        ((RatingBar) dialog.findViewById(R.id.mRating)).setRating(3);
        Device.passTime(100);
        assertFalse(dialog.isShowing());
        waitForSnackbar(home, R.string.rating_bar);

        home = AppStartTest.launch();
        AppStartTest.waitForGrid(home);
        home.onBackPressed();
        // After a rating, back shows no rate dialog, only the exit snackbar, and the counter stays
        // at -1.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        waitForSnackbar(home, R.string.exit_app);
        assertEquals(-1, Utils.loadPreferencesInt(home, SharedKeys.RATE_COUNT));
    }

    @Test
    public void fiveStarsOpenTheStorePageInTheBrowser() throws Exception {
        Device.setUp("");
        HomeActivity home = openHome().get();
        // With the counter preset to 3, this back press shows the rate dialog.
        Utils.savePreferencesInt(home, SharedKeys.RATE_COUNT, 3);
        home.onBackPressed();
        ((RatingBar) latestDialog().findViewById(R.id.mRating)).setRating(5);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Five stars open the store link built from the app link resource plus the package name.
        assertEquals(Uri.parse(home.getString(R.string.app_link) + home.getPackageName()), store.getData());
    }

    @Test
    public void settingsButtonTogglesTheDrawerAndBackClosesItFirst() throws Exception {
        Device.setUp("");
        HomeActivity home = openHome().get();
        DrawerLayout drawer = home.findViewById(R.id.mDrawer_layout);
        home.findViewById(R.id.mLayout_setting).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        // The drawer fragment holds an id-less text view with the app name.
        assertTrue(Device.texts(home.mNavigationDrawerFragment.getView(), View.NO_ID).contains(home.getString(R.string.app_name)));

        // With the drawer open, back closes it and does not leave the app.
        home.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.END));
        assertFalse(home.isFinishing());
        home.findViewById(R.id.mLayout_setting).performClick();
        settle(drawer);
        // A second press of the settings button closes the drawer it opened.
        home.findViewById(R.id.mLayout_setting).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.END));
    }

    /**
     * The drawer animates through a scroller, and computeScroll advances it by the time passed.
     * Fifty 20 ms steps give it one second of looper time to settle.
     */
    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 50; i++) {
            Device.passTime(20);
            drawer.computeScroll();
        }
    }

    @Test
    public void adButtonAndBannerFallBackToAppBrainWithoutBreaking() throws Exception {
        Device.setUp("");
        HomeActivity home = openHome().get();
        RelativeLayout banner = home.findViewById(R.id.adView);
        // With no AdMob banner in this setup, the banner slot ends with an AppBrain banner.
        assertTrue(banner.getChildAt(banner.getChildCount() - 1) instanceof AppBrainBanner);
        // The ad button starts no activity and does not close the screen.
        home.findViewById(R.id.mLayout_ad).performClick();
        Device.passTime(100);
        assertNull(nextStarted(home));
        assertFalse(home.isFinishing());
    }
}

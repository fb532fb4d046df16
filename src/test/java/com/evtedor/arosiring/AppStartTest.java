/*
 * Drives the app from its launcher entry through the splash screen to the home screen, with Device
 * pointing the app's hosts at the local song server. launch() finds the launcher activity from the
 * package manager and checks that the splash is fullscreen. It then waits for the splash to start
 * the home screen and finish, and builds that home screen from the splash's own intent.
 * waitForGrid, also used by HomeTest, waits until server content has been drawn on the home
 * screen. The tests check what the home screen shows, the ad config the splash stores, and the
 * fallback to local ad ids when the server fails or lists no ads.
 */
package com.evtedor.arosiring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtedor.arosiring.Activities.HomeActivity;
import com.evtedor.arosiring.Activities.MyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/**
 * The start: the launcher intent opens the splash, which leads to the home screen filled from the
 * song server. `mvn -B test -Dtest=AppStartTest` runs it and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Launches the app's launcher activity and returns the home screen it opens. */
    static HomeActivity launch() throws Exception {
        // The launcher is looked up rather than named, so the test follows whichever activity the
        // manifest declares as launcher.
        Intent launcher = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
        Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the splash through create, start and resume, which is where its server
        // requests begin.
        Activity splash = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        assertTrue((splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The splash starts the home screen only after its work finishes, so the looper runs with
        // real time until a started activity is queued.
        Device.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Building from the captured intent keeps any extras the splash put on it.
        return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
    }

    /**
     * Passes once the grid has more than one bound tile and the random tile's title has text, or
     * fails after Device.waitFor's 10 s.
     */
    static void waitForGrid(HomeActivity home) throws InterruptedException {
        RecyclerView grid = home.findViewById(R.id.mRecycler_category);
        TextView random = home.findViewById(R.id.mTitle_first);
        Device.waitFor(() -> grid.getChildCount() > 1 && random.length() > 0);
    }

    @Test
    public void launcherOpensHomeFilledFromTheSongServer() throws Exception {
        // HomeTest.simOperatorDecidesIsFromIran shows that the app counts this operator as
        // Iranian.
        Device.setUp("43211");
        HomeActivity home = launch();
        waitForGrid(home);

        String title = ((TextView) home.findViewById(R.id.mTitle_toolbar)).getText().toString();
        List<String> tiles = Device.texts(home.findViewById(R.id.mRecycler_category), R.id.mTitle_category);
        String random = ((TextView) home.findViewById(R.id.mTitle_first)).getText().toString();
        System.out.println("Home screen");
        System.out.println("  toolbar: " + title);
        System.out.println("  random tile: " + random);
        for (String tile : tiles)
            System.out.println("  category tile: " + tile);

        assertEquals("Arosiring", title);
        assertEquals(home.getString(R.string.random), random);
        // The downloads tile leads even with nothing downloaded, followed by the server's
        // categories in the order the server gives them.
        assertEquals(Arrays.asList(home.getString(R.string.my_downloded), "Pop", "Classic", "Folk"), tiles);
    }

    @Test
    public void splashStoresTheServerAdConfigForTheScreens() throws Exception {
        Device.setUp("");
        HomeActivity home = launch();

        // The app id, banner id and rate id differ, so each value is checked against its own field
        // in the server's ad file.
        assertEquals("ca-app-pub-1111111111111111~1111111111", Utils.getAdObj(home).getApp_id());
        assertEquals("ca-app-pub-1111111111111111/1111111112", home.bannerId);
        assertEquals("ca-app-pub-1111111111111111/1111111114", home.rateId);
    }

    @Test
    public void splashOpensHomeWithTheLocalAdIdsWhenTheServerIsUnreachable() throws Exception {
        Device.setUp("");
        // The hosts point at a closed port, so every request fails to connect.
        Device.reachServer(false);
        HomeActivity home = launch();

        // When nothing can be fetched, no ad config is stored and the banner id falls back to the
        // app's own resource.
        assertNull(MyActivity.adConfigObj);
        assertEquals(home.getString(R.string.admob_banner), home.bannerId);

        // A server that answers with no ads at all.
        Device.reachServerWithoutSongs();
        // A server that answers with an empty ad list also leaves adConfigObj null.
        home = launch();
        assertNull(MyActivity.adConfigObj);
    }
}

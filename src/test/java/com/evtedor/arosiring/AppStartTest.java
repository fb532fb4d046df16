package com.evtedor.arosiring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtedor.arosiring.Activities.HomeActivity;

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

    /** Launches the app's launcher activity and returns the home screen it leads to. */
    static HomeActivity launch() throws Exception {
        Intent launcher = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
        Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        Device.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, home).setup();
        RecyclerView grid = controller.get().findViewById(R.id.mRecycler_category);
        TextView random = controller.get().findViewById(R.id.mTitle_first);
        Device.waitFor(() -> grid.getChildCount() > 1 && random.length() > 0);
        return controller.get();
    }

    @Test
    public void launcherOpensHomeFilledFromTheSongServer() throws Exception {
        Device.setUp("43211");
        HomeActivity home = launch();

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
        assertEquals(Arrays.asList(home.getString(R.string.my_downloded), "Pop", "Classic", "Folk"), tiles);
    }
}

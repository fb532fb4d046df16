package com.evtedor.arosiring;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtedor.arosiring.Cache.DBAdapter;
import com.evtedor.arosiring.WebManager.APIClient;
import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import songserver.SongServer;

/**
 * The device's part under Robolectric: the network with the song server on it, the SIM, the media
 * decoder, and the system starting the player service.
 */
public final class Device {

    private static SongServer server;

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh device of the given SIM operator ("" for none), online; the app's singletons start anew. */
    public static SongServer setUp(String simOperator) throws Exception {
        if (server == null)
            server = new SongServer(Paths.get("stubs/server").toAbsolutePath());
        reachServer(true);
        for (Class<?> type : new Class<?>[]{DBAdapter.class, DetectSimCart.class, AdMobManager.class, AppBrainManager.class})
            setStatic(type, "mInstance", null);
        setStatic(Picasso.class, "singleton", null);
        // The database name is set by SplashActivity at every start of the app.
        DBAdapter.DATABASE_NAME = app().getString(R.string.db_name);
        // Each drawn frame moves the clock by this much; the default 15 ms lets the player screen's
        // 100 ms progress updates, one more for every song played, outrun the clock.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // Spinners report selections as Android does, with the selected view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(app().getSystemService(TelephonyManager.class)).setSimOperator(simOperator);
        return server;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Points the app's hosts at the song server, or at a closed port. */
    public static void reachServer(boolean reachable) throws Exception {
        int port = server.getPort();
        if (!reachable) {
            try (ServerSocket closed = new ServerSocket(0)) {
                port = closed.getLocalPort();
            }
        }
        reach(port);
    }

    /** Points the app's hosts at a song server with the catalogue's categories, but no songs and no ads. */
    public static void reachServerWithoutSongs() throws Exception {
        Path root = Files.createTempDirectory("server");
        Files.createDirectories(root.resolve("catalogue"));
        Files.copy(Paths.get("stubs/server/catalogue/categories.json"), root.resolve("catalogue/categories.json"));
        Files.write(root.resolve("catalogue/songs.json"), "[]".getBytes());
        Files.write(root.resolve("catalogue/ad_info.json"), "{\"ads\": []}".getBytes());
        reach(new SongServer(root).getPort());
    }

    private static void reach(int port) throws Exception {
        // A new client for the app, so that no pooled connection outlives the change.
        setStatic(APIClient.class, "retrofit", null);
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
    }

    public static void offline() {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    public static void online() {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    public static void passTime(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /** The system's part for the player service: created, and bound to whoever binds it. */
    public static ServiceController<MediaPlayerService> preparePlayerService() {
        ServiceController<MediaPlayerService> controller = Robolectric.buildService(MediaPlayerService.class).create();
        ComponentName component = new ComponentName(app(), MediaPlayerService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(component, controller.get().onBind(null));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = component;
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        return controller;
    }

    /** Hands the activity's startService on to the service. */
    public static MediaPlayerService deliverStart(ServiceController<MediaPlayerService> controller) {
        return controller.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 1).get();
    }

    public static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        if (view.getId() == id && view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        }
        return texts;
    }
}

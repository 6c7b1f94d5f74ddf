package pt.telnotec.accesscontrolapp;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import acserver.AccessControlServer;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.LoginInfo;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.Preferences;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the access-control stand-in on one loopback port for the whole test JVM (the app
 * finds it through accesscontrolapp.endpoint, read once when TelnotecACApi loads), and waiting for
 * Retrofit callbacks on the main looper.
 */
public final class StandIn {

    private static final String ENDPOINT = "accesscontrolapp.endpoint";

    private StandIn() {
    }

    /**
     * Surefire's listener (pom.xml): starts the stand-in before any test class runs, since every
     * screen loads BuildConfig, which reads the endpoint once per Robolectric sandbox.
     */
    public static class Starter extends RunListener {
        @Override
        public void testRunStarted(Description description) throws Exception {
            start();
        }
    }

    /** Starts the stand-in unless this JVM already has one. */
    public static void start() throws Exception {
        if (System.getProperty(ENDPOINT) == null) {
            AccessControlServer server = AccessControlServer.start(0, "stubs/acserver/data.json");
            System.setProperty(ENDPOINT, "http://127.0.0.1:" + server.getPort() + "/");
        }
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting on the main looper");
            Thread.sleep(20);
        }
    }

    /** A token from the stand-in's login, as the app gets it. */
    public static String token(String username, String password) throws Exception {
        return MemoryData.getInstance().getApi().login(new LoginInfo(username, password, "app")).execute().body().token;
    }

    /** Stores what a login leaves behind: token, access level and the chosen event. */
    public static void loggedIn(String token, int level, Event event) {
        Context ctx = RuntimeEnvironment.getApplication();
        Preferences.saveString(ctx, Preferences.ACCESS_TOKEN, token);
        Preferences.saveInt(ctx, Preferences.ACCESS_LEVEL, level);
        Preferences.saveString(ctx, Preferences.EVENT, event == null ? "" : new Gson().toJson(event));
    }
}

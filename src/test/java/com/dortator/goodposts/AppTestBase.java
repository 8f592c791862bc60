package com.dortator.goodposts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.jalrania.dortatorFramework.IntroActivity;
import com.jalrania.dortatorFramework.MainActivity;
import com.jalrania.platyFramework.ptyApplication;
import com.jalrania.platyFramework.ptyUncaughException;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;

/**
 * Runs the app under Robolectric against the API stand-in from stubs/, started once per sandbox
 * on this machine; the app is pointed at it by the goodposts.apiUrl setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ApiServer server;
    private static String baseUrl;

    @BeforeClass
    public static void pointAppAtServer() throws Exception {
        if (baseUrl == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                baseUrl = "https://127.0.0.1:" + socket.getLocalPort();
            }
        }
        System.setProperty("goodposts.apiUrl", baseUrl);
        ptyUncaughException.uncaugherUrl = baseUrl + "/report/crash/";
        ptyApplication.errorLogUrl = baseUrl + "/report/errorLog/";
        ptyApplication.marketUrl = baseUrl + "/store/apps/details?id=";
    }

    @Before
    public void startServer() throws Exception {
        // Started once Robolectric has put Conscrypt in place, which then serves all TLS.
        if (server == null) server = new ApiServer(Integer.parseInt(baseUrl.substring(baseUrl.lastIndexOf(':') + 1)));
        server.reset();
        startProviders();
    }

    /**
     * Lets the replies to this test's requests arrive while it still runs (until the stand-in has
     * had no new request for a while), so that none of them reaches the next test.
     */
    @After
    public void letRepliesArrive() throws InterruptedException {
        for (int seen = -1; seen != server.requests.size(); ) {
            seen = server.requests.size();
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
    }

    /** Android starts the manifest's content providers (Firebase's, Picasso's) with the app; Robolectric does not. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void startProviders() throws Exception {
        PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider((Class) Class.forName(provider.name)).create(provider);
        }
    }

    protected static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, advancing its clock, until the condition holds; replies come from other threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, Duration.ofMillis(50), condition);
    }

    /** The same, advancing the main looper's clock by step at a time. */
    protected static void waitFor(String what, Duration step, BooleanSupplier condition) {
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(step);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the next activity that the app started, which must be of that class. */
    protected static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // The main screen asks for the push permission through an activity of its own.
        Intent asked = shadowOf(app()).peekNextStartedActivity();
        if (asked != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(asked.getAction())) shadowOf(app()).getNextStartedActivity();
        return activity;
    }

    /** Waits until the activity starts another one, then launches it. */
    protected static <T extends Activity> T waitForNext(Class<T> type) {
        waitFor("an activity after " + type.getSimpleName(), () -> shadowOf(app()).peekNextStartedActivity() != null);
        return next(type);
    }

    /** Starts the app at its launcher activity and follows it to the main screen. */
    protected static MainActivity startApp() {
        Robolectric.buildActivity(IntroActivity.class).setup();
        return waitForNext(MainActivity.class);
    }

    /** The texts of the visible text views under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    protected static View click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }
}

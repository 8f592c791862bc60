/*
 * Drives the intro activity through Robolectric to check startup: services set up from the
 * manifest, guest sign-up on first use, and routing of push data and links to the detail, more or
 * main screens. It also covers the configured minimum wait, recovery from failed logins and server
 * errors, and a full-screen ad before main. launchIntro sets up a fresh intro for an intent. Each
 * test then waits for the activity the intro starts, or for a toast, and reads stored config and
 * server records to confirm side effects.
 */
package com.dortator.goodposts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.jalrania.dortatorFramework.DetailActivity;
import com.jalrania.dortatorFramework.IntroActivity;
import com.jalrania.dortatorFramework.MainActivity;
import com.jalrania.dortatorFramework.MoreActivity;
import com.jalrania.platyFramework.ptyUncaughException;
import com.kakao.sdk.common.KakaoSdk;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 and 2: the start of the app and the intro's config, sign-in, timing, ad and routing. */
public class IntroTest extends AppTestBase {
    /**
     * setup() runs create, start and resume, so the intro begins its startup work at once. The
     * controller is dropped because tests follow the activity the intro starts next.
     */
    private static void launchIntro(Intent intent) {
        Robolectric.buildActivity(IntroActivity.class, intent).setup();
    }

    @Test
    public void applicationStartsItsServicesFromTheManifest() {
        // The API URL must match the system property set for the test run.
        assertEquals(System.getProperty("goodposts.apiUrl"), app().api.apiUrl);
        assertEquals("korean", app().language);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ptyUncaughException);
        assertTrue(app().kakaoEnabled);
        assertEquals("goodposts-kakao-app-key", KakaoSdk.getAppKey());
    }

    @Test
    public void firstUseSignsUpAGuestAndCopiesNotificationSettings() {
        startApp();
        String userId = app().appConfig.get("userId");
        assertTrue(userId.startsWith("GUEST_"));
        assertEquals(userId, app().api.user.userItem.getUserId());
        assertNotNull(server.user(userId));
        // The notification colour from the server's config must have been copied into local config
        // during startup.
        assertEquals("#1565C0", com.jalrania.platyFramework.ptyUtils.getConfig(app(), "notificationColor"));
    }

    @Test
    public void pushDataAndLinksRouteToTheirScreens() {
        launchIntro(new Intent().putExtra("pushData", "{\"board\":{\"tableName\":\"common\",\"board\":\"board1\",\"id\":\"2\"}}"));
        // The regex pulls the id out of the forwarded pushData, so only the post id "2" is
        // checked, not the string's exact form.
        assertEquals("2", waitForNext(DetailActivity.class).getIntent().getStringExtra("pushData").replaceAll(".*\"id\":\"(\\d+)\".*", "$1"));

        // A notice-board push under the "data" extra opens the more screen instead of the detail
        // screen.
        launchIntro(new Intent().putExtra("data", "{\"board\":{\"tableName\":\"common\",\"board\":\"notice\",\"id\":\"12\"}}"));
        waitForNext(MoreActivity.class);

        // A board link hands the detail screen the unchanged URI as its data.
        launchIntro(new Intent(Intent.ACTION_VIEW, Uri.parse("pfw://board?board=board2&id=9")));
        assertEquals("pfw://board?board=board2&id=9", waitForNext(DetailActivity.class).getIntent().getDataString());

        // A push with no board falls back to the main screen.
        launchIntro(new Intent().putExtra("pushData", "{\"type\":\"notice\"}"));
        waitForNext(MainActivity.class);
    }

    @Test
    public void introWaitsTheConfiguredMinimumTime() throws Exception {
        server.config().put("intro_show_time", "3000");
        ActivityController<IntroActivity> left = Robolectric.buildActivity(IntroActivity.class).setup();
        // Waits until the intro has created its handler, so the delayed step is scheduled. The
        // intro is then destroyed, and advancing the main looper 3500 ms, past the 3000 ms wait,
        // must start no activity.
        waitFor("the wait", () -> ReflectionHelpers.getField(left.get(), "handler") != null);
        left.pause().stop().destroy();
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app()).peekNextStartedActivity());

        // A full run measured in uptime must take at least the configured 3000 ms.
        long launched = SystemClock.uptimeMillis();
        startApp();
        assertTrue(SystemClock.uptimeMillis() - launched >= 3000);
    }

    @Test
    public void failedLoginClearsTheStoredIdAndRestarts() {
        // A wrong stored password makes the login fail. The intro then clears userId and starts
        // itself again, and the second intro signs up a new guest and reaches main.
        app().appConfig.set("userId", "member@goodposts.example");
        app().appConfig.set("userPassword", "wrong-password");
        launchIntro(new Intent());
        waitFor("the restart", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals("", app().appConfig.get("userId"));
        next(IntroActivity.class);
        waitForNext(MainActivity.class);
        assertTrue(app().appConfig.get("userId").startsWith("GUEST_"));
    }

    @Test
    public void signUpAndUserInfoErrorsDoNotLeaveTheIntroWaiting() {
        // Paths added to broken make the server fail those requests; a failed guest sign-up must
        // still lead on to a login request.
        server.broken.add("/user/api/signMobileAppGuest/");
        launchIntro(new Intent());
        waitFor("the login after the failed sign-up", () -> server.requests.contains("POST /user/api/login/"));

        server.broken.clear();
        // A failing user-info request must finish the intro and show the connection toast rather
        // than leave it waiting.
        server.broken.add("/user/api/getUserInfo/");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        waitFor("the intro to close", intro::isFinishing);
        assertEquals("현재 접속이 불안정하여 실행 할 수 없습니다. 잠시 후 다시 시도해주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void configFailureShowsAToast() {
        // Pointing the API at a missing path makes the config fetch fail, which shows the same
        // toast.
        app().api.setApiUrl(app().api.apiUrl + "/missing");
        launchIntro(new Intent());
        waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("현재 접속이 불안정하여 실행 할 수 없습니다. 잠시 후 다시 시도해주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customFullScreenAdShowsBeforeMain() throws Exception {
        // These config flags ask for the custom full-screen ad after the intro.
        server.config().put("admob_after_intro_full", "1").put("admob_after_intro_full_adid", "custom").put("fullAdvertiseType", "1");
        launchIntro(new Intent());
        waitFor("the ad", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog ad = ShadowDialog.getLatestDialog();
        // The dialog's content holds a frame whose first child is the ad image and second the
        // close button. Tapping the image starts an activity with the landing URL as its data, and
        // closing moves on to main.
        ViewGroup layout = (FrameLayout) ad.findViewById(android.R.id.content);
        ViewGroup frame = (ViewGroup) layout.getChildAt(0);
        click(frame.getChildAt(0));
        assertEquals(server.baseUrl() + "/app/advertise/landing/", shadowOf(app()).getNextStartedActivity().getDataString());
        click((Button) frame.getChildAt(1));
        next(MainActivity.class);
    }
}

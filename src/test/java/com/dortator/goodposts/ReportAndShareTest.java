/*
 * Checks that error logs, crash reports and a device report reach the server's report list, and
 * that sharing a post copies, opens or passes on its short URL or a tracking link and raises its
 * share count. Each test starts the app with startApp and drives it through its own methods.
 * Helpers read the reports, the clipboard and the next started activity. installApp makes a
 * package look launchable so that share paths needing another app take their installed branch.
 */
package com.dortator.goodposts;

import static com.dortator.goodposts.MainScreenTest.list;
import static com.dortator.goodposts.MainScreenTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.jalrania.dortatorFramework.MainActivity;
import com.jalrania.dortatorFramework.MoreActivity;
import com.jalrania.dortatorFramework.R;
import com.jalrania.platyFramework.ptyApi;
import com.jalrania.platyFramework.ptySnsShare;
import com.jalrania.platyFramework.ptyUncaughException;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 and 14: reports to the server, and sharing a post. */
public class ReportAndShareTest extends AppTestBase {
    static JSONObject waitForReport(String kind) {
        // Reports arrive asynchronously, so this polls until one of that kind exists and then
        // returns the first of that kind; reading the list at once could find it still empty.
        waitFor("a " + kind + " report", () -> server.reports.stream().anyMatch(r -> r.optString("kind").equals(kind)));
        return server.reports.stream().filter(r -> r.optString("kind").equals(kind)).findFirst().get();
    }

    static String clipboard() {
        // getPrimaryClip gives null when nothing was copied, so a share that copied nothing fails
        // here with a NullPointerException.
        return ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    static Intent started() {
        // getNextStartedActivity removes the intent it returns, so each call consumes exactly one
        // started activity, in order.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // With nothing started, an Intent with action "none" stands in, so the asserts fail on a
        // wrong value rather than on a NullPointerException.
        return intent != null ? intent : new Intent("none");
    }

    @Test
    public void errorLogsCrashesAndTenTitleTapsReachTheServer() throws Exception {
        MainActivity main = startApp();
        app().sendErrorLog("공유 오류", "error", "내용", "메시지");
        JSONObject errorLog = waitForReport("errorLog");
        assertEquals("공유 오류", errorLog.optString("title"));
        assertEquals("com.dortator.goodposts", errorLog.optString("androidPackageName"));

        // sendToServer is private, so it is reached by reflection; invoke succeeds only if the
        // default uncaught exception handler is a ptyUncaughException, which the app must have
        // installed during startApp.
        Method send = ptyUncaughException.class.getDeclaredMethod("sendToServer", String.class);
        send.setAccessible(true);
        send.invoke(Thread.getDefaultUncaughtExceptionHandler(), "java.lang.IllegalStateException: boom");
        assertEquals("java.lang.IllegalStateException: boom", waitForReport("crash").optString("callStack"));

        click(main.ptyLayoutTopRight);
        MoreActivity more = next(MoreActivity.class);
        // Nine taps on the title must not send the device report; the tenth sends it and shows
        // "Thanks".
        for (int i = 0; i < 9; i++) click(more.ptyTxtTopTitle);
        assertTrue(server.reports.stream().noneMatch(r -> r.optString("callStack").equals("forCheckingDeviceInfo")));
        click(more.ptyTxtTopTitle);
        assertEquals("Thanks", ShadowToast.getTextOfLatestToast());
        waitFor("the device report", () -> server.reports.stream().anyMatch(r -> r.optString("callStack").equals("forCheckingDeviceInfo")));
    }

    @Test
    public void boardItemSharesCountOnTheServer() {
        MainActivity main = startApp();
        list(page(main, 0));
        ptyApi.BoardItem item = page(main, 0).items.get(0);
        String shortUrl = item.get("shortUrl");

        // shareUrl copies the bare short URL. The chooser below wraps a send intent whose text is
        // title, blank line, URL. SMS uses a single newline instead.
        item.shareUrl();
        assertEquals(shortUrl, clipboard());
        assertEquals("URL 이 복사되었습니다", ShadowToast.getTextOfLatestToast());
        item.shareEtc();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("오늘을 사는 지혜\n\n" + shortUrl, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        item.shareSMS();
        assertEquals("오늘을 사는 지혜\n" + shortUrl, started().getStringExtra("sms_body"));
        item.shareKakaoStory();
        assertTrue(started().getDataString().startsWith("storylink://posting?post="));
        // Band and Facebook are not installed at this point, so these two end in install toasts.
        item.shareBand();
        assertEquals("밴드를 설치해 주세요", ShadowToast.getTextOfLatestToast());
        item.shareFacebook();
        assertEquals("페이스북을 설치해 주세요", ShadowToast.getTextOfLatestToast());

        // KakaoTalk must look installed before sharing; otherwise the link client reports an error
        // instead of giving an intent.
        installApp("com.kakao.talk");
        item.shareKakaoTalk(main, 0);
        // The intent comes later on the main thread, so this waits with peekNextStartedActivity,
        // which leaves it queued for started() to consume.
        waitFor("KakaoTalk", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent kakao = started();
        assertEquals("com.kakao.talk", kakao.getPackage());
        assertEquals("[ 좋은글 모음 ]\n\n오늘을 사는 지혜", kakao.getData().getQueryParameter("title"));

        // The callback fills the one-element array, since a lambda can only capture an effectively
        // final variable.
        JSONObject[] reply = new JSONObject[1];
        Bundle params = new Bundle();
        params.putString("board", "board1");
        params.putString("id", item.get("id"));
        app().api.get("/board/api/getItem/", params, new PostTest.Result(reply));
        waitFor("the post", () -> reply[0] != null);
        // The expected 5 is the five shares that reached an app: URL copy, chooser, SMS,
        // KakaoStory and KakaoTalk. The Band and Facebook attempts, which ended in install toasts,
        // must not raise the count.
        assertEquals(5, reply[0].optJSONObject("item").optInt("snsShareCount"));
    }

    static void installApp(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.filter = new IntentFilter(Intent.ACTION_MAIN);
        // The package is registered under both the LAUNCHER and the INFO category, the two that
        // getLaunchIntentForPackage looks for, so either lookup finds it.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), info);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_INFO).setPackage(packageName), info);
    }

    @Test
    public void shareDialogRecordsTheShareAndHandsOnATrackingLink() {
        MainActivity main = startApp();
        assertEquals("sns_url", shareThrough(main, R.id.llUrl));
        JSONObject share = server.shares.get(0);
        assertEquals("sns_url", share.optString("target"));
        // userData2 carries the third argument given to show, here "3".
        assertEquals("3", share.optString("userData2"));
        // The tracking link's id numbers the shares recorded in this test: 1 here, then 2 for SMS
        // and 3 for Band.
        assertTrue(clipboard().startsWith("감사하는 마음\n\n" + server.baseUrl() + "/app/share/in/?id=1&target=sns_url&shareUserId="));

        assertEquals("sns_sms", shareThrough(main, R.id.llSMS));
        // SMS sends the content ("내용") rather than the title.
        assertTrue(started().getStringExtra("sms_body").startsWith("내용\n\n" + server.baseUrl() + "/app/share/in/?id=2&target=sns_sms"));

        installApp("com.nhn.android.band");
        assertEquals("sns_band", shareThrough(main, R.id.llBand));
        // Band receives the title and link in the text query parameter, separated by a single
        // newline.
        assertTrue(started().getData().getQueryParameter("text").startsWith("감사하는 마음\n" + server.baseUrl() + "/app/share/in/?id=3&target=sns_band"));
    }

    /** Shows the share dialog, taps the button and waits for the share; the target it reports. */
    static String shareThrough(MainActivity main, int button) {
        String[] target = new String[1];
        // obj2 of onSuccess is the share target, such as "sns_url". onCancel does nothing, so a
        // cancelled share leaves the slot null and the wait never ends.
        new ptySnsShare().show(main, "board", "board1", "3", "감사하는 마음", "내용", "", 0, 0, "", new ptyApi.OnResult2() {
            @Override
            public void onSuccess(Object obj1, Object obj2) {
                target[0] = (String) obj2;
            }

            @Override
            public void onCancel(Object obj1) {
            }
        });
        // The dialog must already exist when show returns, since its button is looked up right
        // away in the latest dialog.
        click(ShadowDialog.getLatestDialog().findViewById(button));
        waitFor("the share", () -> target[0] != null);
        return target[0];
    }
}

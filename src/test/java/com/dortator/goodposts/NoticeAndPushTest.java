/*
 * Tests notices on the more screen and push messages arriving through the Firebase service and the
 * GCM classes. deliver finds, from the manifest, the service declared for the messaging-event
 * action and hands it an intent the way Firebase would. receive wraps that call in a RECEIVE
 * intent carrying title, content and data extras. Tests then read posted notifications through the
 * NotificationManager shadow, the badge count in config, and the intent saved in a notification's
 * content PendingIntent to follow a tap.
 */
package com.dortator.goodposts;

import static com.dortator.goodposts.PostTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.jalrania.dortatorFramework.DetailActivity;
import com.jalrania.dortatorFramework.IntroActivity;
import com.jalrania.dortatorFramework.MoreActivity;
import com.jalrania.dortatorFramework.R;
import com.jalrania.platyFramework.C2DMHelper;
import com.jalrania.platyFramework.C2DMReceiver;
import com.jalrania.platyFramework.ptyUtils;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 11 and 12: notices, and push messages from Firebase and GCM. */
public class NoticeAndPushTest extends AppTestBase {
    /**
     * A push for post 3 of board1; the same string must reach the detail screen after the
     * notification is tapped.
     */
    static final String BOARD1_PUSH = "{\"board\":{\"tableName\":\"common\",\"board\":\"board1\",\"id\":\"3\"}}";

    static ListView noticeList(MoreActivity more) {
        // The list lives in the fragment on top of the more activity and fills asynchronously, so
        // it is only returned once it has items.
        ListView lv = shown(more).findViewById(R.id.lv);
        waitFor("the notices", () -> lv.getAdapter().getCount() > 0);
        return lv;
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Hands an intent to the service that the manifest resolves for Firebase's events, as Firebase does. */
    static void deliver(Intent intent) throws Exception {
        // Resolving the service from the manifest also checks that it is declared for the action.
        // asSubclass throws ClassCastException if the declared class is not a
        // FirebaseMessagingService.
        ResolveInfo resolved = app().getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName()), 0);
        Robolectric.setupService(Class.forName(resolved.serviceInfo.name).asSubclass(FirebaseMessagingService.class)).handleIntent(intent);
    }

    static void receive(String title, String content, String data) throws Exception {
        // The from extra gives the message an FCM sender.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender@fcm.googleapis.com")
                .putExtra("title", title).putExtra("content", content).putExtra("data", data));
    }

    @Test
    public void noticesShowCategoriesAndOpenThePostAPushNames() {
        startApp();
        // Opening the more screen with pushData for notice 13 expands that notice: the second row
        // shows its content and a "<" cursor while the first stays collapsed.
        Intent push = new Intent().putExtra("pushData", "{\"board\":{\"tableName\":\"common\",\"board\":\"notice\",\"id\":\"13\"}}");
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, push).setup().get();
        ListView lv = noticeList(more);
        assertEquals("공지사항", more.ptyTxtTopTitle.getText().toString());
        LinearLayout tabs = shown(more).findViewById(R.id.layoutTab);
        assertEquals(List.of("전체", "공지", "업데이트"), texts(tabs));
        assertEquals(3, lv.getChildCount());
        View named = lv.getChildAt(1);
        assertEquals("새 버전 2.47.0 출시", ((TextView) named.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.VISIBLE, named.findViewById(R.id.tvContent).getVisibility());
        assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.tvContent).getVisibility());
        assertEquals("<", ((TextView) named.findViewById(R.id.tvCursor)).getText().toString());
        // Tapping an open row's header collapses it.
        click(named.findViewById(R.id.layoutTop));
        assertEquals(View.GONE, named.findViewById(R.id.tvContent).getVisibility());

        // Opening row 0 and then the named row leaves only the named row open, so one row stays
        // expanded at a time.
        click(lv.getChildAt(0).findViewById(R.id.layoutTop));
        click(named.findViewById(R.id.layoutTop));
        assertEquals(View.VISIBLE, named.findViewById(R.id.tvContent).getVisibility());
        assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.tvContent).getVisibility());

        // The third tab filters to the update category, which holds the single release notice.
        click(tabs.getChildAt(2));
        waitFor("the category", () -> lv.getAdapter().getCount() == 1);
        assertEquals("새 버전 2.47.0 출시", ((org.json.JSONObject) lv.getAdapter().getItem(0)).optString("title"));

        // With the categories request failing, a refresh must still stop the spinner. The private
        // listener is read by reflection because setRefreshing alone does not call onRefresh.
        server.broken.add("/board/api/getBoardCategories/");
        SwipeRefreshLayout swipe = shown(more).findViewById(R.id.swipeContainer);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitFor("the spinner to stop", () -> !swipe.isRefreshing());
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensTheIntro() throws Exception {
        startApp();
        receive("좋은글 알림", "새 글이 올라왔습니다", BOARD1_PUSH);
        // The message becomes a notification with its title and big text, and the badge count
        // rises to 1.
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("좋은글 알림", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("새 글이 올라왔습니다", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("1", ptyUtils.getConfig(app(), "badgeCount"));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(IntroActivity.class.getName(), tap.getComponent().getClassName());
        // Marks the app as not initialized before launching the intro from the tap's saved intent,
        // which must route the same pushData to the detail screen.
        app().initialized = false;
        Robolectric.buildActivity(IntroActivity.class, tap).setup();
        assertEquals(BOARD1_PUSH, waitForNext(DetailActivity.class).getIntent().getStringExtra("pushData"));
    }

    @Test
    public void badgeCommandsAndImagesChangeWhatIsShown() throws Exception {
        startApp();
        // forceBadge sets 5, increaseBadgeCount adds 2 for 7, and clearBadgeCount resets to 0.
        // None of these messages, nor the title-only one, posts a notification.
        receive("", "", "{\"type\":\"forceBadge\",\"count\":5}");
        assertEquals("5", ptyUtils.getConfig(app(), "badgeCount"));
        receive("", "", "{\"type\":\"increaseBadgeCount\",\"count\":2}");
        assertEquals("7", ptyUtils.getConfig(app(), "badgeCount"));
        receive("", "", "{\"type\":\"clearBadgeCount\"}");
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender@fcm.googleapis.com").putExtra("title", "제목만"));
        assertEquals("0", ptyUtils.getConfig(app(), "badgeCount"));
        assertEquals(0, shadowOf(notifications()).size());

        // An imageUrl in data gives a picture-style notification with the content as its summary
        // text.
        receive("사진 알림", "사진이 있는 글", "{\"imageUrl\":\"" + server.baseUrl() + "/images/post-teal.png\"}");
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("사진이 있는 글", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    @Test
    public void newTokenIsStoredAndSentForALoggedInUser() throws Exception {
        startApp();
        // The new token is stored locally at once, then reaches the logged-in user's server record
        // under appConfig_androidPushToken.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-42"));
        assertEquals("token-42", app().appConfig.get("pushToken"));
        waitFor("the token on the server", () -> "token-42".equals(server.user(app().appConfig.get("userId")).optString("appConfig_androidPushToken")));
    }

    @Test
    public void gcmRegistersAndTurnsMessagesIntoNotifications() throws Exception {
        // The registration id is kept in a static field and saved to default shared preferences
        // under REGISTRATION_ID.
        new C2DMHelper(app()).getRegistrationId();
        assertTrue(C2DMHelper.registration_id.startsWith("APA91"));
        assertEquals(C2DMHelper.registration_id, PreferenceManager.getDefaultSharedPreferences(app()).getString(C2DMHelper.REGISTRATION_ID, ""));

        // The receiver is called directly. The title becomes the notification text, and data and
        // boardnum are joined with "/", "board1" + "3" → "board1/3", as the content intent's data.
        new C2DMReceiver().onReceive(app(), new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "GCM 알림").putExtra("data", "board1").putExtra("boardnum", "3"));
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("GCM 알림", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("board1/3", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
    }
}

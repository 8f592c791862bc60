/*
 * Drives the settings screen opened from the main screen's top-right button. It checks what a
 * guest and a signed-in member see, which pages the rows open, the push switch, resetting hidden
 * comments and logout. It also checks where Back leads when the screen was opened from a push.
 * Each test begins with startApp; tests needing a member sign in through the app's API before
 * opening settings, so the screen is built with that user.
 */
package com.dortator.goodposts;

import static com.dortator.goodposts.PostTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrania.dortatorFramework.MainActivity;
import com.jalrania.dortatorFramework.MoreActivity;
import com.jalrania.dortatorFramework.R;
import com.jalrania.platyFramework.ptyNoticeBoardFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the settings screen, for a guest and for a member. */
public class SettingsTest extends AppTestBase {
    static MoreActivity openSettings() {
        MainActivity main = startApp();
        click(main.ptyLayoutTopRight);
        return next(MoreActivity.class);
    }

    static void loginMember() {
        JSONObject[] reply = new JSONObject[1];
        // Signs in through the API rather than the screen, so settings opened afterwards are built
        // for the member; the address and password must match a member the server knows.
        app().api.user.login("member@goodposts.example", "member1234", new PostTest.Result(reply));
        waitFor("the login", () -> reply[0] != null);
    }

    static String resetHiddenComments(View settings) {
        click(settings.findViewById(R.id.llResetHideComment));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button confirms the reset in this dialog.
        click(ask.getButton(AlertDialog.BUTTON_NEUTRAL));
        // The result comes as a new alert dialog, so this waits until the latest dialog is no
        // longer the question and then returns the new one's message.
        waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void guestSeesLoginEntryVersionAndLinks() {
        MoreActivity more = openSettings();
        View settings = shown(more);
        assertEquals("설정", more.ptyTxtTopTitle.getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layoutLogin).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.llProfile).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.llLogout).getVisibility());
        assertEquals("현재 : 2.46.0", ((TextView) settings.findViewById(R.id.tvAppVersion)).getText().toString());

        // Each click starts one activity, and getNextStartedActivity consumes it, so every assert
        // reads the start caused by the click just before it.
        click(settings.findViewById(R.id.llAsk));
        assertEquals(server.baseUrl() + "/app/ask/", shadowOf(app()).getNextStartedActivity().getDataString());
        click(settings.findViewById(R.id.llTerms));
        assertEquals(server.baseUrl() + "/app/terms/", shadowOf(app()).getNextStartedActivity().getDataString());
        click(settings.findViewById(R.id.llVersion));
        assertEquals("market://details?id=com.dortator.goodposts", shadowOf(app()).getNextStartedActivity().getDataString());

        // A guest is refused with "회원만 이용할 수 있습니다"; the member test expects a success message
        // instead.
        assertEquals("회원만 이용할 수 있습니다", resetHiddenComments(settings));

        click(settings.findViewById(R.id.llNotice));
        // The notice board opens as a fragment inside the same activity and retitles it.
        assertTrue(more.ptyFragmentManager.getCurrentFrag() instanceof ptyNoticeBoardFragment);
        assertEquals("공지사항", more.ptyTxtTopTitle.getText().toString());
        more.onBackPressed();
        // Back pops the notice fragment, leaving only the settings fragment on the stack.
        assertEquals(1, more.ptyFragmentManager.getCurrentStack().size());
    }

    @Test
    public void settingsOpenInEnglishAndWithoutAUser() {
        startApp();
        // startApp runs first so the app is set up. The user is then cleared and the language
        // changed before a fresh MoreActivity is built, so its creation sees no user and English.
        // It still shows the login area.
        app().api.user.userItem = null;
        app().language = "english";
        MoreActivity more = org.robolectric.Robolectric.buildActivity(MoreActivity.class).setup().get();
        assertEquals("Settings", more.ptyTxtTopTitle.getText().toString());
        assertEquals(View.VISIBLE, shown(more).findViewById(R.id.layoutLogin).getVisibility());
    }

    @Test
    public void pushSwitchUpdatesTheServer() {
        MoreActivity more = openSettings();
        Button push = shown(more).findViewById(R.id.btnPush);
        assertEquals("ON", push.getText().toString());
        click(push);
        // The label changes only after the update completes, so the test waits for "OFF" before
        // reading pushReceived back from the server's copy of the user.
        waitFor("push off", () -> push.getText().toString().equals("OFF"));
        assertEquals(0, server.user(app().appConfig.get("userId")).optInt("pushReceived"));
    }

    @Test
    public void memberSeesProfileResetsHiddenPostsAndLogsOut() {
        MainActivity main = startApp();
        loginMember();
        click(main.ptyLayoutTopRight);
        MoreActivity more = next(MoreActivity.class);
        View settings = shown(more);
        assertEquals(View.GONE, settings.findViewById(R.id.layoutLogin).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llProfile).getVisibility());
        assertTrue(resetHiddenComments(settings).startsWith("초기화에 성공하였습니다"));

        click(settings.findViewById(R.id.llLogout));
        // Logout finishes the settings activity. The app then falls back to a guest, whose stored
        // userId starts with "GUEST_".
        waitFor("the logout", more::isFinishing);
        assertEquals("로그아웃 되었습니다", ShadowToast.getTextOfLatestToast());
        assertTrue(app().api.user.userItem.isGuest());
        assertTrue(app().appConfig.get("userId").startsWith("GUEST_"));
    }

    @Test
    public void backAtTheRootOfAPushedNoticeGoesToMain() {
        startApp();
        // A push for a notice post of the common table opens settings straight on the notice
        // board, which is then the root of the stack.
        Intent push = new Intent().putExtra("pushData", "{\"board\":{\"tableName\":\"common\",\"board\":\"notice\",\"id\":\"13\"}}");
        MoreActivity more = org.robolectric.Robolectric.buildActivity(MoreActivity.class, push).setup().get();
        assertTrue(more.ptyFragmentManager.getCurrentFrag() instanceof ptyNoticeBoardFragment);
        // Back at that root expects MainActivity to be started and settings to finish, rather than
        // returning to the settings list.
        more.onBackPressed();
        next(MainActivity.class);
        assertTrue(more.isFinishing());

        // A push for a board1 post goes the same way: Back starts MainActivity and finishes the
        // activity.
        push = new Intent().putExtra("pushData", NoticeAndPushTest.BOARD1_PUSH);
        MoreActivity other = org.robolectric.Robolectric.buildActivity(MoreActivity.class, push).setup().get();
        other.onBackPressed();
        next(MainActivity.class);
        assertTrue(other.isFinishing());
    }
}

/*
 * Drives the account screens of MoreActivity through Robolectric against the test server. Each
 * test opens settings, switches to the login fragment, types into the forms and clicks. It then
 * waits on a toast, the alert dialog's text, a fragment change or the activity finishing. Finally
 * it checks the screen, the user the server recorded and what the app saved in appConfig. The
 * Kakao tests pick the account through system properties set before the click, and the @After
 * method clears the id so it does not carry into later tests.
 */
package com.dortator.goodposts;

import static com.dortator.goodposts.PostTest.shown;
import static com.dortator.goodposts.SettingsTest.loginMember;
import static com.dortator.goodposts.SettingsTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrania.dortatorFramework.MainActivity;
import com.jalrania.dortatorFramework.MoreActivity;
import com.jalrania.dortatorFramework.MoreActivityFindPasswordFragment;
import com.jalrania.dortatorFramework.MoreActivityLoginFragment;
import com.jalrania.dortatorFramework.MoreActivityMainFragment;
import com.jalrania.dortatorFramework.MoreActivitySignFragment;
import com.jalrania.dortatorFramework.R;
import com.jalrania.platyFramework.ptyAlertDialog;
import com.kakao.sdk.user.model.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 to 10: login, sign-up, password reset and the profile. */
public class AccountTest extends AppTestBase {
    /**
     * Works from whatever fragment is shown, so it needs the settings main fragment with its login
     * row. Click idles the main looper, so the fragment switch has happened before the assertion.
     * Returns the login fragment's view for typing.
     */
    static View openLogin(MoreActivity more) {
        click(shown(more).findViewById(R.id.layoutLogin));
        assertTrue(more.ptyFragmentManager.getCurrentFrag() instanceof MoreActivityLoginFragment);
        return shown(more);
    }

    /**
     * Throws ClassCastException if the id names a view that is not an EditText, and
     * NullPointerException if the form has no such id.
     */
    static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Reads the most recent dialog, not one that is still showing. It fails with
     * ClassCastException if that dialog is not a ptyAlertDialog, or NullPointerException if no
     * dialog has been shown yet.
     */
    static String dialogText() {
        return ((ptyAlertDialog) ShadowDialog.getLatestDialog()).txtDesc.getText().toString();
    }

    /**
     * Only the id is cleared. The nickname property set in kakaoLoginNeedsTheTermsBox stays set,
     * but it comes with no account id.
     */
    @After
    public void signOutOfKakao() {
        System.clearProperty("kakao.account.id");
    }

    @Test
    public void emailLoginShowsTheServersMessageThenLogsIn() {
        MoreActivity more = openSettings();
        View login = openLogin(more);
        assertEquals("로그인", more.ptyTxtTopTitle.getText().toString());
        // The login fragment's WebView loads the sign-up terms from the server's base URL as soon
        // as it opens.
        assertEquals(server.baseUrl() + "/app/terms/?type=signup", shadowOf((WebView) login.findViewById(R.id.webView)).getLastLoadedUrl());

        type(login, R.id.edtUserId, "member@goodposts.example");
        type(login, R.id.edtUserPassword, "wrong");
        click(login.findViewById(R.id.btnLogin));
        // The reply arrives on another thread, so the test steps the main looper until a toast
        // exists, then checks it carries the mismatch message.
        waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("아이디 또는 비밀번호가 일치하지 않습니다", ShadowToast.getTextOfLatestToast());

        // Back returns to the settings main fragment, where the login row shows again; reopening
        // it gives a fresh form for the second try.
        more.onBackPressed();
        assertEquals(View.VISIBLE, shown(more).findViewById(R.id.layoutLogin).getVisibility());
        login = openLogin(more);
        type(login, R.id.edtUserId, "member@goodposts.example");
        type(login, R.id.edtUserPassword, "member1234");
        click(login.findViewById(R.id.btnLogin));
        // A successful login pops back to the settings main fragment. The app then holds the user
        // id in memory and saves the typed password in appConfig.
        waitFor("the login", () -> more.ptyFragmentManager.getCurrentFrag() instanceof MoreActivityMainFragment);
        assertEquals("로그인 되었습니다", ShadowToast.getTextOfLatestToast());
        assertEquals("member@goodposts.example", app().api.user.userItem.getUserId());
        assertEquals("member1234", app().appConfig.get("userPassword"));
    }

    @Test
    public void kakaoLoginNeedsTheTermsBox() {
        MoreActivity more = openSettings();
        View login = openLogin(more);
        // The terms box is still unchecked, so the Kakao click only shows the terms dialog and
        // starts no login.
        click(login.findViewById(R.id.llLoginKakao));
        assertEquals("약관에 동의하셔야 합니다", dialogText());

        // Sets before the click the Kakao account id and nickname that the login should use.
        System.setProperty("kakao.account.id", "7001");
        System.setProperty("kakao.account.nickname", "카카오친구");
        click(login.findViewById(R.id.cbAgree));
        click(login.findViewById(R.id.llLoginKakao));
        // A Kakao login ends by finishing MoreActivity rather than by switching fragments.
        waitFor("the Kakao login", more::isFinishing);
        assertEquals("로그인 되었습니다", ShadowToast.getTextOfLatestToast());
        // The server keys the new user as KAKAO_7001, while the app saves the lowercase form
        // kakao_7001 as its user id.
        assertEquals("카카오친구", server.user("KAKAO_7001").optString("nickName"));
        assertEquals("kakao_7001", app().appConfig.get("userId"));
    }

    @Test
    public void kakaoErrorsEndTheKakaoLogin() {
        MoreActivity more = openSettings();
        View login = openLogin(more);
        click(login.findViewById(R.id.cbAgree));
        click(login.findViewById(R.id.llLoginKakao));
        // No account id is set here, as the @After method cleared it, yet the login still closes
        // the screen.
        waitFor("the login to close", more::isFinishing);
        // Calling signInByKakao directly for user 7002 with no further details yields a result of
        // length 0.
        assertEquals(0, FrameworkServicesTest.call(r -> app().api.user.signInByKakao(new User(7002L, null), r)).length());
    }

    @Test
    public void emailLoginIsHiddenWhenTheConfigSaysSo() throws Exception {
        // Put into the server config before the settings screen opens, so the login fragment is
        // built with the flag already set.
        server.config().put("notUseSignInEmail", "1");
        View login = openLogin(openSettings());
        // Checks that each of the five email-login views is GONE while the Kakao button stays
        // visible.
        for (int id : new int[]{R.id.edtUserId, R.id.edtUserPassword, R.id.btnLogin, R.id.tvSign, R.id.tvFindPassword}) {
            assertEquals(View.GONE, login.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, login.findViewById(R.id.llLoginKakao).getVisibility());
    }

    @Test
    public void signUpChecksTermsAndPasswordsThenSignsIn() {
        MoreActivity more = openSettings();
        click(openLogin(more).findViewById(R.id.tvSign));
        assertTrue(more.ptyFragmentManager.getCurrentFrag() instanceof MoreActivitySignFragment);
        View form = shown(more);
        type(form, R.id.edtEmail, "new@goodposts.example");
        type(form, R.id.edtNickName, "새회원");
        type(form, R.id.edtUserPassword1, "abcd1234");
        type(form, R.id.edtUserPassword2, "abcd9999");

        // Clicking the terms text alone does not count as agreeing: the next sign-up click still
        // shows the terms dialog. Only ivAgreeTerms at the line after does.
        click(form.findViewById(R.id.tvAgreeTerms));
        click(form.findViewById(R.id.btnSign));
        assertEquals("약관에 동의하셔야 합니다", dialogText());
        click(form.findViewById(R.id.ivAgreeTerms));

        click(form.findViewById(R.id.btnSign));
        // Passwords abcd1234 and abcd9999 differ, so the reply is an error dialog. dialogText is
        // safe to poll here because the terms dialog already exists as the latest dialog.
        waitFor("the failure", () -> dialogText().equals("비밀번호가 서로 다릅니다"));

        type(form, R.id.edtUserPassword2, "abcd1234");
        click(form.findViewById(R.id.btnSign));
        // With matching passwords the form returns to the settings main fragment. The server
        // stores the nickname and the app saves the email as userId.
        waitFor("the sign-up", () -> more.ptyFragmentManager.getCurrentFrag() instanceof MoreActivityMainFragment);
        assertEquals("회원 가입을 축하드립니다", dialogText());
        assertEquals("새회원", server.user("new@goodposts.example").optString("nickName"));
        assertEquals("new@goodposts.example", app().appConfig.get("userId"));
    }

    @Test
    public void passwordResetNeedsAMatchingNicknameAndEmail() {
        MoreActivity more = openSettings();
        click(openLogin(more).findViewById(R.id.tvFindPassword));
        assertTrue(more.ptyFragmentManager.getCurrentFrag() instanceof MoreActivityFindPasswordFragment);
        View form = shown(more);
        // A nickname with no match is refused even though the email belongs to an existing member.
        type(form, R.id.edtNickName, "없는회원");
        type(form, R.id.edtEmail, "member@goodposts.example");
        click(form.findViewById(R.id.btnFindPassword));
        waitFor("the failure", () -> ShadowDialog.getLatestDialog() instanceof ptyAlertDialog);
        assertEquals("일치하는 회원 정보가 없습니다", dialogText());

        type(form, R.id.edtNickName, "좋은회원");
        click(form.findViewById(R.id.btnFindPassword));
        waitFor("the reset", () -> dialogText().equals("임시 비밀번호를 이메일로 보냈습니다"));
        // The server records each outgoing mail in messages; the first one goes to the member's
        // address and starts with the temporary-password text.
        assertTrue(server.messages.get(0).startsWith("to member@goodposts.example: 임시 비밀번호 "));
    }

    @Test
    public void profileChangesNicknamePasswordAndPhoto() throws Exception {
        // Starts at the main screen and logs in with the shared member before opening MoreActivity
        // from the top-right button, so the profile row leads to the member's own data.
        MainActivity main = startApp();
        loginMember();
        click(main.ptyLayoutTopRight);
        MoreActivity more = next(MoreActivity.class);
        click(shown(more).findViewById(R.id.llProfile));
        View profile = shown(more);
        assertEquals("member@goodposts.example", ((TextView) profile.findViewById(R.id.tvUserId)).getText().toString());
        assertEquals("좋은회원", ((TextView) profile.findViewById(R.id.edtNickName)).getText().toString());

        type(profile, R.id.edtNickName, "더좋은회원");
        type(profile, R.id.edtOldPassword, "member1234");
        type(profile, R.id.edtPassword1, "newpass1");
        type(profile, R.id.edtPassword2, "newpass1");
        click(profile.findViewById(R.id.btnUpdate));
        // The update needs the old password plus two matching new ones; the toast appears only
        // once the server has replied.
        waitFor("the update", () -> "변경되었습니다".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject member = server.user("member@goodposts.example");
        assertEquals("더좋은회원", member.optString("nickName"));
        assertEquals("newpass1", member.optString("password"));
        // The new password is saved in appConfig as well, so the stored login matches the server.
        assertEquals("newpass1", app().appConfig.get("userPassword"));

        click(profile.findViewById(R.id.ivTakePhoto));
        // The photo button asks for an image through ACTION_PICK, started for a result.
        Intent pick = shadowOf(more).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a 40 by 30 bitmap as PNG and registers its bytes under the picked content URI,
        // so the app can read the image through its ContentResolver.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(more).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        waitFor("the photo", () -> "프로필 사진이 변경되었습니다".equals(ShadowToast.getTextOfLatestToast()));
        // The server stores the uploaded photo under a path beginning with /images/profile-, and
        // the profile image view ends up with a drawable.
        assertTrue(member.optString("profileImageUrl").startsWith("/images/profile-"));
        assertNotNull(((android.widget.ImageView) profile.findViewById(R.id.ivProfile)).getDrawable());
    }
}

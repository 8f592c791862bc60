/*
 * Exercises the framework's service layer against the test server: the typed config store, the
 * shared HTTP client and its session cookie, each request form of the API wrapper, the account
 * calls, and application helpers such as versions, badge counts and the tracker. The static
 * helpers feed the tests. call turns a callback-style request into a blocking one by waiting on a
 * one-slot array. bundle builds string parameters, and lastCode reads the code at the end of the
 * server's latest message. Each test then checks what a call sent by reading the server's recorded
 * reports, requests and users.
 */
package com.dortator.goodposts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.jalrania.platyFramework.HttpClient;
import com.jalrania.platyFramework.ptyApi;
import com.jalrania.platyFramework.ptyAppConfig;
import com.jalrania.platyFramework.ptyBroadcastReceiver;
import com.jalrania.platyFramework.ptyUtils;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

/** Job 17: the framework's services: config store, HttpClient, ptyApi and ptyApplication's helpers. */
public class FrameworkServicesTest extends AppTestBase {
    /**
     * The consumer issues the request with the supplied PostTest.Result, which fills the slot on
     * success, failure and error alike (an empty object on error). So the wait ends whatever the
     * outcome, and callers can assert on the alertMsg of a failed call as well as on a successful
     * reply.
     */
    static JSONObject call(java.util.function.Consumer<ptyApi.OnResult> request) {
        JSONObject[] reply = new JSONObject[1];
        request.accept(new PostTest.Result(reply));
        waitFor("the reply", () -> reply[0] != null);
        return reply[0];
    }

    /**
     * Takes alternating keys and values, stepping the index by two, so "a","1","b","2" gives a→1
     * and b→2. An odd count makes the last key read one past the end of the array and throw
     * ArrayIndexOutOfBoundsException.
     */
    static Bundle bundle(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        return bundle;
    }

    /**
     * Assumes the server has sent at least one message and that its last six characters are the
     * auth code; with no messages, get(-1) throws. It is called right after a send-code request so
     * it picks up that request's code.
     */
    static String lastCode() {
        String message = server.messages.get(server.messages.size() - 1);
        return message.substring(message.length() - 6);
    }

    @Test
    public void appConfigStoresTypedValues() {
        ptyAppConfig config = app().appConfig;
        config.set("count", 12);
        config.set("flag", true);
        config.set("name", "abc");
        assertEquals(12, config.getInt("count"));
        // Reading a non-numeric string as an int gives 0, and reading it as a boolean gives false,
        // instead of throwing.
        assertEquals(0, config.getInt("name"));
        assertTrue(config.getBoolean("flag"));
        assertFalse(config.getBoolean("name"));
        assertTrue(config.exists("name"));
        // Setting an empty string counts as removing the key, and a key never set reads back as
        // "".
        config.set("name", "");
        assertFalse(config.exists("name"));
        assertEquals("", config.get("missing"));
    }

    @Test
    public void httpClientSendsMultipartBodiesAndKeepsTheSessionCookie() throws Exception {
        HttpClient client = HttpClient.getInstance(app());
        // The Korean title with an ampersand checks that the value survives multipart encoding
        // whole rather than being split like a form field.
        Bundle params = bundle("title", "제목 & 내용", "type", "test");
        // The byte array goes in the same Bundle as the strings; the server reports its length
        // under "file:photo.png", so 5 shows it was sent as a file part.
        params.putByteArray("photo.png", new byte[]{1, 2, 3, 4, 5});
        client.getPost(server.baseUrl() + "/report/multipart/", params);
        JSONObject report = server.reports.get(0);
        assertEquals("제목 & 내용", report.optString("title"));
        assertEquals("POST", report.optString("method"));
        assertEquals(5, report.optInt("file:photo.png"));

        // After this login the client's cookie must begin with the session name, carry no Path
        // attribute, and be saved to config under httpClientCookie.
        client.getGet(server.baseUrl() + "/user/api/login/", bundle("userId", "member@goodposts.example", "userPassword", "member1234"));
        String cookie = client.getCookie();
        assertTrue(cookie.startsWith("GPSESSION="));
        assertFalse(cookie.contains("Path"));
        assertEquals(cookie, ptyUtils.getConfig(app(), "httpClientCookie"));
        // A second getInstance call still carries the cookie, so getUserInfo is answered for the
        // logged-in member and the cookie is unchanged afterwards.
        JSONObject info = new JSONObject(HttpClient.getInstance(app()).getGet(server.baseUrl() + "/user/api/getUserInfo/", null));
        assertEquals("member@goodposts.example", info.optString("userId"));
        assertEquals(cookie, HttpClient.getInstance(app()).getCookie());
    }

    @Test
    public void apiCallsReachTheServerInEveryForm() throws Exception {
        startApp();
        ptyApi api = app().api;
        String base = server.baseUrl();
        JSONObject[] config = new JSONObject[1];
        // Clearing the cached json makes getMobileAppConfigSync fetch again; the fetched appTitle
        // must then also be readable through mobileAppConfig.get.
        api.mobileAppConfig.json = null;
        api.getMobileAppConfigSync(new PostTest.Result(config));
        assertEquals("좋은글 모음", config[0].optJSONObject("item").optString("appTitle"));
        assertEquals("좋은글 모음", api.mobileAppConfig.get("appTitle"));
        // getSync takes a path relative to the API URL, while getFromURL and postRaw take the full
        // URLs built from base; the terms reply here is an object with no keys.
        assertEquals(0, call(r -> api.getSync("/app/terms/", new Bundle(), r)).length());
        assertEquals(base + "/images/ad.png", call(r -> api.getFromURL(base + "/app/advertise/getFullAdvertiseUrl/", new Bundle(), r)).optString("imageUrl"));
        assertEquals("true", call(r -> api.postRaw(base + "/report/raw/", bundle("title", "raw"), r)).optString("ret"));
        assertEquals("raw", server.reports.get(0).optString("title"));

        JSONObject encoded = call(r -> api.postAes256hmac("user/api/isLogin/", new Bundle(), r));
        assertEquals(app().appConfig.get("userId"), encoded.optString("userId"));
        // The encode and decode pair round-trips with the same key, and decoding with a different
        // key returns "" rather than throwing.
        String secret = ptyUtils.aes256hmac.encode("비밀", "goodposts-platy-encode-key");
        assertEquals("비밀", ptyUtils.aes256hmac.decode(secret, "goodposts-platy-encode-key"));
        assertEquals("", ptyUtils.aes256hmac.decode(secret, "another-key"));

        AtomicReference<JSONObject> failed = new AtomicReference<>();
        // No success callback is given; post 999 does not exist, so only the failure callback
        // fires, carrying the server's alertMsg.
        api.get("board/api/getItem/", bundle("board", "board1", "id", "999"), null, failed::set);
        waitFor("the failure", () -> failed.get() != null);
        assertEquals("게시물이 없습니다", failed.get().optString("alertMsg"));

        // With the current activity cleared, the call must still deliver its reply.
        app().setCurrentActivity(null);
        assertEquals("true", call(r -> api.get("/user/api/isLogin/", new Bundle(), r)).optString("ret"));
    }

    @Test
    public void accountCallsChangeTheUserOnTheServer() {
        startApp();
        ptyApi.User user = app().api.user;
        // server.user returns the server's live record, so the later asserts on member see each
        // update without fetching it again.
        call(r -> user.login("member@goodposts.example", "member1234", r));
        ptyApi.UserItem me = user.userItem;
        JSONObject member = server.user("member@goodposts.example");

        call(r -> me.updateNickName("새 닉네임", r));
        call(r -> me.updateBirthday("1990-01-02", r));
        // The int setting is stored on the server as the string "2" under appConfig_theme, yet
        // getAppConfigInt reads it back as 2.
        call(r -> me.updateAppConfig("theme", 2, r));
        assertEquals("새 닉네임", member.optString("nickName"));
        assertEquals("1990-01-02", member.optString("birthday"));
        assertEquals("2", member.optString("appConfig_theme"));
        assertEquals(2, me.getAppConfigInt("theme"));

        call(r -> me.updateEmail_sendAuthCode("new@goodposts.example", r));
        // Picks a code sure to differ from the one just sent: "000000" unless that was the sent
        // code, else "111111". A wrong code answers ret "false", and a fresh code is then
        // requested and verified.
        assertEquals("false", call(r -> me.updateEmail_verifyAuthCode("000000".equals(lastCode()) ? "111111" : "000000", r)).optString("ret"));
        call(r -> me.updateEmail_sendAuthCode("new@goodposts.example", r));
        call(r -> me.updateEmail_verifyAuthCode(lastCode(), r));
        assertEquals("new@goodposts.example", member.optString("email"));

        // The phone number is given only when sending the code; after verification,
        // updatePhoneNumberByAuth applies it without passing it again.
        call(r -> user.signSendPhoneAuthCode("SKT", "010-1234-5678", r));
        call(r -> user.signVerifyPhoneAuthCode(lastCode(), r));
        call(r -> me.updatePhoneNumberByAuth(r));
        assertEquals("010-1234-5678", member.optString("phoneNumber"));

        // Mismatched new passwords fail with an alertMsg and leave the password as member1234, so
        // the next call can still use it.
        assertEquals("새 비밀번호가 서로 다릅니다", call(r -> me.updatePassword("member1234", "abcd1234", "abcd0000", r)).optString("alertMsg"));
        call(r -> me.updatePassword("member1234", "abcd1234", "abcd1234", r));
        assertEquals("abcd1234", member.optString("password"));

        assertEquals("true", call(r -> user.isLogin(r)).optString("ret"));
        // Leaving needs the new password; afterwards the server holds no record for the member.
        call(r -> me.leave("abcd1234", r));
        assertNull(server.user("member@goodposts.example"));

        // The social user id is the provider name upper-cased, an underscore and the id field of
        // the JSON. The stored password is "pwd_social_" followed by that id.
        call(r -> user.signInBySocial("naver", "{\"id\":\"n-77\"}", r));
        assertEquals("NAVER_n-77", user.userItem.getUserId());
        assertEquals("pwd_social_NAVER_n-77", app().appConfig.get("userPassword"));
        call(r -> user.logout(r));
        assertFalse(user.isLoggedIn());
        assertEquals("false", call(r -> user.isLogin(r)).optString("ret"));
        // The regex matches any request line with a query containing "assword", an optional digit
        // and "=". This checks that no password travels in a URL, while the login itself goes as a
        // POST.
        assertTrue(server.requests.contains("POST /user/api/login/"));
        assertTrue(server.requests.stream().noneMatch(r -> r.matches(".*\\?.*assword\\d?=.*")));
    }

    @Test
    public void applicationHelpersReadVersionsResourcesBadgeAndTracker() throws Exception {
        startApp();
        assertEquals("2.46.0", app().getAppVersion());
        // The market version comes from the server and is one minor release ahead of the installed
        // one.
        assertEquals("2.47.0", app().getMarketVersion(""));
        assertEquals("GoodPosts", app().getStringResourceByName("app_name"));
        // Increments add up, 2 + 3 = 5, stored as the string "5". The latest broadcast carries the
        // count and the intro activity's class name.
        app().increaseBadgeCount(2);
        app().increaseBadgeCount(3);
        assertEquals("5", ptyUtils.getConfig(app(), "badgeCount"));
        Intent badge = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals(5, badge.getIntExtra("badge_count", 0));
        assertEquals("com.jalrania.dortatorFramework.IntroActivity", badge.getStringExtra("badge_count_class_name"));

        assertNotNull(app().getGoogleAnalyticsTracker());
        // Emptying the tracking id in the cached config makes the next call return null, so the
        // getter checks the id on each call instead of reusing its earlier non-null result.
        app().api.mobileAppConfig.json.put("googleAnalyticsTrackingId", "");
        assertNull(app().getGoogleAnalyticsTracker());
        // The manifest must register ptyBroadcastReceiver for the boot-completed broadcast.
        assertTrue(app().getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0).stream()
                .anyMatch(r -> r.activityInfo.name.equals(ptyBroadcastReceiver.class.getName())));
    }
}

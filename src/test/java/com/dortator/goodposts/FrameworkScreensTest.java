/*
 * Exercises the framework's base screens, dialogs and widgets directly rather than through the
 * app's own flows. Intro and Tutorial configure the base activities in their constructors as an
 * app would, and Ringtones is registered under the media store authority to supply rows to the
 * ringtone picker. Each test builds its screen or widget, then drives it with clicks, main-looper
 * time or direct calls to the WebView clients. It checks started activities, view state, the
 * resource ids drawables were created from, and the framework's public result fields. Tests that
 * need the app's config or fragments call startApp first.
 */
package com.dortator.goodposts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalrania.dortatorFramework.MainActivity;
import com.jalrania.dortatorFramework.MoreActivity;
import com.jalrania.dortatorFramework.MoreActivityLoginFragment;
import com.jalrania.dortatorFramework.MoreActivityMainFragment;
import com.jalrania.dortatorFramework.R;
import com.jalrania.platyFramework.FragNavController;
import com.jalrania.platyFramework.pltInfoDialog1;
import com.jalrania.platyFramework.ptyAlertDialog;
import com.jalrania.platyFramework.ptyCheckBoxButton;
import com.jalrania.platyFramework.ptyDialog;
import com.jalrania.platyFramework.ptyDialogRingtonePicker;
import com.jalrania.platyFramework.ptyIntroActivity;
import com.jalrania.platyFramework.ptyPushPopupActivity;
import com.jalrania.platyFramework.ptyToggleButton;
import com.jalrania.platyFramework.ptyTutorialActivity;
import com.jalrania.platyFramework.ptyWebViewFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Job 16: the framework's own screens, dialogs and widgets. */
public class FrameworkScreensTest extends AppTestBase {
    /** An app's intro screen as the framework expects it: a delay and the screen that follows. */
    public static class Intro extends ptyIntroActivity {
        /**
         * The delay and next screen are set in the constructor, before any lifecycle call. The
         * intro test depends on the 1500 ms figure: after 1400 ms nothing starts, but 200 ms more
         * (1600 total) reaches it.
         */
        public Intro() {
            ptySetDelayTime(1500);
            ptySetNextActivity(MainActivity.class);
        }
    }

    /** An app's tutorial as the framework expects it: its images, with dots. */
    public static class Tutorial extends ptyTutorialActivity {
        /**
         * Three images, so the tutorial test expects three dots.
         */
        public Tutorial() {
            ptyAddTutorialImage(R.drawable.topmenu_on);
            ptyAddTutorialImage(R.drawable.pty_icon_play);
            ptyAddTutorialImage(R.drawable.pty_icon_pause);
            ptySetShowDots(true);
        }
    }

    @Test
    public void introShowsForItsDelayThenOpensTheNextScreen() {
        // Gives the API an empty mobile-app config before any intro runs.
        app().api.mobileAppConfig.json = new JSONObject();
        // This intro is destroyed before its delay ends. Even after 1600 ms, past the 1500 ms
        // delay, nothing starts, so destroying it cancels the pending start.
        Robolectric.buildActivity(Intro.class).setup().pause().stop().destroy();
        ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app()).peekNextStartedActivity());

        Robolectric.buildActivity(Intro.class).setup();
        // 1400 ms is still short of the 1500 ms delay; the next 200 ms brings the clock to 1600 ms
        // and MainActivity starts.
        ShadowLooper.idleMainLooper(1400, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app()).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        next(MainActivity.class);
        assertTrue(app().initialized);
        // Once the app is initialized, a new intro finishes and starts MainActivity without
        // waiting out its delay.
        assertTrue(Robolectric.buildActivity(Intro.class).setup().get().isFinishing());
        next(MainActivity.class);
    }

    @Test
    public void tutorialPagesDotsAndStart() {
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
        LinearLayout dots = tutorial.findViewById(R.id.dots);
        // One dot per tutorial image, with the first dot selected on the first page.
        assertEquals(3, dots.getChildCount());
        assertEquals(R.drawable.pty_dot_selected, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        ViewPager pager = tutorial.findViewById(R.id.container);
        // Jumps straight to the last page without smooth scrolling. Idling lets the page-change
        // listener run, which moves the selected drawable from dot 0 to dot 2.
        pager.setCurrentItem(2, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(R.drawable.pty_dot_selected, shadowOf(((ImageView) dots.getChildAt(2)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.pty_dot_unselected, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        View start = null;
        // Keeps the last attached page whose start button is visible. If none is visible, start
        // stays null and the click throws.
        for (View page : pagesOf(pager)) {
            if (page.findViewById(R.id.btnStart).getVisibility() == View.VISIBLE) start = page.findViewById(R.id.btnStart);
        }
        click(start);
        assertTrue(tutorial.isFinishing());
    }

    /**
     * Lists only the pages the ViewPager has attached as children, which are the current page and
     * its neighbours, not every adapter page.
     */
    static List<View> pagesOf(ViewPager pager) {
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) pages.add(pager.getChildAt(i));
        return pages;
    }

    @Test
    public void pushPopupShowsTheMessageAndClearsItsNotification() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts notification 77 so the popup has a notification to clear; the popup gets the same
        // id through its extras.
        manager.notify(77, new Notification.Builder(app(), "storyshareChannel2").setSmallIcon(R.mipmap.ic_noti).build());
        Intent intent = new Intent().putExtra("title", "오늘의 좋은글").putExtra("content", "좋은 하루 되세요").putExtra("notificationId", 77);
        ptyPushPopupActivity popup = Robolectric.buildActivity(ptyPushPopupActivity.class, intent).setup().get();
        assertEquals("오늘의 좋은글", ((TextView) popup.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("좋은 하루 되세요", ((TextView) popup.findViewById(R.id.txtContent)).getText().toString());
        click(popup.findViewById(R.id.btnOk));
        // Pressing OK cancels the notification, leaving the manager empty, and finishes the popup.
        assertEquals(0, shadowOf(manager).size());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void webViewFragmentTracksPageLoading() {
        startApp();
        // On Android, creating a WebView allows CookieSyncManager.getInstance(); Robolectric's WebView does not.
        CookieSyncManager.createInstance(app());
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        ptyWebViewFragment page = new ptyWebViewFragment();
        // Pushing the fragment onto MoreActivity's stack creates its view and WebView, with
        // JavaScript enabled.
        more.ptyFragmentManager.pushFragment(page);
        assertTrue(page.webView.getSettings().getJavaScriptEnabled());
        View progress = page.getView().findViewById(R.id.ptyWebViewProgressBar);
        // Calls the WebViewClient's callbacks by hand: a page start shows the progress bar, and a
        // finished page makes it INVISIBLE, not GONE.
        shadowOf(page.webView).getWebViewClient().onPageStarted(page.webView, server.baseUrl() + "/app/terms/", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, server.baseUrl() + "/app/terms/");
        assertEquals(View.INVISIBLE, progress.getVisibility());
        // Returning false leaves a link to another host for the WebView to load itself.
        assertFalse(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "https://elsewhere.example/"));
        boolean[] confirmed = new boolean[1];
        // The JsResult's listener stores whether the alert was confirmed; the chrome client
        // confirms it, so the flag ends up true.
        shadowOf(page.webView).getWebChromeClient().onJsAlert(page.webView, server.baseUrl() + "/app/terms/", "안내",
                new JsResult(result -> confirmed[0] = result.getResult()));
        assertTrue(confirmed[0]);
    }

    @Test
    public void fragmentStackSurvivesRecreation() {
        startApp();
        ActivityController<MoreActivity> controller = Robolectric.buildActivity(MoreActivity.class).setup();
        controller.get().ptyFragmentManager.pushFragment(MoreActivityLoginFragment.newInstance(0));
        // Recreating rebuilds the activity from saved state. The stack still holds two fragments,
        // the settings main fragment at the root and the login fragment on top, and the top one is
        // visible.
        controller.recreate();
        FragNavController stack = controller.get().ptyFragmentManager;
        assertEquals(2, stack.getCurrentStack().size());
        assertTrue(stack.getCurrentStack().get(0) instanceof MoreActivityMainFragment);
        assertTrue(stack.getCurrentFrag() instanceof MoreActivityLoginFragment);
        assertTrue(stack.getCurrentFrag().isVisible());
        // Popping leaves only the root, and it becomes visible again.
        stack.popFragment();
        assertTrue(stack.isRootFragment());
        assertTrue(stack.getCurrentFrag().isVisible());
    }

    @Test
    public void dialogsReportWhichButtonWasPressed() {
        MainActivity main = startApp();
        boolean[] pressed = new boolean[2];
        // The first listener belongs to the yes button and the second to no.
        ptyDialog.showConfirm(main, R.layout.pty_dialog_intro_coupang, "제목", "내용", "예", "아니오", v -> pressed[0] = true, v -> pressed[1] = true);
        ptyDialog confirm = (ptyDialog) ShadowDialog.getLatestDialog();
        // No runs only the second listener and dismisses the dialog.
        click(confirm.findViewById(R.id.btnNo));
        assertFalse(pressed[0]);
        assertTrue(pressed[1]);
        assertFalse(confirm.isShowing());

        String[] chosen = new String[1];
        ptyAlertDialog.showConfirmDialog(main, "삭제할까요?", "삭제", "취소", v -> chosen[0] = "left", v -> chosen[0] = "right");
        ptyAlertDialog alert = (ptyAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("삭제할까요?", alert.txtDesc.getText().toString());
        // With two buttons the third is hidden. btn2 runs the right-hand listener and sets result
        // to 1.
        assertEquals(View.GONE, alert.btn3.getVisibility());
        click(alert.btn2);
        assertEquals("right", chosen[0]);
        assertEquals(1, alert.result);
        // In the three-button form btn2 has a null listener, yet clicking it still closes the
        // dialog.
        ptyAlertDialog.showConfirmDialog(main, "어떻게 할까요?", "왼쪽", "가운데", "오른쪽", null, null, v -> chosen[0] = "third");
        ptyAlertDialog three = (ptyAlertDialog) ShadowDialog.getLatestDialog();
        click(three.btn2);
        assertFalse(three.isShowing());

        pltInfoDialog1 info = new pltInfoDialog1(main);
        info.setText("안내", "계속할까요?");
        info.show();
        click(info.findViewById(R.id.btnOk));
        // OK leaves its answer in the public bOk field.
        assertTrue(info.bOk);

        main.ptyShowConfirmDialog("확인", "저장할까요?", "저장", v -> chosen[0] = "saved", null);
        // btn1 carries the only button this helper is given.
        click(((ptyAlertDialog) ShadowDialog.getLatestDialog()).btn1);
        assertEquals("saved", chosen[0]);
    }

    /** The media store's ringtones, as a device lists them. */
    public static class Ringtones extends ContentProvider {
        /**
         * Each row has four values, so the caller's projection must name four columns, or
         * MatrixCursor.addRow throws IllegalArgumentException. The ids 11 and 12 become the last
         * segment of each ringtone's URI, as the picker test's /11 and /12 show.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Any URI other than internal audio gets an empty cursor with the same columns.
            if (!uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)) return cursor;
            cursor.addRow(new Object[]{11, "Bell", "Bell", "bell"});
            cursor.addRow(new Object[]{12, "Chime", "Chime", "chime"});
            return cursor;
        }

        /**
         * Returning true marks the provider as loaded. The other operations are only there to
         * satisfy ContentProvider, since the picker only queries.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void ringtonePickerMarksTheDefaultAndKeepsOneChoice() {
        // Registered under the media store authority, so the picker's query on internal audio
        // reaches Ringtones.
        Robolectric.setupContentProvider(Ringtones.class, MediaStore.AUTHORITY);
        String chime = MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/12";
        // The current choice is chime, whose id is 12, so row 1 starts checked and row 0 does not.
        ptyDialogRingtonePicker picker = new ptyDialogRingtonePicker(app(), R.layout.pty_alert_dialog_red, "벨소리", chime);
        ListView list = new ListView(app());
        View bell = picker.adapter.getView(0, null, list);
        assertEquals("Bell", ((TextView) bell.findViewById(R.id.tv)).getText().toString());
        assertFalse(((CheckBox) bell.findViewById(R.id.cb)).isChecked());
        assertTrue(((CheckBox) picker.adapter.getView(1, null, list).findViewById(R.id.cb)).isChecked());

        // Picking Bell gives title Bell and URI /11 and unchecks Chime, so at most one row is
        // checked.
        click(bell);
        assertEquals("Bell", picker.getSelectedRingtoneTitle());
        assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/11", picker.getSelectedRingtoneUri());
        assertFalse(((CheckBox) picker.adapter.getView(1, null, list).findViewById(R.id.cb)).isChecked());

        // Shown, it lists the ringtones (its layout has no content text), and closing it ends a preview.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(chime)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        picker.show();
        assertSame(picker.adapter, picker.lvList.getAdapter());
        // The play icon on row 1 previews chime, for which 3000 ms of media was registered, so the
        // player is playing.
        click(picker.adapter.getView(1, null, list).findViewById(R.id.iv));
        // The player is a private field, so it is read by reflection.
        MediaPlayer player = (MediaPlayer) ReflectionHelpers.getField(picker, "mediaPlayer");
        assertTrue(player.isPlaying());
        picker.dismiss();
        // Dismissing the dialog releases the preview player, leaving it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void toggleAndCheckBoxButtonsKeepTheirState() {
        ImageView image = new ImageView(app());
        // The toggle takes over the ImageView's clicks and shows its state through the view's
        // background.
        ptyToggleButton toggle = new ptyToggleButton(image);
        boolean[] heard = new boolean[1];
        // The listener reads isChecked, so heard shows the state has already flipped to on when
        // the listener runs.
        toggle.setOnClickListener(v -> heard[0] = toggle.isChecked());
        click(image);
        assertTrue(heard[0]);
        assertEquals(R.drawable.pty_togglebutton1_on, shadowOf(image.getBackground()).getCreatedFromResId());
        // toggle() flips the state and background back without a click.
        toggle.toggle();
        assertEquals(R.drawable.pty_togglebutton1_off, shadowOf(image.getBackground()).getCreatedFromResId());

        View buttons = LayoutInflater.from(app()).inflate(R.layout.pty_alert_dialog_red, null);
        // btn2 is the initial choice among btn1, btn2 and btn3 (the list ends with View.NO_ID), so
        // the selected index starts at 1.
        ptyCheckBoxButton choice = new ptyCheckBoxButton(buttons, R.id.btn2, R.id.btn1, R.id.btn2, R.id.btn3, View.NO_ID);
        assertEquals(1, choice.getSelectedIndex());
        // Clicking btn3 makes index 2 selected with the blue background and turns btn2 gray.
        click(buttons.findViewById(R.id.btn3));
        assertEquals(2, choice.getSelectedIndex());
        assertEquals(R.drawable.pty_bg_blue1, shadowOf(buttons.findViewById(R.id.btn3).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.pty_bg_gray, shadowOf(buttons.findViewById(R.id.btn2).getBackground()).getCreatedFromResId());
    }
}

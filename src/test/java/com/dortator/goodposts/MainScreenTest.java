/*
 * Checks the main screen and its board-list pages. It covers title, tabs, settings button,
 * notification-permission request and badge reset; the config-driven title image and reward
 * dialog; and the grid's new badges, like icons, paging, refresh and opening a post. The helpers
 * are shared with PostTest. page finds a tab's fragment by its section_number argument, list waits
 * until that fragment's list has items and lays it out, and drawableOf reports which resource an
 * ImageView's drawable was built from.
 */
package com.dortator.goodposts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalrania.dortatorFramework.DetailActivity;
import com.jalrania.dortatorFramework.MainActivity;
import com.jalrania.dortatorFramework.MainActivityMainFragment;
import com.jalrania.dortatorFramework.MoreActivity;
import com.jalrania.dortatorFramework.R;
import com.jalrania.platyFramework.ptyDialog;
import com.jalrania.platyFramework.ptyUtils;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3 and 4: the main screen and its board lists. */
public class MainScreenTest extends AppTestBase {
    /**
     * Relies on Robolectric recording the resource id a drawable was created from.
     */
    static int drawableOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Matches on the section_number argument rather than on position in the fragment list. A
     * fragment with null arguments would throw here, and no match throws AssertionError.
     */
    static MainActivityMainFragment page(MainActivity main, int index) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getInt("section_number") == index) return (MainActivityMainFragment) f;
        }
        throw new AssertionError("no page " + index);
    }

    /**
     * The list only has child views for findViewByPosition once it is measured and laid out, so it
     * is laid out after the items arrive.
     */
    static RecyclerView list(MainActivityMainFragment page) {
        RecyclerView gv = page.getView().findViewById(R.id.gv);
        waitFor("the list", () -> gv.getAdapter().getItemCount() > 0);
        layout(gv);
        return gv;
    }

    /** Lays the list out small enough that it scrolls. */
    static void layout(RecyclerView gv) {
        // At 400 px tall the six items don't all fit, so scrolling can reach the end and ask for
        // the next page.
        gv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        gv.layout(0, 0, 1080, 400);
    }

    @Test
    public void mainShowsTitleTabsSettingsAndAsksForPush() {
        ptyUtils.setConfig(app(), "badgeCount", "4");
        MainActivity main = startApp();
        assertEquals("좋은글 모음", main.ptyTxtTopTitle.getText().toString());
        assertTrue(texts(main.getWindow().getDecorView()).containsAll(List.of("좋은글", "명언", "즐겨찾기")));
        // Starting main resets the stored badge count from 4 to 0.
        assertEquals("0", ptyUtils.getConfig(app(), "badgeCount"));
        assertTrue(List.of(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));

        // Choosing the third tab turns its icon on and the first tab's icon off.
        click(main.findViewById(R.id.rlTopMenu3));
        assertEquals(R.drawable.topmenu_on, drawableOf(main.findViewById(R.id.ivTopMenu3)));
        assertEquals(R.drawable.topmenu_off, drawableOf(main.findViewById(R.id.ivTopMenu1)));

        click(main.ptyLayoutTopRight);
        next(MoreActivity.class);
    }

    @Test
    public void titleImageAndCoupangRewardFollowTheConfig() throws Exception {
        // A title image URL replaces the text title with an image, and a reward ad id makes main
        // show a ptyDialog on start.
        server.config().put("mainTitleImageUrl", "/images/title.png").put("coupang_after_intro_full_adid", "coupang-1");
        MainActivity main = startApp();
        assertEquals(View.GONE, main.ptyTxtTopTitle.getVisibility());
        assertEquals(View.VISIBLE, main.ptyImgTopTitle.getVisibility());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ptyDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The two-hour check is true before a time is saved and false right after saving one.
        assertTrue(main.isCoupangTwoHoursPassed(main));
        main.saveCoupangCurrentTime(main);
        assertFalse(main.isCoupangTwoHoursPassed(main));
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.wvCoupang);
        // With checkActivities on, Robolectric needs a resolvable activity for started intents.
        // The dialog's WebView client must still claim the app-scheme URL instead of loading it.
        shadowOf(app()).checkActivities(true);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "coupang-app://home"));
    }

    @Test
    public void boardListShowsBadgesPagesRefreshesAndOpensAPost() {
        MainActivity main = startApp();
        MainActivityMainFragment board1 = page(main, 0);
        RecyclerView gv = list(board1);
        // The first page has 6 items in 2 columns; item 0 shows the new badge, item 2 does not,
        // and likes start unliked.
        assertEquals(6, gv.getAdapter().getItemCount());
        assertEquals(2, ((androidx.recyclerview.widget.GridLayoutManager) gv.getLayoutManager()).getSpanCount());
        View first = gv.getLayoutManager().findViewByPosition(0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.rlNew).getVisibility());
        assertEquals(View.INVISIBLE, gv.getLayoutManager().findViewByPosition(2).findViewById(R.id.rlNew).getVisibility());
        assertEquals(R.drawable.icon_like1_normal, drawableOf(first.findViewById(R.id.ivLike)));

        // Scrolling down, up a little and down again reaches the end twice, yet only one page=2
        // request goes out; page 2 adds 2 items for 8.
        gv.scrollBy(0, 5000);
        gv.scrollBy(0, -100);
        gv.scrollBy(0, 5000);
        waitFor("page 2", () -> board1.items.size() == 8);
        assertEquals(2, board1.currentPage);
        assertEquals(1, server.requests.stream().filter(r -> r.contains("page=2") && r.endsWith("board=board1")).count());
        // A further next-page load must stop the spinner without adding items or advancing past
        // page 2.
        board1.loadNextPageItems();
        waitFor("page 3", () -> !((SwipeRefreshLayout) board1.getView().findViewById(R.id.swipeContainer)).isRefreshing());
        assertEquals(2, board1.currentPage);
        assertEquals(8, board1.items.size());

        // Reloading the first page replaces the list with its 6 items and resets the page to 1.
        board1.loadFirstPageItems();
        waitFor("the first page again", () -> board1.items.size() == 6);
        assertEquals(1, board1.currentPage);

        // Tapping item 1 makes that same object the app's currentBoardItem and passes its id and
        // board as extras.
        click(gv.getLayoutManager().findViewByPosition(1));
        DetailActivity detail = next(DetailActivity.class);
        assertSame(board1.items.get(1), app().currentBoardItem);
        assertEquals(board1.items.get(1).get("id"), detail.getIntent().getStringExtra("board_id"));
        assertEquals("board1", detail.getIntent().getStringExtra("board_board"));
    }
}

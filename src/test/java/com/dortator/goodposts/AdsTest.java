package com.dortator.goodposts;

import static com.dortator.goodposts.MainScreenTest.list;
import static com.dortator.goodposts.MainScreenTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;


import androidx.recyclerview.widget.RecyclerView;

import com.jalrania.dortatorFramework.DetailActivity;
import com.jalrania.dortatorFramework.IntroActivity;
import com.jalrania.dortatorFramework.MainActivity;
import com.jalrania.dortatorFramework.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The interstitial ads of jobs 2 and 5, kept apart from the other tests: the ads SDK keeps static
 * state and worker threads. Offline no ad loads, and the SDK gives up after 60 s of the main
 * looper's clock, which the tests step.
 */
public class AdsTest extends AppTestBase {
    static final String AD_UNIT = "ca-app-pub-0000000000000000/0000000000";

    /** Steps the clock by seconds until the app, the ad given up, starts an activity. */
    static void waitOutTheAd() {
        waitFor("the ad to give up", Duration.ofSeconds(1), () -> shadowOf(app()).peekNextStartedActivity() != null);
    }

    @Test
    public void introGoesOnToMainWhenNoAdLoads() throws Exception {
        server.config().put("admob_after_intro_full", "1").put("admob_after_intro_full_adid", AD_UNIT);
        Robolectric.buildActivity(IntroActivity.class).setup();
        waitOutTheAd();
        next(MainActivity.class);
    }

    @Test
    public void everyThirdBackFromAPostShowsTheAdBeforeMain() throws Exception {
        server.config().put("admob_show_full_fix", "1").put("admob_after_snsboardview_full_adid", AD_UNIT);
        MainActivity main = startApp();
        list(page(main, 0));

        DetailActivity first = openFirstPost(main);
        first.onBackPressed();
        next(MainActivity.class);
        assertEquals(1, app().appConfig.getInt("admob_show_full_fix_cnt"));

        app().appConfig.set("admob_show_full_fix_cnt", 2);
        DetailActivity third = openFirstPost(main);
        third.onBackPressed();
        assertNull(shadowOf(app()).peekNextStartedActivity());
        assertEquals(0, app().appConfig.getInt("admob_show_full_fix_cnt"));
        waitOutTheAd();
        next(MainActivity.class);
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }

    static DetailActivity openFirstPost(MainActivity main) {
        RecyclerView gv = page(main, 0).getView().findViewById(R.id.gv);
        click(gv.getChildAt(0));
        return next(DetailActivity.class);
    }
}

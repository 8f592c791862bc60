/*
 * Checks the post screen and post actions: a like shows in the list after going back, a post
 * opened from push data becomes a favourite listed on the favourites tab, and comments written
 * through BoardItem read back. shown reads the view of the fragment on top of an activity's
 * ptyFragmentManager. Result, also used by FrameworkServicesTest, collects callback replies into a
 * one-slot array for tests to wait on.
 */
package com.dortator.goodposts;

import static com.dortator.goodposts.MainScreenTest.drawableOf;
import static com.dortator.goodposts.MainScreenTest.list;
import static com.dortator.goodposts.MainScreenTest.page;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrania.dortatorFramework.DetailActivity;
import com.jalrania.dortatorFramework.MainActivity;
import com.jalrania.dortatorFramework.MainActivityMainFragment;
import com.jalrania.dortatorFramework.R;
import com.jalrania.platyFramework.ptyApi;
import com.jalrania.platyFramework.ptyMainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 5 and 15: the post screen, its like and favourite, and the post actions of BoardItem. */
public class PostTest extends AppTestBase {
    /** The view of the fragment on top of the activity's stack. */
    static View shown(ptyMainActivity activity) {
        return activity.ptyFragmentManager.getCurrentFrag().getView();
    }

    @Test
    public void likeOnThePostShowsInTheListAfterBack() {
        MainActivity main = startApp();
        MainActivityMainFragment board1 = page(main, 0);
        RecyclerView gv = list(board1);
        click(gv.getLayoutManager().findViewByPosition(0));
        DetailActivity detail = next(DetailActivity.class);

        View post = shown(detail);
        TextView title = post.findViewById(R.id.tvTitle);
        waitFor("the post", () -> title.getText().length() > 0);
        assertEquals("오늘을 사는 지혜", title.getText().toString());
        assertEquals("어제는 지나갔고 내일은 오지 않았습니다.", ((TextView) post.findViewById(R.id.tvContent)).getText().toString().trim());
        ImageView like = post.findViewById(R.id.ivLike);
        assertEquals(R.drawable.icon_like1_normal, drawableOf(like));
        click(like);
        // The like count of 13 is checked on the list's own item, so liking on the detail screen
        // updates that shared object.
        waitFor("the like", () -> drawableOf(like) == R.drawable.icon_like1_liked);
        assertEquals("13", board1.items.get(0).get("likeCount"));

        detail.onBackPressed();
        next(MainActivity.class);
        // onResume is called by hand and the list laid out again so the first row rebinds and
        // shows the liked icon.
        board1.onResume();
        MainScreenTest.layout(gv);
        assertEquals(R.drawable.icon_like1_liked, drawableOf(gv.getLayoutManager().findViewByPosition(0).findViewById(R.id.ivLike)));
    }

    @Test
    public void postFromPushDataTogglesTheFavourite() {
        startApp();
        Intent push = new Intent().putExtra("pushData", "{\"board\":{\"tableName\":\"common\",\"board\":\"board2\",\"id\":\"10\"}}");
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, push).setup().get();
        TextView title = shown(detail).findViewById(R.id.tvTitle);
        waitFor("the post", () -> title.getText().length() > 0);
        assertEquals("천 리 길도 한 걸음부터", title.getText().toString());
        // Opening from pushData sets currentBoardItem without going through a list.
        assertEquals("10", app().currentBoardItem.get("id"));
        assertEquals(R.drawable.icon_favorite_off, drawableOf(detail.ptyImgTopRight));

        click(detail.ptyLayoutTopRight);
        waitFor("the favourite", () -> drawableOf(detail.ptyImgTopRight) == R.drawable.icon_favorite_on);
        // A new main activity's third tab, page 2, must list the favourite first with its id and
        // board.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.rlTopMenu3));
        MainActivityMainFragment favourites = page(main, 2);
        list(favourites);
        assertEquals("10", favourites.items.get(0).get("id"));
        assertEquals("board2", favourites.items.get(0).get("board"));
    }

    @Test
    public void commentsAreWrittenAndReadBack() throws Exception {
        startApp();
        // The BoardItem is built from JSON holding only board and id.
        ptyApi.BoardItem item = new ptyApi.BoardItem(app().api, new JSONObject().put("board", "board1").put("id", "3"));
        JSONObject[] written = new JSONObject[1];
        item.writeComment("좋은 글 감사합니다", null, new Result(written));
        waitFor("the comment", () -> written[0] != null);
        assertEquals("true", written[0].optString("ret"));
        boolean[] read = new boolean[1];
        // The slot array is null here, and only onSuccess is overridden, so only a success sets
        // the flag.
        item.getComments(new Result(null) {
            @Override
            public void onSuccess(JSONObject json) {
                read[0] = true;
            }
        });
        waitFor("the comments", () -> read[0]);
        // getComments fills commentItems before calling back, so the comment is readable once the
        // flag is set.
        assertEquals(1, item.commentItems.size());
        assertEquals("좋은 글 감사합니다", item.commentItems.get(0).get("content"));
    }

    /** Keeps the reply of a call, whether it succeeded or failed. */
    static class Result implements ptyApi.OnResult {
        /**
         * A one-slot array shared with the caller, who waits for reply[0] to become non-null.
         */
        final JSONObject[] reply;

        Result(JSONObject[] reply) {
            this.reply = reply;
        }

        @Override
        public void onSuccess(JSONObject json) {
            reply[0] = json;
        }

        @Override
        public void onFail(JSONObject json) {
            reply[0] = json;
        }

        @Override
        public void onError(JSONObject json) {
            // Stores an empty object instead of the given json, so the wait still ends but the
            // reply carries no fields.
            reply[0] = new JSONObject();
        }
    }
}

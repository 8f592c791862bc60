/*
 * Shows one board post fetched from the server by the board and id passed in the fragment
 * arguments, and lets the user toggle its like (the icon) and its favourite (the top-right button
 * of the hosting ptyMainActivity). onViewCreated binds the views and starts loadItem. The reply is
 * either merged into the application's currentBoardItem, when that is the same post, or becomes
 * the new currentBoardItem. showItem then fills the views, and both toggles share the onToggled
 * callback, which redraws the icons from the item's flags.
 */
package com.jalrania.dortatorFramework;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrania.platyFramework.ptyApi;
import com.jalrania.platyFramework.ptyFragment;
import com.jalrania.platyFramework.ptyMainActivity;
import com.jalrania.platyFramework.ptyUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The post screen: the post's title, HTML content and like icon, loaded by board and id. The
 * shown post is the application's currentBoardItem, so like and favourite changes made here show
 * in the list the post was opened from.
 */
public class DetailActivityMainFragment extends ptyFragment {

	private TextView tvTitle;
	private TextView tvContent;
	private ImageView ivLike;
	/**
	 * Null until the first successful load, so taps on the like icon or the favourite button do
	 * nothing before then.
	 */
	private ptyApi.BoardItem item;

	public DetailActivityMainFragment() {
		ptySetContentViewId(R.layout.detail_activity_main_fragment);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		tvTitle = view.findViewById(R.id.tvTitle);
		tvContent = view.findViewById(R.id.tvContent);
		ivLike = view.findViewById(R.id.ivLike);
		ivLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item != null) item.toggleLike(onToggled);
			}
		});

		// Whoever opens this fragment must put both argument keys; they are sent to the server as
		// board and id.
		loadItem(getArguments().getString("board_board"), getArguments().getString("board_id"));
	}

	private void loadItem(final String board, final String id) {
		Bundle params = new Bundle();
		params.putString("board", board);
		params.putString("id", id);

		api.get("/board/api/getItem/", params, new ptyApi.OnResult() {
			@Override
			public void onSuccess(JSONObject json) {
				JSONObject loaded = json.optJSONObject("item");
				ptyApi.BoardItem current = application.currentBoardItem;

				// The post opened from the list is updated in place, so the list sees what changes.
				if (current != null && current.get("board").equals(board) && current.get("id").equals(id)) {
					// Every key of the reply is copied over the current post's JSON, overwriting
					// matching fields and keeping any fields the reply lacks.
					for (Iterator<String> keys = loaded.keys(); keys.hasNext(); ) {
						String key = keys.next();
						try {
							current.json.put(key, loaded.opt(key));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Reusing the same object means a toggle made here also changes the item that
					// the list holds.
					item = current;
				} else {
					// A different or absent current post is replaced, so after a load
					// currentBoardItem holds the post on screen.
					item = new ptyApi.BoardItem(api, loaded);
					application.currentBoardItem = item;
				}
				showItem();
			}

			@Override
			public void onFail(JSONObject json) {
				// Shows the server's alertMsg; if the reply has none, the toast is empty.
				ptyShowToast(json.optString("alertMsg"));
			}

			@Override
			public void onError(JSONObject json) {
			}
		});
	}

	private void showItem() {
		tvTitle.setText(ptyUtils.ptyFromHtml(item.get("title")));
		ptyUtils.ptySetTextViewHTML(tvContent, item.get("content"));
		updateIcons();
	}

	private void updateIcons() {
		// Only a flag value of 1 counts as liked; any other value shows the normal icon.
		ivLike.setImageResource(item.getInt("user_liked") == 1 ? R.drawable.icon_like1_liked : R.drawable.icon_like1_normal);
		// The fragment may no longer be attached when a reply arrives, so the top-right button is
		// updated only while there is an activity; the cast needs the host to be a
		// ptyMainActivity.
		if (getActivity() != null) {
			((ptyMainActivity) getActivity()).ptySetTopRight("", item.getInt("user_favorite") == 1 ? R.drawable.icon_favorite_on : R.drawable.icon_favorite_off);
		}
	}

	/**
	 * Used by both the like and the favourite toggle; whichever flag changed, both icons are
	 * redrawn from the item.
	 */
	private final ptyApi.OnResult onToggled = new ptyApi.OnResult() {
		@Override
		public void onSuccess(JSONObject json) {
			updateIcons();
		}

		@Override
		public void onFail(JSONObject json) {
			ptyShowToast(json.optString("alertMsg"));
		}

		@Override
		public void onError(JSONObject json) {
		}
	};

	@Override
	public void ptyFrameOnLayoutTopRightClicked(View v) {
		// The top-right button of the host acts as the favourite toggle, and updateIcons keeps its
		// icon in step with the flag.
		if (item != null) item.toggleFavorite(onToggled);
	}
}

/*
 * Shows one board's posts in a two-column grid. It loads page 1 when the view is created and on
 * pull-to-refresh, and appends the next page once the last item scrolls fully into view. Both
 * loaders build the same request from the section number that newInstance stores in the arguments,
 * so the fragment has to be created through newInstance for getArguments() to hold it. The API
 * callbacks write the shared items list and currentPage, and the adapter reads them. The swipe
 * spinner also acts as the in-flight marker that blocks a second page request. Tapping a cell
 * opens the detail screen for that item.
 */
package com.jalrania.dortatorFramework;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalrania.platyFramework.ptyApi;
import com.jalrania.platyFramework.ptyFragment;
import com.jalrania.platyFramework.ptyUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivityMainFragment extends ptyFragment {

	private RecyclerView gv;
	private ListView lv;
	/**
	 * The last page merged into items. The next-page request asks for currentPage+1, and only a
	 * successful first-page load resets it to 1.
	 */
	public int currentPage = 1;
	/**
	 * Backing list for ListAdapter. Grid positions are indexes into this list.
	 */
	public ArrayList<ptyApi.BoardItem> items = new ArrayList<>();
	private ListAdapter listAdapter;
	private SwipeRefreshLayout swipeContainer;
	public boolean lastItemVisibleFlag = false;
	private boolean mIsLoading;

	private ArrayList<MyViewHolder> vHolders = new ArrayList<>();

	private static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * Only sets the layout id. The section number arrives later through the arguments bundle.
	 */
	public MainActivityMainFragment() {
		ptySetContentViewId(R.layout.main_activity_main_fragment);
	}

	/**
	 * 0 and 1 select a named board and 2 selects favourites. Both loaders read the number back
	 * from this bundle.
	 */
	public static MainActivityMainFragment newInstance(int sectionNumber) {
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		MainActivityMainFragment fragment = new MainActivityMainFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d("cpueblo", "MainActivityMainFragment::onViewCreated() begins");

		gv = view.findViewById(R.id.gv);
		listAdapter = new ListAdapter();
		gv.setAdapter(listAdapter);

		gv.setItemAnimator(new DefaultItemAnimator());

		// With two columns and 7 items, positions 0..6 fill four rows and the last row is half
		// empty.
		GridLayoutManager lm = new GridLayoutManager(getApplication(), 2);
		gv.setLayoutManager(lm);

		// 새로고침	
		swipeContainer = view.findViewById(R.id.swipeContainer);
		// A pull runs the first-page load, which replaces the list rather than appending to it.
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadFirstPageItems();
			}
		});
		swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);

		// 아래로 스크롤 이벤트
		gv.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// The cast works because GridLayoutManager extends LinearLayoutManager.
				LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
				// This is the index of the last item, not a count. With 20 items it is 19, and the
				// next page is asked for once item 19 is fully on screen. The > 0 check keeps a
				// list of zero or one item from paging. While the spinner shows, a page is already
				// on its way, so no second request is sent for it.
				int itemTotalCount = recyclerView.getAdapter().getItemCount() - 1;
				if (lastVisibleItemPosition == itemTotalCount && itemTotalCount > 0 && !swipeContainer.isRefreshing()) {

					ptyDebug("lastVisibleItemPosition = " + lastVisibleItemPosition);
					ptyDebug("itemTotalCount = " + itemTotalCount);
					ptyDebug("currentPage ++ => " + (currentPage+1));
					ptyDebug("items.size = " + items.size());
					// 다음 페이지 불러와야 함
					swipeContainer.setRefreshing(true);
					loadNextPageItems();
				}
			}
		});

		loadFirstPageItems();

	}

	/**
	 * Requests page 1 and, on success, replaces items wholesale. Every outcome turns the spinner
	 * off.
	 */
	public void loadFirstPageItems() {

		int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
		ptyDebug("sectionNumber = " + sectionNumber);
		Bundle params = new Bundle();

		// Any section other than 0, 1 or 2 sends only page and type, with no board filter.
		if (sectionNumber == 0) {
			params.putString("board", "board1");
		} else if (sectionNumber == 1) {
			params.putString("board", "board2");
		} else if (sectionNumber == 2) {
			params.putString("board", "");
			params.putString("favorite", "1");
		}

		params.putString("page", "1");
		params.putString("type", "title");

		api.get("/board/api/getItems/", params, new ptyApi.OnResult() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				// The reset happens inside the callback rather than before the call, so a failed
				// refresh keeps the old list and page count.
				currentPage = 1;
				items.clear();
				JSONArray jitems = jsonObject.optJSONArray("items");
				for (int i = 0; i < jitems.length(); i++) {
					JSONObject jitem = jitems.optJSONObject(i);
					ptyApi.BoardItem boardItem = new ptyApi.BoardItem(api, jitem);
					items.add(boardItem);
				}

				// The whole list was replaced, so a full notify is used instead of a ranged one.
				listAdapter.notifyDataSetChanged();
				swipeContainer.setRefreshing(false);
			}

			@Override
			public void onFail(JSONObject jsonObject) {
				swipeContainer.setRefreshing(false);
			}

			@Override
			public void onError(JSONObject jsonObject) {
				swipeContainer.setRefreshing(false);
			}
		});
	}

	/**
	 * Sends the same filters with page currentPage+1. For example, with currentPage 3 it asks for
	 * page 4, and 20 returned items grow the list by 20 and set currentPage to 4. An empty page
	 * leaves the counter unchanged, so the next scroll to the end asks for that same page again.
	 */
	public void loadNextPageItems() {

		int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
		ptyDebug("sectionNumber = " + sectionNumber);
		Bundle params = new Bundle();

		if (sectionNumber == 0) {
			params.putString("board", "board1");
		} else if (sectionNumber == 1) {
			params.putString("board", "board2");
		} else if (sectionNumber == 2) {
			params.putString("board", "");
			params.putString("favorite", "1");
		}

		params.putString("page", String.valueOf(currentPage+1));
		params.putString("type", "title");

		api.get("/board/api/getItems/", params, new ptyApi.OnResult() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				JSONArray jitems = jsonObject.optJSONArray("items");
				if(jitems.length() > 0) {
					currentPage++;
					for (int i = 0; i < jitems.length(); i++) {
						JSONObject jitem = jitems.optJSONObject(i);
						ptyApi.BoardItem boardItem = new ptyApi.BoardItem(api, jitem);
						items.add(boardItem);
					}

					listAdapter.notifyDataSetChanged();
				}
				swipeContainer.setRefreshing(false);
			}

			@Override
			public void onFail(JSONObject jsonObject) {
				swipeContainer.setRefreshing(false);
			}

			@Override
			public void onError(JSONObject jsonObject) {
				swipeContainer.setRefreshing(false);
			}
		});
	}

	/**
	 * Rebinds every cell when the fragment returns to the foreground, so the like and new markers
	 * are redrawn from the current BoardItem values.
	 */
	@Override
	public void onResume() {
		super.onResume();
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Binds items by index and keeps no copy, so the grid only matches items after a notify call.
	 */
	private class ListAdapter extends RecyclerView.Adapter<MyViewHolder> {

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder(final MyViewHolder holder, int position) {
			final ptyApi.BoardItem item = items.get(position);

			// Views are recycled, so the ad row, item row and new badge are reset on every bind
			// before isNew can show the badge again.
			holder.llAdmob.setVisibility(View.GONE);
			holder.llItem.setVisibility(View.VISIBLE);

			holder.rlNew.setVisibility(View.INVISIBLE);

			holder.item = item;
			holder.tvTitle.setText(ptyUtils.ptyFromHtml(item.get("title")));
			String previewImageUrl = item.get("previewImageUrl");

			if (previewImageUrl != null) {
				ptySetImageFromUrl(previewImageUrl, holder.iv);
			}

			if (item.getInt("isNew") == 1) {
				holder.rlNew.setVisibility(View.VISIBLE);
			}
			// A user_liked value of 1 selects the liked icon, and any other value shows the normal
			// icon.
			holder.ivLike.setImageResource(item.getInt("user_liked") == 1 ? R.drawable.icon_like1_liked : R.drawable.icon_like1_normal );

		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_fragment_list, parent, false);

			// One listener is set per inflated view. It looks up the position at click time, so it
			// stays correct after the view is rebound to another item.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int itemPosition = gv.getChildLayoutPosition(view);
					ptyApi.BoardItem item = items.get(itemPosition);
					// Besides the id, board and tableName extras, the whole item is placed on the
					// application object.
					getApplication().currentBoardItem = item;
					Intent i=new Intent(MainActivity.getActivity(),DetailActivity.class);
					i.putExtra("board_id", item.get("id"));
					i.putExtra("board_board", item.get("board"));
					i.putExtra("board_tableName", item.get("tableName"));
					startActivity(i);
					view.setTag(this);
				}
			});

			return new MyViewHolder(view);
		}

	}

	/**
	 * The cast assumes this fragment is hosted by MainActivity.
	 */
	@Override
	public void ptyFrameOnLayoutTopLeftClicked(View v) {
		((MainActivity) getActivity()).ptyShowMenu();
	}

	@Override
	public void ptyFrameOnLayoutTopRightClicked(View v) {
	}

	/**
	 * Looks up the child views once at inflation so binding skips repeated findViewById calls. The
	 * item field is set on each bind.
	 */
	class MyViewHolder extends RecyclerView.ViewHolder {
		
		ImageView iv;
		TextView tvTitle;
		ImageView ivLike;
		LinearLayout llAdmob;
		LinearLayout llItem;
		ptyApi.BoardItem item;

		RelativeLayout rlNew;
		
		MyViewHolder(View v) {
			super(v);
			
			llAdmob = v.findViewById(R.id.llAdmob);
			llItem = v.findViewById(R.id.llItem);
			iv = v.findViewById(R.id.iv);
			tvTitle = v.findViewById(R.id.tvTitle);
			ivLike = v.findViewById(R.id.ivLike);
			rlNew = v.findViewById(R.id.rlNew);
		}

	}
}

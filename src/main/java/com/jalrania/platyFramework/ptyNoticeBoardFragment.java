/*
 * Shows a notice board as a list of expandable items with a row of category tabs above it. Each
 * reload runs on view creation, on pull-to-refresh or on a tab tap. It first fetches the board's
 * categories into the shared categories list and relabels the tabs, then fetches the items for the
 * chosen category into the shared items list and refreshes the adapter. Category index 0 is always
 * "전체", which is sent as an empty category filter. When the fragment arguments carry a board_id,
 * the matching item is flagged so the adapter opens it once on its next draw.
 */
package com.jalrania.platyFramework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ptyNoticeBoardFragment extends ptyFragment {
    private SwipeRefreshLayout swipeContainer;
    public LinearLayout layoutTab;
    private ListView lv;
    private ListAdapter adapter;

    /**
     * Tab labels in tab order, so categories.get(i) is the label of tab child i; index 0 is always
     * "전체" and server categories follow.
     */
    public ArrayList<String> categories = new ArrayList<>();
    /**
     * Raw item objects the adapter renders by position; they are replaced only when an item
     * request succeeds.
     */
    public ArrayList<JSONObject> items = new ArrayList<>();

    /**
     * Sent as the "board" parameter in both the category and the item request; subclasses can
     * point the fragment at another board.
     */
    protected String board = "notice";
    protected NoticeBoardTabBar categoryTab = null;

    public ptyNoticeBoardFragment() {
        super();

        ptySetContentViewId(R.layout.pty_notice_board_fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeContainer = (SwipeRefreshLayout)view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh reloads whichever category tab is currently selected.
                reloadItems(board, categories.get(categoryTab.getSelectedIndex()));
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        layoutTab = (LinearLayout)view.findViewById(R.id.layoutTab);
        // Kept hidden until setTopCategory has labelled the tabs after the first category fetch.
        layoutTab.setVisibility(View.GONE);

        // The tab bar has to exist before the first reloadItems call, because the initial load
        // reads its selected index.
        categoryTab = new NoticeBoardTabBar(layoutTab);
        categoryTab.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ptyDebug(categoryTab.getSelectedIndex());
                reloadItems(board, categories.get(categoryTab.getSelectedIndex()));
            }
        };

        adapter = new ListAdapter();

        lv = (ListView)view.findViewById(R.id.lv);

        lv.setAdapter(adapter);

        // Seeding "전체" lets the first load read categories.get(0) before any server categories
        // arrive; the tab bar's selected index starts at 0.
        categories.clear();
        categories.add("전체");

        reloadItems(board, categories.get(categoryTab.getSelectedIndex()));
    }

    /**
     * Runs two chained requests: categories first, then items inside the category success
     * callback. The category argument is the label captured at call time and is not re-read after
     * the tabs are relabelled. The refresh spinner stops on an error or failure from either
     * request, or when the items arrive.
     */
    public void reloadItems(final String board, final String category) {
        Bundle args = new Bundle();
        args.putString("board", board);
        api.get("/board/api/getBoardCategories/", args, new ptyApi.OnResult() {
            @Override
            public void onError(JSONObject error) {
                swipeContainer.setRefreshing(false);
            }

            @Override
            public void onFail(JSONObject fail) {
                swipeContainer.setRefreshing(false);
            }

            @Override
            public void onSuccess(JSONObject res) {
                // The list is rebuilt from scratch, so stale categories never linger. For example,
                // server categories "공지" and "이벤트" give ["전체", "공지", "이벤트"], which labels tabs 0
                // to 2.
                categories.clear();
                categories.add("전체");

                JSONArray arItem = res.optJSONArray("items");
                if(arItem != null && arItem.length() > 0) {
                    for(int i = 0; i < arItem.length(); i++) {
                        JSONObject jobj = arItem.optJSONObject(i);
                        categories.add(jobj.optString("category"));
                    }
                }

                categoryTab.setTopCategory(categories);

                Bundle args = new Bundle();
                args.putString("board", board);
                args.putString("includeContent", "1");
                // "전체" means no filter, so it is sent as an empty category.
                args.putString("category", category.equals("전체") ? "" : category);

                api.get("/board/api/getBoardItems/", args, new ptyApi.OnResult() {
                    @Override
                    public void onError(JSONObject error) {
                        swipeContainer.setRefreshing(false);
                    }

                    @Override
                    public void onFail(JSONObject fail) {
                        swipeContainer.setRefreshing(false);
                    }

                    @Override
                    public void onSuccess(JSONObject res) {
                        // The list is cleared only here, after the item request succeeds, so an
                        // error or failure leaves the previous items on screen.
                        items.clear();

                        swipeContainer.setRefreshing(false);

                        JSONArray arItems = res.optJSONArray("items");
                        if(arItems != null && arItems.length() > 0) {
                            for(int i = 0; i < arItems.length(); i++) {
                                JSONObject jobj = arItems.optJSONObject(i);
                                items.add(jobj);
                            }
                        }

                        Bundle args = getArguments();

                        ptyDebug("args = " + args);

                        if(args != null)
                            ptyDebug(args.toString());
                        // The board_id argument is matched against each item's "id" as a string. A
                        // match gets "visibled" = "1", which getView reads to open that row
                        // automatically.
                        if(args != null && args.getString("board_id") != null) {
                            String boardID = args.getString("board_id");

                            for(int i = 0; i < items.size(); i++) {
                                JSONObject item = items.get(i);

                                ptyDebug("item[" + i + "] = " + item.toString());

                                if(item.optString("id").equals(boardID)) {
                                    try {
                                        item.putOpt("visibled", "1");
                                        ptyDebug("item visibled updated!");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Every holder that getView binds is appended to vHolders so collapseAll can reset them all. A
     * recycled holder is appended again each time it is bound.
     */
    private class ListAdapter extends BaseAdapter {
        private ArrayList<ViewHolder> vHolders = new ArrayList<>();

        /**
         * Closes every tracked row by setting the cursor back to ">", stopping any fade and hiding
         * the content.
         */
        public void collapseAll() {
            for(int i = 0; i < vHolders.size(); i++) {
                vHolders.get(i).tvCursor.setText(">");
                vHolders.get(i).tvContent.clearAnimation();
                vHolders.get(i).tvContent.setVisibility(View.GONE);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final JSONObject item = (JSONObject)getItem(position);

            ViewHolder vHolder = null;

            // A new row is inflated and its view lookups are cached in the tag. A recycled row
            // reuses its cached holder.
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.pty_notice_board_item, null);

                vHolder = new ViewHolder();

                vHolder.layoutTop = (LinearLayout)convertView.findViewById(R.id.layoutTop);
                vHolder.tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
                vHolder.tvCursor = (TextView)convertView.findViewById(R.id.tvCursor);
                vHolder.tvContent = (TextView)convertView.findViewById(R.id.tvContent);

                convertView.setTag(vHolder);
            } else {
                vHolder = (ViewHolder)convertView.getTag();
            }

            vHolder.item = item;
            // A recycled row may have been open for another item, so each bind starts it
            // collapsed.
            vHolder.tvContent.setVisibility(View.GONE);

            final ViewHolder vh = vHolder;
            vHolder.layoutTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ptyDebug(vh.tvCursor.getText().toString());

                    // The cursor text doubles as the open state: ">" means closed and "<" means
                    // open. Tapping a closed row collapses all rows, then fades this one's content
                    // in over 100 ms. Tapping an open row just collapses everything.
                    if(vh.tvCursor.getText().toString().equals(">")) {
                        collapseAll();
                        Animation animation = new AlphaAnimation(0f, 1f);
                        animation.setDuration(100);
                        vh.tvCursor.setText("<");
                        vh.tvContent.startAnimation(animation);
                        vh.tvContent.setVisibility(View.VISIBLE);
                    } else {
                        collapseAll();
                    }
                }
            });

            // updateItem resets the cursor to ">", so the checks below start from a closed row.
            updateItem(vHolder);

            // A one-shot auto-open: the flag is reset to "0" so later redraws of this row do not
            // reopen it.
            if(item.optString("visibled").equals("1")) {
                collapseAll();

                Animation animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(100);

                vHolder.tvCursor.setText("<");
                vHolder.tvContent.startAnimation(animation);
                vHolder.tvContent.setVisibility(View.VISIBLE);
                try {
                    item.putOpt("visibled", "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            vHolders.add(vHolder);

            return convertView;
        }

        /**
         * Fills the title as plain text and the content through the HTML helper, and marks the row
         * closed.
         */
        public void updateItem(ViewHolder vHolder) {
            JSONObject item = vHolder.item;

            vHolder.tvTitle.setText(item.optString("title"));
            ptyUtils.ptySetTextViewHTML(vHolder.tvContent, item.optString("content"));
            vHolder.tvCursor.setText(">");
        }
    }

    private class ViewHolder {
        JSONObject item;

        public LinearLayout layoutTop;
        public TextView tvTitle;
        public TextView tvCursor;
        public TextView tvContent;
    }

    /**
     * The tabs are the TextView children already present in the layout, and this class never adds
     * any. The child count therefore caps how many categories can be shown.
     */
    private class NoticeBoardTabBar {
        LinearLayout layout = null; // tab parent layout
        View.OnClickListener onClickListener = null;
        int selectedIndex = 0;

        NoticeBoardTabBar(LinearLayout layout) {
            this.layout = layout;

            update();
        }

        public int getSelectedIndex() { return this.selectedIndex; }

        /**
         * Children past the end of categories are hidden, and any categories beyond the child
         * count are not shown. For example, 4 children and 3 categories leave child 3 hidden.
         */
        void setTopCategory(ArrayList<String> categories) {
            for(int i = 0; i < layout.getChildCount(); i++) {
                TextView tvTab = (TextView)layout.getChildAt(i);

                if(i >= categories.size())
                    tvTab.setVisibility(View.GONE);
                else {
                    ptyDebug(categories.get(i));

                    tvTab.setText(categories.get(i));
                }
            }

            // Shows the tab row, which onViewCreated hid, now that the tabs have labels.
            layoutTab.setVisibility(View.VISIBLE);
        }

        /**
         * Restyles every tab, highlighting the one at selectedIndex, and rebinds its click
         * listener.
         */
        void update() {
            for(int i = 0; i < layout.getChildCount(); i++) {
                TextView tvTab = (TextView)layout.getChildAt(i);

                if(i == this.selectedIndex) {
                    tvTab.setTextColor(Color.parseColor("#039df5"));
                    tvTab.setBackgroundResource(R.drawable.pty_border_bottom_lightblue1);
                    tvTab.setTypeface(null, Typeface.BOLD);
                } else {
                    tvTab.setTextColor(Color.parseColor("#646464"));
                    tvTab.setBackground(null);
                    tvTab.setTypeface(null, Typeface.NORMAL);
                }

                // The tag stores the tab's own index so the shared click handler knows which tab
                // was tapped.
                tvTab.setTag(Integer.valueOf(i));
                tvTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int tag = (int)view.getTag();
                        // The tab updates its own selection and styling first, then the fragment's
                        // listener reads getSelectedIndex to reload items.
                        selectedIndex = tag;
                        update();

                        if(onClickListener != null)
                            onClickListener.onClick(view);
                    }
                });
            }
        }
    }
}

package com.jalrania.dortatorFramework;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.jalrania.platyFramework.ptyMainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends ptyMainActivity {
	/**
	 * Set by getRootFragment: true for link and parsed push launches, false for plain extras.
	 * onCreate clears it after showing the reward, so a later back press skips the first ad
	 * branch.
	 */
	public boolean showAdMobAtFinish = false;

	// OVERRIDE begin ------------------------------------------------------------------------------------------------------------
	public DetailActivity() {
		super();
		// Registers the layout id with the base class in the constructor, so it is set before any
		// lifecycle callback runs.
		ptySetContentViewId(R.layout.more_activity);
	}

	@Override
	public Fragment getRootFragment(int position) {
		Fragment fragment = new DetailActivityMainFragment();
		Bundle bundle = new Bundle();
		Uri uri = getIntent().getData();
		if(uri != null && uri.toString().contains("pfw://")) {
			ptyDebug("uri = " + uri.toString());
			String board = uri.getQueryParameter("board");
			String id = uri.getQueryParameter("id");
			ptyDebug("board = " + board);
			ptyDebug("id = " + id);
			bundle.putString("board_id", id);
			bundle.putString("board_board", board);
			bundle.putString("board_tableName", "");
			// Only this branch puts showAdMob into the arguments; the other two leave it absent.
			bundle.putBoolean("showAdMob", true);
			showAdMobAtFinish = true;
		} else if(getIntent().getStringExtra("pushData") != null) {
			try {
				// Expects pushData to be a JSON object holding a "board" object; optString yields
				// "" for missing keys. If parsing fails, no board keys are set and the flag keeps
				// its prior value.
				JSONObject jboard = new JSONObject(getIntent().getStringExtra("pushData")).getJSONObject("board");
				bundle.putString("board_id", jboard.optString("id"));
				bundle.putString("board_board", jboard.optString("board"));
				bundle.putString("board_tableName", jboard.optString("tableName"));
				showAdMobAtFinish = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// getStringExtra returns null for an absent extra, so the fragment can receive null
			// values here.
			bundle.putString("board_id", getIntent().getStringExtra("board_id"));
			bundle.putString("board_board", getIntent().getStringExtra("board_board"));
			bundle.putString("board_tableName", getIntent().getStringExtra("board_tableName"));
			showAdMobAtFinish = false;
		}
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onBackPressed() {
		ptyDebug("begins. showAdMobAtFinish = " + showAdMobAtFinish);
		// This ad needs all of these: the flag, the config switch equal to 1, and a non-empty ad
		// id. The early return leaves opening MainActivity to the ad's close listener.
		if (showAdMobAtFinish && api.mobileAppConfig.getInt("admob_after_snsboardview_full") == 1 && api.mobileAppConfig.get("admob_after_snsboardview_full_adid") != null && api.mobileAppConfig.get("admob_after_snsboardview_full_adid").length() > 0) {
			ptyShowAdmobFullBanner(api.mobileAppConfig.get("admob_after_snsboardview_full_adid"),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(DetailActivity.this, MainActivity.class));
							finish();
						}
					});
			return;
		} else {
			ptyDebug("admob_show_full_fix = " + api.mobileAppConfig.getInt("admob_show_full_fix"));
			if (api.mobileAppConfig.getInt("admob_show_full_fix") == 1) {
				int cnt = appConfig.getInt("admob_show_full_fix_cnt");
				ptyDebug("cnt = " + cnt);
				// Counter trace: 0 becomes 1, 1 becomes 2, and at 2 it resets to 0 and shows the
				// ad. So every third back press that reaches this point shows one.
				if (cnt >= 2) {
					appConfig.set("admob_show_full_fix_cnt", 0);
					ptyShowAdmobFullBanner(api.mobileAppConfig.get("admob_after_snsboardview_full_adid"),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivity(new Intent(DetailActivity.this, MainActivity.class));
									finish();
								}
							});
					// the ad's close listener goes to the main page
					return;
				} else {
					appConfig.set("admob_show_full_fix_cnt", cnt + 1);
				}
			}
		}
		// 메인 페이지로 자동이동
		startActivity(new Intent(this, MainActivity.class));
		finish();
		ptyDebug("finished");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ptySetStatusBarColor("#FF000000");
		ptySetTopRight("", R.drawable.icon_favorite_off);
		ptyHideBottom();
		ptyDebug("showAdMobAtFinish = " + showAdMobAtFinish);
		// The flag is cleared here so the back-press check at the top of onBackPressed does not
		// show a second ad for the same launch.
		if (showAdMobAtFinish && api.mobileAppConfig.getInt("admob_after_snsboardview_full") == 1) {
			showAdMobAtFinish = false;
			showFirstCoupangReward(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					ptyDebug("onClose()");
				}}
			);
		}
	}

	@Override
	public void ptyOnLayoutTopLeftClicked(View view) {
		ptyDebug("begins");
		// The top-left button follows exactly the same ad and navigation rules as the system back
		// key.
		onBackPressed();
		ptyDebug("finished");
	}
	// OVERRIDE end --------------------------------------------------------------------------------------------------------------
}

/*
 * Hosts the secondary screens and picks the root fragment from the launch intent. It shows the
 * login form when action is login, a notice post when pushData points at a common/notice entry,
 * and the main more-screen otherwise. Back pops the fragment stack until only the root is left. At
 * the root, an activity opened from a push goes to MainActivity, first showing a full-screen ad
 * when the config enables one. Any other launch simply finishes.
 */
package com.jalrania.dortatorFramework;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.jalrania.platyFramework.ptyMainActivity;
import com.jalrania.platyFramework.ptyNoticeBoardFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivity extends ptyMainActivity {

	public MoreActivity(){
		ptySetContentViewId(R.layout.more_activity);
	}

	@Override
	public Fragment getRootFragment(int index) {
		// The login action is checked first, so it wins even when pushData is also present.
		String action = getIntent().getStringExtra("action");
		if(action != null && action.equals("login")) {
			return MoreActivityLoginFragment.newInstance(0);
		}

		if( getIntent().getStringExtra("pushData") != null){
			// 푸시 알림 페이지 표시
			try {
				// A malformed payload, or one with no board object, throws JSONException. The
				// exception is logged and control falls through to the default fragment.
				JSONObject jpush = new JSONObject(getIntent().getStringExtra("pushData"));
				JSONObject jboard = jpush.getJSONObject("board");
				// optString gives an empty string for a missing key, so absent fields fail the
				// match and also fall through.
				if (jboard.optString("tableName").equals("common") && jboard.optString("board").equals("notice")) {
					// 공지사항 게시물 전용임(테이블이 common 이고 board 가 notice 이면)
					((MoreActivity) getActivity()).ptySetTopTitle("공지사항");

					Bundle args = new Bundle();
					args.putString("board_id", jboard.optString("id"));
					args.putString("board_board", jboard.optString("board"));
					args.putString("board_tableName", jboard.optString("tableName"));
					ptyNoticeBoardFragment bf = new ptyNoticeBoardFragment();
					bf.setArguments(args);
					return bf;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return MoreActivityMainFragment.newInstance(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		ptySetStatusBarColor("#FF000000");
		ptySetTopRight("",0);

		ptyHideBottom();
	}

	@Override
	public void ptyBack(){

		// 메뉴네비게이션 Stack 이 1개보다 많으면 네비게이션 백기능 수행, 아니면 activity 종료
		if( ptyFragmentManager.getCurrentStack().size() > 1){
			ptyFragmentManager.popFragment();
		}else {
			ptyDebug("begins");
			// 루트메뉴인 경우(즉 Stack이 1개인경우) 종료를 처리해야함
			if( getIntent().getStringExtra("pushData") != null){
				// 푸시 알림 공지사항 페이지에서 뒤로 갔을때는 메인 화면으로 이동한다.
				try {
					JSONObject jpush = new JSONObject(getIntent().getStringExtra("pushData"));
					JSONObject jboard = jpush.getJSONObject("board");
					// 공지사항 게시물 전용임(테이블이 common 이고 board 가 notice 이면)
					if (jboard.optString("tableName").equals("common") && jboard.optString("board").equals("notice")
							&& api.mobileAppConfig.getInt("admob_after_snsboardview_full")==1
							&& api.mobileAppConfig.get("admob_after_snsboardview_full_adid")!=null
							&& api.mobileAppConfig.get("admob_after_snsboardview_full_adid").length()>0
					){

						ptyShowAdmobFullBanner(api.mobileAppConfig.get("admob_after_snsboardview_full_adid"), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(MoreActivity.this,MainActivity.class));
								finish();

							}
						});

					} else {
						// 광고가 없거나 다른 게시판의 푸시로 열린 경우에는 바로 메인 화면으로 이동한다.
						startActivity(new Intent(MoreActivity.this,MainActivity.class));
						finish();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else {
				finish();
			}
		}

	}

	/**
	 * The header's left button runs the same stack and push handling as the back action.
	 */
	@Override
	public void ptyOnLayoutTopLeftClicked(View v)
	{
		ptyBack();
	}


}

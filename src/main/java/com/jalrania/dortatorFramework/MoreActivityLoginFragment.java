/*
 * Login screen with Kakao sign-in, plus ID/password login and links to sign-up and password reset
 * unless the server config turns them off. Kakao login is gated by the terms checkbox, whose text
 * loads in a WebView from the API base URL. The Kakao user is then passed to
 * api.user.signInByKakao, and every outcome of that call finishes the activity, as does
 * cancelling. Password login replaces this fragment with the more-screen on success, keeps the
 * form open with the server's alertMsg on failure, and finishes on error.
 */
package com.jalrania.dortatorFramework;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kakao.sdk.user.model.User;
import com.jalrania.platyFramework.ptyApi;
import com.jalrania.platyFramework.ptyFragment;
import com.jalrania.platyFramework.ptyKakaoApi;

import org.json.JSONObject;

public class MoreActivityLoginFragment extends ptyFragment {

	/**
	 * Created once in the constructor and reused for every Kakao button press.
	 */
	private final ptyKakaoApi kakaoApi;
	private WebView webView;
	private CheckBox cbAgree;
	private LinearLayout llLoginKakao;
	private TextView tvSign;
	private Button btnLogin;
	private TextView tvFindPassword;


	public MoreActivityLoginFragment(){
		ptySetContentViewId(R.layout.more_activity_login_fragment);
		kakaoApi = new ptyKakaoApi();
	}

	public static MoreActivityLoginFragment newInstance(int sectionNumber) {
		MoreActivityLoginFragment fragment = new MoreActivityLoginFragment();
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);


		((MoreActivity)getActivity()).ptySetTopTitle("로그인");
		
		webView = view.findViewById(R.id.webView);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// The terms page is api.apiUrl followed by /app/terms/?type=signup, and the transparent
		// background lets the layout show behind it.
		webView.loadUrl(api.apiUrl + "/app/terms/?type=signup");
		ptyDebug("url = "  + api.apiUrl + "/app/terms/?type=signup");
		cbAgree = view.findViewById(R.id.cbAgree);
		llLoginKakao = view.findViewById(R.id.llLoginKakao);
		llLoginKakao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Returns before any login call when the box is unchecked.
				if( !cbAgree.isChecked() ){
					ptyShowDialog("약관에 동의하셔야 합니다");
					return;
				}
				// Runs in two async steps: the Kakao SDK yields a User, and only then is the app
				// server sign-in called.
				kakaoApi.kakaoLogin(application.getCurrentActivity(), new ptyKakaoApi.OnLogin() {
					@Override
					public void OnSuccess(User user) {
						api.user.signInByKakao(user, new ptyApi.OnResult() {
							@Override
							public void onSuccess(JSONObject json) {
								ptyShowToast("로그인 되었습니다");
								getActivity().finish();
							}

							@Override
							public void onFail(JSONObject json) {
								ptyShowToast("로그인에 실패하였습니다");
								getActivity().finish();
							}

							@Override
							public void onError(JSONObject json) {
								ptyShowToast("로그인에 실패하였습니다");
								getActivity().finish();
							}
						});

					}

					@Override
					public void OnCancel() {
						getActivity().finish();
					}
				});
			}
		});

		tvSign = view.findViewById(R.id.tvSign);
		tvSign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MoreActivity)getActivity()).ptyFragmentManager.replaceFragment(MoreActivitySignFragment.newInstance(0));
			}
		});

		// Kept as locals because the click listener captures them, which Java allows since they
		// are effectively final.
		EditText edtUserId = view.findViewById(R.id.edtUserId);
		EditText edtPassword = view.findViewById(R.id.edtUserPassword);
		btnLogin = view.findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String userId = edtUserId.getText().toString();
				String password = edtPassword.getText().toString();
				api.user.login(userId, password, new ptyApi.OnResult() {
					@Override
					public void onSuccess(JSONObject json) {
						// The keyboard is hidden on success and failure but not on error, where
						// the activity finishes anyway.
						ptyHideKeyboard();
						ptyShowToast("로그인 되었습니다");
						((MoreActivity)getActivity()).ptyFragmentManager.replaceFragment(MoreActivityMainFragment.newInstance(0));
					}

					@Override
					public void onFail(JSONObject json) {
						ptyHideKeyboard();
						ptyShowToast(json.optString("alertMsg"));
					}

					@Override
					public void onError(JSONObject json) {
						ptyShowToast("로그인에 실패하였습니다");
						getActivity().finish();
					}
				});
			}
		});

		tvFindPassword = view.findViewById(R.id.tvFindPassword);
		tvFindPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MoreActivity)getActivity()).ptyFragmentManager.pushFragment(
						MoreActivityFindPasswordFragment.newInstance(0)
				);
			}
		});

		// A notUseSignInEmail value of 1 hides both fields, the login button and both text links,
		// leaving Kakao as the only sign-in path.
		if(api.mobileAppConfig.getInt("notUseSignInEmail")==1) {
			edtUserId.setVisibility(View.GONE);
			edtPassword.setVisibility(View.GONE);
			btnLogin.setVisibility(View.GONE);
			tvSign.setVisibility(View.GONE);
			tvFindPassword.setVisibility(View.GONE);
		}
	}

}

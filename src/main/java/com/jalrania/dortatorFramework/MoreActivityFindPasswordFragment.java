/*
 * Password-reset screen. When the button is pressed, it sends the entered nickname and email to
 * api.user.resetPasswordAndSendEmail. The server's alertMsg is shown in a dialog on success or
 * failure, and nothing is shown on error.
 */
package com.jalrania.dortatorFramework;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrania.platyFramework.ptyApi;
import com.jalrania.platyFramework.ptyFragment;

import org.json.JSONObject;

public class MoreActivityFindPasswordFragment extends ptyFragment {

	private boolean agreeTerms;
	private Button btnSign;
	private TextView ivGoTerms;
	private TextView tvAgreeTerms;
	private ImageView ivAgreeTerms;

	private EditText edtNickName;
	private EditText edtEmail;
	private Button btnFindPassword;



	public MoreActivityFindPasswordFragment(){
		ptySetContentViewId(R.layout.more_activity_findpassword_fragment);
	}

	/**
	 * sectionNumber is ignored and no arguments are attached.
	 */
	public static MoreActivityFindPasswordFragment newInstance(int sectionNumber) {
		MoreActivityFindPasswordFragment fragment = new MoreActivityFindPasswordFragment();
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((MoreActivity)getActivity()).ptySetTopTitle("비밀번호 재설정");
		
		edtNickName = view.findViewById(R.id.edtNickName);
		edtEmail = view.findViewById(R.id.edtEmail);
		btnFindPassword = view.findViewById(R.id.btnFindPassword);
		btnFindPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both fields are read at click time, so the latest edits are sent.
				api.user.resetPasswordAndSendEmail(edtNickName.getText().toString(),
						edtEmail.getText().toString(), new ptyApi.OnResult() {
							@Override
							public void onSuccess(JSONObject jsonObject) {
								ptyShowDialog(jsonObject.optString("alertMsg"));
							}

							@Override
							public void onFail(JSONObject jsonObject) {
								ptyShowDialog(jsonObject.optString("alertMsg"));
							}

							@Override
							public void onError(JSONObject jsonObject) {

							}
						});
			}
		});
	}


	
}

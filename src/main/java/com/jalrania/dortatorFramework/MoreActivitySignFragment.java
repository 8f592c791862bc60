/*
 * Sign-up screen fragment: once its view exists it sets the host activity's title, looks up the
 * form fields and wires three click handlers. A terms toggle, shared by the checkbox icon and its
 * label, flips the agreeTerms flag and its icon. A link opens the terms page in a browser under
 * the API base URL. The sign button refuses while the terms are unticked; otherwise it submits the
 * form through api.user.sign and, on success, greets the user and swaps in the main More fragment.
 * Both casts of getActivity() require the fragment to be hosted in MoreActivity.
 */
package com.jalrania.dortatorFramework;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrania.platyFramework.ptyApi;
import com.jalrania.platyFramework.ptyFragment;

import org.json.JSONObject;

public class MoreActivitySignFragment extends ptyFragment {
    private boolean agreeTerms;
    private EditText edtEmail, edtNickName, edtUserPassword1, edtUserPassword2;
    private Button btnSign;
    private ImageView ivAgreeTerms;
    private TextView tvAgreeTerms, ivGoTerms;

    public MoreActivitySignFragment() {
        // The layout is registered in the constructor, before onViewCreated runs, because that
        // method looks up its views by id inside it.
        ptySetContentViewId(R.layout.more_activity_sign_fragment);
    }
    public static MoreActivitySignFragment newInstance(int num) {
        return new MoreActivitySignFragment();
    }

    @Override
    public void onViewCreated(final View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        ((MoreActivity)getActivity()).ptySetTopTitle("회원 가입");

        edtEmail = v.findViewById(R.id.edtEmail);
        edtNickName = v.findViewById(R.id.edtNickName);
        edtUserPassword1 = v.findViewById(R.id.edtUserPassword1);
        edtUserPassword2 = v.findViewById(R.id.edtUserPassword2);

        ivAgreeTerms = v.findViewById(R.id.ivAgreeTerms);
        tvAgreeTerms = v.findViewById(R.id.tvAgreeTerms);
        ivGoTerms = v.findViewById(R.id.ivGoTerms);

        // One listener serves both the icon and the label, so tapping either toggles the same
        // flag; icon and flag change together to stay in step.
        View.OnClickListener oclAgreeTerms = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agreeTerms) {
                    ivAgreeTerms.setImageResource(R.drawable.pty_checkbox_blue_off);
                    agreeTerms = false;
                }
                else {
                    ivAgreeTerms.setImageResource(R.drawable.pty_checkbox_blue_on);
                    agreeTerms = true;
                }
            }
        };

        tvAgreeTerms.setOnClickListener(oclAgreeTerms);
        // Terms start as agreed, so the button works without touching the checkbox; the first tap
        // turns agreement off.
        agreeTerms = true;
        ivAgreeTerms.setOnClickListener(oclAgreeTerms);

        ivGoTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(api.apiUrl + "/app/terms/"));
                startActivity(i);
            }
        });

        btnSign = v.findViewById(R.id.btnSign);
        btnSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked before any request and returns early, so no network call is made while
                // the terms are unticked.
                if (!agreeTerms) {
                    ptyShowDialog("약관에 동의하셔야 합니다");
                    return;
                }

                // Field text is read at tap time, so edits made after the view was created are
                // sent.
                api.user.sign(edtEmail.getText().toString(), edtEmail.getText().toString(), edtNickName.getText().toString(), edtUserPassword1.getText().toString(), edtUserPassword2.getText().toString(), new ptyApi.OnResult() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        ptyShowDialog("회원 가입을 축하드립니다");
                        ((MoreActivity)getActivity()).ptyFragmentManager.replaceFragment(MoreActivityMainFragment.newInstance(0));
                    }
                    @Override
                    public void onFail(JSONObject result) {
                        // A rejected sign-up shows the server's alertMsg text to the user and
                        // stays on this form.
                        ptyShowDialog(result.optString("alertMsg"));
                    }
                    @Override
                    public void onError(JSONObject result) { }
                });
            }
        });
    }
}

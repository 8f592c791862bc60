/*
 * Profile editing screen, reached from the settings screen's profile row. It fills in the avatar,
 * user id and nickname from api.user.userItem, lets the user pick and upload a new profile image,
 * and submits the nickname plus optional password changes in one update call. Accounts whose user
 * id contains the fixed marker checked in three places cannot change the image, and their password
 * section is hidden and left out of the update. Handlers read api.user.userItem without a null
 * check, so a user item must exist, as it does whenever the settings screen shows its profile row.
 */
package com.jalrania.dortatorFramework;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrania.platyFramework.ptyActivity;
import com.jalrania.platyFramework.ptyApi;
import com.jalrania.platyFramework.ptyFragment;
import com.jalrania.platyFramework.ptyInterface;
import com.jalrania.platyFramework.ptyUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivityProfileFragment extends ptyFragment {

    private ImageView ivProfile;
    private TextView tvUserId;
    private EditText edtNickName;
    private Button btnUpdate;
    private LinearLayout llPassword;
    private TextView tvPassword;
    private TextView edtOldPassword;
    private TextView edtPassword1;
    private TextView edtPassword2;
    private ImageView ivTakePhoto;

    public MoreActivityProfileFragment() {
        ptySetContentViewId(R.layout.more_activity_profile_fragment);
    }

    public static MoreActivityProfileFragment newInstance(int num) {
        MoreActivityProfileFragment f = new MoreActivityProfileFragment();

        return f;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        ((MoreActivity) getActivity()).ptySetTopTitle("프로필 설정");

        ivProfile = v.findViewById(R.id.ivProfile);
        // Tapping the avatar forwards to the camera icon's handler. ivTakePhoto is assigned just
        // below, before any click can run, so the forwarded call finds it set.
        ivProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivTakePhoto.performClick();
            }
        });
        ivTakePhoto = v.findViewById(R.id.ivTakePhoto);
        ivTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The marker check runs before the picker opens, so marked accounts never reach
                // image selection.
                if(api.user.userItem.getUserId().contains("KAKAO_")) {
                    ptyShowToast("카카오톡 로그인은 프로필 사진을 변경할 수 없습니다");
                    return;
                }
                ((MoreActivity) getActivity()).ptySetToAttachImage(ivTakePhoto, ivProfile, new ptyActivity.OnAttachImageSuccess() {
                    @Override
                    public void onSuccess(View v, Bitmap realImage, Bitmap showImage) {
                        api.user.userItem.updateProfileImage(realImage, new ptyInterface.OnSuccess() {
                            @Override
                            public void onSuccess(JSONObject resp) {
                                ptyShowToast(resp.optString("alertMsg"));
                                ivProfile.setImageBitmap(ptyUtils.getCircularBitmap(realImage));
                                api.user.userItem.getUserInfo(new ptyApi.OnResult() {
                                    @Override
                                    public void onSuccess(JSONObject resp) {

                                    }

                                    @Override
                                    public void onError(JSONObject resp) {

                                    }

                                    @Override
                                    public void onFail(JSONObject resp) {

                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
        // Loads the current avatar from the user item's profileImageUrl as a circular image,
        // replacing the layout's placeholder.
        ptyUtils.setCircularImageFromUrl(getActivity(), api.user.userItem.get("profileImageUrl"), ivProfile);

        tvUserId = v.findViewById(R.id.tvUserId);
        tvUserId.setText(api.user.userItem.getUserId());

        edtNickName = v.findViewById(R.id.edtNickName);
        edtNickName.setText(api.user.userItem.getNickName());

        btnUpdate = v.findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The nickname is always sent. The three password fields are added only for
                // accounts without the marker, so a marked account's update carries the nickname
                // alone. For other accounts, empty password fields are still sent as empty
                // strings.
                Bundle args = new Bundle();
                args.putString("nickName", edtNickName.getText().toString());
                if(!api.user.userItem.getUserId().contains("KAKAO_")) {
                    args.putString("oldPassword", edtOldPassword.getText().toString());
                    args.putString("newPassword1", edtPassword1.getText().toString());
                    args.putString("newPassword2", edtPassword2.getText().toString());
                }
                api.user.userItem.updateSomething(args, new ptyApi.OnResult() {
                    @Override
                    public void onFail(JSONObject resp) {
                        ptyShowToast(resp.optString("alertMsg"));
                    }

                    @Override
                    public void onSuccess(JSONObject resp) {
                        ptyShowToast(resp.optString("alertMsg"));
                        // The stored password in appConfig is replaced only when a new password
                        // was actually typed, so leaving the fields blank keeps the old value. The
                        // nickname is patched into the local user json instead of reloading user
                        // info.
                        if(!api.user.userItem.getUserId().contains("KAKAO_")) {
                            if (edtPassword1.getText().toString().length() > 0) {
                                application.appConfig.set("userPassword", edtPassword1.getText().toString());
                            }
                        }
                        try {
                            api.user.userItem.json.putOpt("nickName", edtNickName.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(JSONObject resp) {

                    }
                });
            }
        });

        // These views are bound after the update listener is registered, but clicks only run after
        // onViewCreated returns, so the listener sees them set. Hiding them for marked accounts
        // matches leaving their values out of the update.
        tvPassword = v.findViewById(R.id.tvPassword);
        llPassword = v.findViewById(R.id.llPassword);
        edtOldPassword = v.findViewById(R.id.edtOldPassword);
        edtPassword1 = v.findViewById(R.id.edtPassword1);
        edtPassword2 = v.findViewById(R.id.edtPassword2);
        if(api.user.userItem.getUserId().contains("KAKAO_")) {
            tvPassword.setVisibility(View.GONE);
            llPassword.setVisibility(View.GONE);
        }
    }

}

/*
 * Builds the settings screen shown inside MoreActivity. onViewCreated sets a localized title and
 * binds each row of the layout to a click handler. It shows either the login row, or the profile
 * and logout rows, depending on whether api.user.userItem is missing or a guest. Most rows either
 * push another fragment onto MoreActivity's ptyFragmentManager or start an ACTION_VIEW intent.
 * Logout and the push toggle chain asynchronous api calls. The push button's ON/OFF look comes
 * from the user item through updateView, which runs once after binding and again after the toggle
 * reloads user info.
 */
package com.jalrania.dortatorFramework;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrania.platyFramework.ptyApi;
import com.jalrania.platyFramework.ptyDeviceUuidFactory;
import com.jalrania.platyFramework.ptyFragment;
import com.jalrania.platyFramework.ptyNoticeBoardFragment;

import org.json.JSONObject;

public class MoreActivityMainFragment extends ptyFragment {

    private LinearLayout layoutLogin;
    private LinearLayout llVersion;
    private LinearLayout llProfile;
    private LinearLayout llLogout;
    private LinearLayout llResetHideComment;
    private LinearLayout llTerms;
    private int titleClickCount = 0;

    /**
     * Picks the content layout from application.language when the fragment is created, before any
     * view exists. Only "vietnam" gets its own layout; "korean" and every other value share the
     * default one.
     */
    public MoreActivityMainFragment() {
        if (application.language.equals("korean")) {
            ptySetContentViewId(R.layout.more_activity_main_fragment);
        } else if (application.language.equals("vietnam")) {
            ptySetContentViewId(R.layout.more_activity_main_vietnam_fragment);
        } else {
            ptySetContentViewId(R.layout.more_activity_main_fragment);
        }
    }

    /**
     * Returns a fresh fragment whose layout was already chosen by the constructor from the current
     * language.
     */
    public static MoreActivityMainFragment newInstance(int num) {
        MoreActivityMainFragment f = new MoreActivityMainFragment();

        return f;
    }

    private LinearLayout llAsk;
    private LinearLayout llNotice;
    private TextView tvAppVersion;
    private Button btnPush;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // getActivity() is cast to MoreActivity here and in several click handlers, so this
        // fragment has to be hosted by that activity or the cast throws. Any language other than
        // the two listed falls back to the English title.
        if (application.language.equals("korean")) {
            ((MoreActivity) getActivity()).ptySetTopTitle("설정");
        } else if (application.language.equals("vietnam")) {
            ((MoreActivity) getActivity()).ptySetTopTitle("Cài đặt");
        } else {
            ((MoreActivity) getActivity()).ptySetTopTitle("Settings");
        }

        layoutLogin = v.findViewById(R.id.layoutLogin);
        llProfile = v.findViewById(R.id.llProfile);
        llProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MoreActivity) getActivity()).ptyFragmentManager.pushFragment(MoreActivityProfileFragment.newInstance(0));
            }
        });
        llLogout = v.findViewById(R.id.llLogout);
        llLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logging out is followed at once by a guest login. The guest id is "GUEST_" plus
                // the device UUID, for example "GUEST_" + "abc" gives "GUEST_abc", and it serves
                // as both id and password. It is written to appConfig before the login call so the
                // stored credentials match the account being signed in. The error and fail
                // branches of both calls are empty, so on failure the screen stays open and shows
                // nothing.
                api.user.logout(new ptyApi.OnResult() {
                    @Override
                    public void onSuccess(JSONObject resp) {
                        String guestID = "GUEST_" + new ptyDeviceUuidFactory(application).getDeviceUuid().toString();
                        appConfig.set("userId", guestID);
                        appConfig.set("userPassword", guestID);
                        api.user.login(guestID, guestID, new ptyApi.OnResult() {
                            @Override
                            public void onSuccess(JSONObject resp) {
                                if ("korean".equals(application.language)) {
                                    ptyShowToast("로그아웃 되었습니다");
                                } else {
                                    ptyShowToast("signed out");
                                }
                                // The activity can already be detached by the time this callback
                                // arrives, and getActivity() then returns null, so finish is only
                                // called while it is still attached.
                                if(getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                            @Override
                            public void onError(JSONObject resp) {

                            }
                            @Override
                            public void onFail(JSONObject resp) {

                            }
                        });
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
        layoutLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MoreActivity) getActivity()).ptyFragmentManager.pushFragment(MoreActivityLoginFragment.newInstance(0));
            }
        });
        // A null user item is handled the same way as a guest, showing only the login row. A
        // signed-in non-guest account sees profile and logout instead, which is the only path to
        // the profile screen.
        if (api.user.userItem == null || api.user.userItem.isGuest()) {
            layoutLogin.setVisibility(View.VISIBLE);
            llProfile.setVisibility(View.GONE);
            llLogout.setVisibility(View.GONE);
        } else {
            layoutLogin.setVisibility(View.GONE);
            llProfile.setVisibility(View.VISIBLE);
            llLogout.setVisibility(View.VISIBLE);
        }

        llVersion = v.findViewById(R.id.llVersion);
        llVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getApplication().getPackageName().equals("com.dortator.goodsaying") ||
                        getApplication().getPackageName().equals("net.poempedia.happy") ||
                        getApplication().getPackageName().equals("com.dortator.goodphrase365")) {
                    // these packages don't open the store page
                } else {
                    String url = "market://details?id=" + getApplication().getPackageName();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            }
        });
        llAsk = v.findViewById(R.id.llAsk);
        llAsk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ptyDebug("askUrl = " + api.mobileAppConfig.get("askUrl"));
                ptyDebug("askUrl length = " + (api.mobileAppConfig.get("askUrl") != null ? api.mobileAppConfig.get("askUrl").length() : 0));
                // The ask URL is read from api.mobileAppConfig on every click. Both null and an
                // empty string count as not configured, and that case shows a fixed Korean toast
                // whatever the language.
                if(api.mobileAppConfig.get("askUrl") != null && api.mobileAppConfig.get("askUrl").length() > 0) {
                    ptyDebug("askUrl = " + api.mobileAppConfig.get("askUrl"));
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(api.mobileAppConfig.get("askUrl")));
                    startActivity(i);
                } else {
                    ptyShowToast("준비중입니다");
                }
            }
        });

        tvAppVersion = v.findViewById(R.id.tvAppVersion);
        // Only "korean" gets the Korean label. Every other language, "vietnam" included, uses the
        // English label, unlike the screen title.
        if (application.language.equals("korean")) {
            tvAppVersion.setText(String.format("현재 : %s", getApplication().getAppVersion()));
        } else {
            tvAppVersion.setText(String.format("Current : %s", getApplication().getAppVersion()));
        }

        llNotice = v.findViewById(R.id.llNotice);
        llNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is changed before the notice board is pushed. Unlike the screen title,
                // a language outside the three checked here keeps whatever title is current.
                if (application.language.equals("korean")) {
                    ((MoreActivity) getActivity()).ptySetTopTitle("공지사항");
                } else if (application.language.equals("english")) {
                    ((MoreActivity) getActivity()).ptySetTopTitle("Notifications");
                } else if (application.language.equals("vietnam")) {
                    ((MoreActivity) getActivity()).ptySetTopTitle("Thông báo");
                }
                ((MoreActivity) getActivity()).ptyFragmentManager.pushFragment(new ptyNoticeBoardFragment());
            }
        });
        llTerms = v.findViewById(R.id.llTerms);
        llTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms page is apiUrl with "/app/terms/" appended, so an apiUrl ending in a
                // slash would produce a doubled slash in the link.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(api.apiUrl + "/app/terms/"));
                startActivity(i);
            }
        });

        llResetHideComment = v.findViewById(R.id.llResetHideComment);
        llResetHideComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog text is fixed Korean regardless of application.language. The neutral
                // button runs the reset, and the positive button only dismisses it. Because the
                // dialog is cancelable, a back press also closes it without resetting.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                builder.setTitle("게시물/댓글 차단 초기화");
                builder.setMessage("차단하신 게시물/댓글을 다시 보이도록 초기화 및 재설정 하시겠습니까?");
                builder.setNeutralButton("초기화", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ptyDebug("api.user.userItem = " + api.user.userItem);
                        ptyDebug("api.user.userItem.isGuest() = " + (api.user.userItem != null && api.user.userItem.isGuest()));
                        Bundle args = new Bundle();
                        // Sends an empty argument bundle to the reset endpoint, and each outcome
                        // opens its own dialog. An error shows a fixed failure message. A fail
                        // shows the response's msg only when it is non-empty, so a fail without
                        // msg is silent. Success shows a confirmation.
                        api.get("/board/api/resetHideComments/", args, new ptyApi.OnResult() {
                            @Override
                            public void onError(JSONObject resp) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                                builder.setTitle("안내");
                                builder.setMessage("서버 통신 오류로 인해 초기화에 실패하였습니다");
                                builder.setNeutralButton("닫기", null);
                                builder.show();
                            }

                            @Override
                            public void onFail(JSONObject resp) {
                                if (!resp.optString("msg").isEmpty()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                                    builder.setTitle("안내");
                                    builder.setMessage(resp.optString("msg"));
                                    builder.setNeutralButton("닫기", null);
                                    builder.show();
                                }
                            }

                            @Override
                            public void onSuccess(JSONObject resp) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                                builder.setTitle("안내");
                                builder.setMessage("초기화에 성공하였습니다\n이제 차단한 게시물/댓글을 모두 보실 수 있습니다.");
                                builder.setNeutralButton("닫기", null);
                                builder.show();
                            }
                        });
                    }
                });
                builder.setPositiveButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                builder.setCancelable(true);
                builder.show();
            }
        });

        btnPush = v.findViewById(R.id.btnPush);

        // Runs before the push listener is attached so the button matches the current user item on
        // first display.
        updateView();

        btnPush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no user item the toggle does nothing. The requested value is the inverse of
                // the stored one: a stored 1 sends false, and 0 or any other value sends true.
                if (api.user.userItem == null) return;
                boolean pushReceived = api.user.userItem.getPushReceived() != 1;
                api.user.userItem.updatePushReceived(pushReceived, new ptyApi.OnResult() {
                    @Override
                    public void onSuccess(JSONObject resp) {
                        // After the update succeeds, user info is reloaded, and only then does
                        // updateView repaint, so the button reflects the refreshed user item
                        // rather than a local guess. A failure at either step leaves the button as
                        // it was.
                        api.user.userItem.getUserInfo(new ptyApi.OnResult() {
                            @Override
                            public void onSuccess(JSONObject resp) {
                                updateView();
                            }

                            @Override
                            public void onError(JSONObject resp) {

                            }

                            @Override
                            public void onFail(JSONObject resp) {

                            }
                        });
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

    public void updateView() {
        ptyDebug("updateView");
        // No user item yet (see onViewCreated): the push button keeps its layout state.
        if (api.user.userItem == null) return;
        ptyDebug(api.user.userItem.json.toString());
        // Only the value 1 counts as ON. Any other value, such as 0, shows the dark OFF style,
        // which matches the inverse rule the toggle uses.
        if(api.user.userItem.getPushReceived() == 1) {
            btnPush.setBackgroundResource(R.drawable.pty_bg_blue1);
            btnPush.setText("ON");
        } else {
            btnPush.setBackgroundResource(R.drawable.pty_bg_darkblue1);
            btnPush.setText("OFF");
        }
    }

}

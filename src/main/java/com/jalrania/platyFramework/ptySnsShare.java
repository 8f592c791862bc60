/*
 * Shows a share dialog with seven target rows and, for the row the user picks, requests a share
 * record from the server's /app/share/out/ endpoint before passing a tracking link to one of the
 * share methods below. show() builds one Bundle from its arguments. Each row's click dismisses the
 * dialog, adds its own target value to that Bundle and sends it with activity.api.get. For every
 * row except llKakaoTalk, a successful reply's id, the target, the current user id and the
 * URL-encoded type and user data are joined into an /app/share/in/ link. That link goes to the
 * matching share method, and then onResult.onSuccess reports the target. The share methods build
 * intents or clipboard data and start them from the current activity or from the application.
 */
package com.jalrania.platyFramework;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ptySnsShare {

    /**
     * Layout that the dialog in show() inflates; it must contain the seven LinearLayout rows with
     * the ids looked up in onViewCreated, because each one gets a click listener.
     */
    public int layoutId = R.layout.pty_sns_share_dialog;

    /**
     * Set by each show() call. The handlers inside show() use the parameter of the same name,
     * which holds the same object.
     */
    public ptyActivity activity = null;

    /**
     * Passing 0 restores the default share dialog layout. It returns this so calls can be chained,
     * e.g. new ptySnsShare().setLayoutId(0).show(...).
     */
    public ptySnsShare setLayoutId(int id) {
        layoutId = id;

        if(id == 0) layoutId = R.layout.pty_sns_share_dialog;

        return this;
    }

    /**
     * Only builds and shows the dialog; the requests and sharing happen later in click handlers,
     * so results arrive asynchronously. onResult is called only after a successful /app/share/out/
     * reply, and never from the onError or onFail handlers, which are empty.
     */
    public void show(ptyActivity activity, final String type, final String userData1, final String userData2, final String title, final String content, final String imageUrl, final int width, final int height, final String appVersion, final ptyApi.OnResult2 onResult) {
        this.activity = activity;

        final ptyDialog dlg = new ptyDialog(activity, layoutId);

        // The rows are wired when the dialog reports that its views exist, so findViewById runs
        // after the layout is inflated.
        dlg.onViewCreated = new ptyDialog.OnViewCreatedListener() {
            @Override
            public void onViewCreated(final ptyDialog dlg) {
                ptyLog.ptyDebug("share dialog shown");

                // One Bundle is shared by all rows, and each click overwrites its target key just
                // before the request.
                final Bundle b = new Bundle();
                b.putString("type", type);
                b.putString("userData1", userData1);
                b.putString("userData2", userData2);
                b.putString("content", content);
                b.putString("imageUrl", imageUrl);

                LinearLayout llKakaoTalk = (LinearLayout)dlg.findViewById(R.id.llKakaoTalk);
                LinearLayout llKakaoStory = (LinearLayout)dlg.findViewById(R.id.llKakaoStory);
                LinearLayout llFacebook = (LinearLayout)dlg.findViewById(R.id.llFacebook);
                LinearLayout llBand = (LinearLayout)dlg.findViewById(R.id.llBand);
                LinearLayout llSMS = (LinearLayout)dlg.findViewById(R.id.llSMS);
                LinearLayout llEtc = (LinearLayout)dlg.findViewById(R.id.llEtc);
                LinearLayout llUrl = (LinearLayout)dlg.findViewById(R.id.llUrl);

                llKakaoTalk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each handler dismisses the dialog before requesting, so no other row can
                        // be clicked while the request runs.
                        dlg.dismiss();

                        b.putString("target", "sns_kakaotalk");
                        // The share record is requested for this row too, but the reply is not
                        // used to share anything or to call onResult.
                        activity.api.get("/app/share/out/", b, new ptyApi.OnResult() {
                            @Override
                            public void onSuccess(JSONObject jResp) {

                            }

                            @Override
                            public void onError(JSONObject jResp) {

                            }

                            @Override
                            public void onFail(JSONObject jResp) {

                            }
                        });
                    }
                });

                llKakaoStory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg.dismiss();

                        b.putString("target", "sns_kakaostory");
                        activity.api.get("/app/share/out/", b, new ptyApi.OnResult() {
                            @Override
                            public void onSuccess(JSONObject jResp) {
                                // With reply id 42, user id 7 and type "photo item", the link ends
                                // ?id=42&target=sns_kakaostory&shareUserId=7&type=photo+item&userData1=...;
                                // optInt yields 0 if the reply has no id.
                                String shareUrl = activity.api.apiUrl + "/app/share/in/?id=" + jResp.optInt("id") + "&target=sns_kakaostory&shareUserId=" + activity.api.user.userItem.getId() + "&type=" + URLEncoder.encode(type) + "&userData1=" + URLEncoder.encode(userData1) + "&userData2=" + URLEncoder.encode(userData2);

                                // content is passed as an empty string, so the post text is just
                                // the link and a newline, and the description in urlInfo is empty.
                                shareKakaoStory(title, imageUrl, "", shareUrl);

                                // The first argument is this OnResult instance, not the
                                // ptySnsShare object.
                                onResult.onSuccess(this, "sns_kakaostory");
                            }

                            @Override
                            public void onError(JSONObject jResp) {

                            }

                            @Override
                            public void onFail(JSONObject jResp) {

                            }
                        });
                    }
                });

                llBand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg.dismiss();

                        b.putString("target", "sns_band");
                        activity.api.get("/app/share/out/", b, new ptyApi.OnResult() {
                            @Override
                            public void onSuccess(JSONObject jResp) {
                                String shareUrl = activity.api.apiUrl + "/app/share/in/?id=" + jResp.optInt("id") + "&target=sns_band&shareUserId=" + activity.api.user.userItem.getId() + "&type=" + URLEncoder.encode(type) + "&userData1=" + URLEncoder.encode(userData1) + "&userData2=" + URLEncoder.encode(userData2);

                                // With empty content, the post text becomes the title, a newline,
                                // the link and a blank line.
                                shareBand(title, "", shareUrl);

                                onResult.onSuccess(this, "sns_band");
                            }

                            @Override
                            public void onError(JSONObject jResp) {

                            }

                            @Override
                            public void onFail(JSONObject jResp) {

                            }
                        });
                    }
                });

                llFacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg.dismiss();

                        b.putString("target", "sns_facebook");
                        activity.api.get("/app/share/out/", b, new ptyApi.OnResult() {
                            @Override
                            public void onSuccess(JSONObject jResp) {
                                String shareUrl = activity.api.apiUrl + "/app/share/in/?id=" + jResp.optInt("id") + "&target=sns_facebook&shareUserId=" + activity.api.user.userItem.getId() + "&type=" + URLEncoder.encode(type) + "&userData1=" + URLEncoder.encode(userData1) + "&userData2=" + URLEncoder.encode(userData2);

                                // Only the title and the link are forwarded for this target;
                                // content and imageUrl are not used.
                                shareFacebook(title, shareUrl);

                                onResult.onSuccess(this, "sns_facebook");
                            }

                            @Override
                            public void onError(JSONObject jResp) {

                            }

                            @Override
                            public void onFail(JSONObject jResp) {

                            }
                        });
                    }
                });

                llEtc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg.dismiss();

                        b.putString("target", "sns_etc");
                        activity.api.get("/app/share/out/", b, new ptyApi.OnResult() {
                            @Override
                            public void onSuccess(JSONObject jResp) {
                                String shareUrl = activity.api.apiUrl + "/app/share/in/?id=" + jResp.optInt("id") + "&target=sns_etc&shareUserId=" + activity.api.user.userItem.getId() + "&type=" + URLEncoder.encode(type) + "&userData1=" + URLEncoder.encode(userData1) + "&userData2=" + URLEncoder.encode(userData2);

                                // The title becomes the subject and the link the text of a
                                // plain-text send offered through the system chooser.
                                shareEtc(title, shareUrl);

                                onResult.onSuccess(this, "sns_etc");
                            }

                            @Override
                            public void onError(JSONObject jResp) {

                            }

                            @Override
                            public void onFail(JSONObject jResp) {

                            }
                        });
                    }
                });

                llSMS.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg.dismiss();

                        b.putString("target", "sns_sms");
                        activity.api.get("/app/share/out/", b, new ptyApi.OnResult() {
                            @Override
                            public void onSuccess(JSONObject jResp) {
                                String shareUrl = activity.api.apiUrl + "/app/share/in/?id=" + jResp.optInt("id") + "&target=sns_sms&shareUserId=" + activity.api.user.userItem.getId() + "&type=" + URLEncoder.encode(type) + "&userData1=" + URLEncoder.encode(userData1) + "&userData2=" + URLEncoder.encode(userData2);

                                // Here content, not title, becomes the leading text of the
                                // message.
                                shareSMS(content, shareUrl);

                                onResult.onSuccess(this, "sns_sms");
                            }

                            @Override
                            public void onError(JSONObject jResp) {

                            }

                            @Override
                            public void onFail(JSONObject jResp) {

                            }
                        });
                    }
                });

                llUrl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg.dismiss();

                        b.putString("target", "sns_url");
                        activity.api.get("/app/share/out/", b, new ptyApi.OnResult() {
                            @Override
                            public void onSuccess(JSONObject jResp) {
                                String shareUrl = activity.api.apiUrl + "/app/share/in/?id=" + jResp.optInt("id") + "&target=sns_url&shareUserId=" + activity.api.user.userItem.getId() + "&type=" + URLEncoder.encode(type) + "&userData1=" + URLEncoder.encode(userData1) + "&userData2=" + URLEncoder.encode(userData2);

                                // This target copies the text to the clipboard instead of starting
                                // another app.
                                shareUrl(title, shareUrl);

                                onResult.onSuccess(this, "sns_url");
                            }

                            @Override
                            public void onError(JSONObject jResp) {

                            }

                            @Override
                            public void onFail(JSONObject jResp) {

                            }
                        });
                    }
                });
            }
        };

        dlg.show();

    }

    public void shareKakaoStory(String title, String imageUrl, String content, String shareUrl)
    {

        // post is the link, a newline, then the content with HTML removed; with content "" it is
        // just the link and a newline.
        String post = String.format(Locale.KOREA, "%s\n%s", shareUrl, stripHtml(content));

        // The app's own package name is sent as appid, while the app and API versions are fixed
        // strings.
        String appId = ptyApplication.get().getPackageName();
        String appVer = "1.0";
        String apiVer = "1.0";

        // Apostrophes in the title and content are escaped for this object literal. Only the
        // finished string is URL-encoded in the scheme below.
        String urlInfo = "{title:'" + title.replace("'", "\\'") + "',desc:'" + content.replace("'", "\\'") + "',imageurl:['" + imageUrl + "']}";

        // post, title and urlInfo are URL-encoded here, but appId and the version strings are
        // inserted unchanged.
        String scheme = String.format("storylink://posting?post=%s&appid=%s&appver=%s&apiver=%s&appname=%s&urlinfo=%s", ptyUtils.urlEncode(post), appId, appVer, apiVer, ptyUtils.urlEncode(title), ptyUtils.urlEncode(urlInfo));

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));

        try
        {
            // If no installed app handles the storylink scheme, startActivity throws. The catch
            // then shows a toast and sends the scheme and error message through sendErrorLog.
            ptyApplication.get().getCurrentActivity().startActivity(intent);
        }
        catch (Exception e)
        {
            ptyApplication.get().getCurrentActivity().ptyShowToast("카카오스토리를 설치해 주세요");

            ptyApplication.get().sendErrorLog("카카오스토리 공유 오류 #2", "error", scheme, e.getMessage());
        }

    }

    public void shareBand(String title, String content, String shareUrl)
    {

        // The parameter is replaced by the full post text: title, link, a blank line, then the
        // content with HTML removed.
        content = String.format(Locale.KOREA, "%s\n%s\n\n%s", title, shareUrl, stripHtml(content));

        Log.i("shareBand", "Call");

        try
        {
            // The decoded value is discarded. Because the call sits inside the try, an exception
            // from it takes the same toast path as a failed launch.
            URLDecoder.decode(shareUrl, "UTF-8");
            // The target package is launched first. Only if that step throws nothing does the
            // method go on to send the create/post view intent below.
            Intent intent = ptyApplication.get().getPackageManager().getLaunchIntentForPackage("com.nhn.android.band");
            ptyApplication.get().getCurrentActivity().startActivity(intent);
        }

        catch (Exception e)
        {
            ptyApplication.get().getCurrentActivity().ptyShowToast("밴드를 설치해 주세요");
            return;
        }

        // text carries the whole post and route carries the link, each URL-encoded.
        Uri uri = Uri.parse("bandapp://create/post?text=" + ptyUtils.urlEncode(content) + "&route=" + ptyUtils.urlEncode(shareUrl));
        ptyLog.ptyDebug("uri = " + uri.toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // This second start is outside the try, so this method does not catch an exception thrown
        // here.
        ptyApplication.get().getCurrentActivity().startActivity(intent);
    }

    public void shareFacebook(String title, String goUrl)
    {
        ptyLog.ptyDebug("begins. title = " + title + ", goUrl = " + goUrl);

        PackageManager pm = ptyApplication.get().getPackageManager();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, goUrl);
        // Lists every activity that accepts a plain-text send. The first one whose package name
        // starts with com.facebook.katana is chosen, and the intent is pinned to its class.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean facebookAppFound = false;

        for (ResolveInfo info : resInfo)
        {
            if (info.activityInfo.packageName.startsWith("com.facebook.katana"))
            {
                sendIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                facebookAppFound = true;
                break;
            }
        }
        if (facebookAppFound)
        {
            // Because the intent names an explicit class, no chooser is shown.
            ptyApplication.get().getCurrentActivity().startActivity(sendIntent);
        }
        else
        {
            ptyApplication.get().getCurrentActivity().ptyShowToast("페이스북을 설치해 주세요");
        }
    }

    public void shareEtc(String title, String goUrl)
    {

        // Formatting with "%s" yields the title text itself; a null title becomes the text "null".
        String content = String.format(Locale.KOREA, "%s", title);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, content);
        sendIntent.putExtra(Intent.EXTRA_TEXT, goUrl);

        // The chooser lets the user pick any app that accepts the plain-text send.
        Intent chooserIntent = Intent.createChooser(sendIntent, "공유");

        ptyApplication.get().getCurrentActivity().startActivity(chooserIntent);
    }

    public void shareUrl(String title, String goUrl)
    {

        String subject = String.format(Locale.KOREA, "%s", title);
        // The clip label is the title. The clip text is the title, a blank line and the link; e.g.
        // title "Hi" gives "Hi", two newlines, then the link.
        String content = title + "\n\n" + goUrl;

        ClipboardManager clipboard = (ClipboardManager) ptyApplication.get().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(subject, content);
        clipboard.setPrimaryClip(clip);

        ptyApplication.get().getCurrentActivity().ptyShowToast("URL 이 복사되었습니다");
    }

    public void shareSMS(String title, String goUrl)
    {
        ptyLog.ptyDebug("title = " + title + ", goUrl = " + goUrl);

        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        String smsBody = goUrl;

        // An empty title leaves only the link in the body; otherwise the body is the title, a
        // blank line and the link.
        if (title.length() > 0)
        {
            smsBody = title + "\n\n" + goUrl;
        }

        sendIntent.putExtra("sms_body", smsBody);
        sendIntent.setType("vnd.android-dir/mms-sms");
        // The activity is started from the application context rather than from an activity, which
        // requires FLAG_ACTIVITY_NEW_TASK.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ptyApplication.get().startActivity(sendIntent);
    }

    /**
     * Returns the text of the HTML with markup removed. API 24 and later use the overload that
     * takes a mode flag, while older versions use the single-argument form. An empty string yields
     * an empty string.
     */
    String stripHtml(String html)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        }
        else
        {
            return Html.fromHtml(html).toString();
        }
    }
}

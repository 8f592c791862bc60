/*
 * Wraps a JSON-over-HTTP backend for an Android app and exposes board posts, the signed-in user
 * and the app's mobile configuration as objects built around the server's JSONObject replies.
 * Every request goes through get, post or a related transport method, which builds the URL from
 * apiUrl, runs HttpClient on a new thread and sorts the reply into success, fail or error
 * callbacks. BoardItem adds comments, likes, favorites and SNS sharing on top of that transport.
 * User holds the current UserItem, and UserItem edits profile and per-user settings.
 * mobileAppConfig starts empty and is filled by getMobileAppConfig or getMobileAppConfigSync,
 * which should run before anything reads appTitle or push_enabled from it.
 */
package com.jalrania.platyFramework;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.kakao.sdk.link.LinkClient;
import com.kakao.sdk.link.model.LinkResult;
import com.kakao.sdk.template.model.Content;
import com.kakao.sdk.template.model.FeedTemplate;
import com.kakao.sdk.template.model.Link;
import com.kakao.sdk.user.model.Account;
import com.kakao.sdk.user.model.Profile;

import java.net.URLDecoder;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ptyApi {
    /**
     * Base address that every relative endpoint is appended to. get(url, bundle, OnResult) and
     * getSync append the path as given, while post, postAes256hmac and the four-argument get
     * insert a "/" first. getFromURL and postRaw ignore this field.
     */
    public String apiUrl = "https://service.example/api/";
    /**
     * Shared app configuration. The constructor sets it with null json, so reads return "" or 0
     * until a config fetch replaces its json with the server's "item" object.
     */
    public ConfigItem mobileAppConfig = null;
    /**
     * Session holder created in the constructor. Its userItem is non-null only after a login or
     * sign-in call succeeds and before logout.
     */
    public User user = null;

    /**
     * Changes the base address for requests started after this call; requests already running keep
     * the URL they built.
     */
    public void setApiUrl(String s) {
        apiUrl = s;
    }

    /**
     * Three-way outcome used by most requests. onSuccess means the reply parsed and its "ret" or
     * "return" field read "true". onFail means it parsed without that flag. onError means the body
     * could not be parsed, and the transport then passes null.
     */
    public interface  OnResult {
        public void onSuccess(JSONObject json);
        public void onFail(JSONObject json);
        public void onError(JSONObject json);
    }

    /**
     * Two-way outcome with no separate error case.
     */
    public interface  OnSuccessFail {
        public void onSuccess(JSONObject json);
        public void onFail(JSONObject json);
    }

    /**
     * Two-way outcome carrying untyped values, for flows that can be cancelled rather than failed.
     */
    public interface  OnResult2 {
        public void onSuccess(Object obj1, Object obj2);
        public void onCancel(Object obj1);
    }

    /**
     * Read-only view of one server JSON object. get returns "" and getInt returns 0 while json is
     * null, so a ConfigItem built before the config arrives can be read without checks.
     */
    public class Item {
        public JSONObject json = null;
        public ptyApi api = null;

        public Item(ptyApi api, JSONObject json) {
            this.json = json;
            this.api = api;
        }

        /**
         * Returns the string form of a field. optString yields "" for a missing key, so callers
         * get "" for both a missing key and a null json.
         */
        public String get(String key) {
            if (json == null) {
                ptyLog.ptyDebug("[ERROR] json item is NULL");
                return "";
            }

            String value = json.optString(key);
            if (value == null) {
                ptyLog.ptyDebug("[WARNING] " + key + " is null");
                return "";
            } else {
                return value;
            }

        }


        /**
         * Returns 0 for a null json or a missing key. optInt also turns numeric strings into ints,
         * so "1" gives 1.
         */
        public int getInt(String key) {
            if (json == null) {
                return 0;
            }

            return json.optInt(key);
        }
    };

    /**
     * One comment from the getComments reply. Unlike Item, get and getInt here read json directly,
     * so json must be non-null.
     */
    static public class CommentItem {
        public JSONObject json = null;
        public ptyApi api = null;

        public CommentItem(ptyApi api, JSONObject json) {
            this.json = json;
            this.api = api;
        }

        public String get(String key) {
            return json.optString(key);
        }

        public int getInt(String key) {
            return json.optInt(key);
        }
    };

    /**
     * One board post, held as the server's JSON, with actions that call the API with this post's
     * "board" and "id" fields. Several actions write the server's answer back into json, so a
     * later get shows the updated like, favorite or share values without a refetch.
     */
    static public class BoardItem {
        public JSONObject json = null;
        public ptyApi api = null;

        public BoardItem(ptyApi api, JSONObject json) {
            this.json = json;
            this.api = api;
        }

        /**
         * Reads json directly with no null guard, so the item must be built from a non-null
         * object.
         */
        public String get(String key) {
            return json.optString(key);
        }



        // comment items for this board item
        public ArrayList<CommentItem> commentItems = new ArrayList<CommentItem>();

        /**
         * Fetches this post's comments and replaces commentItems with one CommentItem for each
         * element of the reply's "items" array, in array order. The caller is told of success with
         * a null argument and reads the list itself. Fail and error replies pass through
         * unchanged, and commentItems is then left as it was.
         */
        public void getComments(final OnResult onResult) {
            Bundle bundle = new Bundle();

            bundle.putString("board", get("board"));
            bundle.putString("id", get("id"));

            api.get("/board/api/getComments/", bundle, new OnResult() {
                @Override
                public void onSuccess(JSONObject json) {
                    // Clearing first means repeated calls replace the list rather than append to
                    // it.
                    commentItems.clear();

                    final JSONArray items = json.optJSONArray("items");
                    for (int i=0; i< items.length(); i++) {
                        JSONObject iJson = items.optJSONObject(i);
                        commentItems.add(new CommentItem(api, iJson));
                    }

                    onResult.onSuccess(null);
                }

                @Override
                public void onFail(JSONObject json) {
                    onResult.onFail(json);
                }

                @Override
                public void onError(JSONObject json) {
                    onResult.onError(json);
                }
            });
        }

        /**
         * Same direct read as get, so a null json is not allowed here either.
         */
        public int getInt(String key) {
            return json.optInt(key);
        }


        /**
         * Asks the server to flip the like state, then copies the returned "user_liked" and
         * "likeCount" into this item's json before forwarding the full reply.
         */
        public void toggleLike(final OnResult onResult) {
            Bundle bundle = new Bundle();
            bundle.putString("board", get("board"));
            bundle.putString("id", get("id"));

            // The callback parameter is also named json and hides the field, so this alias is what
            // lets onSuccess write into the item's own object.
            final JSONObject finalJson = json;
            api.get("/board/api/toggleLike/", bundle, new OnResult() {
                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        finalJson.put("user_liked", json.optString("user_liked"));
                        finalJson.put("likeCount", json.optString("likeCount"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    onResult.onSuccess(json);
                }

                @Override
                public void onFail(JSONObject json) {
                    onResult.onFail(json);
                }

                @Override
                public void onError(JSONObject json) {
                    onResult.onError(json);
                }
            });
        }

        /**
         * Flips the favorite state on the server and stores the returned "user_favorite" in this
         * item's json, using the same aliasing as toggleLike, before forwarding the reply.
         */
        public void toggleFavorite(final OnResult onResult) {
            Bundle bundle = new Bundle();
            bundle.putString("board", get("board"));
            bundle.putString("id", get("id"));

            final JSONObject finalJson = json;
            api.get("/board/api/toggleFavorite/", bundle, new OnResult() {
                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        finalJson.put("user_favorite", json.optString("user_favorite"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    onResult.onSuccess(json);
                }

                @Override
                public void onFail(JSONObject json) {
                    onResult.onFail(json);
                }

                @Override
                public void onError(JSONObject json) {
                    onResult.onError(json);
                }
            });
        }

        /**
         * Posts a comment on this post as a POST, with parentId fixed at "0" and the bitmap sent
         * as a base64-encoded PNG under attachBuffer1. The caller's callback receives the raw
         * outcome, and commentItems is not refreshed here.
         */
        public void writeComment(String comment, Bitmap profileImage, OnResult onResult) {
            Bundle bundle = new Bundle();
            bundle.putString("board", get("board"));
            bundle.putString("id", get("id"));
            bundle.putString("parentId", "0");
            bundle.putString("content", comment);

            // profileImage
            String base64EncodedPng = ptyUtils.getBase64EncodedPngFromBitmap(profileImage);
            bundle.putString( "attachBuffer1", base64EncodedPng);

            api.post("/board/api/writeComment/", bundle, onResult);
        }


        // == SNS SHARE ==================================================================================
        public void shareBand() {
            // shortUrl is read once and used both as the route parameter and, through get, inside
            // the text.
            String shortUrl = get("shortUrl");
            String template = "%s\n\n%s";
            // Drops <style> blocks case-insensitively, turns the rest into plain text and removes
            // U+FFFC, the object replacement character that Html.fromHtml leaves where images
            // were. For example, "<style>p{}</style><p>Hi<img></p>" becomes "Hi".
            String text = stripHtml(get("content").replaceAll("(?i)<style.*?>.*?</style>", "")).replace("\ufffc", "").trim();
            // The post body is the plain text, a blank line, then the short URL.
            String comment = String.format(Locale.KOREA, template, text, get("shortUrl"));
            ptyLog.ptyDebug("text = " + comment);

            Log.i("shareBand", "Call");

            // 1. 밴드 앱 실행 (설치되어 있지 않으면 안내 후 종료)
            try {
                // This step sits inside the try, so any exception it or the launch below throws is
                // handled by the catch below.
                URLDecoder.decode(shortUrl, "UTF-8");

                PackageManager manager = ptyApplication.get().getPackageManager();

                Intent launchIntent = manager.getLaunchIntentForPackage("com.nhn.android.band");
                // Any exception from this block shows an install toast and returns, so no post URL
                // is opened and the share count is not sent.
                ptyApplication.get().getCurrentActivity().startActivity(launchIntent); // 그냥 밴드 앱 띄우기
            } catch (Exception e) {
                ptyApplication.get().getCurrentActivity().ptyShowToast("밴드를 설치해 주세요");
                return;
            }

            // 2.
            String urlString = "bandapp://create/post?text=" + ptyUtils.urlEncode(comment) + "&route=" + ptyUtils.urlEncode(shortUrl);
            // Removes the percent-encoded UTF-8 form of U+FFFC from the whole URL, including the
            // route part built from shortUrl, which was not cleaned before encoding.
            urlString = urlString.replace("%EF%BF%BC", "");

            ptyLog.ptyDebug("url = " + urlString);
            Uri uri = Uri.parse(urlString);
            ptyLog.ptyDebug("uri = " + uri.toString());

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ptyApplication.get().getCurrentActivity().startActivity(intent);

            // 3. increase sns share count
            increaseSnsShareCount("band", null);
        }

        /**
         * Opens the system share chooser with subject "[ appTitle ]" and text made of the title, a
         * blank line and the short URL. If the config has not loaded, appTitle is "" and the
         * subject becomes "[  ]". The share count is requested as soon as the chooser is started,
         * whether or not the user picks a target.
         */
        public void shareEtc() {
            String template = "[ %s ]";
            String subject = String.format(Locale.KOREA, template, api.mobileAppConfig.get("appTitle"));

            String text = get("title") + "\n\n" + get("shortUrl");

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            Intent chooserIntent = Intent.createChooser(intent, "공유");
            ptyApplication.get().getCurrentActivity().startActivity(chooserIntent);

            // 3. increase sns share count
            increaseSnsShareCount("etc", null);
        }

        /**
         * Sends the short URL as plain text to the Facebook app only. It resolves every activity
         * that accepts the intent and pins it to the first one whose package starts with
         * com.facebook.katana. With no such match it shows a toast, starts nothing and leaves the
         * share count alone.
         */
        public void shareFacebook() {
            String template = "[ %s ]";
            String.format(Locale.KOREA, template, api.mobileAppConfig.get("appTitle"));

            String detailUrl = String.format(Locale.KOREA, "%s", get("shortUrl"));
            ptyLog.ptyDebug("detailUrl = " + detailUrl);


            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, api.mobileAppConfig.get("appTitle"));
            intent.putExtra(Intent.EXTRA_TEXT, detailUrl);

            // Putting the same extra key again replaces the earlier value, so the subject that
            // goes out is the post title, not appTitle.
            intent.putExtra(Intent.EXTRA_SUBJECT, get("title"));

            PackageManager pacman = ptyApplication.get().getPackageManager();
            // MATCH_DEFAULT_ONLY limits the list to activities that could receive this implicit
            // intent, so the pinned component is one that accepts ACTION_SEND with text/plain.
            List<ResolveInfo> resolveInfoList = pacman.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            boolean found = false;
            for (ResolveInfo resolveInfo : resolveInfoList) {
                String shareActivityName = resolveInfo.activityInfo.packageName;
                if (shareActivityName.startsWith("com.facebook.katana")) {
                    // Let's construct a share intent
                    intent.setClassName(resolveInfo.activityInfo.packageName,
                            resolveInfo.activityInfo.name);
                    found = true;
                    break;
                }
            }
            if (found) {
                ptyApplication.get().getCurrentActivity().startActivity(intent);

                // 3. increase sns share count
                increaseSnsShareCount("facebook", null);
            } else {
                ptyApplication.get().getCurrentActivity().ptyShowToast("페이스북을 설치해 주세요");
            }
        }

        /**
         * Opens the messaging app with "title\nshortUrl" prefilled through the sms_body extra and
         * the MMS/SMS directory type.
         */
        public void shareSMS() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra("sms_body", get("title") + "\n" + get("shortUrl"));
            intent.setType("vnd.android-dir/mms-sms");
            // The intent is started from the application context rather than an activity, and
            // Android requires FLAG_ACTIVITY_NEW_TASK for that.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ptyApplication.get().startActivity(intent);

            // 3. increase sns share count
            increaseSnsShareCount("sms", null);
        }

        /**
         * Copies the short URL to the clipboard, using "[ appTitle ]" as the clip label, then
         * requests the share count and confirms with a toast.
         */
        public void shareUrl() {
            String template = "[ %s ]";
            String subject = String.format(Locale.KOREA, template, api.mobileAppConfig.get("appTitle"));

            String shareBody = get("shortUrl");

            // Get a handle to the clipboard service.
            ClipboardManager clipboard = (ClipboardManager) ptyApplication.get().getSystemService(Context.CLIPBOARD_SERVICE);

            // Create a new text clip to put on the clipboard
            ClipData clip = ClipData.newPlainText(subject, shareBody);

            // Set the clipboard's primary clip.
            clipboard.setPrimaryClip(clip);

            // 3. increase sns share count
            increaseSnsShareCount("url", null);

            ptyApplication.get().getCurrentActivity().ptyShowToast("URL 이 복사되었습니다");

        }


        public void shareKakaoStory() {
            String subject = String.format(Locale.KOREA, "[ %s ]", api.mobileAppConfig.get("appTitle"));
            String desc  = get("title");
            String imageUrl  = get("previewImageUrl");
            String content = stripHtml(get("content").replaceAll("(?i)<style.*?>.*?</style>", "")).replace("\ufffc", "").trim();
            ptyLog.ptyDebug("content = " + content);


            // Example: content "Hello" and shortUrl "u" give "Hello\nu" before encoding.
            String shareBody = String.format(Locale.KOREA, "%s\n%s", content, get("shortUrl"));
            ptyLog.ptyDebug("shareBody = " + shareBody);
            shareBody = ptyUtils.urlEncode(shareBody);
            // After encoding, U+FFFC can only survive in its %EF%BF%BC form, so it is removed
            // here.
            shareBody = shareBody.replace("%EF%BF%BC", "");

            ptyLog.ptyDebug("encoded shareBody = " + shareBody);

            String appid = ptyApplication.get().getPackageName();
            String appTitle = api.mobileAppConfig.get("appTitle");
            // Single quotes in the subject and title are backslash-escaped so they cannot end the
            // quoted values in this literal. The literal is then URL-encoded as a whole before
            // being placed in the query.
            String urlinfo = "{title:'" + subject.replace("'", "\\'") + "',desc:'" + desc.replace("'", "\\'") + "',imageurl:['" + imageUrl + "']}";

            // The post body is already encoded above, so only appname and urlinfo are encoded at
            // this point.
            String url = String.format("storylink://posting?post=%s&appid=%s&appver=1.0&apiver=1.0&appname=%s&urlinfo=%s", shareBody, appid, ptyUtils.urlEncode(appTitle), ptyUtils.urlEncode(urlinfo));
            ptyLog.ptyDebug("url = " + url);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            try {
                ptyApplication.get().getCurrentActivity().startActivity(intent);

                // 3. increase sns share count
                increaseSnsShareCount("kakaostory", null);
            } catch(Exception e) {
                ptyApplication.get().getCurrentActivity().ptyShowToast("카카오스토리를 설치해 주세요");
                ptyApplication.get().sendErrorLog(
                    "카카오스토리 공유 오류 #1",
                    "error",
                    url,
                    e.getMessage()
                );
            }
        };

        /**
         * Kept as an entry point and forwards straight to shareKakaoTalk2 with the same arguments.
         */
        public void shareKakaoTalk(ptyActivity currentActivity, int body) {
            shareKakaoTalk2(currentActivity, body);
        }

        /**
         * Sends a KakaoTalk feed message through the Kakao SDK. body 0 shares the title, body 1
         * shares the cleaned content, and any other value shares no text, so only the "[ appTitle
         * ]" header goes out. The header and text are capped at 200 characters, and the feed
         * carries the preview image and links to the short URL.
         */
        public void shareKakaoTalk2(ptyActivity activity, int body) {
            String shareContent = "";
            if (body == 0) {
                shareContent += get("title");
            }

            if (body == 1) {
                String text = stripHtml(get("content").replaceAll("(?i)<style.*?>.*?</style>", "")).replace("\ufffc", "").trim();
                shareContent += text;
            }


            // Example: appTitle "App" and title "Hi" give "[ App ]\n\nHi", 12 characters, which
            // passes through the cap below unchanged.
            String title = String.format(Locale.KOREA, "[ %s ]\n\n%s", api.mobileAppConfig.get("appTitle"), shareContent);
            // 200자로 자르기 (짧으면 그대로 사용)
            try {
                // substring throws when the string is under 200 characters, and the empty catch
                // keeps it whole. A 350-character title keeps its first 200 characters.
                title = title.substring(0, 200);
            } catch (StringIndexOutOfBoundsException e) {
            }
            String imageUrl = get("previewImageUrl");
            String url =  get("shortUrl");

            ptyLog.ptyDebug("title = " + title);
            ptyLog.ptyDebug("url = " + url);
            ptyLog.ptyDebug("imageUrl = " + imageUrl);

            ptyLog.ptyDebug("shareContent = " + shareContent);

            FeedTemplate defaultFeed = new FeedTemplate(
                    new Content(
                            title,
                            imageUrl,
                            new Link(url, url),
                            ""
                    ),
                    null
            );

            // 메시지 보내기
            LinkClient.getInstance().defaultTemplate(activity, defaultFeed, new Function2<LinkResult, Throwable, Unit>() {
                @Override
                public Unit invoke(LinkResult linkResult, Throwable throwable) {
                    ptyLog.ptyDebug("throwable = " + throwable);

                    // A result means the SDK built an intent to open KakaoTalk, and this activity
                    // starts it. With no result, only a non-null throwable is reported through
                    // sendErrorLog.
                    if (linkResult != null) {
                        ptyLog.ptyDebug("linkResult = " + linkResult.toString());
                        ptyLog.ptyDebug("argumentMsg = " + linkResult.getArgumentMsg());
                        ptyLog.ptyDebug("warningMsg = " + linkResult.getWarningMsg());
                        ptyLog.ptyDebug("getIntent = " + linkResult.getIntent());
                        activity.startActivity(linkResult.getIntent());
                    } else {
                        if (throwable != null) {
                            ptyApplication.get().sendErrorLog(
                                    "카카오톡 공유 오류",
                                    "error",
                                    "" + throwable.toString(),
                                    ""
                            );
                        }
                    }

                    return null;
                }
            });

            // 4. increase sns share count
            increaseSnsShareCount("kakaotalk", null);
        }

        /**
         * Sends the share type with this post's board and id, then stores the returned
         * "snsShareCount" in this item's json. onResult may be null, and fail and error replies
         * are dropped without a callback.
         */
        public void increaseSnsShareCount(String snsType, final OnResult onResult) {
            Bundle bundle = new Bundle();
            bundle.putString("board", get("board"));
            bundle.putString("id", get("id"));
            bundle.putString("snsType", snsType);

            api.get("/board/api/increaseSnsShareCount/", bundle, new OnResult() {
                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        // BoardItem.this is needed because the callback parameter json hides the
                        // item's own field.
                        BoardItem.this.json.put("snsShareCount", json.optString("snsShareCount"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (onResult != null) {
                        onResult.onSuccess(json);
                    }
                }

                @Override
                public void onFail(JSONObject json) {
                }

                @Override
                public void onError(JSONObject json) {
                }
            });
        }

        // html 태그 제거 후 텍스트만 반환
        String stripHtml(String html) {
            // FROM_HTML_MODE_LEGACY exists from API 24 (N). Older devices use the one-argument
            // form, which behaves in the legacy way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
            } else {
                return Html.fromHtml(html).toString();
            }
        }

    };

    /**
     * Item with no extra behaviour. mobileAppConfig is built as this type so its null-json reads
     * stay guarded until the config arrives.
     */
    public class ConfigItem extends Item {
        public ConfigItem(ptyApi api, JSONObject json) {
            super(api, json);
        }
    }

    /**
     * The current user's data plus calls that change it on the server. Most update methods only
     * forward the server's reply and do not change json. getUserInfo and updateAppConfig are the
     * ones that change local state.
     */
    public class UserItem extends Item {
        public UserItem(ptyApi api, JSONObject json) {
            super(api, json);
        }

        /**
         * Overrides Item.get without its null check, so json must be set. The user object always
         * comes from a successful login reply.
         */
        @Override
        public String get(String key) {
            return json.optString(key);
        }

        /**
         * Uploads a bitmap as a base64-encoded PNG by POST. onSuccess is called only on success
         * and may be null. Fail and error replies are ignored, so the caller then gets no callback
         * at all.
         */
        public void updateProfileImage(Bitmap bitmap, final ptyInterface.OnSuccess onSuccess) {
            Bundle bundle = new Bundle();

            bundle.putString("type", "base64EncodedPng");
            bundle.putString("buffer", ptyUtils.getBase64EncodedPngFromBitmap(bitmap));

            api.post("/user/api/updateProfileImage/", bundle, new OnResult() {
                @Override
                public void onSuccess(JSONObject json) {
                    ptyLog.ptyDebug("usersss.updateProfileImage() success. json = " + json.toString() + ", onSuccess = " + onSuccess);
                    if (onSuccess != null) {
                        onSuccess.onSuccess(json);
                    }
                }

                @Override
                public void onFail(JSONObject json) {

                }

                @Override
                public void onError(JSONObject json) {

                }
            });
        }

        public String getId() { return get("id");  }
        public String getUserId() {
            return get("userId");
        }
        public String getNickName() { return get("nickName"); }
        public String getPoint() { return get("point"); }
        /**
         * Uses Item.getInt, which coerces a numeric string, so "1" and 1 both give 1.
         */
        public int getPushReceived() { return getInt("pushReceived"); }

        /**
         * This setter and the ones below send a single GET request and leave this object's json
         * untouched. Call getUserInfo afterwards to see server-side changes locally.
         */
        public void updateNickName(String nick, final OnResult onResult) {
            Bundle bundle = new Bundle();
            bundle.putString("nickName", nick);
            api.get("/user/api/updateNickName/", bundle, onResult);
        }

        public void updateBirthday(String value, final OnResult onResult) {
            Bundle bundle = new Bundle();
            bundle.putString("value", value);
            api.get("/user/api/updateBirthday/", bundle, onResult);
        }

        public void updateAge(String value, final OnResult onResult) {
            Bundle bundle = new Bundle();
            bundle.putString("value", value);
            api.get("/user/api/updateAge/", bundle, onResult);
        }

        public void updateMarried(String value, final OnResult onResult) {
            Bundle bundle = new Bundle();
            bundle.putString("value", value);
            api.get("/user/api/updateMarried/", bundle, onResult);
        }

        public void updatePushReceived(boolean isEnable, final OnResult onResult) {
            Bundle bundle = new Bundle();
            // The server receives the flag as the strings "1" or "0", not as a boolean.
            bundle.putString("value", isEnable ? "1" : "0");
            api.get("/user/api/updatePushReceived/", bundle, onResult);
        }

        /**
         * First half of an email change: the server receives the new address, and
         * updateEmail_verifyAuthCode then sends the code the user received.
         */
        public void updateEmail_sendAuthCode(String email, final OnResult onResult) {
            Bundle bundle = new Bundle();
            bundle.putString("email", email);
            api.get("/user/api/updateEmail_sendAuthCode/", bundle, onResult);
        }

        public void updateEmail_verifyAuthCode(String authCode, final OnResult onResult) {
            Bundle bundle = new Bundle();
            bundle.putString("authCode", authCode);
            api.get("/user/api/updateEmail_verifyAuthCode/", bundle, onResult);
        }

        /**
         * Sends no parameters, so the server works from the current session alone.
         */
        public void updatePhoneNumberByAuth(final OnResult onResult) {
            Bundle bundle = new Bundle();
            api.get("/user/api/updatePhoneNumberByAuth/", bundle, onResult);
        }

        /**
         * First half of a phone change: the number and provider are sent, then
         * updatePhoneNumber_verifyAuthCode completes it with the received code.
         */
        public void updatePhoneNumber_sendAuthCode(String provider, String phoneNumber, final OnResult onResult) {
            Bundle bundle = new Bundle();

            bundle.putString("phoneNumber", phoneNumber);
            bundle.putString("provider", provider);

            api.get("/user/api/updatePhoneNumber_sendAuthCode/", bundle, onResult);
        }

        public void updatePhoneNumber_verifyAuthCode(String authCode, final OnResult onResult) {
            Bundle bundle = new Bundle();

            bundle.putString("authCode", authCode);

            api.get("/user/api/updatePhoneNumber_verifyAuthCode/", bundle, onResult);
        }

        /**
         * Passes the caller's bundle through unchanged, so the caller chooses every field that is
         * sent.
         */
        public void updateSomething(Bundle bundle, final OnResult onResult) {
            api.get("/user/api/updateSomething/", bundle, onResult);
        }

        /**
         * Sent as a POST with the current password and two copies of the new one. Any check that
         * the copies match is left to the server.
         */
        public void updatePassword(String password0, String password1, String password2, final OnResult onResult) {
            Bundle bundle = new Bundle();
            bundle.putString("oldPassword", password0);
            bundle.putString("password1", password1);
            bundle.putString("password2", password2);

            api.post("/user/api/updatePassword/", bundle, onResult);
        }

        /**
         * Account removal is sent as a POST carrying the current password under oldPassword.
         * User.userItem is not cleared here.
         */
        public void leave(String password, final OnResult onResult) {
            ptyLog.ptyDebug("leave()");

            Bundle bundle = new Bundle();
            bundle.putString("oldPassword", password);

            api.post("/user/api/leave/", bundle, onResult);
        }

        /**
         * Refetches the profile and replaces the json of api.user.userItem, which is the session's
         * current user and not necessarily this object. That item must exist, so call this only
         * while logged in. onResult may be null.
         */
        public void getUserInfo(final OnResult onResult) {
            Bundle bundle = new Bundle();

            api.get("/user/api/getUserInfo/", bundle, new OnResult() {
                @Override
                public void onSuccess(JSONObject json) {
                    api.user.userItem.json = json;

                    if (onResult != null) {
                        onResult.onSuccess(json);
                    }
                }

                @Override
                public void onFail(JSONObject json) {
                    if (onResult != null) {
                        onResult.onFail(json);
                    }
                }

                @Override
                public void onError(JSONObject json) {
                    if (onResult != null) {
                        onResult.onError(json);
                    }
                }
            });
        }

        // isGuest
        public boolean isGuest() {
            String s = get("isGuest");
            ptyLog.ptyDebug("isGuest s = " + s);

            int i = getInt("isGuest");
            ptyLog.ptyDebug("isGuest i = " + i);

            return getInt("isGuest") == 1;
        }

        // appConfig
        public int getAppConfigInt(String key) {
            String stringValue = json.optString("appConfig_" + key);

            int intValue = 0;
            try {
                intValue = Integer.parseInt(stringValue);
            }catch(NumberFormatException ex){
            }

            ptyLog.ptyDebug("getAppConfigInt(" + key + ") = " + intValue);
            return intValue;
        }

        /**
         * Returns the prefixed field as a string, or "" when it is missing.
         */
        public String getAppConfig(String key) {
            String stringValue = json.optString("appConfig_" + key);
            ptyLog.ptyDebug("getAppConfig(" + key + ") = " + stringValue);
            return stringValue;
        }

        /**
         * Only the exact string "1" counts as true. "true", "0" and a missing field all give
         * false.
         */
        public boolean getAppConfigBool(String key) {
            String stringValue = json.optString("appConfig_" + key);
            boolean boolValue = stringValue.equals("1");
            ptyLog.ptyDebug("getAppConfigBool(" + key + ") = " + boolValue);
            return boolValue;
        }

        /**
         * Writes the new value into the local json first, so getAppConfig* sees it at once even if
         * the server call then fails. The server is then sent the unprefixed key as "type" along
         * with the value.
         */
        public void updateAppConfig(String key, String value, final OnResult onResult) {
            // local update
            try {
                json.put("appConfig_" + key, value);
            } catch(JSONException e) {
                e.printStackTrace();
            }

            // server update
            Bundle bundle = new Bundle();
            bundle.putString("type", key);
            bundle.putString("value", value);

            api.get("/user/api/updateAppConfig/", bundle, onResult);
        }

        /**
         * Int overload that converts with String.valueOf, so 5 is stored and sent as "5" and reads
         * back as 5 through getAppConfigInt.
         */
        public void updateAppConfig(String key, int value, final OnResult onResult) {
            ptyLog.ptyDebug("updateAppConfig(" + key + ") = " + value);

            updateAppConfig(key, String.valueOf(value), onResult);
        }


    };

    /**
     * Session holder. Login and sign-in calls that succeed replace userItem with a UserItem built
     * from the reply and save the credentials they used in appConfig. logout clears it.
     */
    public class User {
        // 현재 로그인한 사용자.
        public UserItem userItem = null;
        private ptyApi api;

        public User(ptyApi api) {
            this.api = api;
        }

        /**
         * A purely local check for whether a login or sign-in reply has been stored. It makes no
         * request.
         */
        public boolean isLoggedIn() {
            return userItem != null;
        }

        /**
         * Asks the server whether the session is still valid, forwarding success and fail when
         * onResult is non-null. An error reply produces no callback at all.
         */
        public void isLogin(final OnResult onResult) {
            Bundle bundle = new Bundle();

            api.get("/user/api/isLogin/", bundle, new OnResult() {
                @Override
                public void onSuccess(JSONObject json) {
                    if (onResult != null) {
                        onResult.onSuccess(json);
                    }
                }

                @Override
                public void onFail(JSONObject json) {
                    if (onResult != null) {
                        onResult.onFail(json);
                    }
                }

                @Override
                public void onError(JSONObject json) {

                }
            });
        }

        /**
         * Signs in with a Kakao SDK user. It collects the profile and account fields, turning
         * absent values into "", adds device info and calls the Kakao login endpoint. On success
         * it saves a userId and password derived from the Kakao id and stores the reply as the
         * current user. onResult must be non-null because every path calls it without a check.
         */
        public void signInByKakao(com.kakao.sdk.user.model.User kakaoUser, final OnResult onResult) {
            String nickName = "";
            String profileImageUrl = "";
            String userId = String.valueOf(kakaoUser.getId());
            String email = "";
            String birthday = "";
            String phoneNumber = "";
            String ageRange = "";
            String gender = "";

            Account account = kakaoUser.getKakaoAccount();
            // Without a Kakao account there is nothing to send, so the caller gets onError(null)
            // and no request is made.
            if(account == null){
                // ERROR
                ptyLog.ptyDebug("account is null");
                onResult.onError(null);
                return;
            }
            Profile profile = account.getProfile();
            if (profile != null) {
                if(profile.getNickname() != null){
                    nickName = profile.getNickname();
                }

                if(profile.getProfileImageUrl() != null){
                    // An empty profile image URL falls back to the thumbnail URL. A null one
                    // leaves profileImageUrl as "".
                    if(profile.getProfileImageUrl().length() > 0) {
                        profileImageUrl = profile.getProfileImageUrl();
                    }else{
                        profileImageUrl = profile.getThumbnailImageUrl();
                    }
                }
            }

            new ptyDeviceUuidFactory(ptyApplication.get()).getDeviceUuid().toString();

            if(kakaoUser.getKakaoAccount().getEmail() != null){
                email = kakaoUser.getKakaoAccount().getEmail();
            }

            if(kakaoUser.getKakaoAccount().getBirthday() != null){
                birthday = kakaoUser.getKakaoAccount().getBirthday();
            }

            // display_id is only logged and is not sent.
            String display_id ="";
            if(profile != null && profile.getNickname() != null) {
                display_id = profile.getNickname();
            }

            if(kakaoUser.getKakaoAccount().getPhoneNumber() != null){
                phoneNumber = kakaoUser.getKakaoAccount().getPhoneNumber();
            }

            if(kakaoUser.getKakaoAccount().getAgeRange() != null){
                ageRange = kakaoUser.getKakaoAccount().getAgeRange().toString();
            }

            if(kakaoUser.getKakaoAccount().getGender() != null){
                gender = kakaoUser.getKakaoAccount().getGender().toString();
            }

            ptyLog.ptyDebug("nickName = " + nickName);
            ptyLog.ptyDebug("profileImageUrl = " + profileImageUrl);
            ptyLog.ptyDebug("userId = " + userId);
            ptyLog.ptyDebug("email = " + email);
            ptyLog.ptyDebug("birthday = " + birthday);
            ptyLog.ptyDebug("displayId = " + display_id);
            ptyLog.ptyDebug("phoneNumber = " + phoneNumber);
            ptyLog.ptyDebug("ageRange = " + ageRange);
            ptyLog.ptyDebug("gender = " + gender);

            Bundle bundle = new Bundle();

            bundle.putString("nickName", nickName);
            bundle.putString("birthday", birthday);
            bundle.putString("gender", gender);
            bundle.putString("email", email);
            bundle.putString("age", ageRange);
            bundle.putString("profileImageUrl", profileImageUrl);
            bundle.putString("userId", userId);

            // ADD DEVICE INFORMATION
            bundle = getDeviceInfo(bundle);

            api.get("/user/api/loginMobileKakao/", bundle, new OnResult() {
                @Override
                public void onSuccess(JSONObject json) {
                    ptyApplication.get().appConfig.set("userId", "kakao_" + userId);
                    ptyApplication.get().appConfig.set("userPassword", "pwd_kakao_" + userId);
                    userItem = new UserItem(api, json);

                    onResult.onSuccess(json);
                }

                @Override
                public void onFail(JSONObject json) {
                    onResult.onFail(json);
                }

                @Override
                public void onError(JSONObject json) {
                    onResult.onError(json);
                }
            });
        }

        /**
         * First step of phone-based sign-up: the server receives the number and provider, and
         * signVerifyPhoneAuthCode then sends the received code.
         */
        public void signSendPhoneAuthCode(String provider, String phoneNumber, final OnResult onResult) {
            Bundle bundle = new Bundle();

            bundle.putString("phoneNumber", phoneNumber);
            bundle.putString("provider", provider);

            api.get("/user/api/signSendPhoneAuthCode/", bundle, onResult);
        }

        public void signVerifyPhoneAuthCode(String authCode, final OnResult onResult) {
            Bundle bundle = new Bundle();

            bundle.putString("authCode", authCode);

            api.get("/user/api/signVerifyPhoneAuthCode/", bundle, onResult);
        }

        /**
         * Creates an account by POST with the id, email, nickname, two password copies and device
         * info. On success it saves id and password1 for later logins and stores the reply as the
         * current user. onResult must be non-null.
         */
        public void sign(String id, String email, String nickName, String password1, String password2, final OnResult onResult) {
            Bundle bundle = new Bundle();

            bundle.putString("userId", id);
            bundle.putString("email", email);
            bundle.putString("nickName", nickName);
            bundle.putString("password1", password1);
            bundle.putString("password2", password2);

            // ADD DEVICE INFORMATION
            bundle = getDeviceInfo(bundle);

            api.post("/user/api/signMobileAppEmailNickName/", bundle, new OnResult() {
                @Override
                public void onSuccess(JSONObject json) {
                    ptyApplication.get().appConfig.set("userId", id);
                    ptyApplication.get().appConfig.set("userPassword", password1);
                    userItem = new UserItem(api, json);

                    onResult.onSuccess(json);
                }

                @Override
                public void onFail(JSONObject json) {
                    onResult.onFail(json);
                }

                @Override
                public void onError(JSONObject json) {
                    onResult.onError(json);
                }
            });
        }

        /**
         * Sends the nickname, email and device info with no local state change. The reply is
         * forwarded as is.
         */
        public void resetPasswordAndSendEmail(String nickName, String email, final OnResult onResult) {
            Bundle bundle = new Bundle();

            bundle.putString("nickName", nickName);
            bundle.putString("email", email);

            bundle = getDeviceInfo(bundle);
            api.get("/user/api/resetPasswordAndSendEmail/", bundle, onResult);
        }


        /**
         * userItem is cleared before the request, so isLoggedIn returns false from here on even if
         * the server call fails.
         */
        public void logout(final OnResult onResult) {
            Bundle bundle = new Bundle();

            userItem = null;
            api.get("/user/api/logout/", bundle, onResult);
        }

        /**
         * Registers a guest account under the given id. Unlike the other sign-in calls, it stores
         * no user and saves no credentials.
         */
        public void signMobileAppGuest(String uuid, final OnResult onResult) {
            Bundle bundle = new Bundle();

            bundle.putString("userId", uuid);

            api.get("/user/api/signMobileAppGuest/", bundle, onResult);
        }

        /**
         * Passes the provider and an opaque socialData string through with device info. On success
         * the saved userId comes from the reply, not from the caller, and a password is derived
         * from it.
         */
        public void signInBySocial(String provider, String socialData, final OnResult onResult) {
            Bundle bundle = new Bundle();

            bundle.putString("provider", provider);
            bundle.putString("socialData", socialData);

            // ADD DEVICE INFORMATION
            bundle = getDeviceInfo(bundle);

            api.get("/user/api/signInBySocial/", bundle, new OnResult() {
                @Override
                public void onSuccess(JSONObject json) {
                    ptyApplication.get().appConfig.set("userId", json.optString("userId"));
                    ptyApplication.get().appConfig.set("userPassword", "pwd_social_" + json.optString("userId"));
                    userItem = new UserItem(api, json);

                    onResult.onSuccess(json);
                }

                @Override
                public void onFail(JSONObject json) {
                    onResult.onFail(json);
                }

                @Override
                public void onError(JSONObject json) {
                    onResult.onError(json);
                }
            });
        }

        /**
         * Adds the android* device fields and mobileAppType to the given bundle and returns that
         * same bundle. The push token is read only when the loaded config has push_enabled equal
         * to 1, so the config must be fetched first. Otherwise an empty token is sent.
         */
        public Bundle getDeviceInfo(Bundle bundle) {
            String deviceId = new ptyDeviceUuidFactory(ptyApplication.get()).getDeviceUuid().toString();
            String token = "";
            if (api.mobileAppConfig.getInt("push_enabled") == 1) {
                token = ptyUtils.getConfig(ptyApplication.get(), "pushToken");
                ptyLog.ptyDebug("token = " + token);
            } else {
                ptyLog.ptyDebug("푸쉬 서비스가 꺼져 있습니다. /admin/config/mobileapp/ 의 푸쉬 사용 여부 및 API KEY 를 세팅하세요");
            }

            String installTime = "";
            String updateTime = "";
            String packageName = "";
            String versionName = "";
            String deviceModel = "";
            String sdkInt = "";
            try {
                PackageInfo packageInfo = ptyApplication.get().getPackageManager().getPackageInfo(ptyApplication.get().getPackageName(), 0);

                // java.sql.Date.toString prints the date only, as yyyy-mm-dd, so install and
                // update times are sent with day precision.
                installTime = new Date(packageInfo.firstInstallTime).toString();
                updateTime = new Date(packageInfo.lastUpdateTime).toString();

                packageName = packageInfo.packageName;
                versionName = packageInfo.versionName;

                deviceModel = Build.MODEL;
                sdkInt = String.valueOf(Build.VERSION.SDK_INT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            bundle.putString("mobileAppType", "android");
            bundle.putString("androidPushToken", token);
            bundle.putString("androidDeviceId", deviceId);
            bundle.putString("androidInstallTime", installTime);
            bundle.putString("androidUpdateTime", updateTime);
            bundle.putString("androidPackageName", packageName);
            bundle.putString("androidVersionName", versionName);
            bundle.putString("androidDeviceModel", deviceModel);
            bundle.putString("androidSdkInt", sdkInt);

            return bundle;
        }

        /**
         * Logs in by POST with the id, password and device info. On success the reply becomes the
         * current user and the same id and password are saved for later. On an error the user sees
         * a connection toast before the caller's onError. onResult must be non-null.
         */
        public void login(final String id, final String password, final OnResult onResult) {
            Bundle bundle = new Bundle();
            bundle.putString("userId", id);
            bundle.putString("userPassword", password);

            // ADD DEVICE INFORMATION
            bundle = getDeviceInfo(bundle);

            api.post("/user/api/login/", bundle, new OnResult() {
                @Override
                public void onSuccess(JSONObject json) {
                    userItem = new UserItem(api, json);

                    ptyApplication.get().appConfig.set("userId", id);
                    ptyApplication.get().appConfig.set("userPassword", password);

                    onResult.onSuccess(json);
                }

                @Override
                public void onFail(JSONObject json) {
                    onResult.onFail(json);
                }

                @Override
                public void onError(JSONObject json) {
                    // post delivers callbacks through the main-looper Handler, so showing a Toast
                    // here runs on the UI thread.
                    Toast.makeText(ptyApplication.get(), "현재 접속이 불안정하여 실행 할 수 없습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                    onResult.onError(json);
                }
            });
        }
    }


    /**
     * Blocking GET: the request runs on a new thread that the caller waits on with join, so
     * callbacks run on that worker thread and finish before getSync returns. The caller's thread
     * is blocked for the whole request, and an interrupt during the wait ends the wait early.
     */
    public void getSync(final String url,
                          Bundle bundle,
                          final OnResult onResult) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final String ret = HttpClient.getInstance(ptyApplication.get()).getGet(apiUrl + url, bundle);
                ptyLog.ptyDebug("ret = " + ret);

                try {
                    final JSONObject json = new JSONObject(ret);
                    // Called here, before join() returns, so the caller has the result when
                    // getSync returns.
                    if (json.optString("ret").equals("true") || json.optString("return").equals("true")) {
                        if (onResult != null) {
                            onResult.onSuccess(json);
                        }
                    } else {
                        onResult.onFail(json);
                    }
                } catch (JSONException e) {
                    // Unparseable bodies reach onError with null rather than the raw text.
                    if (onResult != null) {
                        onResult.onError(null);
                    }
                    e.printStackTrace();
                }
            }
        });

        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking config fetch: when getSync returns, mobileAppConfig already holds the reply's
     * "item" object, or null if it has none, which leaves reads returning "" or 0. Callbacks run
     * on the worker thread, and onResult must be non-null.
     */
    public void getMobileAppConfigSync(final OnResult onResult) {
        getSync("/app/api/getMobileAppConfig/", new Bundle(), new OnResult() {
            @Override
            public void onSuccess(JSONObject json) {
                ptyLog.ptyDebug("getSync onSuccess");
                mobileAppConfig.json = json.optJSONObject("item");

                if (mobileAppConfig.json != null) {
                    ptyLog.ptyDebug("mobileAppConfig.json = " + mobileAppConfig.json.toString());
                } else {
                    ptyLog.ptyDebug("mobileAppConfig.json = " + "(not setting)");
                }

                onResult.onSuccess(json);
            }

            @Override
            public void onFail(JSONObject json) {
                onResult.onFail(json);
            }

            @Override
            public void onError(JSONObject json) {
                onResult.onError(json);
            }
        });
    }

    /**
     * Same config fetch as getMobileAppConfigSync, but asynchronous, with callbacks on the main
     * thread. Code that reads mobileAppConfig must wait for onSuccess.
     */
    public void getMobileAppConfig(final OnResult onResult) {
        get("/app/api/getMobileAppConfig/", new Bundle(), new OnResult() {
            @Override
            public void onSuccess(JSONObject json) {
                ptyLog.ptyDebug("getSync onSuccess");
                mobileAppConfig.json = json.optJSONObject("item");

                if (mobileAppConfig.json != null) {
                    ptyLog.ptyDebug("mobileAppConfig.json = " + mobileAppConfig.json.toString());
                } else {
                    ptyLog.ptyDebug("mobileAppConfig.json = " + "(not setting)");
                }

                onResult.onSuccess(json);
            }

            @Override
            public void onFail(JSONObject json) {
                onResult.onFail(json);
            }

            @Override
            public void onError(JSONObject json) {
                onResult.onError(json);
            }
        });
    }

    /**
     * Builds the session holder and an empty config. The app argument is not stored.
     */
    public ptyApi(ptyApplication app) {
        user = new User(this);
        mobileAppConfig = new ConfigItem(this, null);
    }

    /**
     * Callback-pair GET that joins apiUrl, a slash and url. It treats the reply as success when
     * optBoolean("ret") is true, which accepts true or the string "true" in any case. Callbacks
     * run on the background thread, not the UI thread, and either may be null. A parse failure
     * reaches onFail with null.
     */
    public void get(final String url,
                      Bundle bundle,
                      final ptyInterface.OnSuccess onSuccess,
                      final ptyInterface.OnFail onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String ret = HttpClient.getInstance(ptyApplication.get()).getGet(apiUrl + "/" + url, bundle);

                try {
                    JSONObject json = new JSONObject(ret);
                    if (json.optBoolean("ret")) {
                        if (onSuccess != null) {
                            onSuccess.onSuccess(json);
                        }
                    } else {
                        if (onFail != null) {
                            onFail.onFail(json);
                        }
                    }
                } catch (JSONException e) {
                    if (onFail != null) {
                        onFail.onFail(null);
                    }
                    e.printStackTrace();
                }
            }
        }, "").start();
    }

    /**
     * Main asynchronous GET used by most API calls. It appends url to apiUrl unchanged, runs the
     * request on a new thread and posts whichever callback applies to the main looper, so callers
     * may touch views. onResult may be null, and then the result is dropped.
     */
    public void get(final String url,
                    Bundle bundle,
                    final OnResult onResult) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String ret = HttpClient.getInstance(ptyApplication.get()).getGet(apiUrl + url, bundle);

                try {
                    final JSONObject json = new JSONObject(ret);
                    ptyLog.ptyDebug("get() finished. currentActivity = " + ptyApplication.get().currentActivity);

                    // Same success test as getSync: "ret" or "return" must read "true".
                    if (json.optString("ret").equals("true") || json.optString("return").equals("true")) {
                        if (onResult != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ptyLog.ptyDebug("🟢 onSuccess. json = " + json.toString());
                                    onResult.onSuccess(json);
                                }
                            });
                        }
                    } else {
                        if (onResult != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ptyLog.ptyDebug("🟠 onFail. ret = " + ret);
                                    onResult.onFail(json);
                                }
                            });
                        }

                    }
                } catch (JSONException e) {
                    if (onResult != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ptyLog.ptyDebug("🔴 onError. ret = " + ret);
                                onResult.onError(null);
                            }
                        });
                    }
                    e.printStackTrace();
                } catch (Exception e) {
                    if (onResult != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ptyLog.ptyDebug("🔴 onError. ret = " + ret);
                                onResult.onError(null);
                            }
                        });
                    }
                    e.printStackTrace();
                }
            }
        }, "").start();
    }

    /**
     * Asynchronous POST to apiUrl, a slash and command, with the same success test and main-thread
     * delivery as get. Only JSON parse failures are caught here.
     */
    public void post(final String command,
                       Bundle bundle,
                      final OnResult onResult) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String ret = HttpClient.getInstance(ptyApplication.get()).getPost(apiUrl + "/" + command, bundle);

                try {
                    final JSONObject json = new JSONObject(ret);
                    if (json.optString("ret").equals("true") || json.optString("return").equals("true")) {
                        if (onResult != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    onResult.onSuccess(json);
                                }
                            });
                        }
                    } else {
                        if (onResult != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    onResult.onFail(json);
                                }
                            });
                        }

                    }
                } catch (JSONException e) {
                    if (onResult != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                onResult.onError(null);
                            }
                        });
                    }
                    e.printStackTrace();
                }
            }
        }, "").start();
    }

    /**
     * Sends to a full URI, not one built from apiUrl. Despite its name it uses HttpClient.getPost,
     * so the bundle goes out as a POST. The success test and main-thread delivery match post.
     */
    public void getFromURL(final String uri,
                           Bundle bundle,
                           final OnResult onResult) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String ret = HttpClient.getInstance(ptyApplication.get()).getPost(uri, bundle);

                try {
                    final JSONObject json = new JSONObject(ret);
                    if (json.optString("ret").equals("true") || json.optString("return").equals("true")) {
                        if (onResult != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    onResult.onSuccess(json);
                                }
                            });
                        }
                    } else {
                        if (onResult != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    onResult.onFail(json);
                                }
                            });
                        }

                    }
                } catch (JSONException e) {
                    if (onResult != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                onResult.onError(null);
                            }
                        });
                    }
                    e.printStackTrace();
                }
            }
        }, "").start();
    }

    /**
     * 일반 데이터 전송
     */
    public void postRaw(final String uri,
                           Bundle bundle,
                           final OnResult onResult) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String ret = HttpClient.getInstance(ptyApplication.get()).getPost(uri, bundle);

                try {
                    final JSONObject json = new JSONObject(ret);
                    if (json.optString("ret").equals("true") || json.optString("return").equals("true")) {
                        if (onResult != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    onResult.onSuccess(json);
                                }
                            });
                        }
                    } else {
                        if (onResult != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    onResult.onFail(json);
                                }
                            });
                        }

                    }
                } catch (JSONException e) {
                    if (onResult != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                onResult.onError(null);
                            }
                        });
                    }
                    e.printStackTrace();
                }
            }
        }, "").start();
    }

    /**
     * aes256 encode 데이터 전송
     */
    public void postAes256hmac(final String command,
                      Bundle bundle,
                          final OnResult onResult) {
        ApplicationInfo appInfo = null;

        try {
            appInfo = ptyApplication.get().getPackageManager().getApplicationInfo(
                    ptyApplication.get().getPackageName(),
                    PackageManager.GET_META_DATA
            );

            ptyLog.ptyDebug("appInfo = " + appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            ptyLog.ptyDebug("appInfo error!");
        }

        // Only the meta-data key names are logged below. The key value itself is logged only as
        // set or not set.
        Bundle metaData = appInfo.metaData;
        Set<String> keys = metaData.keySet();
        for (String key : keys) {
            ptyLog.ptyDebug("bundle. " + key);
        }

        ptyLog.ptyDebug("bundle = " + keys);

        final String password = metaData.getString("platyEncodeKey");
        ptyLog.ptyDebug("platyEncodeKey = " + (password != null ? "(set)" : "(not set)"));

        new Thread(new Runnable() {
            @Override
            public void run() {
                final String ret = HttpClient.getInstance(ptyApplication.get()).getPostAes256hmac(apiUrl + "/" + command, bundle, password);
                try {
                    JSONObject json_tmp = new JSONObject(ret);

                    // The outer reply is expected to be a JSON object whose "encoded" string holds
                    // the whole real reply. That decoded text must itself be JSON, or the catch
                    // below reports onError(null).
                    String decoded = ptyUtils.aes256hmac.decode(json_tmp.optString("encoded"), password);
                    ptyLog.ptyDebug("decoded result = " + decoded);

                    final JSONObject json = new JSONObject(decoded);
                    if (json.optString("ret").equals("true") || json.optString("return").equals("true")) {
                        if (onResult != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    onResult.onSuccess(json);
                                }
                            });
                        }
                    } else {
                        if (onResult != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    onResult.onFail(json);
                                }
                            });
                        }

                    }
                } catch (JSONException e) {
                    if (onResult != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                onResult.onError(null);
                            }
                        });
                    }
                    e.printStackTrace();
                }
            }
        }, "").start();
    }

}

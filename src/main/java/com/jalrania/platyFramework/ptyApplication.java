/*
 * Acts as the app-wide singleton that wires the framework together: onCreate records the instance
 * for get(), builds the config and ptyApi client, installs the uncaught-exception handler, starts
 * the Kakao SDK when the manifest holds an app key, and hands apiUrl to the api. Push data reaches
 * ptyShowNotification, which either adjusts the launcher badge or posts a notification and then
 * raises the badge by one. The badge count lives in the config under badgeCount and is broadcast
 * with the class from getLauncherClassName. Other helpers read the installed and store versions,
 * look up string resources, build an analytics tracker and post error reports.
 */
package com.jalrania.platyFramework;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.kakao.sdk.common.KakaoSdk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ptyApplication extends Application {
	/**
	 * Base address handed to api once, at the end of onCreate; setApiUrl only replaces this field.
	 */
	public String apiUrl="https://framework.vendor.example";
	/** Where sendErrorLog posts; static, like ptyUncaughException.uncaugherUrl, so a setting can point it elsewhere. */
	public static String errorLogUrl = "https://apps.vendor.example/ptyAppErrorLog/insertLog/";
	/** The store page that getMarketVersion reads, less the package name. */
	public static String marketUrl = "https://play.google.com/store/apps/details?id=";
	public ptyApi api;
	public ptyAppConfig appConfig;
	public boolean initialized=false;
	/**
	 * Set in onCreate from whether the manifest meta-data holds a non-empty Kakao app key.
	 */
	public boolean kakaoEnabled=false;
	public boolean showDebug=false;
	/**
	 * Recorded by setCurrentActivity; getCurrentActivity reads it back through the static
	 * instance.
	 */
	protected ptyActivity currentActivity=null;
	public String language="korean";
			
	/**
	 * Assigned at the start of onCreate, so get() returns null until the platform has created the
	 * application.
	 */
	private static ptyApplication application;
	
	public ptyApi.BoardItem currentBoardItem;
	
	public static ptyApplication get() {
	   return application;
	}
	
	/**
	 * Reads the PackageInfo of this package, logs its name, version name, version code and install
	 * and update times, and returns versionName.
	 */
	public String getAppVersion() {
        PackageInfo info = null;
		try {
			info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
	        Date installTime = new Date(info.firstInstallTime);
	        Date updateTime = new Date(info.lastUpdateTime);
	        
	        Log.d("platyFramework", "ptyMain2Activity::onCreate() packageName info = "+info.packageName);
	        Log.d("platyFramework", "ptyMain2Activity::onCreate() versionName info = "+info.versionName);
	        Log.d("platyFramework", "ptyMain2Activity::onCreate() versionCode info = "+info.versionCode);
	        Log.d("platyFramework", "ptyMain2Activity::onCreate() installTime info = "+installTime.toString());
	        Log.d("platyFramework", "ptyMain2Activity::onCreate() updateTime info = "+updateTime.toString());
	        
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        return info.versionName;
	}
	
	public ptyActivity getCurrentActivity() {
		return application.currentActivity;
   }


    /**
     * Built on the first call to getGoogleAnalyticsTracker that finds a tracking id, and reused
     * afterwards.
     */
    private Tracker mTracker;

    /**
     * Returns null while the googleAnalyticsTrackingId setting is empty. Otherwise the tracker is
     * built once with that id, so a later change of the id does not reach the cached tracker.
     * synchronized keeps two threads from building two trackers.
     */
    public synchronized Tracker getGoogleAnalyticsTracker() {
        ptyLog.ptyDebug("googleAnalyticsTrackingId = "+api.mobileAppConfig.get("googleAnalyticsTrackingId"));

        if(!api.mobileAppConfig.get("googleAnalyticsTrackingId").isEmpty()){
            if (mTracker == null) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
                mTracker = analytics.newTracker(api.mobileAppConfig.get("googleAnalyticsTrackingId"));
                mTracker.set("&tid", api.mobileAppConfig.get("googleAnalyticsTrackingId"));
            }
            return mTracker;
        }
        return null;

    }
	
	
	/**
	 * Queries every activity answering MAIN with the LAUNCHER category and returns the first whose
	 * package equals ours, ignoring case, or null if none does. The name fills
	 * badge_count_class_name in the badge broadcasts.
	 */
	private String getLauncherClassName() {
        Context context=getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveinfo_list=context.getPackageManager().queryIntentActivities(intent, 0);

        for(ResolveInfo info : resolveinfo_list){
            if(info.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())){
                return info.activityInfo.name;
            }
        }
        return null;
	}

	/**
	 * Fetches the store page for packageName, or for our own package when it is empty, on a worker
	 * thread and blocks on join until that thread ends. Returns "" when the connection is null or
	 * the request throws. Returns null when the page lacks the softwareVersion marker; a non-200
	 * reply leaves html empty and so also gives null. Otherwise it returns the trimmed text after
	 * the marker.
	 */
	public String getMarketVersion(String packageName) {
        // A one-element array lets the anonymous thread write a result that this method then
        // returns.
        String[] retVersion = {""};

        Thread  thread=new Thread(){
				@Override
				public void run() {
                    String appPackageName = packageName;
                    String html = "";

                    if(appPackageName.isEmpty()){
                        appPackageName = getPackageName();
                    }

                    try {
                        ptyLog.ptyDebug("getMarketVersion() url = "+(marketUrl+appPackageName));
                        String urlc = marketUrl+appPackageName;
                        
                        URL url = new URL(urlc);
                        HttpURLConnection c = (HttpURLConnection) url.openConnection();
                        if (c == null) {
                            return;
                        }

                        // Only connecting is bounded, at five seconds; no read timeout is set
                        // here.
                        c.setConnectTimeout(1000 * 5);
                        c.setUseCaches(false);
                        c.setDoOutput(false);

                        if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                            String aLine;

                            while ((aLine = in.readLine()) != null) {
                                html += aLine;
                            }
                        
                            in.close();
                        }
                        c.disconnect();
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                        return;
                    }

                    ptyLog.ptyDebug(html);

                    // the version text follows the softwareVersion marker and ends at the next tag
                    int playStorePosTmp = html.indexOf("softwareVersion\">");
                    String newVersion;

                    if(playStorePosTmp == -1) {
                        newVersion = null;
                    } else {
                        // 17 is the length of the marker softwareVersion">. For a marker at index
                        // 1000 the window runs from 1017 to 1117, and only the text before its
                        // first '<' is kept.
                        String aNewVersion = html.substring(playStorePosTmp+17, playStorePosTmp+17+100);
                        newVersion = aNewVersion.substring(0,  aNewVersion.indexOf("<")).trim();
                    }
                    
                    retVersion[0] = newVersion;
                }
        };
		
		thread.start();
		// An interrupt ends the wait early, and the method then returns whatever retVersion holds:
		// "" if the thread has not written it yet.
		try{ thread.join(); }catch (InterruptedException e){ e.printStackTrace(); }
		 
		return retVersion[0];
    }
	

	/**
	 * Looks the name up as a string resource of this package. getIdentifier yields 0 for an
	 * unknown name, and getString then throws Resources.NotFoundException.
	 */
	public String getStringResourceByName(String aString) {
	  String packageName = getPackageName();
	  int resId = getResources().getIdentifier(aString, "string", packageName);
	  return getString(resId);
	}
	
	/**
	 * Adds increaseCount to the count stored under badgeCount, passing 0 as the fallback when the
	 * key is unset, saves the sum and broadcasts it. For example, a stored 3 plus 1 saves "4" and
	 * sends badge_count 4. A negative argument lowers the count.
	 */
	public void increaseBadgeCount(int increaseCount) {	
		int currentBadgeCount=ptyUtils.getInt(ptyUtils.getConfig(this.getApplicationContext(), "badgeCount"),0);
        ptyLog.ptyDebug("increaseCount = "+increaseCount);
        ptyLog.ptyDebug("currentBadgeCount = "+currentBadgeCount);
        ptyLog.ptyDebug("newBadgeCount = "+(currentBadgeCount+increaseCount));
        ptyUtils.setConfig(this.getApplicationContext(), "badgeCount", String.valueOf(currentBadgeCount+increaseCount));

        // Launchers that listen for this action read the package, launcher class and count extras
        // to draw the icon badge.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", get().getPackageName());
        intent.putExtra("badge_count_class_name", getLauncherClassName());
        intent.putExtra("badge_count", currentBadgeCount+increaseCount);
        ptyUtils.ptyIntentDebug(intent, "");
        this.sendBroadcast(intent);
	}
	
	@Override
    public void onCreate() {
       super.onCreate();
       // Assigned first so that get() works from here on; api must also exist before api.setApiUrl
       // runs at the end.
       this.application = this;       

       appConfig = new ptyAppConfig(this.getApplicationContext());

       api=new ptyApi(this);

       // From here on, uncaught exceptions on threads without their own handler go to
       // ptyUncaughException.
       Thread.setDefaultUncaughtExceptionHandler(new ptyUncaughException());
        
       try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            // Kakao is initialised only when this meta-data key holds a non-empty string;
            // otherwise kakaoEnabled is false.
            String kakaoAppKey = metaData.getString("com.kakao.sdk.AppKey");	
            
            ptyLog.ptyDebug("getPackageName() = "+getPackageName());
            ptyLog.ptyDebug("metaData = "+metaData.toString());
            ptyLog.ptyDebug("com.kakao.sdkAppKey = "+kakaoAppKey); 
            
            
            if(kakaoAppKey!=null && !kakaoAppKey.isEmpty()) {
                KakaoSdk.init(this, kakaoAppKey);
                ptyLog.ptyDebug("kakaoSDK enabled");
                kakaoEnabled=true; 
            } else {
                ptyLog.ptyDebug("kakaoSDK disabled");
                kakaoEnabled=false; 
            }
            
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
       
       api.setApiUrl(apiUrl);

       ptyLog.ptyDebug("HashKey = "+ptyUtils.getHashKey());
    }
	
	
	/**
	 * type is not used; every push is shown through ptyActivity with the launcher icon.
	 */
	public void onReceivePushMessage(String type, String title, String content, String imageUrl, String data) {

        ptyShowNotification(ptyActivity.class, R.mipmap.ic_launcher, title, content, imageUrl, data);
	}

	/**
	 * data is parsed as JSON. A type of forceBadge or increaseBadgeCount applies count to the
	 * badge, clearBadgeCount sets it to 0, and each of these returns without posting. Any other
	 * type, or text that fails to parse, falls through to a notification that opens aClass with
	 * data in the pushData extra.
	 */
	public void ptyShowNotification(Class aClass, int resourceId, String title, String content, String imageUrl, String data) {
		
	    ptyLog.ptyDebug("ptyShowNotification. target intentClass = "+aClass.toString());
	    ptyLog.ptyDebug("ptyShowNotification. data = "+data.toString());
	    
	    try {

            JSONObject jsonObj = new JSONObject(data);

            if( jsonObj.optString("type").equals("forceBadge") ) {
                setBadgeCount(jsonObj.optInt("count"));
                return;
            }

            if( jsonObj.optString("type").equals("increaseBadgeCount") ) {
                increaseBadgeCount(jsonObj.optInt("count"));
                return;
            }

            if( jsonObj.optString("type").equals("clearBadgeCount") ) {
                setBadgeCount(0);
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Takes the seven digits at positions 5 to 11 of the millisecond clock: 1700000123456
        // gives "0012345", so the id is 12345. The value changes every 10 ms and repeats after
        // 10^8 ms, about 28 hours.
        int uniqId = Integer.parseInt((""+System.currentTimeMillis()).substring(5,12));
		ptyLog.ptyDebug("uniqId = "+uniqId);

		Intent intent = new Intent(this, aClass);
		intent.putExtra("pushData", data);
		// If aClass is already in the task, the activities above it are closed and it is brought
		// forward.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// A distinct request code per notification stops the system from matching this
		// PendingIntent to an earlier one, because extras are not compared. Each tap therefore
		// delivers its own pushData.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 
			uniqId /* Request code */, intent,
			PendingIntent.FLAG_IMMUTABLE);

		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// Notification channels exist from Android O on. This runs for every notification, and for
		// an id that already exists the system keeps that channel's behaviour settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// User-visible channel name and description shown in the system settings.
			CharSequence name = "새소식 알림";
			String description = "새소식을 알려 드립니다";
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel mChannel = new NotificationChannel("storyshareChannel2", name, importance);
			mChannel.setDescription(description);
			mChannel.enableLights(true);
			mChannel.setLightColor(Color.GREEN);
			mChannel.enableVibration(true);
			mChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			mNotificationManager.createNotificationChannel(mChannel);
			// drop the previous channel id
			mNotificationManager.deleteNotificationChannel("dortatorChannel");
		}

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel id must match the one created above for the notification to appear on
		// Android O and later.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "storyshareChannel2")
				.setSmallIcon(resourceId)
				.setContentTitle(title)
				.setContentText(content)
				.setAutoCancel(true)
				.setSound(soundUri)
				.setContentIntent(pendingIntent);

		// The notification becomes ongoing, so it cannot be swiped away, only when the config
		// value is exactly "1".
		String notificationOngoing=ptyUtils.getConfig(this,"notificationOngoing");
		ptyLog.ptyDebug("set setOngoing = "+notificationOngoing);
		if(notificationOngoing!=null && notificationOngoing.length() > 0) {
			if(notificationOngoing.equals("1")) {
				mBuilder.setOngoing(true);
			}
		}
			
		String notificationColor=ptyUtils.getConfig(this,"notificationColor");
		ptyLog.ptyDebug("set notificationColor = "+notificationColor);
		// Takes any string Color.parseColor accepts, such as #RRGGBB. An unparsable value is
		// logged, and the notification keeps its default color.
		if(notificationColor!=null && notificationColor.length() > 0) {
			try {    
				mBuilder.setColor(Color.parseColor(notificationColor)); 
			} catch (IllegalArgumentException error) { 
				ptyLog.ptyDebug("notificationColor error. cannot apply");
			}
		}

		String notificationPriority=ptyUtils.getConfig(this,"notificationPriority");
		ptyLog.ptyDebug("set notificationPriority = "+notificationPriority);
		if(notificationPriority!=null && notificationPriority.length() > 0) {
			if(notificationPriority.equals("1")) {
				// Priority is read only before Android O; from O on, the channel's high importance
				// governs.
				mBuilder.setPriority(Notification.PRIORITY_MAX);
			}
		}
		ptyLog.ptyDebug("imageUrl = "+imageUrl);
		// With an image, the bitmap fills both the large icon and an expanded picture, with
		// content as the summary. Without one, the expanded view shows the full content text.
		if(imageUrl!=null && imageUrl.length() > 0) {
			Bitmap resource=ptyUtils.getBitmapFromURL(imageUrl);
			mBuilder.setLargeIcon(resource);
			ptyLog.ptyDebug("ptyUtils.getBitmapFromURL() = resource = "+resource);

			mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
				.bigPicture(resource)
				.setSummaryText(content));
			mNotificationManager.notify(uniqId /*notification id*/, mBuilder.build());
		} else {
			NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle(mBuilder);
			notiStyle.setBigContentTitle(title);
			notiStyle.bigText(content);
			mNotificationManager.notify(uniqId /*notification id*/, notiStyle.build());
		}
        // Every posted notification raises the stored badge count by one.
        increaseBadgeCount(1);
	}
	
	/**
	 * Only stores the field; api received apiUrl once, in onCreate.
	 */
	public void setApiUrl(String apiUrl) {
		this.apiUrl=apiUrl;
	}
	
	
	/**
	 * Replaces the stored badge count outright instead of adding to it, then broadcasts it as
	 * increaseBadgeCount does.
	 */
	public void setBadgeCount(int count) {	
        ptyLog.ptyDebug("count = "+count);

        ptyUtils.setConfig(this.getApplicationContext(), "badgeCount", String.valueOf(count));
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");

        intent.putExtra("badge_count_package_name", get().getPackageName());
        intent.putExtra("badge_count_class_name", getLauncherClassName());
        intent.putExtra("badge_count", count);

        ptyUtils.ptyIntentDebug(intent, "");
        this.sendBroadcast(intent);
	}

	public void setCurrentActivity( ptyActivity aActivity ) {
        this.currentActivity=aActivity;
	}


    /**
     * Gathers the device id, package, version, install and update times, device model and SDK
     * level, plus the caller's title, type, content and message, into a Bundle and posts it to
     * errorLogUrl through api.postRaw. The callbacks are empty, so the outcome is not reported
     * back. Fields whose lookup fails are sent as empty strings.
     */
    public void sendErrorLog(String title, String type, String content, String errorMessage) {
        String androidDeviceId="";
        String androidPushToken="";
        String androidInstallTime="";
        String androidUpdateTime="";
        String androidPackageName="";
        String androidVersionName="";
        String androidDeviceModel="";
        String androidSdkInt="";
        String mobileAppType="android";

        androidDeviceId=new ptyDeviceUuidFactory(ptyApplication.get()).getDeviceUuid().toString();

        // androidPushToken
        if(api.mobileAppConfig.getInt("push_enabled") == 1) {
            androidPushToken="unKnown."+"20220823";
        }

        try {
            PackageInfo info = ptyApplication.get().getPackageManager().getPackageInfo(ptyApplication.get().getPackageName(), 0);
            androidInstallTime=new Date(info.firstInstallTime).toString();
            androidUpdateTime=new Date(info.lastUpdateTime).toString();
            androidPackageName=info.packageName;
            androidVersionName=info.versionName;
            androidDeviceModel = android.os.Build.MODEL;
            androidSdkInt = String.valueOf(android.os.Build.VERSION.SDK_INT);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("mobileAppType", mobileAppType);
        bundle.putString("androidPushToken", androidPushToken);
        bundle.putString("androidDeviceId",  androidDeviceId);
        bundle.putString("androidInstallTime",  androidInstallTime);
        bundle.putString("androidUpdateTime",  androidUpdateTime);
        bundle.putString("androidPackageName",  androidPackageName);
        bundle.putString("androidVersionName",  androidVersionName);
        bundle.putString("androidDeviceModel",  androidDeviceModel);
        bundle.putString("androidSdkInt", androidSdkInt);
        bundle.putString("AppHashKey = ", ptyUtils.getHashKey());
        bundle.putString("title", title);
        bundle.putString("type", type);
        bundle.putString("content", content);
        bundle.putString("errorMessage", errorMessage);
        bundle.putString("accessToken", "default");

        ptyApplication.get().api.postRaw(errorLogUrl, bundle, new ptyApi.OnResult() {
            @Override
            public void onSuccess(JSONObject data) {
            }
            @Override
            public void onFail(JSONObject data) {
            }
            @Override
            public void onError(JSONObject data) {
            }
        });
    }
}

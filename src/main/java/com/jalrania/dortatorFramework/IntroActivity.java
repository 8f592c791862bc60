/*
 * Runs the app's launch sequence. onCreate checks the API URL and then requests the mobile app
 * config. onMobileAppConfig stores notification settings, may redirect to another app or URL,
 * requests the push token, optionally fades in an intro image, and then starts guestSignOrLogin. A
 * successful login leads to loadUserInfo, which holds the intro for at least the configured time
 * since startTime, may show a full-screen ad, and ends in goMain. goMain sets
 * application.initialized and routes to DetailActivity, MoreActivity or MainActivity based on push
 * extras or a deep link.
 */
package com.jalrania.dortatorFramework;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jalrania.platyFramework.ptyActivity;
import com.jalrania.platyFramework.ptyApi;
import com.jalrania.platyFramework.ptyApplication;
import com.jalrania.platyFramework.ptyDeviceUuidFactory;
import com.jalrania.platyFramework.ptyUtils;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class IntroActivity extends ptyActivity {
	
	/**
	 * Set just before guestSignOrLogin in every branch of onMobileAppConfig. loadUserInfo measures
	 * elapsed time from it to decide how long the intro is still held.
	 */
	private long startTime;
	private ImageView ivBackground;
	/**
	 * Created in loadUserInfo's success path. onDestroy removes its pending message, so leaving
	 * during the intro does not open the main screen.
	 */
	Handler handler = null;
	/**
	 * Set when the intro ad is shown, so a second delivered message does not show the ad again.
	 */
	public boolean shownAdmobFullBanner = false;
	
	/**
	 * Marks the app initialized first, so any later launch's onCreate, and loadUserInfo, route
	 * straight here. The "data" extra takes priority, and "pushData" is used only when "data" is
	 * absent.
	 */
	public void goMain() {
		ptyDebug("begins");
		
		application.initialized = true;
		
		String pushData = getIntent().getStringExtra("pushData");
		String pushData2 = getIntent().getStringExtra("data");
		
		ptyDebug("pushData = " + pushData);
		ptyDebug("pushData2 = " + pushData2);
		
		if( pushData2 == null ) {
			pushData2 = pushData;
		}
		
		if( pushData2 != null ) {
			ptyDebug("pushData exists.");
			
			// 노티 끊겨서 들어왔을때.
			try {
				JSONObject obj = new JSONObject(pushData2);
				ptyDebug("obj = " + obj.toString());
				
				// getJSONObject throws when "board" is missing, which lands in the catch and falls
				// through to the deep-link and main routing below. Example:
				// {"board":{"tableName":"common","board":"notice"}} opens MoreActivity.
				JSONObject tnObj = obj.getJSONObject("board");
				
				if( tnObj.optString("tableName").equals("common") ) {
					if( tnObj.optString("board").equals("board1") || tnObj.optString("board").equals("board2") ) {
						Intent intent = new Intent(IntroActivity.this, DetailActivity.class);
						intent.putExtra("pushData", pushData2);
						startActivity(intent);
						finish();
						return;
					}
					else if( tnObj.optString("board").equals("notice") ) {
						Intent intent = new Intent(IntroActivity.this, MoreActivity.class);
						intent.putExtra("pushData", pushData2);
						startActivity(intent);
						finish();
						return;
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		Uri data = getIntent().getData();
	
		// 앱딥으로 들어왔을때.
		if( data != null && data.toString().contains("pfw://") ) {
			Intent intent = new Intent(IntroActivity.this, DetailActivity.class);
			intent.setData(data);
			startActivity(intent);
			finish();
			return;
		}
		
		
		// Default route, used when no push payload matched and no deep link applied.
		startActivity(new Intent(IntroActivity.this, MainActivity.class));
		finish();
		
		ptyDebug("finished");
	}
	
	/**
	 * An empty stored userId means there is no account yet. A guest ID is built from the device
	 * UUID and saved as both ID and password before the sign-up call is made. A stored ID skips
	 * sign-up and logs in with the saved credentials.
	 */
	protected void guestSignOrLogin() {
		ptyDebug("begins");
		
		String userId = appConfig.get("userId");
		String userPassword = appConfig.get("userPassword");
		
		// 앱설치 후 최초 사용.
		if( userId.isEmpty() ) {
			
			// 게스트 ID 만들기
			ptyDeviceUuidFactory du = new ptyDeviceUuidFactory(this);
			UUID uuid = du.getDeviceUuid();
			
			// Example: a device UUID of 123e4567-e89b-12d3-a456-426614174000 gives
			// GUEST_123e4567-e89b-12d3-a456-426614174000.
			final String finalUserId = "GUEST_"+uuid.toString();
			
			appConfig.set("userId", finalUserId);
			appConfig.set("userPassword", finalUserId);
			
			api.user.signMobileAppGuest(finalUserId, new ptyApi.OnResult() {
				
				@Override
				public void onSuccess(JSONObject json) {
					// Login is attempted after success, failure and error of guest sign-up.
					login(finalUserId, finalUserId);
				}
				
				@Override
				public void onFail(JSONObject json) {
					
					login(finalUserId, finalUserId);
					
				}
				
				@Override
				public void onError(JSONObject json) {
					login(finalUserId, finalUserId);
				}
			});
		}
		// 로그인 처리.
		else {
			ptyDebug("finished");
			
			login(userId, userPassword);
		}
	}
	
	
	
	/**
	 * Called after a successful login. On success it works out the hold time, then either calls
	 * goMain at once if initialized is already set, or schedules a message whose handler shows an
	 * ad or moves on. Fail or error shows a toast and closes the screen.
	 */
	public void loadUserInfo() {
		ptyDebug("begins");
		
		dortatorApplication.get().api.user.userItem.getUserInfo(new ptyApi.OnResult() {
			@Override
			public void onSuccess(JSONObject json) {
				// Minimum intro time in milliseconds. The config value replaces it only when it is
				// not below 500. Example: 300 keeps 500, and 2000 gives 2000.
				int k_intro_show_time = 500;
				
				if( !(api.mobileAppConfig.getInt("intro_show_time") < k_intro_show_time) ) {
					k_intro_show_time = api.mobileAppConfig.getInt("intro_show_time");
				}

				try {
					// Writes intro_force_admob into the in-memory config JSON. A JSONException
					// from putOpt is only logged.
					api.mobileAppConfig.json.putOpt("intro_force_admob", "1");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if( application.initialized ) {
					goMain();
					return;
				}
				
				handler = new Handler(){
					
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						
						// 초기화가 아직.. 안끝났네.
						ptyDebug("admob_after_intro_full = " + api.mobileAppConfig.getInt("admob_after_intro_full"));
						ptyDebug("admob_after_intro_full_adid = " + api.mobileAppConfig.get("admob_after_intro_full_adid"));
						ptyDebug("shownAdmobFullBanner = " + shownAdmobFullBanner);
						// The ad path runs only when admob_after_intro_full is 1 and an ad unit ID
						// is set; otherwise goMain runs at once. When shownAdmobFullBanner is
						// already true the handler does nothing, leaving goMain to the listener of
						// the ad already shown.
						if( api.mobileAppConfig.getInt("admob_after_intro_full") == 1 && api.mobileAppConfig.get("admob_after_intro_full_adid").length() > 0 ) {
							if( !shownAdmobFullBanner ) {
								shownAdmobFullBanner = true;
								
								// fullAdvertiseType 0 shows the AdMob full banner. Any other value
								// fetches an image URL and link URL from the server and shows a
								// custom banner, and calls goMain directly if that request fails
								// or errors. In both cases the listener passed in calls goMain.
								if( api.mobileAppConfig.getInt("fullAdvertiseType") == 0 ) {
									ptyShowAdmobFullBanner(api.mobileAppConfig.get("admob_after_intro_full_adid"), new View.OnClickListener() {

										@Override
										public void onClick(View arg0) {
											goMain();
										}
									});
								}
								else {
									api.get("/app/advertise/getFullAdvertiseUrl/", null, new ptyApi.OnResult() {

										@Override
										public void onSuccess(JSONObject json) {
											ptyDebug("json = " + json);
											
											String imageUrl = json.optString("imageUrl");
											String linkUrl = json.optString("linkUrl");

											ptyShowCustomFullBanner(
													api.mobileAppConfig.getInt("fullAdvertiseThemeType"),
													imageUrl,
													linkUrl,
													new View.OnClickListener() {

														@Override
														public void onClick(View arg0) {
															goMain();
														}
													}
											);
										}

										@Override
										public void onFail(JSONObject json) {
											goMain();
										}

										@Override
										public void onError(JSONObject json) {
											goMain();
										}
									});
								}
							}
						}
						else {
							goMain();
						}
					}
				};
				
				// The delay is whatever remains of the hold time. Example: with a 500 ms hold and
				// 200 ms elapsed since startTime, the message waits 300 ms; with 600 ms elapsed it
				// goes after 1 ms.
				long diff = System.currentTimeMillis() - startTime;
				
				ptyDebug("diff = " + diff);
				
				if( diff < k_intro_show_time ) {
					handler.sendEmptyMessageDelayed(0, k_intro_show_time - diff);	
				}
				else {
					handler.sendEmptyMessageDelayed(0, 1);	
				}
				
			}
			
			@Override
			public void onFail(JSONObject json) {
				Toast.makeText(ptyApplication.get(), "현재 접속이 불안정하여 실행 할 수 없습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
				finish();
			}
			
			@Override
			public void onError(JSONObject json) {
				Toast.makeText(ptyApplication.get(), "현재 접속이 불안정하여 실행 할 수 없습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
		
		ptyDebug("finished");
	}
	
	/**
	 * On success it loads user info. On fail it clears the stored credentials, finishes, and
	 * restarts this activity with the same intent, so the next run takes the guest sign-up path in
	 * guestSignOrLogin. On error it only finishes.
	 */
	public void login(String userId, String password) {
		ptyDebug("begins");
		
		api.user.login(userId, password, new ptyApi.OnResult() {
			
			@Override
			public void onSuccess(JSONObject json) {
				loadUserInfo();	
			}
			
			@Override
			public void onFail(JSONObject json) {
				appConfig.set("userId", "");
				appConfig.set("userPassword", "");
				
				finish();
				
				Intent intent = getIntent();
				startActivity(intent);
			}
			
			@Override
			public void onError(JSONObject json) {
				finish();
			}
		});
		
		ptyDebug("finished");
	}
	
	/**
	 * Callback for the config request made in onCreate. On success it copies the three
	 * notification settings into ptyUtils config, stops if checkRedirect started another screen,
	 * requests the push token, and then starts the login chain. Fail or error shows a toast and
	 * kills the process.
	 */
	ptyApi.OnResult onMobileAppConfig = new ptyApi.OnResult() {
		
		@Override
		public void onSuccess(JSONObject json) {
			ptyUtils.setConfig(getApplicationContext(), 
					"notificationOngoing",
					api.mobileAppConfig.get("notificationOngoing")
					);
			
			ptyUtils.setConfig(	getApplicationContext(), 
				"notificationColor", 
				api.mobileAppConfig.get("notificationColor")
				);
			
			ptyUtils.setConfig(
				getApplicationContext(), 
				"notificationPriority", 
				api.mobileAppConfig.get("notificationPriority")
				);
			
			if( checkRedirect() ) {
				return;
			}
			
			getPushToken();
			
			if( api.mobileAppConfig.get("introImageFullUrl") != null ) {
				ptyDebug("introImageFullUrl = " + api.mobileAppConfig.get("introImageFullUrl"));
			}
			
			// An intro_show_time of 0 skips the image. Otherwise the image is loaded only when
			// introImageFullUrl is longer than one character. Login starts after Picasso reports
			// either success or error, so a failed image load does not stop startup.
			if( api.mobileAppConfig.getInt("intro_show_time") == 0 ) {
				ptyDebug("picasso not loading");
				
				startTime = System.currentTimeMillis();
				guestSignOrLogin();
			}
			else {
				if( api.mobileAppConfig.get("introImageFullUrl").length() > 1 ) {
					ptyDebug("picasso loading url = " + api.mobileAppConfig.get("introImageFullUrl"));
					
					Picasso.get()
					.load(api.mobileAppConfig.get("introImageFullUrl"))
					.fit()
					.into(ivBackground,
							new com.squareup.picasso.Callback() {
						
								@Override
								public void onSuccess() {
									ptyDebug("");
									
									// The view was set to alpha 0 in onCreate; this fades it in
									// over 500 ms while login proceeds.
									ivBackground.animate().setDuration(500).alpha(1).start();
									
									startTime = System.currentTimeMillis();
									
									guestSignOrLogin();
								}
								
								@Override
								public void onError(Exception e) {
									ptyDebug("picasso onError. e = " + e.toString());
									
									startTime = System.currentTimeMillis();
									
									guestSignOrLogin();
								}
							});
				}
				else {
					ptyDebug("picasso not loading");
					
					startTime = System.currentTimeMillis();
					
					guestSignOrLogin();
				}
			}
		}
		
		@Override
		public void onFail(JSONObject json) {
			Toast.makeText(ptyApplication.get(), "현재 접속이 불안정하여 실행 할 수 없습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
			
			// 앱 종료.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
		@Override
		public void onError(JSONObject json) {
			Toast.makeText(ptyApplication.get(), "현재 접속이 불안정하여 실행 할 수 없습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
			
			// 앱 종료.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};
	
	// 리다이렉트.
	public boolean checkRedirect() {
		// Returns false without redirecting when the config is not loaded yet. redirectAndroidApp
		// is checked before redirectUrl. Each redirect finishes this activity and returns true, so
		// callers stop their own routing.
		if( api == null || api.mobileAppConfig == null || api.mobileAppConfig.json == null ) {
			ptyDebug("checkRedirect() api.mobileAppConfig is not initialized. passed");
			return false;
		}
		
		ptyDebug("checkRedirect() redirectAndroidApp = " + api.mobileAppConfig.get("redirectAndroidApp"));
		ptyDebug("checkRedirect() redirectUrl = " + api.mobileAppConfig.get("redirectUrl"));
		
		// 앱으로 리다이렉트
		if( api.mobileAppConfig.get("redirectAndroidApp") != null && api.mobileAppConfig.get("redirectAndroidApp").length() > 0 ) {
			Intent intent = getPackageManager().getLaunchIntentForPackage(api.mobileAppConfig.get("redirectAndroidApp"));
			
			ptyDebug("checkRedirect() redirectAndroidApp's intent = " + intent);
			
			// 리다이렉트할 앱이 있다면...
			if( intent != null ) {
				ptyDebug("checkRedirect() open redirectAndroidApp's application");
				
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
				return true;
			}
			else {
				String url = "market://details?id="+api.mobileAppConfig.get("redirectAndroidApp");
				
				ptyDebug("checkRedirect() open redirectAndroidApp's market = " + url);
				
				intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse(url));
				startActivity(intent);
				finish();
				return true;
			}
		}
		else if( api.mobileAppConfig.get("redirectUrl") != null && api.mobileAppConfig.get("redirectUrl").length() > 0 ) {
			// 웹으로 리다이렉트
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(api.mobileAppConfig.get("redirectUrl")));
			startActivity(intent);
			finish();
			return true;
		}
		

		
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if( !api.apiUrl.contains("https://") ) {
			ptyShowToast("보안 인증서 미적용 앱입니다");
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}

		// A set initialized flag means an earlier launch already completed the intro chain. Only
		// the redirect check and routing run here, and no layout is inflated.
		if( application.initialized) {
			if( checkRedirect() ) {
				return;
			}
			goMain();
			return;
		}
		
		ptySetStatusBarColor("#FF000000");
		setContentView(R.layout.activity_intro);
		ivBackground = (ImageView) findViewById(R.id.ivBackground);
		// Stays hidden until the intro image has loaded and the Picasso success callback fades it
		// in.
		ivBackground.setAlpha(0.0f);
		
		api.getMobileAppConfig(onMobileAppConfig);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 최소 인트로 시간 중에 나간 경우 메인으로 이동하지 않는다.
		if( handler != null ) handler.removeMessages(0);
	}
	
	/**
	 * Fetches the FCM token asynchronously and stores it both in ptyUtils config and in appConfig.
	 * It sends the token to the server as androidPushToken only if the user is logged in when the
	 * token arrives; since this is called before login starts, that depends on timing.
	 */
	void getPushToken() {
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    // Task failed
                    return;
                }
                
                // Get new FCM registration token
                final String token = task.getResult();
              
                ptyDebug("푸시 token = " + token);
                
                ptyUtils.setConfig(ptyApplication.get(), "pushToken", token);
                
                application.appConfig.set("pushToken", token);
                
                if( application.api.user.isLoggedIn() ) {
                	application.api.user.userItem.updateAppConfig("androidPushToken", token, new ptyApi.OnResult() {
    					
    					@Override
    					public void onSuccess(JSONObject json) {
    						ptyDebug("pushToken update success = " + json.toString());	
    					}
    					
    					@Override
    					public void onFail(JSONObject json) {
    						
    					}
    					
    					@Override
    					public void onError(JSONObject json) {
    						
    					}
    				});
                }

            }
        });
	}
	
}

/*
 * Reports uncaught exceptions before the process dies. The constructor keeps whichever handler is
 * the default at that moment. uncaughtException turns the stack trace into a string and posts it,
 * with app and device details, from a background AsyncTask. It waits up to ten seconds, then hands
 * the exception to the kept handler and exits with status 2. The kept handler refers to the
 * previous one only if the instance is created before it is installed as the default.
 */
package com.jalrania.platyFramework;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Date;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class ptyUncaughException implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultUEH;

	/**
	 * Public and static, so it can be changed at runtime; setting it to null skips the network
	 * report but still runs the default handler.
	 */
	public static String uncaugherUrl = "https://apps.example/apps/ptyuncaugher/api/register/";

	public ptyUncaughException() {
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		final String timestamp = String.valueOf(Calendar.getInstance()
				.getTimeInMillis());
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		// The trace is captured into an immutable string before the task starts, so the background
		// thread only reads a finished value.
		final String stacktrace = result.toString();
		printWriter.close();

		if (uncaugherUrl != null) {
			AsyncTask<Void, Void, Void> uncaughtPush = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					sendToServer(stacktrace);
					return null;
				}
			};
			// Waits for the report to be sent (for at most ten seconds), because the process ends
			// right after this.
			try {
				// get blocks the crashing thread. A timeout, an interruption or an error thrown in
				// the task is caught here, so the chain to the default handler still runs.
				uncaughtPush.execute().get(10, TimeUnit.SECONDS);
			} catch (Exception sendError) {
				sendError.printStackTrace();
			}
		}

		defaultUEH.uncaughtException(t, e);
		// Ends the process even if the default handler returns normally.
		System.exit(2);
	}

	private void sendToServer(final String callStack) {
		String installTime = "";
		String updateTime = "";
		String packageName = "";
		String versionName = "";
		String deviceModel = "";
		String sdkInt = "";
		Bundle b = new Bundle();
		ptyDeviceUuidFactory deviceFactory = new ptyDeviceUuidFactory(ptyApplication.get());
		// The device id comes from ptyDeviceUuidFactory, not from the package info, so it is
		// filled even when the lookup below fails.
		String deviceId = deviceFactory.getDeviceUuid().toString();

		PackageInfo packageInfo = null;
		try {
			// Model and SDK level are set inside this try too. On NameNotFoundException all six
			// fields stay as empty strings.
			packageInfo = ptyApplication.get().getPackageManager().getPackageInfo(ptyApplication.get().getPackageName(), 0);
			// java.sql.Date.toString prints only yyyy-mm-dd, so the time of day of install and
			// update is dropped.
			installTime = new Date(packageInfo.firstInstallTime).toString();
			updateTime = new Date(packageInfo.lastUpdateTime).toString();
			packageName = packageInfo.packageName;
			versionName = packageInfo.versionName;
			deviceModel = Build.MODEL;
			sdkInt = String.valueOf(Build.VERSION.SDK_INT);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		b.putString("appType", "android");
		// The project name joins a fixed prefix with the app's hash key, so builds signed
		// differently report under different project names.
		b.putString("project", "dortator_" + ptyUtils.getHashKey());
		b.putString("deviceId", deviceId);
		b.putString("appUserId", ptyApplication.get().appConfig.get("userId"));
		b.putString("installTime", installTime);
		b.putString("updateTime", updateTime);
		b.putString("packageName", packageName);
		b.putString("versionName", versionName);
		b.putString("deviceModel", deviceModel);
		b.putString("sdkInt", sdkInt);
		b.putString("callStack", callStack);
		b.putString("pushToken", ptyApplication.get().appConfig.get("pushToken"));

		Log.d("platyFramework", "sendToServer");
		// only the keys are logged, values such as the push token stay out of the log
		Log.d("platyFramework", b.keySet().toString());

		HttpClient.getInstance(ptyApplication.get()).getPost(uncaugherUrl, b);
	}

}

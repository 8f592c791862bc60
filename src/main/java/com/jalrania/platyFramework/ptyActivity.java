/*
 * Gives every screen of the app one set of helpers. At construction it takes the shared api,
 * appConfig and application from ptyApplication, and it offers toasts, alert and confirm dialogs,
 * keyboard hiding, the status bar colour, the notification permission request, interstitial and
 * custom full-screen ads, and picking an image from the gallery. The activity registers itself as
 * the application's current activity in its constructor and again in onResume, and that is what
 * the static getActivity returns. Gallery picking has two parts: ptySetToAttachImage stores the
 * views and the callback in fields and starts the picker, and onActivityResult reads them when the
 * result comes back.
 */
package com.jalrania.platyFramework;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.InputStream;

/**
 * Base activity of the framework. It becomes the application's current activity when it is
 * created and whenever it comes to the front, and offers the
 * framework's dialogs, toasts, status bar colour, full-screen ads and gallery image picking.
 */
public class ptyActivity extends AppCompatActivity {
    /**
     * These request codes let the result callbacks tell these requests apart from a subclass's own
     * requests.
     */
    private static final int REQUEST_ATTACH_IMAGE = 7301;
    private static final int REQUEST_PUSH_PERMISSION = 7302;
    /**
     * Two hours in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000.
     */
    private static final long COUPANG_INTERVAL_MS = 2 * 60 * 60 * 1000L;

    public ptyApi api;
    public ptyAppConfig appConfig;
    public ptyApplication application;
    public String statusBarColor;
    /**
     * 0 means no layout, and onCreate then leaves the content view to the subclass.
     */
    protected int contentViewId = 0;

    /**
     * Set by ptySetToAttachImage and read in onActivityResult; only one pick can be pending,
     * because a second call overwrites these fields.
     */
    private ImageView attachTrigger, attachTarget;
    private OnAttachImageSuccess onAttachImageSuccess;

    public interface OnAttachImageSuccess {
        void onSuccess(View v, Bitmap realImage, Bitmap showImage);
    }

    public ptyActivity() {
        // The application must already exist when an activity is constructed, because its api and
        // config are copied here.
        application = ptyApplication.get();
        api = application.api;
        appConfig = application.appConfig;
        application.setCurrentActivity(this);
    }

    /** The application's current activity. */
    public static ptyActivity getActivity() {
        return ptyApplication.get().getCurrentActivity();
    }

    /** The layout that onCreate shows; set it in the subclass constructor. */
    public void ptySetContentViewId(int contentViewId) {
        this.contentViewId = contentViewId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (contentViewId != 0) setContentView(contentViewId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the front makes this activity current again after another activity took
        // that place.
        application.setCurrentActivity(this);
    }

    public void ptyDebug(String msg) {
        // Nothing is logged unless the application's showDebug flag is on.
        if (!application.showDebug) return;
        Log.d("platyFramework", "(ptyActivity) " + getClass().getSimpleName() + "::"
                + Thread.currentThread().getStackTrace()[3].getMethodName() + "() " + msg);
    }

    public void ptyShowToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void ptyShowDialog(String message) {
        ptyAlertDialog.showAlertDialog(this, message);
    }

    /** onClickListener runs when the dialog closes. */
    public void ptyShowDialog(String message, View.OnClickListener onClickListener) {
        ptyAlertDialog.showAlertDialog(this, message, onClickListener);
    }

    public void ptyShowConfirmDialog(String title, String message, String positive,
                                     View.OnClickListener onPositiveClick, View.OnClickListener onNegativeClick) {
        // The negative label falls back to a fixed text, and no handler is given for closing
        // without a button.
        ptyShowConfirmDialog(title, message, positive, "취소", onPositiveClick, onNegativeClick, null);
    }

    /** onNeutralClick runs when the dialog is closed without a button. */
    public void ptyShowConfirmDialog(String title, String message, String positive, String negative,
                                     final View.OnClickListener onPositiveClick, final View.OnClickListener onNegativeClick,
                                     final View.OnClickListener onNeutralClick) {
        ptyAlertDialog.showAlertDialog(this, title, message, positive, negative, "", new ptyAlertDialog.OnAlertDialogInterface2() {
            @Override
            public void onClick(ptyAlertDialog alertDialog, int result) {
                // Result 0 is the positive button, 1 the negative button, and any other value a
                // close without a button. The clicked button is passed as the view, or null in the
                // third case.
                View.OnClickListener listener = result == 0 ? onPositiveClick : result == 1 ? onNegativeClick : onNeutralClick;
                if (listener != null) listener.onClick(result == 0 ? alertDialog.btn1 : result == 1 ? alertDialog.btn2 : null);
            }
        });
    }

    public void ptyHideKeyboard() {
        View focused = getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from.
        if (focused == null) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    public void ptySetStatusBarColor(String color) {
        statusBarColor = color;
        // The string is stored before parsing, so it stays even when Color.parseColor rejects it
        // with an IllegalArgumentException; forms such as #RRGGBB are accepted.
        getWindow().setStatusBarColor(Color.parseColor(color));
    }

    /** True when no Coupang close time is stored or two hours have passed since it. */
    public boolean isCoupangTwoHoursPassed(Context context) {
        String saved = ptyUtils.getConfig(context, "coupangCloseTime");
        // An empty stored value means the close time was never saved. Example: a value saved three
        // hours ago gives 10,800,000 ≥ 7,200,000, so the result is true.
        return saved.isEmpty() || System.currentTimeMillis() - Long.parseLong(saved) >= COUPANG_INTERVAL_MS;
    }

    public void saveCoupangCurrentTime(Context context) {
        ptyUtils.setConfig(context, "coupangCloseTime", String.valueOf(System.currentTimeMillis()));
    }

    public void askPushNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices are never
        // asked; the answer comes back with REQUEST_PUSH_PERMISSION as its request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_PUSH_PERMISSION);
        }
    }

    /** An interstitial ad of that unit; onClose runs when it is closed or when none can be shown. */
    public void ptyShowAdmobFullBanner(String adUnitId, final View.OnClickListener onClose) {
        final InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The ad is shown as soon as it has loaded, so callers have no separate show step.
                interstitialAd.show();
            }

            @Override
            public void onAdClosed() {
                // onClose must not be null, because both a close and a failed load call it, with
                // no view.
                onClose.onClick(null);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                ptyDebug("onAdFailedToLoad = " + errorCode);
                onClose.onClick(null);
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * A full-screen image ad: a tap on the image opens linkUrl, the close button ends it and
     * onClose runs. Theme type 0 shows it on black, any other on white.
     */
    public void ptyShowCustomFullBanner(int themeType, String imageUrl, final String linkUrl, final View.OnClickListener onClose) {
        // Theme_NoTitleBar_Fullscreen makes the dialog cover the whole screen with no title.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(themeType == 0 ? Color.BLACK : Color.WHITE);

        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // When no app can open the link, the exception is only logged and the ad stays
                    // open.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)));
                } catch (ActivityNotFoundException e) {
                    ptyDebug("no app opens " + linkUrl);
                }
            }
        });
        layout.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Button close = new Button(this);
        close.setText("닫기");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The close button sits over the image in the top end corner.
        layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        dialog.setContentView(layout);
        // onClose runs on every dismissal, whether by the button or by the back key, and once for
        // each dismissal.
        dialog.setOnDismissListener(d -> onClose.onClick(null));
        dialog.show();
        // The image loads after the dialog is shown, so the black or white background is visible
        // until it arrives.
        Glide.with(this).load(imageUrl).into(image);
    }

    /**
     * Lets the user pick an image from the gallery; the picked image is shown in target and handed
     * to the callback with trigger.
     */
    public void ptySetToAttachImage(ImageView trigger, ImageView target, OnAttachImageSuccess onSuccess) {
        attachTrigger = trigger;
        attachTarget = target;
        onAttachImageSuccess = onSuccess;
        startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_ATTACH_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, a cancelled pick and a result without a URI are all ignored, and the
        // stored callback is not called.
        if (requestCode != REQUEST_ATTACH_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) return;

        Bitmap image;
        // try-with-resources closes the stream even when decoding throws; a failure to open or
        // read is only logged.
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            image = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            ptyDebug("attach image failed: " + e);
            return;
        }
        // decodeStream returns null for data it cannot decode as an image, and the pick then ends
        // without a callback.
        if (image == null) return;
        attachTarget.setImageBitmap(image);
        // The same full-size bitmap is passed as both the real image and the shown image.
        if (onAttachImageSuccess != null) onAttachImageSuccess.onSuccess(attachTrigger, image, image);
    }
}

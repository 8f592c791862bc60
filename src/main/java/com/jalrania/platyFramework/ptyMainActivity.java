/*
 * Base activity that finds the top bar, bottom menu, side drawer and fragment container of its
 * fixed main layout, and routes each found view's click to an overridable hook method. Fragment
 * navigation runs through FragNavController: subclasses must supply the root fragment, and
 * top-left and top-right clicks are passed on to the current fragment. ptyBack decides what a back
 * press does, in order: close the drawer, then undo the dim state, then pop the fragment stack,
 * and only then use the default behavior. ptyToggleDimMenu keeps the colors it replaces in fields
 * so that its next call can restore them. showFirstCoupangReward shows a dialog with a full-screen
 * HTML ad whose close button unlocks after a countdown.
 */
package com.jalrania.platyFramework;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.sql.Date;

/**
 * Implements both FragNavController listeners itself; onCreate registers this instance as each of
 * them when it builds the navigation controller.
 */
public class ptyMainActivity extends ptyActivity implements FragNavController.TransactionListener, FragNavController.RootFragmentListener {

    /**
     * Taken when dimming starts and read back when it ends. ptyBack also reuses the three stored
     * views to undo a dim, so they must come from the most recent ptyToggleDimMenu call.
     */
    int toggleDim_beforeLayoutTopColor, toggleDim_beforeFragmentLayoutColor;
    String toggleDim_beforeStatusBarColor;
    View toggleDim_mainView, toggleDim_fragmentView, toggleDim_dimmView;
    /**
     * Chooses which branch ptyToggleDimMenu takes, and makes ptyBack undo the dim instead of
     * navigating.
     */
    boolean toggleDim_dimmed = false;
    /**
     * Typed as plain View because only click listeners are attached. Each stays null when the
     * layout has no view with the matching id.
     */
    public View btnBottomMenu1 = null, btnBottomMenu2 = null, btnBottomMenu3 = null, btnBottomMenu4 = null, btnBottomMenu5 = null;
    public DrawerLayout ptyDrawer = null;
    public NavigationView navigationView;
    public ImageView ptyImgTopLeft = null, ptyImgTopRight = null, ptyImgTopTitle = null;
    public LinearLayout ptyLayoutBottom = null, ptyLayoutMenu1 = null, ptyLayoutMenu2 = null, ptyLayoutMenu3 = null, ptyLayoutMenu4 = null, ptyLayoutMenu5 = null, ptyLayoutTop = null;
    private LinearLayout layoutLogout = null;
    public RelativeLayout ptyLayoutTopCenter = null, ptyLayoutTopLeft = null, ptyLayoutTopRight = null;
    public TextView  ptyTxtTopLeft = null, ptyTxtTopRight = null, ptyTxtTopTitle = null;

    /**
     * Stays null when the layout has no mainFragment container, so every user of it checks for
     * null first.
     */
    public FragNavController ptyFragmentManager;
    public Fragment fragment;

    /**
     * Records the layout id in the constructor, so it is set before onCreate runs. The lookups in
     * onCreate come after super.onCreate and expect the views of that layout to be in place by
     * then.
     */
    public ptyMainActivity() {
        ptySetContentViewId(R.layout.pty_activity_main);
    }

    /**
     * Always throws, so any subclass that has a fragment container must override it. The builder
     * in onCreate is passed 1 as the root count, so the index asked for is 0.
     */
    @Override
    public Fragment getRootFragment(int index) {
        throw new IllegalStateException("[platyFramework] getRootFragment를 Override 하십시오. Need to send an index that we know");
    }

    /**
     * Returns false when the layout has no drawer, instead of failing.
     */
    public boolean isShownMenu() {
        return (ptyDrawer != null && ptyDrawer.isDrawerOpen(Gravity.START));
    }

    /**
     * Sends the system back press through ptyBack so the drawer, dim and fragment-stack checks run
     * before the default handling.
     */
    @Override
    public void onBackPressed() {
        ptyBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ptyDebug("begins");

        super.onCreate(savedInstanceState);

        navigationView = findViewById(R.id.nav_view);

        // The navigation view is forced visible whenever the layout contains one.
        if (navigationView != null)
            navigationView.setVisibility(View.VISIBLE);

        ptyLayoutTop = findViewById(R.id.layoutTop);
        ptyLayoutBottom = findViewById(R.id.layoutBottom);
        // Each view lookup below can return null when a layout leaves that view out. A listener is
        // attached only when the view exists, and each listener only calls the matching empty
        // ptyOn...Clicked hook that subclasses override.
        ptyLayoutMenu1 = findViewById(R.id.layoutMenu1);
        if (ptyLayoutMenu1 != null)
            ptyLayoutMenu1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ptyOnLayoutMenu1Clicked(v);
                }
            });

        ptyLayoutMenu2 = findViewById(R.id.layoutMenu2);
        if (ptyLayoutMenu2 != null)
            ptyLayoutMenu2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ptyOnLayoutMenu2Clicked(v);
                }
            });

        ptyLayoutMenu3 = findViewById(R.id.layoutMenu3);
        if (ptyLayoutMenu3 != null)
            ptyLayoutMenu3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ptyOnLayoutMenu3Clicked(v);
                }
            });

        ptyLayoutMenu4 = findViewById(R.id.layoutMenu4);
        if (ptyLayoutMenu4 != null)
            ptyLayoutMenu4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ptyOnLayoutMenu4Clicked(v);
                }
            });

        ptyLayoutMenu5 = findViewById(R.id.layoutMenu5);
        if (ptyLayoutMenu5 != null)
            ptyLayoutMenu5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ptyOnLayoutMenu5Clicked(v);
                }
            });

        ptyLayoutTopLeft = findViewById(R.id.layoutTopLeft);
        if (ptyLayoutTopLeft != null)
            ptyLayoutTopLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ptyOnLayoutTopLeftClicked(v);
                }
            });

        // Image and text views carry no listeners; clicks are handled by the surrounding
        // layoutTopLeft container.
        ptyImgTopLeft = findViewById(R.id.imgTopLeft);
        ptyTxtTopLeft = findViewById(R.id.txtTopLeft);

        ptyLayoutTopRight = findViewById(R.id.layoutTopRight);
        if (ptyLayoutTopRight != null)
            ptyLayoutTopRight.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ptyOnLayoutTopRightClicked(v);
                }
            });
        ptyImgTopRight = findViewById(R.id.imgTopRight);
        ptyTxtTopRight = findViewById(R.id.txtTopRight);
        ptyTxtTopTitle = findViewById(R.id.tvTitle);
        ptyImgTopTitle = findViewById(R.id.ivTitle);

        btnBottomMenu1 = findViewById(R.id.btnBottomMenu1);
        if (btnBottomMenu1 != null)
            btnBottomMenu1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ptyOnBottomMenu1Clicked(v);
                }
            });
        btnBottomMenu2 = findViewById(R.id.btnBottomMenu2);
        if (btnBottomMenu2 != null)
            btnBottomMenu2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ptyOnBottomMenu2Clicked(v);
                }
            });
        btnBottomMenu3 = findViewById(R.id.btnBottomMenu3);
        if (btnBottomMenu3 != null)
            btnBottomMenu3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ptyOnBottomMenu3Clicked(v);
                }
            });
        btnBottomMenu4 = findViewById(R.id.btnBottomMenu4);
        if (btnBottomMenu4 != null)
            btnBottomMenu4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ptyOnBottomMenu4Clicked(v);
                }
            });
        btnBottomMenu5 = findViewById(R.id.btnBottomMenu5);
        if (btnBottomMenu5 != null)
            btnBottomMenu5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ptyOnBottomMenu5Clicked(v);
                }
            });

        layoutLogout = findViewById(R.id.layoutLogout);
        if (layoutLogout != null)
            layoutLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ptyOnLayoutLogoutClicked(v);
                }
            });


        // The navigation controller is built only when the container exists. savedInstanceState is
        // passed so the controller can bring back its fragment stack after the activity is
        // recreated.
        if (findViewById(R.id.mainFragment) != null) {
            ptyFragmentManager = FragNavController.newBuilder(savedInstanceState, getSupportFragmentManager(), R.id.mainFragment)
                    .transactionListener(this) // new listener to track tab and fragment interactions in case you need to update your UI
                    .rootFragmentListener(this, 1) // setup the fragments
                    .defaultTransactionOptions(FragNavTransactionOptions.newBuilder().transition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).build()) // default fade transition for fragments
                    .build();
        }

        // The view with id pty_activity_main is used as the drawer, so in any layout that has it,
        // that view must be a DrawerLayout.
        View wrapper = findViewById(R.id.pty_activity_main);
        if (wrapper != null) {
            ptyDrawer = findViewById(R.id.pty_activity_main);
        } else {
            ptyDrawer = null;
        }

        // App 정보 가져오기
        PackageInfo packageInfo = null;
        try {
            // Reads this app's own package record. The times are epoch milliseconds wrapped in
            // java.sql.Date, whose toString prints only the date part in yyyy-mm-dd form.
            packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);

            Date installTime = new Date(packageInfo.firstInstallTime); // 최초 설치 시간
            Date updateTime = new Date(packageInfo.lastUpdateTime); // 최종 업뎃 시간
            ptyDebug("packageName info = " + packageInfo.packageName);
            ptyDebug("versionName info = " + packageInfo.versionName);
            ptyDebug("versionCode info = " + packageInfo.versionCode);
            ptyDebug("installTime info = " + installTime.toString());
            ptyDebug("updateTime info = " + updateTime.toString());

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 버전명
        String version = packageInfo.versionName;

        // 어플 이름 가져오기
        CharSequence appName = this.getApplicationInfo().loadLabel(this.getPackageManager());
        // loadLabel returns the app label as the package manager shows it, which may come from a
        // resource instead of a literal string.
        ptyDebug("applicationLabel = " + appName.toString());
        // 안드로이드 SDK 버전
        ptyDebug("SDK_INT = " + Build.VERSION.SDK_INT);

        ptyDebug("finished");
    }

    @Override
    public void onFragmentTransaction(Fragment fragment, FragNavController.TransactionType transactionType) {
        ptyDebug("begins");

        // Shows the action bar's up arrow only when the current fragment is not a root. For
        // example, after one push onto the root the arrow appears, and popping back hides it.
        if (getSupportActionBar() != null && ptyFragmentManager != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(!ptyFragmentManager.isRootFragment());
        }

        ptyDebug("finished");
    }

    @Override
    public void onTabTransaction(Fragment fragment, int index) {
        ptyDebug("begins");

        // Same rule as onFragmentTransaction, applied after a tab switch.
        if (getSupportActionBar() != null && ptyFragmentManager != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(!ptyFragmentManager.isRootFragment());
        }

        ptyDebug("finished");
    }

    /**
     * The keyboard is hidden before anything else, so a back press that only closes the drawer
     * still dismisses it.
     */
    public void ptyBack() {
        ptyDebug("begins");

        ptyHideKeyboard();

        // The drawer takes priority: a back press with the drawer open only closes it.
        if (ptyDrawer != null && ptyDrawer.isDrawerOpen(Gravity.START)) {
            ptyDrawer.closeDrawer(Gravity.START);
        } else if (toggleDim_dimmed) {
            // Calls the toggle again with the views stored by the last dim so the restore branch
            // runs. The early return skips the closing debug line.
            ptyToggleDimMenu(toggleDim_fragmentView, toggleDim_mainView, toggleDim_dimmView);
            return;
        } else {

            if (ptyFragmentManager != null) {
                // A stack of size 2 or more is popped. Size 1 means the root is showing, so the
                // default back behavior runs instead.
                if (ptyFragmentManager.getCurrentStack().size() > 1) {
                    ptyFragmentManager.popFragment();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }

        }

        ptyDebug("finished");
    }

    /**
     * Returns the activity so calls can be chained, such as ptyHideBottom().ptyShowTop().
     */
    public ptyMainActivity ptyHideBottom() {
        if( ptyLayoutBottom != null )
            ptyLayoutBottom.setVisibility(View.GONE);

        return this;
    }

    public void ptyHideMenu() {
        if( ptyDrawer != null )
            ptyDrawer.closeDrawer(Gravity.START);
    }

    /**
     * Unlike ptyHideBottom, this does not check for null, so any layout that uses it must contain
     * layoutTop.
     */
    public ptyMainActivity ptyHideTop() {
        ptyLayoutTop.setVisibility(View.GONE);
        return this;
    }

    public void ptyOnBottomMenu1Clicked(View v) {
    }

    public void ptyOnBottomMenu2Clicked(View v) {
    }

    public void ptyOnBottomMenu3Clicked(View v) {
    }

    public void ptyOnBottomMenu4Clicked(View v) {
    }

    public void ptyOnBottomMenu5Clicked(View v) {
    }

    public void ptyOnLayoutLogoutClicked(View v) {
    }

    public void ptyOnLayoutMenu1Clicked(View v) {
    }

    public void ptyOnLayoutMenu2Clicked(View v) {
    }

    public void ptyOnLayoutMenu3Clicked(View v) {
    }

    public void ptyOnLayoutMenu4Clicked(View v) {
    }

    public void ptyOnLayoutMenu5Clicked(View v) {
    }

    /**
     * The current fragment is cast to ptyFragment, so every fragment pushed through
     * ptyFragmentManager must extend it for this click to be forwarded.
     */
    public void ptyOnLayoutTopLeftClicked(View v) {
        if (ptyFragmentManager != null)
            ((ptyFragment) ptyFragmentManager.getCurrentFrag()).ptyFrameOnLayoutTopLeftClicked(v);
    }

    public void ptyOnLayoutTopRightClicked(View v) {
        if (ptyFragmentManager != null)
            ((ptyFragment) ptyFragmentManager.getCurrentFrag()).ptyFrameOnLayoutTopRightClicked(v);
    }

    /**
     * Counts title taps across calls. Every listener set by ptySetTopTitle(String) shares this
     * counter, and it is reset only when it triggers.
     */
    private int titleClickCount = 0;

    /**
     * Both children are hidden first, and then only the ones given are shown. ("Back", 0) shows
     * the text alone; (null, 0) hides both but leaves the top bar and container as they were. The
     * top bar and left container are forced visible whenever either argument is given.
     */
    public void ptySetTopLeft(String text, int resourceId) {
        ptyTxtTopLeft.setVisibility(View.GONE);
        ptyImgTopLeft.setVisibility(View.GONE);

        if (resourceId != 0 || text != null) {
            ptyLayoutTop.setVisibility(View.VISIBLE);
            ptyLayoutTopLeft.setVisibility(View.VISIBLE);
        }

        if (text != null) {
            ptyTxtTopLeft.setVisibility(View.VISIBLE);
            ptyTxtTopLeft.setText(text);
        }

        if (resourceId != 0) {
            ptyImgTopLeft.setVisibility(View.VISIBLE);
            ptyImgTopLeft.setImageResource(resourceId);
        }
    }

    /**
     * Mirrors ptySetTopLeft for the right side, including the hide-first reset.
     */
    public void ptySetTopRight(String text, int resourceId) {
        ptyTxtTopRight.setVisibility(View.GONE);
        ptyImgTopRight.setVisibility(View.GONE);

        if (resourceId != 0 || text != null) {
            ptyLayoutTop.setVisibility(View.VISIBLE);
            ptyLayoutTopRight.setVisibility(View.VISIBLE);
        }

        if (text != null) {
            ptyTxtTopRight.setVisibility(View.VISIBLE);
            ptyTxtTopRight.setText(text);
        }

        if (resourceId != 0) {
            ptyImgTopRight.setImageResource(resourceId);
            ptyImgTopRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each call replaces the click listener, but titleClickCount lives on the activity, so taps
     * made before a title change still count.
     */
    public TextView ptySetTopTitle(String title) {
        ptyTxtTopTitle.setText(title);
        if (ptyImgTopTitle != null)
            ptyImgTopTitle.setVisibility(View.INVISIBLE);
        ptyTxtTopTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleClickCount++;
                ptyDebug("titleClickCount++ = " + titleClickCount);
                // Triggers on the tenth tap, because the count must go past 9. It then resets to
                // 0, so another ten taps send the report again.
                if (titleClickCount > 9) {

                    titleClickCount = 0;

                    final Bundle deviceInfo = new Bundle();
                    // The device id comes from ptyDeviceUuidFactory using the application context,
                    // so it does not depend on this activity instance.
                    ptyDeviceUuidFactory uuidFactory = new ptyDeviceUuidFactory(ptyApplication.get());
                    String deviceId = uuidFactory.getDeviceUuid().toString();
                    String sdkInt = "";
                    String deviceModel = "";
                    String installTime = "";
                    String updateTime = "";
                    String packageName = "";
                    String versionName = "";

                    // App 정보 가져오기
                    PackageInfo packageInfo = null;
                    // Each value keeps its empty-string default if the package lookup throws. That
                    // includes deviceModel and sdkInt, because they are assigned inside the same
                    // try.
                    try {
                        packageInfo = ptyApplication.get().getPackageManager().getPackageInfo(ptyApplication.get().getPackageName(), 0);

                        installTime = new Date(packageInfo.firstInstallTime).toString(); // 최초 설치 시간
                        updateTime = new Date(packageInfo.lastUpdateTime).toString(); // 최종 업뎃 시간
                        packageName = packageInfo.packageName;
                        versionName = packageInfo.versionName;

                        deviceModel = Build.MODEL;
                        sdkInt = String.valueOf(Build.VERSION.SDK_INT);

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // Keys sent with the report. The user id and push token are read from
                    // appConfig at tap time, so they reflect the values current at that moment.
                    deviceInfo.putString("appType", "android");
                    deviceInfo.putString("deviceId", deviceId);
                    deviceInfo.putString("appUserId", ptyApplication.get().appConfig.get("userId"));
                    deviceInfo.putString("installTime", installTime);
                    deviceInfo.putString("updateTime", updateTime);
                    deviceInfo.putString("packageName", packageName);
                    deviceInfo.putString("versionName", versionName);
                    deviceInfo.putString("deviceModel", deviceModel);
                    deviceInfo.putString("sdkInt", sdkInt);
                    deviceInfo.putString("callStack", "forCheckingDeviceInfo");
                    deviceInfo.putString("pushToken", ptyApplication.get().appConfig.get("pushToken"));

                    // The POST runs on a background thread through AsyncTask, so the network call
                    // stays off the main thread. deviceInfo is final so the task can capture it.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(final Void... params) {
                            HttpClient.getInstance(ptyApplication.get()).getPost(ptyUncaughException.uncaugherUrl, deviceInfo);
                            return null;
                        }
                    }.execute();
                    // The toast appears immediately after the task starts; it does not wait for
                    // the POST to finish or depend on its result.
                    ptyShowToast("Thanks");
                } // if (titleClickCount > 9)
            } // onClick
        });
        return ptyTxtTopTitle;
    }

    /**
     * Hides the text title and shows the image instead. The returned ImageView is null when the
     * layout has no ivTitle.
     */
    public ImageView ptySetTopTitle(int resourceId) {
        ptyTxtTopTitle.setVisibility(View.INVISIBLE);
        if (ptyImgTopTitle != null) {
            ptyImgTopTitle.setVisibility(View.VISIBLE);
            ptyImgTopTitle.setImageResource(resourceId);
        }
        return ptyImgTopTitle;
    }

    public ptyMainActivity ptyShowBottom() {

        if( ptyLayoutBottom != null )
            ptyLayoutBottom.setVisibility(View.VISIBLE);

        return this;
    }

    public void ptyShowMenu() {
        if( ptyDrawer != null )
            ptyDrawer.openDrawer(Gravity.START);
    }

    public ptyMainActivity ptyShowTop() {
        ptyLayoutTop.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * The views are stored on every call so ptyBack can call again with the same arguments. The
     * restore branch uses the arguments it is given, so callers should pass the same views they
     * used to dim.
     */
    public void ptyToggleDimMenu(View mainFragment, View mainView, View dimmView) {
        toggleDim_fragmentView = mainFragment;
        toggleDim_mainView = mainView;
        toggleDim_dimmView = dimmView;

        if (!toggleDim_dimmed) {
            toggleDim_dimmed = true;

            // Background 색상 변경
            ColorDrawable drawable;
            // Casting to ColorDrawable requires layoutTop's background to be a plain color; any
            // other drawable type throws ClassCastException here.
            drawable = (ColorDrawable) ptyLayoutTop.getBackground();
            toggleDim_beforeLayoutTopColor = drawable.getColor();
            ptyLayoutTop.setBackgroundColor(Color.rgb(0, 0, 0));

            // Menu 아이콘 변경
            ptyImgTopRight.setImageResource(R.drawable.pty_icon_more_on);

            // Title 말안쪽 없애기
            ptyLayoutTopLeft.setVisibility(View.INVISIBLE);
            ptyTxtTopTitle.setVisibility(View.INVISIBLE);

            // statusBarColor is the color string kept by the parent activity, and it is saved here
            // so the restore branch can pass it back to ptySetStatusBarColor.
            toggleDim_beforeStatusBarColor = statusBarColor;
            ptySetStatusBarColor("#000000");

            // Fragmant 색상 변경
            drawable = (ColorDrawable) mainFragment.getBackground();
            toggleDim_beforeFragmentLayoutColor = drawable.getColor();
            mainFragment.setBackgroundColor(Color.rgb(0, 0, 0));

            mainView.setVisibility(View.GONE);

            // Dimm View 노출
            dimmView.setVisibility(View.VISIBLE);
            // The dim view fades in over 500 ms from the pty_animator_fade_in animator; restoring
            // has no animation and hides it at once.
            Animator dimmAnimator = AnimatorInflater.loadAnimator(this, R.animator.pty_animator_fade_in);
            dimmAnimator.setTarget(dimmView);
            dimmAnimator.setDuration(500);
            dimmAnimator.start();
        } else {
            // Restoring sets the left container and title to VISIBLE whatever their state was
            // before dimming, and puts back the default more icon.
            toggleDim_dimmed = false;

            // Background 색상 변경
            ptyLayoutTop.setBackgroundColor(toggleDim_beforeLayoutTopColor);

            // Menu 아이콘 변경
            ptyImgTopRight.setImageResource(R.drawable.pty_icon_more);

            ptyLayoutTopLeft.setVisibility(View.VISIBLE);
            ptyTxtTopTitle.setVisibility(View.VISIBLE);

            ptySetStatusBarColor(toggleDim_beforeStatusBarColor);

            // Fragmant 색상 변경
            mainFragment.setBackgroundColor(toggleDim_beforeFragmentLayoutColor);

            mainView.setVisibility(View.VISIBLE);

            dimmView.setVisibility(View.GONE);
        }
    }

    /**
     * Shared between the dialog's close listener, the countdown runnable and the page-finished
     * callback; they are created in onViewCreated, and cnt is reset to 5 there each time.
     */
    int cnt = 5;
    Handler handler;
    Runnable runnable;

    /**
     * Returns true only when the dialog is shown. onClose runs when the dialog closes through the
     * unlocked close button or a matching link, but not through the dialog's own yes button.
     */
    public boolean showFirstCoupangReward(final View.OnClickListener onClose) {
        ptyDebug("showFirstCoupangReward() begins");

        if (isCoupangTwoHoursPassed(getActivity())) {
            ptyDebug("2시간이 지남");
            ptyDebug("showFirstCoupangReward() return");
            // The dialog is shown only when the ad id in mobileAppConfig is non-empty; otherwise
            // the method falls through and returns false.
            if (api.mobileAppConfig.get("coupang_after_intro_full_adid").length() > 0) {
                final ptyDialog coupangDialog = new ptyDialog(this, R.layout.pty_dialog_intro_coupang);
                coupangDialog.yes = "닫기";
                coupangDialog.no = "";
                // Saves the current time so the elapsed-time check starts over, then dismisses
                // without calling onClose.
                coupangDialog.onYesClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveCoupangCurrentTime(getActivity());
                        ptyDebug("showFirstCoupangReward() dismiss #1");
                        coupangDialog.dismiss();
                    }
                };
                coupangDialog.onViewCreated = new ptyDialog.OnViewCreatedListener() {
                    @Override
                    public void onViewCreated(ptyDialog dialog) {
                        // Back presses and outside touches cannot close the dialog, so only the
                        // buttons or a matching link can.
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);

                        final Button btnCoupangClose = dialog.findViewById(R.id.btnCoupangClose);
                        // The close button stays hidden until onPageFinished starts the countdown.
                        btnCoupangClose.setVisibility(View.INVISIBLE);
                        btnCoupangClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Taps count only once the text reads X, which happens after the
                                // countdown, so earlier taps do nothing.
                                if ("X".contentEquals(btnCoupangClose.getText())) {
                                    saveCoupangCurrentTime(btnCoupangClose.getContext());
                                    handler.removeCallbacks(runnable);
                                    ptyDebug("showFirstCoupangReward() dismiss #2");
                                    coupangDialog.dismiss();
                                    onClose.onClick(null);
                                }
                            }
                        });
                        // Worked countdown: each tick shows cnt and then decrements it. Ticks one
                        // second apart show 5, 4, 3, 2, 1. The sixth tick sets 0, drops cnt to -1,
                        // and in the same run replaces it with X, so X appears about five seconds
                        // after the page loads.
                        cnt = 5;

                        btnCoupangClose.setText("");
                        btnCoupangClose.setBackground(ContextCompat.getDrawable(btnCoupangClose.getContext(), R.drawable.btn_coupang_border_count));

                        // The handler is bound to the main looper, so the runnable's button
                        // updates run on the UI thread.
                        handler = new Handler(Looper.getMainLooper());
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                btnCoupangClose.setText(String.format("%d", cnt));
                                cnt--;

                                if (cnt < 0) {
                                    btnCoupangClose.setBackground(ContextCompat.getDrawable(btnCoupangClose.getContext(), R.drawable.btn_coupang_border_x));
                                    handler.removeCallbacks(runnable);
                                    btnCoupangClose.setText("X");
                                    // countdown finished, stop ticking
                                    return;
                                }

                                // Schedules the next tick one second later; the cnt < 0 branch
                                // returns before this line, so it ends the loop.
                                handler.postDelayed(this, 1000);
                            }
                        };

                        // The WebView stays hidden unless the ad HTML is non-empty. JavaScript is
                        // enabled so the ad markup can run.
                        WebView webView = dialog.findViewById(R.id.wvCoupang);
                        webView.setVisibility(View.GONE);
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                                // WebView 내부에서 이동을 하려면 return false. 바로 뜨게 : true
                                ptyDebug("shouldOverrideUrlLoading() URL = " + url);

                                // Every link is handed to an external app with ACTION_VIEW. When
                                // no app can open it, the failure is only logged.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    ptyDebug("no app opens " + url);
                                }

                                // A URL containing that domain counts as the ad being opened: the
                                // time is saved and the dialog closes, just as with the close
                                // button.
                                if (url.contains("coupang.com")) {
                                    saveCoupangCurrentTime(getActivity());
                                    ptyDebug("showFirstCoupangReward() dismiss #3");
                                    coupangDialog.dismiss();
                                    onClose.onClick(null);
                                }
                                // Returning true keeps the WebView from loading the link itself.
                                return true;
                            }

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                ptyDebug("onPageFinished");
                                // The countdown and the close button start only when the ad page
                                // finishes loading.
                                handler.post(runnable);
                                btnCoupangClose.setVisibility(View.VISIBLE);
                            }
                        });

                        final String adHtml = api.mobileAppConfig.get("coupang_after_intro_full_adid_html");

                        if (adHtml.length() > 0) {
                            webView.setVisibility(View.VISIBLE);
                            // The HTML is loaded as an inline string with a UTF-8 charset, not
                            // fetched from a URL.
                            webView.loadData(adHtml, "text/html; charset=utf-8", "UTF-8");
                        }
                        ptyDebug("coupang finished");
                    } // end of onViewCreated
                };

                coupangDialog.show();
                return true;
            } else {
                ptyDebug("showFirstCoupangReward() finished");
            }
        } else {
            // The time check failed, so no dialog is shown and the method returns false.
            ptyDebug("2시간이 지나지 않음");
            ptyDebug("showFirstCoupangReward() return");
        }
        return false;
    }

}

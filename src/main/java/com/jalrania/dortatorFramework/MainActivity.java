/*
 * Main screen: a ViewPager with three pages from MainActivityMainFragment.newInstance(index),
 * driven by a row of three top-menu tabs. onCreate fills the title bar from the mobile app config
 * and labels the tabs. It then links tab clicks and page scrolling to updateTopMenu, which
 * highlights the tab for the current index. Destroying the screen clears application.initialized,
 * and the top-right button opens MoreActivity.
 */
package com.jalrania.dortatorFramework;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jalrania.platyFramework.ptyApplication;
import com.jalrania.platyFramework.ptyDeviceUuidFactory;
import com.jalrania.platyFramework.ptyMainActivity;

public class MainActivity extends ptyMainActivity {

	private ViewPager mViewPager;
	private PagerAdapter mSectionsPagerAdapter;

	/**
	 * The layout ID is registered in the constructor so it is already set when onCreate runs.
	 */
	public MainActivity() {
		ptySetContentViewId(R.layout.main_activity);
	}

	@Override
	public Fragment getRootFragment(int index) {
		return MainActivityMainFragment.newInstance(index);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ptySetTopLeft("", 0);
		ptySetTopRight("", R.drawable.main_icon_more );
		ptySetTopTitle( R.drawable.main_title );
		ptyHideBottom();

		ptySetStatusBarColor("#FF000000");
		ptyLayoutTop.setBackgroundColor(Color.WHITE);

		askPushNotificationPermission();
		
		// A non-empty mainTitleImageUrl hides the text title and loads the image with Glide,
		// caching the source data on disk. Otherwise appTitle is shown as text and the image view
		// is hidden.
		if( api.mobileAppConfig.get("mainTitleImageUrl").length() > 0 ) {
			ptyDebug("mainTitle to " + api.mobileAppConfig.get("mainTitleImageUrl"));
			ptyTxtTopTitle.setVisibility(View.GONE);
			Glide.with(this.getActivity()).load(api.mobileAppConfig.get("mainTitleImageUrl")).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ptyImgTopTitle);
		}
		else {
			ptyDebug("mainTitle to " + api.mobileAppConfig.get("appTitle"));
			ptyTxtTopTitle.setVisibility(View.VISIBLE);
			ptyTxtTopTitle.setText(api.mobileAppConfig.get("appTitle"));
			ptyImgTopTitle.setVisibility(View.GONE);
		}



		ptyDebug("Android ID : " + Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID) );

		ptyDeviceUuidFactory duf = new ptyDeviceUuidFactory(this);

		ptyDebug("Android ID2 : " + duf.getDeviceUuid());

		mSectionsPagerAdapter = new PagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.container);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// ViewPager reports the index of the first visible page here. During a swipe from
				// page 0 to page 1, tab 0 stays highlighted until page 1 becomes the first visible
				// page.
				updateTopMenu( arg0 );
			}

			@Override
			public void onPageSelected(int pageIndex) {
				mViewPager.setCurrentItem(pageIndex);
			}
			
			 
		});

		rlTopMenu1 = (RelativeLayout)findViewById(R.id.rlTopMenu1);
		rlTopMenu2 = (RelativeLayout)findViewById(R.id.rlTopMenu2);
		rlTopMenu3 = (RelativeLayout)findViewById(R.id.rlTopMenu3);
		
		ivTopMenu1 = (ImageView)findViewById(R.id.ivTopMenu1);
		tvTopMenu1 = (TextView)findViewById(R.id.tvTopMenu1);
		
		ivTopMenu2 = (ImageView)findViewById(R.id.ivTopMenu2);
		tvTopMenu2 = (TextView)findViewById(R.id.tvTopMenu2);
		
		ivTopMenu3 = (ImageView)findViewById(R.id.ivTopMenu3);
		tvTopMenu3 = (TextView)findViewById(R.id.tvTopMenu3);
		
		tvTopMenu1.setText( api.mobileAppConfig.get("board1_title") );
		tvTopMenu2.setText( api.mobileAppConfig.get("board2_title") );
		
		// The third tab label is chosen by application.language. Any value other than korean gets
		// the English label.
		if( application.language.equals("korean") ) {
			tvTopMenu3.setText("즐겨찾기");
		}
		else {
			tvTopMenu3.setText("Favorite");
		}
		
		// Each tag holds that tab's page index, which the shared click listener reads back to
		// highlight the tab and select the page.
		rlTopMenu1.setTag(0);
		rlTopMenu2.setTag(1);
		rlTopMenu3.setTag(2);
		
		topMenuClicked = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = (Integer)v.getTag();
				updateTopMenu( index );
				mViewPager.setCurrentItem(index);
			}
		};
		
		rlTopMenu1.setOnClickListener(topMenuClicked);
		rlTopMenu2.setOnClickListener(topMenuClicked);
		rlTopMenu3.setOnClickListener(topMenuClicked);
		
		// 첫 쿠팡 리워드 배너 노출
		showFirstCoupangReward(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ptyDebug("onClose()");
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Clearing the flag makes IntroActivity's onCreate run the full config and login sequence
		// on the next launch, instead of routing straight here.
		application.initialized = false;
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		
		// Each time the screen returns to the foreground, the app badge count is reset to 0.
		ptyApplication.get().setBadgeCount(0);
		
		super.onResume();
	}

	@Override
	public void ptyOnLayoutTopRightClicked(View v) {
		super.ptyOnLayoutTopRightClicked(v);
		
		startActivity(new Intent(MainActivity.this, MoreActivity.class));
	}
	
	/**
	 * Fixed at three pages to match the three tabs. FragmentPagerAdapter keeps the fragments it
	 * creates in the fragment manager, so getItem is called only for a page that has no fragment
	 * yet.
	 */
	public class PagerAdapter extends FragmentPagerAdapter {

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			
			ptyDebug("PagerAdapter::getItem = " + index);
			
			return MainActivityMainFragment.newInstance(index);
		}


		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return null;
		}
	}

	private RelativeLayout rlTopMenu1;
	private RelativeLayout rlTopMenu2;
	private RelativeLayout rlTopMenu3;
	
	private View.OnClickListener topMenuClicked;
	
	private ImageView ivTopMenu1;
	private TextView tvTopMenu1;
	
	private ImageView ivTopMenu2;
	private TextView tvTopMenu2;
	
	private ImageView ivTopMenu3;
	private TextView tvTopMenu3;
	
	/**
	 * Sets all three indicators to off, then turns on the one matching index. An index outside 0
	 * to 2 leaves all three off.
	 */
	public void updateTopMenu( int index ) {
		ivTopMenu1.setImageResource(R.drawable.topmenu_off);
		ivTopMenu2.setImageResource(R.drawable.topmenu_off);
		ivTopMenu3.setImageResource(R.drawable.topmenu_off);
		
		if( index == 0 ) {
			ivTopMenu1.setImageResource(R.drawable.topmenu_on);
		}
		
		if( index == 1 ) {
			ivTopMenu2.setImageResource(R.drawable.topmenu_on);
		}
		
		if( index == 2 ) {
			ivTopMenu3.setImageResource(R.drawable.topmenu_on);
		}
	}
}

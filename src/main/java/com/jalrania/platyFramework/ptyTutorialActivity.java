/*
 * Runs a swipeable tutorial: a subclass adds image resources with ptyAddTutorialImage, and
 * onCreate attaches a pager adapter that builds one ptyTutorialFragment per image. Every page gets
 * the same image list and layout plus its own page number. Its start and skip buttons call back
 * into ptyOnTutorialFinish and ptyOnTutorialSkip, which finish the activity unless a subclass
 * overrides them. When showDots is on, onCreate also adds one dot per image, and a page listener
 * keeps the selected page's dot highlighted. Images, showDots and the fragment layout are read in
 * onCreate and when pages are built, so they need to be set before then.
 */
package com.jalrania.platyFramework;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 튜토리얼 액티비티를 구성해주는 클래스입니다
 * 별도의 클래스를 만들어서 ptyTutorialActivity 를 상속받은 후 뷰페이저의 배경으로 쓰일 이미지 리소스들을 지정하면 됩니다
 */
public class ptyTutorialActivity extends ptyActivity {
    private ptyTutorialPagerAdapter mTutorialPagerAdapter;
    private ViewPager mViewPager;
    private List<Integer> images;
    private List<ImageView> dots;
    protected boolean showDots = false;
    /**
     * Layout that each page fragment inflates; a change here affects only pages built after it.
     */
    private int fragmentView = R.layout.pty_activity_tutorial_fragment_tutorial;

    public class ptyTutorialPagerAdapter extends FragmentPagerAdapter {

        public ptyTutorialActivity activity;

        public ptyTutorialPagerAdapter(ptyTutorialActivity act, FragmentManager fm) {
            super(fm);
            this.activity = act;
        }

        @Override
        public Fragment getItem(int position) {
            // Called when the pager needs a page. position becomes the fragment's pageNumber
            // argument, e.g. position 2 for the third image.
            ptyTutorialFragment fragment = new ptyTutorialFragment();
            fragment.ptySetTutorialImages(images);
            fragment.ptySetFragmentView(fragmentView);

            Bundle args = new Bundle();
            args.putInt("pageNumber", position);

            fragment.setArguments(args);

            fragment.ptyOnFinish = new ptyFragment.ptyOnFinish() {
                @Override
                public void onFinish(Object data) {
                    activity.ptyOnTutorialFinish();
                }
            };
            fragment.ptyOnSkip = new ptyFragment.ptyOnSkip() {
                @Override
                public void onSkip(Object data) {
                    activity.ptyOnTutorialSkip();
                }
            };

            return fragment;
        }

        @Override
        public int getCount() {
            // The count follows the list's size at the moment the pager asks, so it equals the
            // number of images added.
            return images.size();
        }
    }

    public void ptySetFragmentView(int layout)
    {
        fragmentView = layout;
    }

    /**
     * 이 클래스 플랫폼을 구성하는 기본 메소드입니다
     */
    public ptyTutorialActivity()
    {
        // This layout must contain the ViewPager with id container and, for dots, a LinearLayout
        // with id dots.
        ptySetContentViewId(R.layout.pty_activity_tutorial);

        images = new ArrayList<Integer>();
    }

    /**
     * 하단에 도트 (위치표시줄)을 보여주기 위한 변수입니다. (기본 : false)
     * @param b
     */
    public void ptySetShowDots(boolean b)
    {
        showDots = b;
    }

    public void addDots() {
        if(! showDots) return;

        // Dots are created once, one per image present at this point. selectDot later indexes this
        // list by page, so images added after onCreate get no dot.
        dots = new ArrayList<ImageView>();
        LinearLayout dotLayout = (LinearLayout) findViewById(R.id.dots);
        for (int i = 0; i < images.size(); i++) {
            ImageView dot = new ImageView(this);
            dot.setImageDrawable(getResources().getDrawable(R.drawable.pty_dot_unselected));
            dotLayout.addView(dot, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            dots.add(dot);
        }
        this.mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                // Highlights the matching dot whenever the pager selects a new page.
                selectDot(position);
            }
        });
    }

    /**
     * 하단의 위치표식 (도트)를 선택하는 메소드입니다
     * @param idx
     */
    public void selectDot(int idx) {
        if(! showDots) return;

        Resources res = getResources();
        // Every dot is redrawn: the one at idx gets the selected drawable and the rest the
        // unselected one, e.g. idx 1 of three gives unselected, selected, unselected.
        for (int i = 0; i < images.size(); i++) {
            Drawable drawable = res.getDrawable(i == idx ? R.drawable.pty_dot_selected : R.drawable.pty_dot_unselected);
            dots.get(i).setImageDrawable(drawable);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTutorialPagerAdapter = new ptyTutorialPagerAdapter(this, getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mTutorialPagerAdapter);

        // mViewPager must already be set, because addDots registers its page listener on it.
        // selectDot(0) then marks the first page shown.
        addDots();

        selectDot(0);
    }

    /**
     * 튜토리얼에 임시지로 사용할 이미지를 추가할때 사용합니다
     * @param resId
     */
    public void ptyAddTutorialImage(int resId)
    {
        images.add(resId);
    }

    /**
     * 마지막 페이지의 버튼 (시작하기) 를 눌렀을때 호출되는 함수입니다
     */
    public void ptyOnTutorialFinish()
    {
        Log.d("platyFramework", "ptyOnTutorialFinish");
        finish();
    }

    /**
     * 건너뛰기 버튼을 눌렀을때 호출되는 함수입니다
     */
    public void ptyOnTutorialSkip()
    {
        Log.d("platyFramework", "ptyOnTutorialSkip");
        finish();
    }
}

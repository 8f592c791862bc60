package com.jalrania.platyFramework;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 *
 * ptyFragmentActivity
 * - FragNavController를 사용해서 Fragment 스택을 관리하는 Activity이다.
 * - 서브클래스는 getRootFragment(int)를 오버라이딩해서 root fragment를 제공해야 한다.
 */
public class ptyFragmentActivity extends ptyActivity implements FragNavController.TransactionListener, FragNavController.RootFragmentListener {

    /**
     * Assigned only in onCreate. The transaction callbacks check it for null, but ptyBack uses it
     * directly.
     */
    private FragNavController ptyFragmentManager; // Android의 FragmentManager 대신에 FragNavController를 사용한다.

    public ptyFragmentActivity() {
        // Registers this activity as current at construction time, before onCreate runs.
        ptyApplication.get().currentActivity = this;
        api = ptyApplication.get().api;
    }

    /**
      * FragNav의 instance가 갖고 있어야 할 root fragment를 instance화 한다.
      * 따라서, 이 메소드는 서브클래스에서 반드시 Overriding 해야 한다.
      *
      * @param index The index for which RootFragment needs to be returned
      * @return The RootFragment for the given index
      */
    @Override
    public Fragment getRootFragment(int index) {
        // Always throws, so a subclass without an override fails as soon as FragNav asks for a
        // root fragment.
        throw new IllegalStateException("[platyFramework] getRootFragment를 Override 하십시오. Need to send an index that we know");
    }

    @Override
    public void onBackPressed() {
        // Back presses go through ptyBack, so the fragment stack is popped before the activity's
        // default back runs.
        ptyBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // savedInstanceState goes to FragNav so it can restore its stack after recreation.
        // rootFragmentListener(this, 1) declares a single root stack.
        super.onCreate(savedInstanceState);

        // FragNav 객체 인스턴스 생성
        ptyFragmentManager = FragNavController.newBuilder(savedInstanceState, // 액티비티에서 제공하는 parameter 이지만 그대로 이용한다.
                getSupportFragmentManager(),
                R.id.mainFragment)   // Fragment를 Replace시킬 뷰의 아이디를 지정한다.
                .transactionListener(this) // 트랜젝션의 감시 매소드를 설정한다.
                .rootFragmentListener(this, 1)
                .defaultTransactionOptions(FragNavTransactionOptions.newBuilder()
                        .transition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .build())
                .build();
    }

    // FragNavController.TransactionListener를 구현한 클래스는
    // 반드시 onFragmentTransaction, onTabTransaction 메소드를 오버라이딩 해야 한다.

    // Triggered when a new fragment is shown
    @Override
    public void onFragmentTransaction(Fragment fragment, FragNavController.TransactionType transactionType) {
        Log.d("platyFramework", "ptyMainActivity::onFragmentTransaction() begins");

        if (getSupportActionBar() != null) { // support 패키지에 의해 만들어진 action bar가 null이 아닌 경우
            // root fragment가 아닐 때만 "Up" 버튼을 표시한다.
            if (ptyFragmentManager != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(!ptyFragmentManager.isRootFragment());
        }

        Log.d("platyFramework", "ptyMainActivity::onFragmentTransaction() finished");
    }

    // Triggered when a tab is switched
    @Override
    public void onTabTransaction(Fragment fragment, int index) {
        Log.d("platyFramework", "ptyMainActivity::onTabTransaction() begins");

        if (getSupportActionBar() != null) { // support 패키지에 의해 만들어진 action bar가 null이 아닌 경우
            // root fragment가 아닐 때만 "Up" 버튼을 표시한다.
            if (ptyFragmentManager != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(!ptyFragmentManager.isRootFragment());
        }

        Log.d("platyFramework", "ptyMainActivity::onTabTransaction() finished");
    }

    /**
     * Throws NullPointerException if called before onCreate has built ptyFragmentManager. With one
     * fragment left, super.onBackPressed applies the activity's default back behaviour.
     */
    public void ptyBack() {
        // 스택에 fragment가 2개 이상일 때만 pop 하고, 그렇지 않으면 기본 back 동작을 수행한다.
        if (ptyFragmentManager.getCurrentStack().size() > 1)
            ptyFragmentManager.popFragment();
        else
            super.onBackPressed();
    }
}

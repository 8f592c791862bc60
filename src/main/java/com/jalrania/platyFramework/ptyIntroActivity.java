package com.jalrania.platyFramework;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/*
    ++ ptyIntroActivity Class ++

    이 클래스는 Android의 Activity 클래스를 확장하여 Intro Image를 보여주는 화면을 기능으로 제공한다.

    1) ptyIntroActivity를 사용하기 위한 기본 조치 사항 :
    - ptyIntroActivity를 상속받는 서브 클래스를 생성한다.
    - 필요하면 ptySetLayoutResID()로 Layout 리소스 ID를 지정한다.
      (지정하지 않으면 R.layout.pty_activity_intro를 사용한다.)
    - 다음 Activity를 ptySetNextActivity()를 사용해서 등록해주어야 한다.
    - 필요하면 onFinish() 메소드를 오버라이딩하거나 ptySetOnFinish()를 사용해서
      스플래시가 끝났을 경우에 실행 할 작업을 등록한다.

 */

public class ptyIntroActivity extends ptyActivity {
    /**
     * Created in doSplash with no Looper argument, so it binds to the thread that calls doSplash;
     * from onCreate that is the main thread.
     */
    Handler handler = null;
    /**
     * 5000 ms is 5 seconds. ptySetDelayTime must run before onCreate reaches doSplash to take
     * effect.
     */
    private int delayTime = 5000; // 본 액티비티의 시작 후 다음 액티비티로 넘어가기 까지 걸리는 시간차 (밀리세컨드 단위로 지정해야 한다.)
    /**
     * 0 selects R.layout.pty_activity_intro. A subclass must call ptySetLayoutResID before
     * super.onCreate, because onCreate reads it there.
     */
    private int layoutResID = 0; // 인트로의 layout의 리소스 아이디값
    private Class<?> mainActivityClass = null; // 인트로 이후에 실행할 메인 activity 클래스
    private onFinish onFinish = null; // 스플래시가 끝났을 때 실행할 작업 객체

    private ImageView ivBackground; // 액티비티의 배경이미지를 출력하는 ImageView 객체

    protected void doSplash() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) { // 지정해준 시간만큼의 시간 간격이 끝났을 때 실행시킬 메소드이다.
                super.handleMessage(msg);

                if(onFinish != null) {
                    // self is the Handler, because inside this anonymous class "this" refers to
                    // the Handler, not the activity.
                    onFinish.onFinish(this);
                } else {
                    onFinish();
                }
            }
        };

        // ptySetDelayTime()을 사용해서 작성한 delayTime만큼 시간을 보낸 후 온피니쉬를 실행시킨다.
        handler.sendEmptyMessageDelayed(0, delayTime);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) { // 이 액티비티가 처음 시작될 때 자동 실행되는 코드
        super.onCreate(savedInstanceState);

        ptyDebug("onCreate() begins.");

        // A custom layout must still contain R.id.ivBackground for the intro image to be loaded
        // into.
        if(layoutResID == 0) {
            layoutResID = R.layout.pty_activity_intro;
        }

        ptySetStatusBarColor("#0095C9");

        setContentView(layoutResID);

        ivBackground = findViewById(R.id.ivBackground);

        // Without the remote config the activity shows a toast and finishes, and no splash or next
        // activity follows.
        if (api.mobileAppConfig.json == null) {
            ptyDebug("api = " + api);
            ptyDebug("api.mobileAppConfig = " + api.mobileAppConfig);

            ptyDebug("api.mobileAppConfig.json == null");
            Toast.makeText(ptyApplication.get(), "현재 접속이 불안정하여 실행 할 수 없습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        ptyDebug("api.mobileAppConfig.json = " + api.mobileAppConfig.json.toString());

        ptyDebug("introImageFullUrl = " + api.mobileAppConfig.get("introImageFullUrl"));
        // An empty URL leaves the layout's own background untouched.
        if (!api.mobileAppConfig.get("introImageFullUrl").isEmpty()) {
            Glide.with(getActivity())
                    .load(api.mobileAppConfig.get("introImageFullUrl"))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(ivBackground);
        }

        // When already initialized, the main activity starts at once. doSplash is skipped, so
        // onFinish never runs for this instance.
        if(application.initialized) { // 이미 인트로 화면이 실행되었을 때
            // 앱 초기화가 되어진 경우에는 바로 Main Activity를 실행한다.
            Intent intent = new Intent(getApplicationContext(), mainActivityClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return;
        } else {
            // 본 Activity가 일정시간 동안에 화면을 보여주는 작업을 하게 해주는 부분
            doSplash();
        }

        ptyDebug("onCreate() finished.");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left early (back, or the activity destroyed) does not go on to the next screen.
        if (handler != null) handler.removeMessages(0);
    }

    public void onFinish() {
        // Set before starting the next activity so any later intro launch takes the initialized
        // branch in onCreate.
        application.initialized = true;

        // With no next activity set, this activity still finishes.
        if(mainActivityClass != null) {
            startActivity(new Intent(this, mainActivityClass));
        }

        finish();
    }

    // 스플래시가 끝났을 때 실행할 작업의 형식.
    // 등록된 객체가 없다면 onFinish() 메소드가 호출된다.
    public interface onFinish {
        void onFinish(Object self);
    }

    // ptySetOnFinish()
    // = onFinish 객체를 ptyIntroActivity에 설정하는 메소드임.
    public void ptySetOnFinish(onFinish onFinish) {
        this.onFinish = onFinish;
    }

    // ptySetDelayTime()
    // ptyIntroActivity를 상속받은 서브 클래스에서 delayTime의 값을 직접 지정할 수 있도록 만든 메소드임.
    public void ptySetDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    // ptySetLayoutResID()
    // = 서브 클래스에서 사용할 Layout 파일의 레이아웃 아이디를 지정해주는 메소드임.
    public void ptySetLayoutResID(int layoutResID) {
        this.layoutResID = layoutResID;
    }

    // ptySetNextActivity()
    // = 스플래시 화면 이후에 실행되어야 할 activity 클래스 타입을 받아들인다.
    public void ptySetNextActivity(Class<?> cls) {
        mainActivityClass = cls;
    }
}

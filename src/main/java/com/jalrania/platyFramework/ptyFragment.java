package com.jalrania.platyFramework;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

/*
    ++ ptyFragment Class ++

    이 클래스는 Android의 Fragment 클래스를 확장하여 PlatyFramework에서 공통으로 사용하는 기능
    (디버그 출력, 키보드 처리, 다이얼로그/토스트 표시, 확인/취소 버튼 연결 등)을 제공한다.

    이 클래스는 Android의 Fragment 클래스를 확장하였으므로 Android의 Fragment의 기능을 상속받는다.

    1) ptyFragment를 사용하기 위한 기본 조치 사항 :
    - ptyFragment의 서브클래스를 만든다.
    - 서브클래스에서 다음의 작업을 해줘야 한다.
        ptySetContentViewId(int) - 해당 fragment가 보여줄 xml 레이아웃 리소스 아이디를 지정해줘야 한다.
    - 필요에 따라 ptySetMainLayout(int) 등의 작업을 추가적으로 해줄 수 있다.

    2) 추가 안내
    - ptyFragment를 사용하기 위해서는 Android Fragment를 사용하는 방법을 미리 안내 받거나 학습하는 것이 좋다.

 */

public class ptyFragment extends Fragment {
    // 서브 클래스에서 상속받아서 사용할 활성 변수를 선언한다.
    protected int contentViewId; // 해당 Fragment에서 보여줄 화면이 갖고있는 레이아웃 ID(리소스 아이디)
    /**
     * api, appConfig and application are filled from the ptyApplication singleton in the
     * constructor. onViewCreated later replaces appConfig with the host ptyActivity's appConfig.
     */
    public ptyApi api = null;
    public ptyAppConfig appConfig = null;
    public ptyApplication application = null;
    public ptyOnFinish ptyOnFinish = null;
    public ptyOnSkip ptyOnSkip = null;
    /**
     * sv and view stay null until onViewCreated runs. sv also stays null when the layout has no
     * view with id R.id.sv.
     */
    public ScrollView sv = null; // Fragment를 감싸고 있는 ScrollView
    public View view = null;

    // fragment에서 주요 버튼 객체
    protected Button ptyBtnCancel = null;
    /**
     * Both buttons are found by the fixed ids R.id.btnOk and R.id.btnCancel in onViewCreated. They
     * stay null when the layout lacks those ids.
     */
    protected Button ptyBtnOk = null;

    // 터치 이벤트를 mainLayout에서 발생시킬 수 있도록 하기 위해 해당 객체의 id값을 저장할 변수
    int pltMainLayout  = 0;

    // 기본 생성자. 애플리케이션 객체와 그 설정, api 객체를 저장한다.
    public ptyFragment() {
        application = ptyApplication.get();
        // Requires ptyApplication.get() to return a non-null application whenever a fragment is
        // constructed, including when the system recreates it. Otherwise this line throws
        // NullPointerException.
        appConfig = ptyApplication.get().appConfig;
        api = ptyApplication.get().api;
    }

    // ptyFragment 객체 인스턴스를 생성하는 메소드
    // Android에서는 Fragment객체를 생성할 때, 생성자를 사용하지 않고,
    //  다음의 메소드를 사용해서 객체 생성을 하라고 권장한다.
    public static ptyFragment newInstance(int screenWidth) {
        ptyFragment fragment = new ptyFragment();
        return fragment;
    }

    /**
     * Callback shape for the public ptyOnFinish field. The receiver gets the sender as an untyped
     * Object.
     */
    public interface ptyOnFinish {
        void onFinish(Object self);
    }

    /**
     * Callback shape for the public ptyOnSkip field, with the same untyped sender.
     */
    public interface ptyOnSkip {
        void onSkip(Object self);
    }

    /**
     * Returns the same singleton the constructor stored in application.
     */
    public ptyApplication getApplication() {
        return ptyApplication.get();
    }

    /**
        onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        = Fragment 활동을 하기 위해 프래그먼트의 레이아웃을 인플레이트할 때 호출하는 메소드이다.
        - 이 메소드는 해당 Fragment의 Layout 설정만 해주는 것으로
         해당 Fragment의 Layout 작업이 모두 끝나면 자동으로 호출되는 onViewCreated(View, Bundle) 메소드를 호출하게 된다.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // contentViewId must be set through ptySetContentViewId before the view is created. With
        // the default 0 there is no layout to inflate and inflate throws. attachToRoot is false
        // because the fragment container adds the returned view itself.
        ptyDebug("contentViewId = " + contentViewId);
        // Fragment View의 Layout의 설정을 하는 부분
        return inflater.inflate(contentViewId, container, false);
    }

    @Override
    public void onDestroy() { 
        super.onDestroy();
        ptyDebug("");
        // 추가적으로 필요한 기능을 여기에 넣으면 된다.
    }

    @Override
    public void onDestroyView() {
        // ptyReleaseEditTextFocusAtStartUp reads getView(), so it runs here while the fragment
        // still has its view.
        Log.d("Facebook-Util", "ptyFragment :: onDestroyView() begins");

        // 화면이 바뀔 때 다른 뷰가 포커스를 가져가지 않도록 fragment의 view가 포커스를 받을 수 있게 한다.
        ptyReleaseEditTextFocusAtStartUp();

        super.onDestroyView();

        Log.d("Facebook-Util", "ptyFragment :: onDestroyView() finished");
    }

    @Override
    public void onPause() {
        super.onPause();
        ptyDebug("");
    }

    @Override
    public void onResume() {
        super.onResume();
        ptyDebug("");
    }

    @Override
    public void onStart() {
        super.onStart();
        ptyDebug("");
    }

    @Override
    public void onStop() {
        super.onStop();
        ptyDebug("");
    }

    public void ptyEditTextFocusAndShowKeyboard(EditText editText) {
        // The host is cast to ptyMainActivity, so any other host throws ClassCastException.
        // showSoftInput is posted to the view's queue so it runs after the focus request has been
        // handled.
        InputMethodManager imm = (InputMethodManager) ((ptyMainActivity) getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!editText.hasFocus()) editText.requestFocus();
        editText.post(new Runnable() {
            public void run() {
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            }
        });
    }

    /**
     * 지정한 id의 영역을 터치할 때 키보드를 내려가도록 하는 메소드
     */
    public void ptyEnableTouchOutKeyboard(View view, int main_layout_id) {
        // Touching the view with main_layout_id hides the keyboard and clears focus from whatever
        // view currently holds it.
        Log.d("platyFramework", "ptyEnableTouchOutKeyboard() set enabled. id = " + main_layout_id);
        if (getView().findViewById(main_layout_id) != null) {
            Log.d("platyFramework", "ptyEnableTouchOutKeyboard() auto hide keyboard enabled");
            view.findViewById(main_layout_id).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.d("platyFramework", "ptyEnableTouchOutKeyboard() onTouch");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    View currentFocus = getActivity().getCurrentFocus();
                    if (currentFocus != null) {
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);

                        // 키보드를 내린 후 현재 포커스도 지운다.
                        currentFocus.clearFocus();
                    }
                    // Returning false leaves the touch unconsumed, so the touched view's own
                    // handling still runs.
                    return false;
                }
            });
        }
    }

    /**
     * @return 현재 자신의 Fragment를 갖고 있는 ptyActivity 객체 인스턴스
     */
    public ptyActivity ptyGetActivity() {
        // Returns null while detached. Throws ClassCastException when the host is not a
        // ptyActivity.
        return (ptyActivity) getActivity();
    }

    public void ptyHideKeyboard() {
        // Unlike ptyGetActivity, this checks the host first and only logs when it is missing or of
        // another type.
        if ((getActivity() != null) && (getActivity() instanceof ptyActivity)) {
            ((ptyActivity)getActivity()).ptyHideKeyboard();
        } else {
            ptyDebug("WARNING. current Activity is not ptyActivity.");
        }
    }

    // fragment의 view 자체가 포커스를 받을 수 있도록 설정한다.
    public void ptyReleaseEditTextFocusAtStartUp() {
        // getView() is null before onCreateView returns, and calling this then throws
        // NullPointerException. A focusable root lets the fragment view take focus instead of an
        // EditText.
        View view = getView();
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
    }

    /**
        onViewCreated(View view, Bundle savedInstanceState)
        = 해당 프래그먼트와 연결된(associated) View 계층(?)이 instantiated된 이후의 call back 메소드임.
        - 일반적으로 이 메소드와 xml을 사용해서 레이아웃의 UI 설정을 하는 것이 좋음.
        - 만약, 이 메소드와 onCreateView()를 모두 사용해서 UI설정을 한다면, 충돌이 날 수 있으므로
        어느 하나만 사용하는 것이 좋음
        - 이 메소드는 onCreateView() 이후에 자동 호출됨
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Fragment가 갖고 있는 arguments의 모든 값을 표시한다.
        ptyDebug("--------------- arguments. begins");

        // Arguments are only logged here; no field is set from them.
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            for(String key: bundle.keySet()) {
                Object value = bundle.get(key);
                // Null values are skipped because toString() and getClass() on them would throw.
                if (value == null) continue;

                ptyDebug(String.format(Locale.KOREA, "arguments[%s] = %s (%s)", key, value.toString(), value.getClass().getName()));
            }
        }

        ptyDebug("--------------- arguments. finished");

        // ptyActivity 객체의 appConfig를 저장해준다.
        appConfig = ((ptyActivity) getActivity()).appConfig;

        // 키보드 자동 감춤이 되도록 최상위 layout 객체에 setOnTouchListener를 설정한다.
        if (view.findViewById(pltMainLayout) != null) {
            // Runs only when ptySetMainLayout set an id from this layout before this method ran,
            // e.g. in a subclass before super.onViewCreated. A later call changes nothing.
            // Returning false lets the touch still reach the view.
            Log.d("platyFramework", "pty) auto hide keyboard enabled");
            view.findViewById(pltMainLayout).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.d("platyFramework", "onTouch()");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    View currentFocus = getActivity().getCurrentFocus();
                    if (currentFocus != null) {
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                    return false;
                }
            });
        }

        // 해당 Fragment의 view 객체를 저장한다.
        this.view = view;

        // PlatyFramework가 fragment에서 사용해야 할 버튼 객체는 미리 찾아둔다.
        //  - PlatyFramework가 사용해야 할 버튼 객체들은 PlatyFramework에서 사용하는 아이디로 만들어서 보관한다.
        ptyBtnOk = view.findViewById(R.id.btnOk);
        ptyBtnCancel = view.findViewById(R.id.btnCancel);

        // Clicks go to ptyOnBtnOkClicked and ptyOnBtnCancelClicked. Subclasses override those
        // methods; calling setOnClickListener again would replace this routing.
        if (ptyBtnOk != null) {
            ptyBtnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ptyOnBtnOkClicked(v);
                }
            });
        }

        if (ptyBtnCancel != null) {
            ptyBtnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ptyOnBtnCancelClicked(v);
                }
            });
        }

        // fragment를 감싸는 ScrollView를 저장한다.
        sv = (ScrollView) view.findViewById(R.id.sv);
    }

    /**
     * [사용위치]
     * - PlatyFramework 내부 전용
     *
     * [설명]
     * - 디버그 출력을 해주는 메소드이다.
     * - showDebug가 켜져 있을 때만 디버그 내용을 출력한다.
     *
     * @param msg 사용자가 출력을 원하는 내용
     */
    public void ptyDebug(String msg) {
        // Returns before any stack inspection when showDebug is off.
        if (!ptyApplication.get().showDebug) return;

        // Frame 3 names the method that called ptyDebug(String) directly, so a lifecycle call logs
        // as e.g. onPause(). Calls through ptyDebug(int) log that overload's name instead. The
        // class part is the runtime subclass name.
        Log.d("platyFramework",
                "(ptyFragment) " + this.getClass().getSimpleName() +
                        "::" + Thread.currentThread().getStackTrace()[3].getMethodName() + "()" + " " + msg);
    }

    public void ptyDebug(int n) {
        ptyDebug(String.valueOf(n));
    }

    /**
     * Empty default hooks that subclasses override.
     */
    public void ptyFrameOnLayoutTopLeftClicked(View view) {
    };

    public void ptyFrameOnLayoutTopRightClicked(View view) {
    };

    public void ptyBack() {
    }

    /**
     * [사용위치]
     * - 해당 Fragment가 onCreateView()를 오버라이딩 할 때 보여줄 Layout을 설정할 때
     *
     * @param contentViewId Layout의 리소스 아이디를 지정한다.
     */
    public void ptySetContentViewId(int contentViewId) {
        // contentViewId is read only in onCreateView, so call this before the view is created,
        // e.g. in the subclass constructor or onCreate.
        ptyDebug("ptyFragment::ptySetContentViewId() id = " + contentViewId);
        this.contentViewId = contentViewId;
    }

    /**
     * @summary URL 이미지 처리 매소드
     * @param url string (이미지 URL)
     * @param imageView imageView (이미지를 Set 해야할 ImageView)
     * @description 이미지 URL의 이미지를 ImageView 에 Set 해주는 함수
     */
    public void ptySetImageFromUrl(String url, ImageView imageView) {
        ptyUtils.setImageFromUrl(getActivity(), url, imageView);
    }

    /**
     * @summary URL 이미지 처리 매소드
     * @param url string (이미지 URL)
     * @param imageView imageView (이미지를 Set 해야할 ImageView)
     * @param placeHolderImage defaultResourceID (이미지 ResourceID)
     * @description 이미지 URL의 이미지를 placeHolderImage와 함께 ImageView 에 Set 해주는 함수
     */
    public void ptySetImageFromUrl(String url, ImageView imageView, int placeHolderImage) {
        ptyUtils.setImageFromUrl(getActivity(), url, imageView, placeHolderImage);
    }

    /**
     * [사용위치]
     * - ptyFragment 서브클래스를 생성하고 Fragment의 onViewCreated()를 오버라이딩 할 때 사용
     *
     * [설명]
     * - 서브클래스에 ScrollView 등을 전체로 감싸고 있는 layout의 id가 지정되어 있다면,
     *   이 메소드를 사용해서, MotionEvent 리스너를 설정해줄 수 있다.
     * - 해당 레이아웃 클릭시 가상 키보드를 자동으로 감춰준다.
     *
     * @param id 해당 ScrollView를 갖는 layout의 id를 설정한다. ex) R.id.scrollView 이런 형식임.
     */
    public void ptySetMainLayout(int id) {
        // pltMainLayout is read only in onViewCreated, so set it before super.onViewCreated runs.
        pltMainLayout = id;
    }

    /**
     * @param dialogMessage string (얼럿에 표시할 메시지)
     * @description 얼럿을 표시해주는 함수이다. 예, 아니오가 없고 확인 버튼만 있는 버전이다.
     */

    public void ptyShowDialog(String dialogMessage) {
        // Does nothing when detached. The message goes to the activity even when it is null or
        // empty.
        if (getActivity() == null) return;
        ((ptyActivity)getActivity()).ptyShowDialog(dialogMessage);
    }

    /**
     * @param dialogMessage string (얼럿에 표시할 메시지)
     * @param onClickListener 확인 버튼을 눌렀을 경우 실행 될 리스너
     * @description 얼럿을 표시해주고 OK 버튼을 눌렀을 경우 onClickListener를 실행해주는 함수임.
     */

    public void ptyShowDialog(String dialogMessage, View.OnClickListener onClickListener) {
        if (getActivity() == null) return;
        // Unlike the one-argument overload, a null or empty message is dropped here with only a
        // debug log.
        if (dialogMessage == null || dialogMessage.length() < 1) {
            ptyDebug("string is empty");
            return;
        }

        ((ptyActivity)getActivity()).ptyShowDialog(dialogMessage, onClickListener);
    }

    /**
     * @param text (Toast 메세지 내용)
     * @description TOAST 메세지를 표시해준다.
     */

    public void ptyShowToast(String text) {
        if (getActivity() == null) return;

        // Null or empty text shows no toast; it only logs.
        if (text == null || text.length() < 1) {
            ptyDebug("string is empty");
            return;
        }

        ((ptyActivity)getActivity()).ptyShowToast(text);
    }

    /**
     * [사용위치]
     * - 서브클래스에서만 사용한다.
     * @param title   alert 얼럿의 타이틀 내용
     * @param message alert 얼럿의 내용
     * @param positive alert 얼럿의 긍정 버튼의 네이밍
     * @param onPositiveClick 얼럿의 긍정 버튼을 눌렀을 경우 실행될 리스너
     * @param onNegativeClick 얼럿의 부정 버튼을 눌렀을 경우 실행될 리스너
     * @description 얼럿을 표시하고 콜백 메소드를 실행하는 기본 함수임.
     */
    public void ptyShowConfirmDialog(String title,
                                     String message,
                                     String positive,
                                     View.OnClickListener onPositiveClick,
                                     View.OnClickListener onNegativeClick) {
        // Does nothing when detached. Throws ClassCastException when the host is not a
        // ptyActivity.
        if (getActivity() == null) return;
        ((ptyActivity)getActivity()).ptyShowConfirmDialog(title, message, positive, onPositiveClick, onNegativeClick);
    }

    public void ptyShowConfirmDialog(String title,
                                     String message,
                                     String positive,
                                     String negative,
                                     View.OnClickListener onPositiveClick,
                                     View.OnClickListener onNegativeClick,
                                     View.OnClickListener onNeutralClick) {
        if (getActivity() == null) return;
        ((ptyActivity)getActivity()).ptyShowConfirmDialog(title, message, positive, negative, onPositiveClick, onNegativeClick, onNeutralClick);
    }

    /**
     * Empty defaults invoked by the button listeners set in onViewCreated.
     */
    public void ptyOnBtnCancelClicked(View v) {};

    public void ptyOnBtnOkClicked(View v) {};

    // 사진 갤러리 접근 권한 요청 결과를 전달받는 콜백 객체
    protected pltFragmentInterface cbRequestAccessGallery;


    /**
     * Result callbacks for the gallery permission request stored in cbRequestAccessGallery. Each
     * callback gets its result as an untyped Object.
     */
    public interface pltFragmentInterface {
        // onSuccess() = 사용자가 permission 요청 허용 했을 시 처리하는 callback method ( 1개 parameter 있음)
        public void onSuccess(Object result);

        // onFail() = 사용자가 permission 요청을 거부 했을 경우 처리하는 callback method( 1개 parameter 있음)
        public void onFail(Object result);

        // onError() = permission 요청과정에서 시스템 에러 발생시 처리하는 callback method (1개 parameter 있음)
        public void onError(Object result);
    }

    /**
     * Empty by default; subclasses override it.
     */
    public void ptySetTitle(String newTitle) {
    }
}

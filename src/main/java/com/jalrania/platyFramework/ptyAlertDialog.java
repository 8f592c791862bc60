/*
 * Builds a modal message dialog whose title, body text or list, and up to three buttons come from
 * public fields that the static helpers fill in before calling show(). Showing the dialog for the
 * first time runs onCreate, which centers and dims the window, inflates the shared layout in
 * contentViewId and lets initUI copy those fields into the views, so every field has to be set
 * before show(). Each button stores its index (0, 1 or 2) in result and dismisses the dialog.
 * Where a helper is given a callback, its dismiss listener turns result into a call to it. Closing
 * the dialog without a button leaves result at -1.
 */
package com.jalrania.platyFramework;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 임의의 메시지를 출력하는 대화상자
 *
 */
public class ptyAlertDialog extends Dialog {

    /**
     * When set and the layout contains lvList, initUI attaches it to that list; otherwise it is
     * ignored.
     */
    public BaseAdapter adapter = null;
    public String title;
    public String content;
    /**
     * Takes priority over content in txtDesc whenever it is not null.
     */
    public Spanned content_spanned = null;
    /**
     * Labels for btn1 to btn3; an empty s2 or s3 hides that button, while s1 only replaces btn1's
     * text when non-empty, so btn1 always stays visible.
     */
    public String s1 = "예";
    public String s2 = "아니오";
    public String s3 = "취소";
    public Button btn1;
    public Button btn2;
    public Button btn3;
    /**
     * Index of the pressed button (0 for btn1, 1 for btn2, 2 for btn3), written just before
     * dismiss(); stays -1 when the dialog closes any other way.
     */
    public int result = -1;
    private ListView lst = null;
    private OnAlertDialogInterface onAlertDialogInterface = null;
    private OnAlertDialogInterface2 onAlertDialogInterface2 = null;
    public TextView txtTitle, txtDesc;
    /**
     * Shared by every instance and read in onCreate, so a value set here or through a nonzero
     * constructor id applies to all dialogs shown afterwards, not to one.
     */
    public static int contentViewId = R.layout.pty_alert_dialog_red;

    public interface OnAlertDialogInterface {
        void onViewCreated(ptyAlertDialog alertDialog);
        void onClick(ptyAlertDialog alertDialog, int result);
    }

    public interface OnAlertDialogInterface2 {
        void onClick(ptyAlertDialog alertDialog, int result);
    }

    /**
     * Takes effect for every dialog whose onCreate runs after this call.
     */
    public static void setContentViewId(int id) {
        contentViewId = id;
    }

    /**
     * An id of 0 keeps the current shared layout; any other id replaces it for this and later
     * dialogs.
     */
    public ptyAlertDialog(Context context, int id) {
        super(context);
        if(id!=0)
            contentViewId = id;
    }

    /**
     * Shows a list dialog: the adapter fills lvList, and after the dialog closes the dismiss
     * listener passes result to listener, skipping the call when listener is null. Returns 1
     * without waiting for the user.
     */
    public static int show(Context context, int dialogLayoutId, String title, BaseAdapter adapter, final OnAlertDialogInterface2 listener) {
        final ptyAlertDialog alertDialog = new ptyAlertDialog(context, dialogLayoutId);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null)
                    listener.onClick(alertDialog, alertDialog.result);
            }
        });
        alertDialog.onAlertDialogInterface2 = listener;
        alertDialog.title = title;
        alertDialog.adapter = adapter;
        // Labels are cleared, so btn1 keeps the text given by the layout.
        alertDialog.s1 = null;
        alertDialog.s2 = null;
        alertDialog.s3 = null;
        alertDialog.show();
        return 1;
    }

    /**
     * Same as the adapter version, but puts the plain content string into txtDesc.
     */
    public static int show(Context context, int dialogLayoutId, String title, String content, final OnAlertDialogInterface2 listener) {
        final ptyAlertDialog alertDialog = new ptyAlertDialog(context, dialogLayoutId);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null)
                    listener.onClick(alertDialog, alertDialog.result);
            }
        });
        alertDialog.onAlertDialogInterface2 = listener;
        alertDialog.title = title;
        alertDialog.content = content;
        alertDialog.s1 = null;
        alertDialog.s2 = null;
        alertDialog.s3 = null;
        alertDialog.show();
        return 1;
    }

    /**
     * Spanned variant; content is set to an empty string next to content_spanned, and initUI shows
     * the spanned text because it checks that field first.
     */
    public static int show(Context context, int dialogLayoutId, String title, Spanned content_spanned, final OnAlertDialogInterface2 listener) {
        final ptyAlertDialog alertDialog = new ptyAlertDialog(context, dialogLayoutId);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null)
                    listener.onClick(alertDialog, alertDialog.result);
            }
        });
        alertDialog.onAlertDialogInterface2 = listener;
        alertDialog.title = title;
        // An empty string rather than null, since the spanned text is what txtDesc will show.
        alertDialog.content = "";
        alertDialog.content_spanned = content_spanned;
        alertDialog.s1 = null;
        alertDialog.s2 = null;
        alertDialog.s3 = null;
        alertDialog.show();
        return 1;
    }

    /**
     * Shows a dialog with caller-chosen labels; the listener gets onViewCreated once the views
     * exist, then onClick with result on dismissal. The listener is called without a null check,
     * so it must not be null.
     */
    public static int showAlertDialog(Context context, final String title, String content, String s1, String s2, String s3, final OnAlertDialogInterface listener) {
        final ptyAlertDialog alertDialog = new ptyAlertDialog(context, 0);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onClick(alertDialog, alertDialog.result);
            }
        });
        alertDialog.onAlertDialogInterface = listener;
        alertDialog.title = title;
        alertDialog.content = content;
        alertDialog.s1 = s1;
        alertDialog.s2 = s2;
        alertDialog.s3 = s3;
        alertDialog.show();
        return 1;
    }

    /**
     * Like the previous overload but with the click-only callback, so no onViewCreated call is
     * made; the listener must be non-null here too.
     */
    public static int showAlertDialog(Context context, final String title, String content, String s1, String s2, String s3, final OnAlertDialogInterface2 listener) {
        final ptyAlertDialog alertDialog = new ptyAlertDialog(context, 0);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onClick(alertDialog, alertDialog.result);
            }
        });
        alertDialog.onAlertDialogInterface2 = listener;
        alertDialog.title = title;
        alertDialog.content = content;
        alertDialog.s1 = s1;
        alertDialog.s2 = s2;
        alertDialog.s3 = s3;
        alertDialog.show();
        return 1;
    }

    /**
     * Single-button notice: the empty title hides txtTitle, the empty s2 and s3 hide the other
     * buttons, and no dismiss listener is set, so the caller is not told when it closes.
     */
    public static int showAlertDialog(Context context, String content) {
        final ptyAlertDialog alertDialog = new ptyAlertDialog(context, 0);

        alertDialog.onAlertDialogInterface2 = null;
        alertDialog.title = "";
        alertDialog.content = content;
        alertDialog.s1 = "확인";
        alertDialog.s2 = "";
        alertDialog.s3 = "";
        alertDialog.show();
        return 1;
    }

    /**
     * Same notice, but onDismiss is run with a null View once the dialog closes, whether by the
     * button or otherwise.
     */
    public static int showAlertDialog(Context context, String content, final View.OnClickListener onDismiss ) {
        final ptyAlertDialog alertDialog = new ptyAlertDialog(context, 0);

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onDismiss != null)
                    onDismiss.onClick(null);
            }
        });

        alertDialog.onAlertDialogInterface2 = null;
        alertDialog.title = "";
        alertDialog.content = content;
        alertDialog.s1 = "확인";
        alertDialog.s2 = "";
        alertDialog.s3 = "";
        alertDialog.show();
        return 1;
    }

    /**
     * Two-button confirmation: btn3 is hidden by the empty s3, and the dismiss listener maps
     * result to the matching click listener.
     */
    public static int showConfirmDialog(Context context, String content, String leftBtn, String rightBtn
            , final View.OnClickListener leftClicked, final View.OnClickListener rightClicked) {
        final ptyAlertDialog alertDialog = new ptyAlertDialog(context, 0);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                ptyLog.ptyDebug("alertDialog.result = " + alertDialog.result);
                // For example, pressing btn2 sets result to 1 and runs rightClicked; a result of
                // -1 from closing without a button runs neither.
                if(alertDialog.result ==0) {
                    if(leftClicked!=null)
                        leftClicked.onClick(null);
                }
                else if(alertDialog.result ==1) {
                    if(rightClicked!=null)
                        rightClicked.onClick(null);
                }
            }
        });
        alertDialog.onAlertDialogInterface2 = null;
        alertDialog.title = "";
        alertDialog.content = content;
        alertDialog.s1 = leftBtn;
        alertDialog.s2 = rightBtn;
        alertDialog.s3 = "";
        alertDialog.show();
        return 1;
    }

    /**
     * Three-button version; result 0, 1 and 2 select leftClicked, middleClicked and rightClicked,
     * and -1 selects none.
     */
    public static int showConfirmDialog(Context context, String content, String leftBtn, String middleBtn, String rightBtn
            , final View.OnClickListener leftClicked, final View.OnClickListener middleClicked, final View.OnClickListener rightClicked) {
        final ptyAlertDialog alertDialog = new ptyAlertDialog(context, 0);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ptyLog.ptyDebug("alertDialog.result = " + alertDialog.result);
                if(alertDialog.result ==0) {
                    if(leftClicked!=null)
                        leftClicked.onClick(null);
                }
                else if(alertDialog.result ==1) {
                    if(middleClicked!=null)
                        middleClicked.onClick(null);
                }
                else if(alertDialog.result ==2) {
                    if(rightClicked!=null)
                        rightClicked.onClick(null);
                }
            }
        });
        alertDialog.onAlertDialogInterface2 = null;
        alertDialog.title = "";
        alertDialog.content = content;
        alertDialog.s1 = leftBtn;
        alertDialog.s2 = middleBtn;
        alertDialog.s3 = rightBtn;
        alertDialog.show();
        return 1;
    }

    /**
     * The dismiss listener does nothing, so the outcome of the single confirm button is not
     * reported.
     */
    public static int showOkDialog(Context context, String title, String content
    ) {
        final ptyAlertDialog alertDialog = new ptyAlertDialog(context, 0);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        alertDialog.title = title;
        alertDialog.content = content;
        alertDialog.s1 = "확인";
        alertDialog.s2 = "";
        alertDialog.s3 = "";
        alertDialog.show();
        return 1;
    }

    /**
     * Reports result through listener, which is called without a null check; with only btn1 shown
     * the value is 0 after the button or -1 otherwise.
     */
    public static int showOkDialog(Context context, String title, String content, final OnAlertDialogInterface2 listener
    ) {
        final ptyAlertDialog alertDialog = new ptyAlertDialog(context, 0);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onClick(alertDialog, alertDialog.result);
            }
        });
        alertDialog.onAlertDialogInterface2 = listener;
        alertDialog.title = title;
        alertDialog.content = content;
        alertDialog.s1 = "확인";
        alertDialog.s2 = "";
        alertDialog.s3 = "";
        alertDialog.show();
        return 1;
    }

    /**
     * Copies the public fields into the inflated layout; it has to run after setContentView,
     * because findViewById only finds views once the layout is set. txtDesc, lvList, btn2 and btn3
     * may be absent from a layout and are null-checked, while txtTitle and btn1 are used directly.
     */
    private void initUI() {
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtDesc = (TextView) findViewById(R.id.txtDesc);

        lst = (ListView) findViewById(R.id.lvList);
        ptyLog.ptyDebug("lst = " + lst);
        ptyLog.ptyDebug("adapter = " + adapter);
        if( lst != null && adapter != null ){
            ptyLog.ptyDebug("list set Adapted");
            lst.setAdapter(adapter);
        }

        txtTitle.setText(title);
        if(txtDesc!=null) {
            if (content_spanned != null)
                txtDesc.setText(content_spanned);
            else
            txtDesc.setText(content);
        }

        // GONE removes the title view from the layout instead of leaving a blank row.
        if(title.isEmpty())
            txtTitle.setVisibility(View.GONE);

        btn1 = (Button) findViewById(R.id.btn1);
        // btn1 is wired regardless of s1, so it always closes the dialog with result 0.
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result = 0;
                dismiss();
            }
        });
        if(s1!=null && !s1.isEmpty())
            btn1.setText(s1);

        btn2 = (Button) findViewById(R.id.btn2);
        if(btn2!=null) {
            // An empty label hides btn2 and leaves it without a click listener, so it can never
            // produce result 1.
            if (s2.isEmpty())
                btn2.setVisibility(View.GONE);
            else {
                btn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result = 1;
                        dismiss();
                    }
                });
                btn2.setText(s2);
            }
        }

        btn3 = (Button) findViewById(R.id.btn3);
        if(btn3!=null) {
            // Same rule for btn3 and result 2.
            if (s3.isEmpty())
                btn3.setVisibility(View.GONE);
            else {
                btn3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result = 2;
                        dismiss();
                    }
                });
                btn3.setText(s3);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The attributes are read, changed and written back as one object so the existing values
        // are kept; FLAG_DIM_BEHIND is OR-ed in rather than assigned for the same reason.
        WindowManager.LayoutParams lpParams = getWindow().getAttributes();

        lpParams.gravity = Gravity.CENTER;
        // dimAmount only takes effect together with FLAG_DIM_BEHIND; 0.7 dims the content behind
        // the dialog to 70 percent of full darkness.
        lpParams.dimAmount = 0.7f;

        lpParams.flags = lpParams.flags| WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getWindow().setAttributes(lpParams);
        //WindowManager.LayoutParams.FLAG_DIM_BEHIND 설정

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature above must come before setContentView, which Android rejects
        // otherwise; the layout id is read from the shared contentViewId at this moment.
        setContentView(contentViewId);
        initUI();
        // Runs after initUI, so the callback can change texts or buttons that initUI has already
        // filled in.
        if(onAlertDialogInterface!=null)
            onAlertDialogInterface.onViewCreated(this);
    }

    /**
     * Only affects the views if called before the dialog is first shown, because initUI reads
     * these fields once, from onCreate.
     */
    public void setText(String title, String content, String s1, String s2, String s3) {
        this.title = title;
        this.content = content;
        this.s1 = s1;
        this.s2 = s2;
        this.s3 = s3;
    }
}

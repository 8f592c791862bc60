/*
 * Builds a popup from a caller-supplied layout and shows or hides each known child view according
 * to public fields. Static helpers create an instance, fill fields such as title, content, button
 * labels, listeners, adapter and the input flag, and most of them then call show(). onCreate runs
 * once, at the first show(): it binds whichever ids the layout contains and sets each view's
 * visibility from those fields. So any field that decides visibility must be set before that first
 * show(). Click handlers read the listener fields at click time, so swapping a listener later
 * still takes effect. Once created, every dismissal calls onCancelClickListener, if set, with a
 * null view.
 */
package com.jalrania.platyFramework;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

@SuppressWarnings("unused")
public class ptyDialog extends Dialog {
    /**
     * Hook run at the very end of onCreate, after every control is bound and its visibility
     * decided, so the caller can adjust the views further.
     */
    public interface OnViewCreatedListener {
        void onViewCreated(ptyDialog pDlg);
    }

    /**
     * Fills a yes/no dialog without showing it, so the caller calls show(). The wrappers only
     * forward clicks: they do not dismiss and do not check for null, so both callbacks must be
     * non-null and must close the dialog themselves.
     */
    public static ptyDialog 
    buildConfirm(Context context, int dialogLayoutId, String title, String content, String btnYesTitle, String btnNoTitle, View.OnClickListener onYes, View.OnClickListener onNo) {
        final ptyDialog dlg = new ptyDialog(context, dialogLayoutId);
        dlg.title = title;
        dlg.yes = btnYesTitle;
        dlg.no = btnNoTitle;
        dlg.content = content;
        dlg.onYesClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onYes.onClick(view);
            }
        };
        dlg.onNoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNo.onClick(view);
            }
        };
        return dlg;
    }

    /**
     * Shows a dialog with only OK wired. The listener receives the OK button as its view, and the
     * dialog stays open until the listener dismisses it, because onCreate dismisses on OK only
     * when hasEdt is true.
     */
    public static ptyDialog
    show(Context context, int dialogLayoutId, View.OnClickListener onOkClickListener) {
        ptyDialog dlg = new ptyDialog(context, dialogLayoutId);

        dlg.onOkClickListener = onOkClickListener;
        dlg.show();

        return dlg;
    }

    /**
     * Alert with one OK button. The wrapper is never null, so OK is visible even when the caller
     * passes null. The wrapper runs the caller's listener if there is one, then dismisses. The
     * title stays empty, so onCreate hides txtTitle.
     */
    public static void 
    showAlert(Context context, int contentViewId, String content, final View.OnClickListener onOkClickListener) {
        final ptyDialog dlg = new ptyDialog(context, contentViewId);
        dlg.content = content;
        dlg.onOkClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onOkClickListener != null)
                    onOkClickListener.onClick(view);
                dlg.dismiss();
            }
        };
        dlg.show();
    }

    /**
     * Same as the untitled alert, but it also sets the title text.
     */
    public static void 
    showAlert(Context context, int contentViewId, String title, String content, final View.OnClickListener onOkClickListener) {
        final ptyDialog dlg = new ptyDialog(context, contentViewId);
        dlg.title = title;
        dlg.content = content;
        dlg.onOkClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onOkClickListener != null)
                    onOkClickListener.onClick(view);
                dlg.dismiss();
            }
        };
        dlg.show();
    }

    /**
     * Shows a yes/no dialog at once. Each wrapper accepts a null callback and dismisses after
     * calling it, so both buttons are visible and always close the dialog. Setting
     * onCancelClickListener on the returned dialog still gets the dismiss callback, since that
     * listener reads the field when it fires. The cancel button stays hidden, though, because
     * show() has already run onCreate.
     */
    public static ptyDialog
    showConfirm(Context context, int contentViewId, String title, String content, String btnTextYes, String btnTextNo, final View.OnClickListener onYes, final View.OnClickListener onNo) {
        final ptyDialog dlg = new ptyDialog(context, contentViewId);
        dlg.title = title;
        dlg.yes = btnTextYes;
        dlg.no = btnTextNo;
        dlg.content = content;
        dlg.onYesClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onYes != null)
                    onYes.onClick(view);
                dlg.dismiss();
            }
        };
        dlg.onNoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onNo != null)
                    onNo.onClick(view);
                dlg.dismiss();
            }
        };
        dlg.show();
        return dlg;
    }

    /**
     * Shows a text-input dialog. hasEdt makes onCreate reveal edt, focus it and open the keyboard.
     * Both OK and the keyboard Done action pass the EditText itself as the view and then dismiss,
     * so the listener reads the typed text from that view. A null listener hides OK, but Done
     * still closes the dialog.
     */
    public static ptyDialog
    showInput(Context context, int contentViewId, String title, String content, String hint, final View.OnClickListener onOkClickListener) {
        ptyDialog dlg = new ptyDialog(context, contentViewId);
        dlg.title = title;
        dlg.content = content;
        dlg.hint = hint;
        dlg.hasEdt = true;
        dlg.onOkClickListener = onOkClickListener;
        dlg.show();

        return dlg;
    }

    /**
     * Same input dialog with no hint, so any hint declared in the layout is kept; onCreate only
     * sets a hint when it is non-empty.
     */
    public static ptyDialog
    showInput(Context context, int contentViewId, String title, String content, final View.OnClickListener onOkClickListener) {
        ptyDialog dlg = new ptyDialog(context, contentViewId);
        dlg.title = title;
        dlg.content = content;
        dlg.hint = "";
        dlg.hasEdt = true;
        dlg.onOkClickListener = onOkClickListener;
        dlg.show();

        return dlg;
    }

    /**
     * Shows a list dialog. The non-null adapter makes onCreate fill lvList and hide txtContent.
     * Item clicks go straight to the listener and do not dismiss the dialog.
     */
    public static void 
    showListView(Context context, int contentViewId, String title, BaseAdapter adapter, AdapterView.OnItemClickListener onItemClickListener) {
        ptyDialog dlg = new ptyDialog(context, contentViewId);
        dlg.title = title;
        dlg.adapter = adapter;
        dlg.onItemClickListener = onItemClickListener;
        dlg.show();
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Instance

    public Context context;

    /**
     * A non-null adapter switches onCreate into list mode.
     */
    public BaseAdapter adapter = null;
    public int contentViewId;
    /**
     * An empty string hides both the content text and its scroll container.
     */
    public String content = "";
    public boolean hasEdt = false;
    public String hint = "";
    public ListView lvList = null;
    /**
     * Button labels for yes and no. A null label keeps the layout's own text, while the default
     * empty string replaces it.
     */
    public String no = "";
    /**
     * When set before creation, this shows the cancel button. It is also called with a null view
     * on every dismissal.
     */
    public View.OnClickListener onCancelClickListener = null;
    public AdapterView.OnItemClickListener onItemClickListener = null;
    public View.OnClickListener onNoClickListener = null;
    public View.OnClickListener onOkClickListener = null;
    public OnViewCreatedListener onViewCreated = null;
    public View.OnClickListener onYesClickListener = null;
    public String title = "";
    public String yes = "";

    //////////////////////////////////////////////////////////////////////////////////
    // Controls
    public EditText edt;
    /**
     * Every control below stays null when the layout has no view with that id. The buttons are
     * protected so subclasses can hide them after super.onCreate.
     */
    public ScrollView svContent;
    protected Button btnCancel = null;
    protected Button btnNo = null;
    protected Button btnOk = null;
    protected Button btnYes = null;
    public TextView txtContent;
    public TextView txtTitle;

    /**
     * The platform calls this once, on the first show(). It reads the fields set by the helpers or
     * the caller and binds each known view by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Centers the window and dims what lies behind it. dimAmount runs from 0, no dimming, to
        // 1, fully dark, so 0.7 darkens it strongly.
        WindowManager.LayoutParams winParams = getWindow().getAttributes();
        winParams.gravity = Gravity.CENTER;
        winParams.dimAmount = 0.7f;
        winParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getWindow().setAttributes(winParams);
        // This must come before setContentView, because the platform rejects feature requests once
        // content is set. Removing the system title bar leaves txtTitle as the only title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(contentViewId);

        // Each lookup may return null because the caller's layout need not contain every id, so
        // every use below is guarded.
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtContent = (TextView) findViewById(R.id.txtContent);
        svContent = (ScrollView) findViewById(R.id.svContent);
        lvList = (ListView) findViewById(R.id.lvList);

        if (txtTitle != null) {
            if (!title.isEmpty())
                txtTitle.setText(title);
            else
                txtTitle.setVisibility(View.GONE);
        }

        if (txtContent != null) {
            if (!content.isEmpty())
                txtContent.setText(content);
            else {
                if (svContent != null)
                    svContent.setVisibility(View.GONE);
                txtContent.setVisibility(View.GONE);
            }
        }

        // The list replaces the content text. svContent keeps whatever visibility the content
        // branch gave it.
        if (lvList != null) {
            if (adapter != null) {
                if (txtContent != null)
                    txtContent.setVisibility(View.GONE);
                lvList.setAdapter(adapter);
                lvList.setOnItemClickListener(onItemClickListener);
            } else
                lvList.setVisibility(View.GONE);
        }

        btnOk = (Button) findViewById(R.id.btnOk);
        if (btnOk != null) {
            // Hidden first, so a button that is visible by default in the layout stays visible
            // only when a listener exists.
            btnOk.setVisibility(View.GONE);
            if (onOkClickListener != null) {
                btnOk.setVisibility(View.VISIBLE);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View view) {
                        // With an input field, the listener receives edt instead of the button and
                        // the dialog closes itself. Without one, closing is left to the listener.
                        if (hasEdt) {
                            if (onOkClickListener != null)
                                onOkClickListener.onClick(edt);
                            dismiss();
                        } else
                            onOkClickListener.onClick(view);
                    }
                });
            }
        }

        btnCancel = (Button) findViewById(R.id.btnCancel);
        if (btnCancel != null) {
            btnCancel.setVisibility(View.GONE);
            if (onCancelClickListener != null) {
                btnCancel.setVisibility(View.VISIBLE);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View view) {
                        if (onCancelClickListener != null)
                            onCancelClickListener.onClick(view);
                    }
                });
            }
        }

        btnYes = (Button) findViewById(R.id.btnYes);
        if (btnYes != null) {
            if (yes != null)
                btnYes.setText(yes);
            btnYes.setVisibility(View.GONE);
            if (onYesClickListener != null) {
                btnYes.setVisibility(View.VISIBLE);
                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View view) {
                        ptyLog.ptyDebug("btnYes Clicked");
                        if (onYesClickListener != null)
                            onYesClickListener.onClick(view);
                    }
                });
            }
        }

        btnNo = (Button) findViewById(R.id.btnNo);
        if (btnNo != null) {
            if (no != null)
                btnNo.setText(no);
            btnNo.setVisibility(View.GONE);
            if (onNoClickListener != null) {
                btnNo.setVisibility(View.VISIBLE);
                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View view) {
                        ptyLog.ptyDebug("btnNo Clicked");
                        if (onNoClickListener != null)
                            onNoClickListener.onClick(view);
                    }
                });
            }
        }

        edt = (EditText) findViewById(R.id.edt);
        if (edt != null) {
            if (hasEdt) {
                edt.setVisibility(View.VISIBLE);
                // An empty hint keeps any hint declared in the layout.
                if (hint.length() > 0)
                    edt.setHint(hint);
                edt.setImeOptions(EditorInfo.IME_ACTION_DONE);
                final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (!edt.hasFocus())
                    edt.requestFocus();

                // Posted to the view's queue so the keyboard request runs after the current setup
                // has finished. SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
                edt.post(new Runnable() {
                    public void run() {
                        imm.showSoftInput(edt, InputMethodManager.SHOW_FORCED);
                    }
                });

                edt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Done acts like OK: the listener gets the field, then the dialog closes.
                        // Returning false still lets the platform handle the action its default
                        // way.
                        if(actionId == EditorInfo.IME_ACTION_DONE){
                            if (onOkClickListener != null)
                                onOkClickListener.onClick(edt);
                            dismiss();
                        }

                        return false;
                    }
                });
            } else
                edt.setVisibility(View.GONE);
        }

        // Registered here, so it exists only once the dialog has been shown. It fires on every
        // dismissal path, including the wrapped buttons above, and passes a null view.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onCancelClickListener != null)
                    onCancelClickListener.onClick(null);
            }
        });

        // Runs last, so the hook sees the final visibility and can override it.
        if (onViewCreated != null)
            onViewCreated.onViewCreated(this);
    }

    /**
     * Only stores the arguments. Views are bound later in onCreate, so fields can be set between
     * construction and show().
     */
    public ptyDialog(Context context, int contentViewId) {
        super(context);
        this.context = context;
        this.contentViewId = contentViewId;
    }
    
    /**
     * These setters only assign fields. To affect button visibility they must be called before the
     * first show().
     */
    public void setOnCancelClickListener(View.OnClickListener onCancelClickListener) {
        this.onCancelClickListener = onCancelClickListener;
    }

    public void setOnNoClickListener(View.OnClickListener onNoClickListener) {
        this.onNoClickListener = onNoClickListener;
    }

    public void setOnOkClickListener(View.OnClickListener onOkClickListener) {
        this.onOkClickListener = onOkClickListener;
    }

    public void setOnYesClickListener(View.OnClickListener onYesClickListener) {
        this.onYesClickListener = onYesClickListener;
    }
}

/*
 * Shows a title, a message and two buttons in a centered dialog over a dimmed background. setText
 * has to be called before the dialog is first shown, because onCreate copies the strings into the
 * views only once. The constructor sets default labels for the two buttons. Each button records
 * its choice in bOk and closes the dialog.
 */
package com.jalrania.platyFramework;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class pltInfoDialog1 extends Dialog {
	/**
	 * Set to true by the OK button and false by Cancel; a dismissal any other way, such as Back,
	 * leaves it unchanged.
	 */
	public boolean bOk;

	String sTitle, sContent, sLeft, sRight;
	private TextView txtTitle, txtDesc;
	private Button btnOk, btnCancel;

	public pltInfoDialog1(Context context) {
		super(context);

		sLeft = "확인";
		sRight = "취소";
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		params.dimAmount = 0.7f;
		params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		getWindow().setAttributes(params);
		
		// Must come before setContentView, or the window will not accept the feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.info_dialog3);

		setUpUI();
	}
	
	public void setText(String title, String desc, String ok, String cancel) {
		sTitle = title;
		sContent = desc;
		sLeft = ok;
		sRight = cancel;
	}
	
	/**
	 * Leaves the current button labels in place, whether they are the defaults or labels set
	 * earlier.
	 */
	public void setText(String title, String desc) {
		sTitle = title;
		sContent = desc;
	}
	
	private void setUpUI() {
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(sTitle);
		
		txtDesc = (TextView) findViewById(R.id.txtDesc);
		txtDesc.setText(sContent);

		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bOk = true;
				dismiss();
			}
		});
		btnOk.setText(sLeft);
		
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bOk = false;
				dismiss();
			}
		});
		btnCancel.setText(sRight);
	}
}

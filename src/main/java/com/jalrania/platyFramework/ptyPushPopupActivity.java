/*
 * Shows a push message as a centred, dimmed, dialog-like activity that can appear over the lock
 * screen and turn the screen on. The title and content come from the "title" and "content" intent
 * extras. Tapping OK cancels the notification given by "notificationId", unless it is 0, and
 * closes the activity.
 */
package com.jalrania.platyFramework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class ptyPushPopupActivity extends Activity {
    private Context context = null;
    private TextView txtTitle= null;
    private TextView txtContent = null;
    private Button btnOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        // Dims the content behind the window to 70 percent; this takes effect together with
        // FLAG_DIM_BEHIND.
        layoutParams.dimAmount = 0.7f;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        getWindow().setAttributes(layoutParams);

        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.pty_activity_push_popup);

        txtTitle = (TextView)findViewById(R.id.txtTitle);
        txtContent = (TextView)findViewById(R.id.txtContent);
        txtTitle.setText(getIntent().getStringExtra("title"));
        txtContent.setText(getIntent().getStringExtra("content"));

        btnOk = (Button)findViewById(R.id.btnOk);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = getIntent();

                int notificationID = i.getIntExtra("notificationId", 0);

                // A missing extra reads as the default 0, in which case no notification is
                // cancelled and the popup simply closes.
                if(notificationID != 0)
                    ptyUtils.notification.cancelNotification(getApplicationContext(), notificationID);
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}

/*
 * Turns an ImageView into a two-state switch. A click on the image flips checked, swaps its
 * background between the on and off drawables, and then calls any listener set with
 * setOnClickListener, so that listener already sees the new state through isChecked.
 */
package com.jalrania.platyFramework;

import android.view.View;
import android.widget.ImageView;

public class ptyToggleButton {
    /**
     * Starts false, but no background is set until setChecked first runs.
     */
    boolean checked = false;
    ImageView imageView;
    View.OnClickListener listener;

    public ptyToggleButton(ImageView imageView) {
        this.imageView = imageView;
        this.imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setChecked(!checked);
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        ptyLog.ptyDebug("ptyToggleButton() setChecked() b = " + checked);
        this.checked = checked;
        if (checked) {
            this.imageView.setBackgroundResource(R.drawable.pty_togglebutton1_on);
        } else {
            this.imageView.setBackgroundResource(R.drawable.pty_togglebutton1_off);
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Flips the state and the image without calling the listener.
     */
    public void toggle() {
        setChecked(!this.checked);
    }


}

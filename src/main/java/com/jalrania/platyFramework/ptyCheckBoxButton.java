/*
 * Makes two to four buttons act as a single-choice group. A click on one paints it blue with white
 * text and paints the others gray with dark text. Its zero-based position is recorded in
 * selectedIndex and read through getSelectedIndex. The third and fourth buttons are optional: when
 * their ids do not resolve in rootView they stay null and are skipped, while the first two must
 * exist.
 */
package com.jalrania.platyFramework;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;

public class ptyCheckBoxButton {
    protected Button btn1, btn2, btn3, btn4;
    /**
     * -1 means nothing is selected; it stays so when defaultId matches none of the four ids.
     */
    protected int selectedIndex=-1;

    public int getSelectedIndex() { return selectedIndex; }

    public ptyCheckBoxButton(View rootView, int defaultId, int id1, int id2, int id3, int id4) {
        btn1 = rootView.findViewById(id1);
        btn2 = rootView.findViewById(id2);
        btn3 = rootView.findViewById(id3);
        btn4 = rootView.findViewById(id4);

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select1();
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select2();
            }
        });

        if(btn3!=null) { btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select3();
            }
        }); }

        if(btn4!=null) { btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select4();
            }
        }); }


        // defaultId is compared with each id in turn, and every match runs its select, so the last
        // match wins. If id2 and id4 are equal and defaultId matches them, the index ends at 3. A
        // match on an id3 that did not resolve sets index 2 with no button highlighted.
        if(defaultId == id1) {
            select1();
        }

        if(defaultId == id2) {
            select2();
        }

        if(defaultId == id3) {
            select3();
        }

        if(defaultId == id4) {
            select4();
        }


    }

    /**
     * Each selectN repaints every present button, so exactly one is highlighted afterwards.
     * Calling it from code changes the selection the same way a click does.
     */
    public void select1 () {
        btn1.setBackgroundResource(R.drawable.pty_bg_blue1);
        btn1.setTextColor(Color.parseColor("#FFFFFF"));
        btn2.setBackgroundResource(R.drawable.pty_bg_gray);
        btn2.setTextColor(Color.parseColor("#333333"));
        if(btn3!=null) { btn3.setBackgroundResource(R.drawable.pty_bg_gray); btn3.setTextColor(Color.parseColor("#333333")); }
        if(btn4!=null) { btn4.setBackgroundResource(R.drawable.pty_bg_gray); btn4.setTextColor(Color.parseColor("#333333")); }
        selectedIndex=0;
    }
    public void select2 () {
        btn1.setBackgroundResource(R.drawable.pty_bg_gray);
        btn1.setTextColor(Color.parseColor("#333333"));
        btn2.setBackgroundResource(R.drawable.pty_bg_blue1);
        btn2.setTextColor(Color.parseColor("#FFFFFF"));
        if(btn3!=null) { btn3.setBackgroundResource(R.drawable.pty_bg_gray); btn3.setTextColor(Color.parseColor("#333333")); }
        if(btn4!=null) { btn4.setBackgroundResource(R.drawable.pty_bg_gray); btn4.setTextColor(Color.parseColor("#333333")); }
        selectedIndex=1;
    }

    public void select3 () {
        btn1.setBackgroundResource(R.drawable.pty_bg_gray);
        btn1.setTextColor(Color.parseColor("#333333"));
        btn2.setBackgroundResource(R.drawable.pty_bg_gray);
        btn2.setTextColor(Color.parseColor("#333333"));
        if(btn3!=null) { btn3.setBackgroundResource(R.drawable.pty_bg_blue1); btn3.setTextColor(Color.parseColor("#FFFFFF")); }
        if(btn4!=null) { btn4.setBackgroundResource(R.drawable.pty_bg_gray); btn4.setTextColor(Color.parseColor("#333333")); }
        selectedIndex=2;
    }

    public void select4 () {
        btn1.setBackgroundResource(R.drawable.pty_bg_gray);
        btn1.setTextColor(Color.parseColor("#333333"));
        btn2.setBackgroundResource(R.drawable.pty_bg_gray);
        btn2.setTextColor(Color.parseColor("#333333"));
        if(btn3!=null) { btn3.setBackgroundResource(R.drawable.pty_bg_gray); btn3.setTextColor(Color.parseColor("#333333")); }
        if(btn4!=null) { btn4.setBackgroundResource(R.drawable.pty_bg_blue1); btn4.setTextColor(Color.parseColor("#FFFFFF")); }
        selectedIndex=3;
    }


}

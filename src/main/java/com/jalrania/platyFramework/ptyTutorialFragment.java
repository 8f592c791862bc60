/*
 * Builds one tutorial page. It inflates the given layout, which holds ten image slots plus start
 * and skip buttons, and shows only the slot for its page number, filled with that page's image. It
 * wires the buttons to the ptyOnFinish and ptyOnSkip callbacks inherited from ptyFragment. The
 * image list and layout come from setters called before the fragment is shown, and the page number
 * comes from the pageNumber argument.
 */
package com.jalrania.platyFramework;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.util.List;

/**
 * ViewPager 에서 사용할 Fragment
 */
public class ptyTutorialFragment extends ptyFragment {
    private List<Integer> images;
    /**
     * Number of image slots in the layout. The image list may hold at most this many entries,
     * since image i goes into slot i.
     */
    private int MAX_PAGES = 10;
    private int fragmentView = R.layout.pty_activity_tutorial_fragment_tutorial;

    public ptyTutorialFragment()
    {
    }
    public void ptySetTutorialImages(List<Integer> images)
    {
        this.images = images;
    }
    public void ptySetFragmentView(int layout)
    {
        fragmentView = layout;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();

        int pos = args.getInt("pageNumber");

        Log.d("platyFramework", "pos = " + pos);

        // Only the image for this page stays visible
        View rootView = inflater
                .inflate(fragmentView, container, false);

        // With three images and pos 1, all ten slots are hidden, slots 0 to 2 get images and are
        // shown, then slots 0 and 2 are hidden again, leaving slot 1.
        ImageView[] tutorialExamples = new ImageView[this.MAX_PAGES];

        tutorialExamples[0] = (ImageView)rootView.findViewById(R.id.ivTutorial_1);
        tutorialExamples[1] = (ImageView)rootView.findViewById(R.id.ivTutorial_2);
        tutorialExamples[2] = (ImageView)rootView.findViewById(R.id.ivTutorial_3);
        tutorialExamples[3] = (ImageView)rootView.findViewById(R.id.ivTutorial_4);
        tutorialExamples[4] = (ImageView)rootView.findViewById(R.id.ivTutorial_5);
        tutorialExamples[5] = (ImageView)rootView.findViewById(R.id.ivTutorial_6);
        tutorialExamples[6] = (ImageView)rootView.findViewById(R.id.ivTutorial_7);
        tutorialExamples[7] = (ImageView)rootView.findViewById(R.id.ivTutorial_8);
        tutorialExamples[8] = (ImageView)rootView.findViewById(R.id.ivTutorial_9);
        tutorialExamples[9] = (ImageView)rootView.findViewById(R.id.ivTutorial_10);

        for(int i=0; i<this.MAX_PAGES; i++)
        {
            tutorialExamples[i].setVisibility(View.GONE);
        }

        ImageView iv;

        for(int i=0; i<images.size(); i++)
        {
            iv = tutorialExamples[i];

            iv.setImageResource(images.get(i));
            iv.setVisibility(View.VISIBLE);
        }

        for(int i=0; i<images.size(); i++)
        {

            if(i != pos)
            {
                iv = tutorialExamples[i];

                iv.setVisibility(View.GONE);
            }
        }

        Button btnStart = (Button) rootView.findViewById(R.id.btnStart);

        // Start appears only on the last page, e.g. pos 2 of three images.
        btnStart.setVisibility(pos == images.size() - 1 ? View.VISIBLE : View.GONE);

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a callback the click only logs.
                if(ptyOnFinish != null)
                {
                    ptyOnFinish.onFinish(this);
                }
                else
                {
                    Log.d("platyFramework", "onFinish 를 지정하세요");
                }
            }
        });

        Button btnSkip = (Button) rootView.findViewById(R.id.btnSkip);

        btnSkip.setVisibility(pos == images.size() - 1 ? View.GONE : View.VISIBLE);
        // This second call overrides the first, so the skip button is hidden on every page.
        btnSkip.setVisibility(View.GONE);

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ptyOnSkip != null)
                {
                    ptyOnSkip.onSkip(this);
                }
                else
                {
                    Log.d("platyFramework", "ptyOnSkip 를 지정하세요");
                }
            }
        });

        return rootView;
    }
}

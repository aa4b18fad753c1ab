/*
 * Builds a swipeable tutorial in a ViewPager. It has seven image pages, each paired with a small
 * indicator dot, and one blank trailing page, and all of them go to a PagerAdapter. onCreate sets
 * the layout and calls initialisePaging, which fills the fragment list and the dot row together.
 * onPageSelected then keeps the dots in step with the current page. Once the blank page is
 * selected, it starts PagerFragmentActivity and finishes this activity.
 */
package com.solrenia.whatup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solrenia.whatup.adapters.PagerAdapter;
import com.solrenia.whatup.models.User;

import java.util.List;
import java.util.Vector;

public class TutorialActivity extends BaseFragmentActivity implements
        ViewPager.OnPageChangeListener {
    private PagerAdapter mPagerAdapter;
    List<Fragment> fragments;
    ViewPager pager;
    LinearLayout bubbles;
    String eventId;

    User currentUser;

    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.tutorial_activity);
        mContext = this;

        currentUser = User.getInstance();

        initialisePaging();
    }

    /**
     * Must run after setContentView, because it looks up imageBubbles and tutorialPager in the
     * inflated layout.
     */
    private void initialisePaging() {
        bubbles = (LinearLayout) super.findViewById(R.id.imageBubbles);

        float dimension;
        // Density converts dp to pixels: at density 2.0 the 10dp dot becomes 20px square and the
        // 5dp margin becomes 10px.
        final float scale = getResources().getDisplayMetrics().density;

        this.fragments = new Vector<Fragment>();

        // One page with an indicator bubble per tutorial image
        for (int i = 0; i < 7; i = i + 1) {
            Fragment newFragment = Fragment.instantiate(this, TutorialFragment.class.getName());

            this.fragments.add(newFragment);

            TutorialFragment fragment = (TutorialFragment)newFragment;
            // Runs before the fragment has a view, so it only records the drawable for page i+1
            // ("t1" to "t7"); onCreateView applies it later.
            fragment.setImage(i + 1, mContext);

            ImageView bubbleImage = new ImageView(this);
            dimension = 10;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.round(dimension * scale), Math.round(dimension * scale));
            int margin = Math.round(5 * scale);
            params.setMargins(margin, margin, margin, margin);
            bubbleImage.setLayoutParams(params);
            // The pager opens on page 0, so the first dot starts lit.
            if (i == 0)
                bubbleImage.setImageResource(R.drawable.pager_on);
            else
                bubbleImage.setImageResource(R.drawable.pager_off);

            bubbles.addView(bubbleImage);
        }

        // Trailing blank page; reaching it leaves the tutorial
        Fragment newFragment = Fragment.instantiate(this, TutorialFragment.class.getName());
        ((TutorialFragment) newFragment).setImage(0, mContext);
        // The blank page gets no dot, so there is always one more page than dots: pages 0 to 7
        // against 7 dots.
        this.fragments.add(newFragment);

        this.mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);

        this.pager = (ViewPager) super.findViewById(R.id.tutorialPager);
        pager.setAdapter(this.mPagerAdapter);
        pager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onPageScrolled(int page, float arg1, int arg2) { }

    @Override
    public void onPageSelected(int page) {
        // Lights only the dot whose index equals the page; on the blank page no dot matches, so
        // all of them turn off.
        for (int i = 0; i < bubbles.getChildCount(); i = i +1) {
            ImageView bubble = (ImageView)bubbles.getChildAt(i);
            if (i == page)
                bubble.setImageResource(R.drawable.pager_on);
            else
                bubble.setImageResource(R.drawable.pager_off);
        }

        // Only the trailing blank page has an index equal to the dot count (page 7 with 7 dots).
        // finish removes the tutorial, so Back from the next screen does not return to it.
        if (page == bubbles.getChildCount()) {
            Intent intent = new Intent(this, PagerFragmentActivity.class);
            startActivity(intent);
            finish();
        }

    }
}

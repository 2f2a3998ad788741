/*
 * Shows a seven-page instruction walkthrough in a ViewPager with a circle indicator, a title line
 * and previous, next and skip buttons. createInstructionPages builds the page list that both the
 * adapter and the page listener read, so it must run before the adapter is set. mPosition tracks
 * the current page: the buttons move it by one and ask the indicator to switch, and the
 * indicator's page listener writes it back and updates the title. Previous and next are hidden
 * while a page scrolls and shown again on idle unless the current page is the first or last.
 */
package com.dalmevik.pasnl.activities;

import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.fragments.InstructionFragment;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;

@EActivity(R.layout.activity_instruction)
public class InstructionActivity extends PasNLActivity {

    /**
     * Page descriptions in display order; the list index matches the pager position.
     */
    protected ArrayList<InstructionPage> mInstructions;

    protected FragmentAdapter mAdapter;

    @ViewById(R.id.pager)
    protected ViewPager mPager;

    protected PageIndicator mIndicator;

    /**
     * Index of the shown page, from 0 up to mInstructions.size() - 1.
     */
    private int mPosition = 0;

    @ViewById(R.id.tv_title)
    protected TextView tvTitle;

    @ViewById(R.id.bt_previous)
    protected Button btPrevious;

    @ViewById(R.id.bt_next)
    protected Button btNext;

    @ViewById(R.id.bt_skip)
    protected Button btSkip;

    @Click(R.id.bt_previous)
    protected void btPreviousPressed() {
        // The scroll listener shows this button only when mPosition is not 0.
        mPosition--;
        mIndicator.setCurrentItem(mPosition);
    }

    @Click(R.id.bt_next)
    protected void btNextPressed() {
        // The scroll listener shows this button only when mPosition is below the last index, which
        // is 6 for the seven pages.
        mPosition++;
        mIndicator.setCurrentItem(mPosition);
    }

    @Click(R.id.bt_skip)
    protected void btSkipPressed() {
        finish();
    }

    @AfterViews
    @Override
    protected void onAfterViews() {
        super.onAfterViews();
        // Must come before the adapter is set, since getItem and getCount read mInstructions.
        createInstructionPages();

        mAdapter = new FragmentAdapter(getSupportFragmentManager());

        mPager = (ViewPager) findViewById(R.id.pager);

        mPager.setAdapter(mAdapter);

        // The indicator takes over the pager's page-change listener, so the listener below is set
        // on the indicator rather than on the pager.
        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);

        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mPosition = position;
                // The modulo keeps the index inside the list; for positions 0 to 6 with seven
                // pages it returns the position unchanged.
                InstructionPage page = mInstructions.get(position % mInstructions.size());
                String title = getResources().getString(page.mTitleId);
                tvTitle.setText(title);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 0 is ViewPager's idle state; buttons reappear only when scrolling ends, so
                // they cannot be tapped mid-swipe. Example: settling on page 6 of 7 shows previous
                // but leaves next hidden.
                if (state == 0) {
                    if (mPosition != 0) {
                        btPrevious.setVisibility(View.VISIBLE);
                    }
                    if (mPosition != mInstructions.size() - 1) {
                        btNext.setVisibility(View.VISIBLE);
                    }
                } else {
                    btPrevious.setVisibility(View.GONE);
                    btNext.setVisibility(View.GONE);
                }
            }
        });

        // The pager opens on page 0 with no scroll event yet, so previous is hidden by hand while
        // next stays visible.
        btPrevious.setVisibility(View.GONE);
    }

    private void createInstructionPages() {
        mInstructions = new ArrayList<>();
        mInstructions.add(new InstructionPage(R.string.instruction_one_title, R.string.instruction_one_message, R.drawable.instruction1));
        // Page two uses a different image on Android 5.0 (API 21) and later than on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mInstructions.add(new InstructionPage(R.string.instruction_two_title, R.string.instruction_two_message, R.drawable.instruction2b));
        } else {
            mInstructions.add(new InstructionPage(R.string.instruction_two_title, R.string.instruction_two_message, R.drawable.instruction2a));
        }
        mInstructions.add(new InstructionPage(R.string.instruction_three_title, R.string.instruction_three_message, R.drawable.instruction3));
        mInstructions.add(new InstructionPage(R.string.instruction_four_title, R.string.instruction_four_message, R.drawable.instruction4));
        mInstructions.add(new InstructionPage(R.string.instruction_five_title, R.string.instruction_five_message, R.drawable.instruction5));
        mInstructions.add(new InstructionPage(R.string.instruction_six_title, R.string.instruction_six_message, R.drawable.instruction6));
        mInstructions.add(new InstructionPage(R.string.instruction_seven_title, R.string.instruction_seven_message, R.drawable.instruction7));
    }

    /**
     * FragmentPagerAdapter keeps created fragments in the FragmentManager, so getItem is called
     * only for positions with no fragment already held.
     */
    private class FragmentAdapter extends FragmentPagerAdapter {
        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            InstructionPage page = mInstructions.get(position % mInstructions.size());
            return InstructionFragment.newInstance(page.mTextId, page.mImageId);
        }

        @Override
        public int getCount() {
            return mInstructions.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every page gets an empty title; the circle indicator draws dots and does not show
            // titles.
            return "";
        }

    }

    /**
     * Holds three resource ids for one page: the title goes to tvTitle, the text and image go to
     * the page fragment.
     */
    public class InstructionPage {

        public int mTitleId;
        public int mTextId;
        public int mImageId;

        public InstructionPage(int titleId, int textId, int imageId) {
            this.mTitleId = titleId;
            this.mTextId = textId;
            this.mImageId = imageId;
        }

    }

}

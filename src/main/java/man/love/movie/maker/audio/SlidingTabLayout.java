/*
 * Draws a horizontal row of tabs, one TextView per ViewPager page, inside a scrollable strip.
 * setViewPager builds the tabs and hooks a page listener; page changes and tab taps both meet in
 * selectTab, which restyles tabs, scrolls the chosen one into view and asks for a redraw.
 * dispatchDraw paints the underline under the tab at selectedPosition after the children are
 * drawn. setDistributeEvenly must be called before setViewPager, because each tab's layout params
 * are chosen when the tab is created.
 */
package man.love.movie.maker.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of page-title tabs for a ViewPager. The shown page's tab is bold, highlighted and
 * underlined.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int HIGHLIGHT_COLOR = Color.parseColor("#FF4081");
    private static final int TEXT_COLOR = Color.GRAY;

    private LinearLayout tabStrip;
    private ViewPager viewPager;
    /**
     * Read only while tabs are built; changing it later does not resize existing tabs.
     */
    private boolean distributeEvenly = false;
    /**
     * Index of the underlined tab, kept so dispatchDraw knows where to paint.
     */
    private int selectedPosition = 0;
    private Paint underlinePaint;
    private float underlineHeight;
    private int tabPaddingH;
    private int tabPaddingV;

    /**
     * Swipes on the pager reach selectTab through this listener.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };

    private final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tab's place in the strip equals its page index, since tabs are added in page
            // order.
            int index = tabStrip.indexOfChild(v);
            if (index >= 0 && viewPager != null) {
                viewPager.setCurrentItem(index);
            }
        }
    };

    public SlidingTabLayout(Context context) {
        super(context);
        init(context);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp converted to pixels: on a density of 2 the underline is 6 px and the tab
        // padding 32 by 24 px.
        underlineHeight = 3 * density;
        tabPaddingH = (int) (16 * density);
        tabPaddingV = (int) (12 * density);

        underlinePaint = new Paint();
        underlinePaint.setColor(HIGHLIGHT_COLOR);

        setHorizontalScrollBarEnabled(false);
        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        // Every tab lives in this one strip, the scroll view's only child.
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
        // fillViewport stretches the strip to the full width, so the weight-1 tabs share it
        // equally instead of scrolling.
        setFillViewport(distributeEvenly);
    }

    public void setViewPager(ViewPager viewPager) {
        // The old pager's listener is removed first, so a replaced pager no longer moves the tabs.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;
        // Old tabs are dropped; passing null leaves an empty strip.
        tabStrip.removeAllViews();
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(pageChangeListener);

        PagerAdapter adapter = viewPager.getAdapter();
        // With no adapter the count is zero and no tabs are made.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(tabPaddingH, tabPaddingV, tabPaddingH, tabPaddingV);
            tab.setOnClickListener(tabClickListener);
            LinearLayout.LayoutParams lp;
            if (distributeEvenly) {
                // Zero width with weight 1 gives each tab an equal share of the strip.
                lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            } else {
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
            }
            tabStrip.addView(tab, lp);
        }
        // Marks the pager's current page so the first draw already shows the right tab.
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        selectedPosition = position;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView tab = (TextView) tabStrip.getChildAt(i);
            if (i == position) {
                tab.setTypeface(null, Typeface.BOLD);
                tab.setTextColor(HIGHLIGHT_COLOR);
            } else {
                tab.setTypeface(null, Typeface.NORMAL);
                tab.setTextColor(TEXT_COLOR);
            }
        }
        // getChildAt returns null for an out-of-range position, so a position with no tab skips
        // the scroll.
        View selected = tabStrip.getChildAt(position);
        if (selected != null) {
            // Scrolls so the chosen tab's left edge lines up with the view's left edge, as far as
            // the scroll range allows.
            smoothScrollTo(selected.getLeft(), 0);
        }
        // The underline is drawn in dispatchDraw, so a redraw is needed to move it.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the underline sits on top of the tab text background.
        super.dispatchDraw(canvas);
        View selected = tabStrip.getChildAt(selectedPosition);
        if (selected != null) {
            // The strip's own left is added so the child's edges, which are relative to the strip,
            // become positions in this view's content.
            float left = tabStrip.getLeft() + selected.getLeft();
            float right = tabStrip.getLeft() + selected.getRight();
            float bottom = tabStrip.getBottom();
            canvas.drawRect(left, bottom - underlineHeight, right, bottom, underlinePaint);
        }
    }
}

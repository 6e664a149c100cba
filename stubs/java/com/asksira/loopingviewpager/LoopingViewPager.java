// Stand-in for LoopingViewPager (com.asksira.android:loopingviewpager): a ViewPager that, with a
// LoopingPagerAdapter in infinite mode, jumps from the fake end pages to the matching real page so
// paging wraps around; reports indicator positions (real item indexes); optional auto scroll
// (layout attributes autoScroll / scrollInterval, or setAutoScroll / setInterval).
package com.asksira.loopingviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class LoopingViewPager extends ViewPager {
    public interface IndicatorPageChangeListener {
        /** While scrolling: progress (0..1) of the way toward indicator position selectingPosition. */
        void onIndicatorProgress(int selectingPosition, float progress);

        void onIndicatorPageChange(int newIndicatorPosition);
    }

    private static final int SETTLE_MS = 700; // longer than ViewPager's longest settle animation

    protected boolean isAutoScroll;
    protected int interval = 5000;
    private boolean autoScrollPaused;
    private int scrollState = SCROLL_STATE_IDLE;
    private IndicatorPageChangeListener indicatorListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable jumpTask = this::jumpFromFakePage;
    private final Runnable autoScrollTask = () -> {
        PagerAdapter adapter = getAdapter();
        if (adapter == null) return;
        int next = getCurrentItem() + 1;
        setCurrentItem(next >= adapter.getCount() ? 0 : next, true);
        scheduleAutoScroll();
    };

    public LoopingViewPager(Context context) { this(context, null); }

    public LoopingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are matched here by bare name in any namespace, so only autoScroll and
        // scrollInterval are read; a library view normally reads its declared styled attributes.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("autoScroll".equals(attrs.getAttributeName(i))) isAutoScroll = attrs.getAttributeBooleanValue(i, false);
            if ("scrollInterval".equals(attrs.getAttributeName(i))) interval = attrs.getAttributeIntValue(i, interval);
        }
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (indicatorListener == null || offset <= 0f) return;
                boolean backward = position < getCurrentItem();
                indicatorListener.onIndicatorProgress(indicatorPosition(backward ? position : position + 1), backward ? 1f - offset : offset);
            }

            @Override
            public void onPageSelected(int position) {
                if (indicatorListener != null) indicatorListener.onIndicatorPageChange(indicatorPosition(position));
                handler.removeCallbacks(jumpTask);
                if (isFakePage(position)) handler.postDelayed(jumpTask, scrollState == SCROLL_STATE_IDLE ? 0 : SETTLE_MS);
                scheduleAutoScroll();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
                if (state == SCROLL_STATE_IDLE) { jumpFromFakePage(); scheduleAutoScroll(); }
                if (state == SCROLL_STATE_DRAGGING) handler.removeCallbacks(autoScrollTask);
            }
        });
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        reset();
    }

    public void setIndicatorPageChangeListener(IndicatorPageChangeListener listener) { indicatorListener = listener; }

    /** Number of real items, i.e. of indicator dots. */
    public int getIndicatorCount() {
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof LoopingPagerAdapter) return ((LoopingPagerAdapter<?>) adapter).getListCount();
        return adapter == null ? 0 : adapter.getCount();
    }

    /** Goes back to the first real item. */
    public void reset() {
        LoopingPagerAdapter<?> looping = looping();
        setCurrentItem(looping != null && looping.hasFakePages() ? 1 : 0, false);
        scheduleAutoScroll();
    }

    public void setAutoScroll(boolean autoScroll) { isAutoScroll = autoScroll; scheduleAutoScroll(); }

    public void setInterval(int intervalMs) { interval = intervalMs; scheduleAutoScroll(); }

    public void resumeAutoScroll() { autoScrollPaused = false; scheduleAutoScroll(); }

    public void pauseAutoScroll() { autoScrollPaused = true; handler.removeCallbacks(autoScrollTask); }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(autoScrollTask);
        handler.removeCallbacks(jumpTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleAutoScroll();
    }

    private void scheduleAutoScroll() {
        handler.removeCallbacks(autoScrollTask);
        PagerAdapter adapter = getAdapter();
        if (isAutoScroll && !autoScrollPaused && adapter != null && adapter.getCount() > 1) handler.postDelayed(autoScrollTask, interval);
    }

    private LoopingPagerAdapter<?> looping() {
        return getAdapter() instanceof LoopingPagerAdapter ? (LoopingPagerAdapter<?>) getAdapter() : null;
    }

    private int indicatorPosition(int position) {
        LoopingPagerAdapter<?> looping = looping();
        return looping == null ? position : looping.getListPosition(position);
    }

    private boolean isFakePage(int position) {
        LoopingPagerAdapter<?> looping = looping();
        return looping != null && looping.hasFakePages() && (position == 0 || position == looping.getListCount() + 1);
    }

    /** On a fake end page (and not while the user drags), moves without animation to the real page it copies. */
    private void jumpFromFakePage() {
        int position = getCurrentItem();
        if (scrollState == SCROLL_STATE_DRAGGING || !isFakePage(position)) return;
        setCurrentItem(position == 0 ? looping().getListCount() : 1, false);
    }
}

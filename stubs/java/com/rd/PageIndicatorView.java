// Stand-in for PageIndicatorView (com.romandanylyk:pageindicatorview): a row of dots, the selected
// one filled; setProgress slides the selected dot toward another page while the pager scrolls.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius, gap;
    private int count, selection, progressTarget = -1;
    private float progress;
    private int selectedColor = Color.WHITE, unselectedColor = 0x66FFFFFF;

    public PageIndicatorView(Context context) { this(context, null); }

    public PageIndicatorView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Nothing is read from attrs: radius is fixed at 4dp and gap at 8dp, whereas the library
        // takes count, sizes and colours from its piv_ XML attributes.
        float density = context.getResources().getDisplayMetrics().density;
        radius = 4 * density;
        gap = 8 * density;
    }

    public int getCount() { return count; }

    public void setCount(int count) {
        this.count = Math.max(0, count);
        if (selection >= this.count) selection = Math.max(0, this.count - 1);
        requestLayout();
        invalidate();
    }

    public int getSelection() { return selection; }

    /**
     * Moves the dot at once, with no animation, whereas the library animates a selection change.
     */
    public void setSelection(int selection) {
        this.selection = count == 0 ? 0 : Math.max(0, Math.min(selection, count - 1));
        progressTarget = -1;
        invalidate();
    }

    /** While scrolling: the selected dot is drawn progress (0..1) of the way toward selectingPosition. */
    public void setProgress(int selectingPosition, float progress) {
        progressTarget = selectingPosition >= 0 && selectingPosition < count ? selectingPosition : -1;
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public void setSelectedColor(int color) { selectedColor = color; invalidate(); }

    public void setUnselectedColor(int color) { unselectedColor = color; invalidate(); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = (int) Math.ceil(count == 0 ? 0 : count * 2 * radius + (count - 1) * gap) + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop() + radius;
        paint.setColor(unselectedColor);
        for (int i = 0; i < count; i++) canvas.drawCircle(x(i), y, radius, paint);
        if (count == 0) return;
        float at = progressTarget < 0 ? x(selection) : x(selection) + (x(progressTarget) - x(selection)) * progress;
        paint.setColor(selectedColor);
        canvas.drawCircle(at, y, radius, paint);
    }

    private float x(int i) { return getPaddingLeft() + radius + i * (2 * radius + gap); }
}

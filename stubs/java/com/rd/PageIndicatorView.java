// Stand-in for com.rd.PageIndicatorView (library not available here): a View drawing one dot per
// page of the ViewPager that its layout attribute piv_viewPager names, the selected one dark. The
// app calls setSelected(Int) from its ViewPager listener.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int viewPagerId;
    private ViewPager viewPager;
    private int selection;

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("piv_viewPager".equals(attrs.getAttributeName(i))) {
                viewPagerId = attrs.getAttributeResourceValue(i, 0);
            }
        }
    }

    /** The pager is looked up beside this view once both are in their layout. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        View pager = viewPagerId == 0 || !(getParent() instanceof View) ? null : ((View) getParent()).findViewById(viewPagerId);
        viewPager = pager instanceof ViewPager ? (ViewPager) pager : null;
    }

    /** The pages of the bound pager's adapter; 0 without one. */
    public int getCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    public int getSelection() {
        return selection;
    }

    /** Selects the dot at {@code position} (an overload beside View.setSelected(boolean)). */
    public void setSelected(int position) {
        selection = Math.max(0, position);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        float r = Math.min(getHeight() / 2f, getWidth() / (3f * count));
        float step = 3f * r;
        float x = (getWidth() - step * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(x + i * step, getHeight() / 2f, r, paint);
        }
    }
}

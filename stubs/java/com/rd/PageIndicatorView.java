// Stand-in for com.rd.PageIndicatorView (library not available here): a View drawing a row of
// dots, the selected one dark. The app calls setSelected(Int) from its ViewPager listener; the
// number of dots is set with setCount (0 draws nothing).
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private int selection;

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = Math.max(0, count);
        invalidate();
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

package com.velvoza.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * Grid view that, once expanded, measures itself to the full height of its content instead of
 * scrolling; otherwise it measures normally.
 */
public class GridWithOnMeasure extends GridView{

    private boolean expanded = false;

    public GridWithOnMeasure(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridWithOnMeasure(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (isExpanded())
        {
            // Measure to the full content height so the grid itself does not scroll
            int expandSpec = MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
            // The height limit passed here is MEASURED_SIZE_MASK, the largest size a spec can
            // hold, so the content decides the height.
            super.onMeasure(widthMeasureSpec, expandSpec);
            ViewGroup.LayoutParams params = getLayoutParams();
            // Writing the measured height into the layout params makes the parent lay the grid out
            // at that height.
            params.height = getMeasuredHeight();
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}

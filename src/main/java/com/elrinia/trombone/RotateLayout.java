/*
 * Lays out its child in a box with width and height swapped, centred on the layout.
 */
package com.elrinia.trombone;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class RotateLayout extends ViewGroup {
    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d("measure", String.format("%d %d -- %d %d",
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec),
                getMeasuredWidth(),getMeasuredHeight()));
        // Only child 0 is measured.
        View child=getChildAt(0);
        // measure the child with width and height swapped
        measureChild(child, heightMeasureSpec, widthMeasureSpec);
        // The layout's own size is the child's measured size swapped back.
        setMeasuredDimension( child.getMeasuredHeight(),child.getMeasuredWidth());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width=getWidth(),height=getHeight();
        // should be 1 child
        int n=getChildCount();
        for (int i=0;i<n;i++) {
            View child=getChildAt(i);
            int wd=child.getMeasuredWidth();
            int ht=child.getMeasuredHeight();
            // Centring uses the child's unswapped size, so offsets can be negative: a 1080x1920
            // layout with a 1920x1080 child gives ls=-420 and ts=420.
            int ls=(width-wd)/2;
            int ts=(height-ht)/2;
            child.layout(ls,ts,ls+wd,ts+ht);
        }
    }
}

/*
 * A ScrollView that stops intercepting a gesture once its accumulated horizontal movement exceeds
 * its vertical movement, leaving such drags to child views.
 */
package com.telvenor.ic.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 重写ScrollView的onInterceptTouchEvent方法
 */
public class ScrollViewExtend extends ScrollView {
    //上次触点坐标，x分量总和，y分量总和
    private float lastX;
    private float lastY;
    private float totalDx;
    private float totalDy;
    public ScrollViewExtend(Context context, AttributeSet attrs){
        super(context,attrs);
    }
    //判断布局是否需要截获

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture starts with zero totals and the press point as reference.
                totalDx = totalDy = 0;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = ev.getX();
                float y = ev.getY();
                float curX = Math.abs(x - lastX);
                float curY = Math.abs(y - lastY);
                // Absolute steps are summed, so back-and-forth movement still counts; e.g. moves
                // of (10,2) then (8,3) give totalDx 18 and totalDy 5, which is not intercepted.
                totalDx=totalDx+curX;
                totalDy=totalDy+curY;
                lastX = x;
                lastY = y;
                //如果总的Y轴滑动小于X轴，将所有不拦截，所有disable
                if(totalDx>totalDy){
                    return false;
                }
        }
        return super.onInterceptTouchEvent(ev);
    }

}

/*
 * An ExpandableListView that keeps the current group's header drawn over the top of the list. The
 * adapter must implement SectionHeaderAdapter: for the first visible row it reports a state (0
 * hidden, 1 pinned at the top, 2 shifted up to follow the first row's bottom) and fills the header
 * for a group. onLayout and every scroll callback map the first visible flat position to group and
 * child, then updateHeader places the header and sets headerVisible, which dispatchDraw and
 * onTouchEvent read.
 */
package com.telvenor.ic.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.telvenor.ic.base.util.TagUtils;

public class PinnedHeaderListView extends ExpandableListView implements AbsListView.OnScrollListener {
    private static final String TAG = TagUtils.buildTag(PinnedHeaderListView.class);
    private SectionHeaderAdapter adapter;
    private View headerView;
    private int headerWidth;
    private int headerHeight;
    private boolean headerVisible;
    /**
     * Last state seen in onLayout; -1 forces a header layout on the first pass unless the adapter
     * itself returns -1.
     */
    private int currentHeaderState = -1;
    private View pinnedClickView;

    private OnClickListener headerClickListener;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setPinnedHeaderView(View headerView) {
        this.headerView = headerView;
        if (headerView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // The cast throws ClassCastException for adapters that do not implement
        // SectionHeaderAdapter, after super.setAdapter has already installed them.
        this.adapter = (SectionHeaderAdapter) adapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // Measured with the list's own specs so its width and height are known before layout
            // and the touch checks use them.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int pos = getFirstVisiblePosition();
        long flatPos = getExpandableListPosition(pos);
        int groupPos = ExpandableListView.getPackedPositionGroup(flatPos);
        // For a group row the packed child position is -1, so the adapter sees childPos -1 when a
        // group header is first visible.
        int childPos = ExpandableListView.getPackedPositionChild(flatPos);
        int state = (adapter == null) ? 0 : adapter.getHeaderState(groupPos, childPos);
        if (headerView != null && adapter != null && state != currentHeaderState) {
            currentHeaderState = state;
            // Relaid only when the state changes; updateHeader then adjusts its top.
            headerView.layout(0, 0, headerWidth, headerHeight);
        }
        updateHeader(groupPos, childPos);
    }

    private void updateHeader(int groupPos, int childPos) {
        if (headerView != null && adapter != null) {
            switch (adapter.getHeaderState(groupPos, childPos)) {
                case 0:
                    headerVisible = false;
                    break;
                case 1:
                    adapter.configureHeader(headerView, groupPos);
                    if (headerView.getTop() != 0) {
                        headerView.layout(0, 0, headerWidth, headerHeight);
                    }
                    headerVisible = true;
                    break;
                case 2:
                    View firstView = getChildAt(0);
                    if (firstView != null) {
                        int bottom = firstView.getBottom();
                        // the laid-out height; the headerHeight field holds the measured one
                        int laidOutHeight = headerView.getHeight();
                        int y;
                        // Example: header height 60 and first row bottom 40 give y = -20, so the
                        // header spans -20 to 40 and appears pushed up; once the bottom reaches 60
                        // or more, y is 0.
                        if (bottom < laidOutHeight) {
                            y = bottom - laidOutHeight;
                        } else {
                            y = 0;
                        }
                        adapter.configureHeader(headerView, groupPos);
                        if (headerView.getTop() != y) {
                            // Bottom uses the measured headerHeight plus y, and layout is skipped
                            // when the top already equals y.
                            headerView.layout(0, y, headerWidth, headerHeight + y);
                        }
                        headerVisible = true;
                    }
                    break;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            // Drawn after the children so the header covers the rows beneath it.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    private float downX;
    private float downY;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!headerVisible) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // A press inside the header's measured box, taken from the list's top-left, is
                // consumed before the list's own handling sees it.
                if (downX <= headerWidth && downY <= headerHeight) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                float currentX = ev.getX();
                float currentY = ev.getY();
                // A release inside pinnedClickView's global visible rectangle is passed to
                // headerClickListener and consumed.
                if (pinnedClickView != null) {
                    Rect rect = new Rect();
                    pinnedClickView.getGlobalVisibleRect(rect);
                    if (rect.contains((int) currentX, (int) currentY)) {
                        headerClickListener.onClick(pinnedClickView);
                        return true;
                    }
                }
                // Other releases over the header box are consumed too; everything else falls
                // through to normal list handling.
                if (currentX <= headerWidth && currentY <= headerHeight) {
                    return true;
                }
                break;
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Do nothing
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        long flatPos = getExpandableListPosition(firstVisibleItem);
        int groupPos = ExpandableListView.getPackedPositionGroup(flatPos);
        int childPos = ExpandableListView.getPackedPositionChild(flatPos);
        // Recomputed on every scroll callback so the header tracks the first visible row between
        // layouts.
        updateHeader(groupPos, childPos);
    }

    /**
     * getHeaderState must return 0, 1 or 2 as updateHeader reads them; configureHeader binds group
     * data into the single shared header view.
     */
    public interface SectionHeaderAdapter {
        int getHeaderState(int groupPosition, int childPosition);

        void configureHeader(View header, int groupPosition);
    }
}

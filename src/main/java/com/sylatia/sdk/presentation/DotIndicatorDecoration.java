package com.sylatia.sdk.presentation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a row of dots over the list, one per adapter item, and draws the current item's dot larger
 * on top once scrolling settles.
 */
public class DotIndicatorDecoration extends RecyclerView.ItemDecoration {

    private final float mIndicatorTopPadding;

    private final float mIndicatorItemLengthActive;
    private final float mIndicatorItemLengthInactive;
    private final float mIndicatorItemPadding;

    private final float mItemFullWidth;

    private final Paint mActivePaint;
    private final Paint mInactivePaint;

    /**
     * Uses the system display density, not the density of the passed context.
     */
    private static final float DP = Resources.getSystem().getDisplayMetrics().density;

    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

    DotIndicatorDecoration(Context context, int colorActiveId, int colorInactiveId) {
        mIndicatorTopPadding = DP * 15;     //gap from the top


        mIndicatorItemLengthActive = DP * 3;
        mIndicatorItemLengthInactive = DP * 2.4f;
        mIndicatorItemPadding = DP * 7;     //dots spacing


        // Step between dot centres. At density 2 this is 14 + 4.8 = 18.8 px.
        mItemFullWidth = mIndicatorItemPadding + mIndicatorItemLengthInactive;

        mActivePaint = new Paint();
        mInactivePaint = new Paint();

        // The stroke width equals the dot length and the drawn radius is half of it, so each dot
        // becomes a solid disk twice that length across. For example, the 3dp active length gives
        // a 6dp disk.
        mActivePaint.setStrokeWidth(mIndicatorItemLengthActive);
        mActivePaint.setStyle(Paint.Style.STROKE);
        mActivePaint.setAntiAlias(true);
        mActivePaint.setColor(context.getResources().getColor(colorActiveId));

        mInactivePaint.setStrokeWidth(mIndicatorItemLengthInactive);
        mInactivePaint.setStyle(Paint.Style.STROKE);
        mInactivePaint.setAntiAlias(true);
        mInactivePaint.setColor(context.getResources().getColor(colorInactiveId));
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        if (parent.getAdapter() == null) {
            return;
        }

        int itemCount = parent.getAdapter().getItemCount();

        // center horizontally, calculate width and subtract half from center
        float totalLength = mIndicatorItemLengthInactive * Math.max(0, itemCount - 1);
        // Zero items give zero padding instead of a negative width.
        float paddingBetweenItems = Math.max(0, itemCount - 1) * mIndicatorItemPadding;
        float indicatorTotalWidth = totalLength + paddingBetweenItems;
        // The width runs from the first dot's centre to the last's. Example at density 2 with 3
        // items in a 1080 px wide list: width 9.6 + 28 = 37.6 px, so start is 521.2 px.
        float indicatorStartX = (parent.getWidth() - indicatorTotalWidth) / 2F;

        // vertical position is the fixed top padding
        float indicatorPosY = mIndicatorTopPadding;

        // Inactive dots are drawn even when no layout manager or position is found below.
        drawInactiveIndicators(c, indicatorStartX, indicatorPosY, itemCount);

        // find active page (which should be highlighted)
        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        // The cast above fails for any layout manager that is not a LinearLayoutManager.
        if (layoutManager == null) {
            return;
        }

        int activePosition = layoutManager.findFirstVisibleItemPosition();
        // On -1, only the inactive dots are shown.
        if (activePosition == -1) {
            return;
        }

        // find offset of active page (if the user is scrolling)
        final View activeChild = layoutManager.findViewByPosition(activePosition);
        if (activeChild != null) {
            int left = activeChild.getLeft();
            int width = activeChild.getWidth();

            // on swipe the active item will be positioned from [-width, 0]
            // interpolate offset for smooth animation
            float progress = mInterpolator.getInterpolation(left * -1 / (float) width);
            // Progress is 0 only while the active child's left edge sits at 0, so the active dot
            // appears only between swipes.
            if (progress == 0 && parent.getAdapter() != null) {
                drawActiveIndicators(c, indicatorStartX, indicatorPosY, activePosition);

            }
        }
    }

    private void drawInactiveIndicators(Canvas c, float indicatorStartX, float indicatorPosY, int itemCount) {
        float start = indicatorStartX;
        for (int i = 0; i < itemCount; i++) {
            // draw a dot for every item
            c.drawCircle(start, indicatorPosY, mIndicatorItemLengthInactive / 2F, mInactivePaint);
            start += mItemFullWidth;
        }
    }

    private void drawActiveIndicators(Canvas c, float indicatorStartX, float indicatorPosY, int highlightPosition) {

        c.drawCircle(indicatorStartX + mItemFullWidth * highlightPosition, indicatorPosY, mIndicatorItemLengthActive / 2F, mActivePaint);

    }
}

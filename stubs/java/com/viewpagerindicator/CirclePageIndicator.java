/*
 * Draws from the adapter's count and the pager's current item. Page selection redraws, and adapter
 * data or adapter swaps remeasure through one observer, so no dots show before setViewPager.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for the ViewPagerIndicator library's CirclePageIndicator, which is served only for the
 * old support ViewPager. It draws one dot per page of an androidx ViewPager, centred, the current
 * page's dot filled and the others outlined.
 */
public class CirclePageIndicator extends View {

    private final Paint _fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float _radius;
    private ViewPager _viewPager;
    private PagerAdapter _adapter;

    private final DataSetObserver _dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The 4 dp radius and the white colours are fixed and attrs is not read, unlike the
        // library's indicator, which styles itself from attrs.
        _radius = 4 * context.getResources().getDisplayMetrics().density;
        _fillPaint.setColor(Color.WHITE);
        _strokePaint.setColor(Color.WHITE);
        _strokePaint.setStyle(Paint.Style.STROKE);
        _strokePaint.setStrokeWidth(_radius / 4);
    }

    public void setViewPager(ViewPager viewPager) {
        _viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        viewPager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(@NonNull ViewPager pager, @Nullable PagerAdapter oldAdapter,
                    @Nullable PagerAdapter newAdapter) {
                observe(newAdapter);
            }
        });
        observe(viewPager.getAdapter());
    }

    private void observe(PagerAdapter adapter) {
        if (_adapter != null) _adapter.unregisterDataSetObserver(_dataSetObserver);
        _adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(_dataSetObserver);
        _dataSetObserver.onChanged();
    }

    private int getCount() {
        return _adapter == null ? 0 : _adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Dots are 2 radii wide with 2 radii between them.
        int width = (int) Math.ceil(Math.max(0, getCount() * 4 - 2) * _radius) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * _radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) return;

        int current = _viewPager.getCurrentItem();
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (count * 4 - 2) * _radius) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; ++i) {
            float cx = left + _radius + i * 4 * _radius;
            canvas.drawCircle(cx, cy, i == current ? _radius : _radius - _strokePaint.getStrokeWidth() / 2,
                    i == current ? _fillPaint : _strokePaint);
        }
    }
}

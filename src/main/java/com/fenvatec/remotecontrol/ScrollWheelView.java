/*
 * Draws a filled background with the wheel bitmap scaled into a centered rectangle, and turns
 * vertical finger drags into integer scroll steps passed to a registered listener. The bitmap is
 * decoded in init and again on attach if it was released on detach. onSizeChanged sizes the
 * rectangle that onDraw draws into. Touch handling keeps lastY and isScrolling across events: a
 * down starts tracking, moves report damped deltas, and up or cancel stops tracking.
 */
package com.fenvatec.remotecontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ScrollWheelView extends View {
    private static final String TAG = "ScrollWheelView";
    private Paint paint;
    private Bitmap wheelIcon;
    private Rect iconDestRect;
    /**
     * Y of the last reported position; it advances only when an event is actually sent, so small
     * moves add up until they reach a whole step.
     */
    private float lastY;
    private boolean isScrolling = false;
    private ScrollWheelListener listener;
    
    // 降低滑动敏感度
    private static final float SCROLL_SENSITIVITY = 0.15f;
    
    public interface ScrollWheelListener {
        /**
         * Positive amounts mean the finger moved up the screen, negative mean down.
         */
        void onWheelScroll(int scrollAmount);
    }
    
    public ScrollWheelView(Context context) {
        super(context);
        init();
    }
    
    public ScrollWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public ScrollWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init() {
        paint = new Paint();
        paint.setColor(Color.parseColor("#122737"));
        paint.setStyle(Paint.Style.FILL);
        
        // 加载wheel.png资源
        try {
            wheelIcon = BitmapFactory.decodeResource(getResources(), R.drawable.wheel);
            iconDestRect = new Rect();
        } catch (Exception e) {
            Log.e(TAG, "无法加载wheel.png图标: " + e.getMessage());
            wheelIcon = null;
        }
    }
    
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 回收Bitmap资源
        if (wheelIcon != null && !wheelIcon.isRecycled()) {
            wheelIcon.recycle();
            // onAttachedToWindow loads the icon again if the view is attached once more.
            wheelIcon = null;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (wheelIcon == null) {
            wheelIcon = BitmapFactory.decodeResource(getResources(), R.drawable.wheel);
        }
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制背景
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        
        // 绘制wheel图标
        if (wheelIcon != null && !wheelIcon.isRecycled()) {
            canvas.drawBitmap(wheelIcon, null, iconDestRect, null);
        }
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // 更新图标位置和大小
        if (wheelIcon != null) {
            // Example: a 200x100 view gives width 75 and height 90, so the rectangle is (62, 5,
            // 137, 95). Width and height are chosen separately, so the icon may be stretched.
            int maxWidth = Math.min(w, h) * 3 / 4;  // 图标宽度为控件宽高较小值的3/4
            int maxHeight = h * 9 / 10; // 图标高度为控件高度的9/10
            
            int left = (w - maxWidth) / 2;
            int top = (h - maxHeight) / 2;
            
            iconDestRect.set(left, top, left + maxWidth, top + maxHeight);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Taking the down event makes this view receive the following move and up events.
                lastY = event.getY();
                isScrolling = true;
                return true;
                
            case MotionEvent.ACTION_MOVE:
                // 处理滚动事件
                if (isScrolling && listener != null) {
                    float currentY = event.getY();
                    // Measured from the last reported point, not the down point.
                    float deltaY = lastY - currentY;
                    
                    // 仅当移动超过一定阈值时广播事件
                    if (Math.abs(deltaY) > 1) {
                        // 应用滑动敏感度系数
                        int scrollAmount = (int) (deltaY * SCROLL_SENSITIVITY);
                        
                        // 如果衰减后的值太小，可能为0，跳过此次滚动
                        if (scrollAmount != 0) {
                            // Truncation toward zero means a delta of 10 yields 1, while 6 gives
                            // 0.9, which becomes 0 and is skipped. In practice a change of about
                            // 6.7 pixels is needed per step.
                            listener.onWheelScroll(scrollAmount);
                            lastY = currentY;
                        }
                    }
                }
                return true;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A move that arrives without a new down is then ignored.
                isScrolling = false;
                return true;
        }
        
        return super.onTouchEvent(event);
    }
    
    /**
     * With a null listener, moves are consumed but nothing is reported and lastY is never
     * advanced.
     */
    public void setScrollWheelListener(ScrollWheelListener listener) {
        this.listener = listener;
    }
}

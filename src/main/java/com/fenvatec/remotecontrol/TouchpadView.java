/*
 * Turns touches on a plain filled background into mouse-style callbacks on a TouchpadListener:
 * relative moves, single and double clicks, a right click for a still press, and drag start and
 * end. onTouchEvent reads each finger event. At ACTION_DOWN it also posts two delayed Runnables,
 * one at 500 ms and one at 800 ms, on a main-looper Handler. The event handler and those Runnables
 * share the flags isMoving, isDragMode and isRightClickTriggered, and the down and last positions.
 * ACTION_UP, or ACTION_CANCEL, removes the Runnables and decides which final callback, if any,
 * fires. Move deltas are averaged over the last three samples before they are reported.
 */
package com.fenvatec.remotecontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class TouchpadView extends View {
    private static final String TAG = "TouchpadView";

    private Paint paint; // 只用于填充背景，不绘制线条
    private TouchpadListener listener;

    // 滑动相关
    private float lastX;
    /**
     * Position of the previous handled event, in view pixels. It gives the per-event delta, and
     * the Runnables use it to check whether the finger has stayed still.
     */
    private float lastY;
    /**
     * Set at ACTION_DOWN and cleared at UP or CANCEL. Move handling and both Runnables act only
     * while it is true.
     */
    private boolean isMoving = false;

    // 双击检测相关
    private long lastTapTime = 0;
    private static final long DOUBLE_TAP_TIMEOUT = 300; // 双击时间间隔阈值
    /**
     * Position of the last single click. lastTapTime holds its time, and 0 means no click is
     * waiting to become a double click.
     */
    private float lastClickX;
    private float lastClickY;
    private static final float DOUBLE_TAP_DISTANCE = 20.0f; // 双击距离阈值
    /**
     * Checked on each axis separately in pixels, so drifting 7 px in x and 7 px in y still counts
     * as staying still.
     */
    private static final float CLICK_MOVEMENT_THRESHOLD = 8.0f; // 点击时允许的最大移动距离
    
    // 平滑移动相关变量
    private static final int VELOCITY_HISTORY_SIZE = 3;  // 速度历史记录大小
    private float downX; // 按下时的X坐标
    private float downY; // 按下时的Y坐标

    // 拖拽和长按相关
    private long pressStartTime = 0;
    private boolean isDragMode = false;
    private Runnable longPressRunnable;
    /**
     * Bound to the main looper, so the Runnables run on the UI thread that delivers touch events
     * and the shared flags need no locking.
     */
    private Handler longPressHandler = new Handler(Looper.getMainLooper());
    private boolean isLongPressTriggered = false;
    private boolean isRightClickTriggered = false; // 记录是否触发了右键点击
    private static final long LONG_PRESS_TIMEOUT = 800; // 长按时间阈值（毫秒）
    /**
     * A press held still for 500 ms is marked as a right click before the 800 ms long-press check
     * runs.
     */
    private static final long RIGHT_CLICK_TIMEOUT = 500; // 右键点击的最小时间阈值（毫秒）
    private boolean isTapPending = false;

    // 用于记录速度的数组
    private float[] velocityTracker = new float[2];
    /**
     * Ring buffer of the last three move deltas. velocityHistoryIndex points at the slot to
     * overwrite next.
     */
    private float[][] velocityHistory = new float[VELOCITY_HISTORY_SIZE][2];
    private int velocityHistoryIndex = 0;
    
    private Runnable rightClickRunnable; // 右键点击检测的Runnable

    public TouchpadView(Context context) {
        super(context);
        init();
    }

    public TouchpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TouchpadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    // 计算两点间的距离
    private float distanceBetween(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        // Straight-line distance, for example (50,50) to (60,58) gives sqrt(100+64) ≈ 12.8.
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
    
    // 获取平滑后的速度
    private float[] getSmoothVelocity() {
        float[] smoothedVelocity = new float[2];
        int validCount = 0;
        
        for (int i = 0; i < VELOCITY_HISTORY_SIZE; i++) {
            // Slots where both parts are zero are skipped, so right after a reset only the deltas
            // recorded so far are averaged.
            if (velocityHistory[i][0] != 0 || velocityHistory[i][1] != 0) {
                smoothedVelocity[0] += velocityHistory[i][0];
                smoothedVelocity[1] += velocityHistory[i][1];
                validCount++;
            }
        }
        
        // 计算平均值
        if (validCount > 0) {
            // Example: slots (2,0), (4,2), (0,0) give validCount 2 and a result of (3,1). With no
            // valid slot the result stays (0,0).
            smoothedVelocity[0] /= validCount;
            smoothedVelocity[1] /= validCount;
        }
        
        return smoothedVelocity;
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#011c2b")); // 深色背景，无透明度
        paint.setStyle(Paint.Style.FILL);

        // 确保硬件加速开启
        setLayerType(LAYER_TYPE_HARDWARE, null);

        // 创建右键点击检测Runnable
        rightClickRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs 500 ms after ACTION_DOWN. It only sets the flag; the right-click callback
                // itself is sent from ACTION_UP.
                if (isMoving && !isDragMode && !isLongPressTriggered) {
                    // 检查手指是否几乎没有移动（允许小幅度抖动）
                    float moveX = Math.abs(lastX - downX);
                    float moveY = Math.abs(lastY - downY);
                    
                    if (moveX < CLICK_MOVEMENT_THRESHOLD && moveY < CLICK_MOVEMENT_THRESHOLD) {
                        isRightClickTriggered = true;
                        Log.d(TAG, "右键点击模式已触发");
                    }
                }
            }
        };

        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                // 只有在手指仍按下时才触发拖拽模式
                // 并且不是右键点击模式
                if (isMoving && !isDragMode) {
                    // 检查手指是否几乎没有移动（允许小幅度抖动）
                    float moveX = Math.abs(lastX - downX);
                    float moveY = Math.abs(lastY - downY);
                    
                    if (moveX < CLICK_MOVEMENT_THRESHOLD && moveY < CLICK_MOVEMENT_THRESHOLD) {
                        // 确保不是右键点击触发的状态
                        if (!isRightClickTriggered) {
                            // This is reached only when the finger stayed still and the 500 ms
                            // Runnable did not mark a right click. isDragMode is set even with no
                            // listener, so ACTION_UP will still end the drag.
                            isDragMode = true;
                            isLongPressTriggered = true;

                            if (listener != null) {
                                listener.onTouchpadDragStart();
                                Log.d(TAG, "长按触发，进入拖拽模式");
                            }
                        }
                    } else {
                        // 如果在长按期间有移动，不触发拖拽也不触发右键
                        Log.d(TAG, "长按期间有明显移动，不触发拖拽或右键");
                        // Clearing the flag here means a press that wandered beyond the threshold
                        // will not be released as a right click through the flag.
                        isRightClickTriggered = false;
                    }
                }
            }
        };
    }

    // 重置速度追踪历史记录
    private void resetVelocityTracker() {
        // Called at each ACTION_DOWN, so the averaging never mixes in deltas from an earlier
        // gesture.
        velocityTracker[0] = 0;
        velocityTracker[1] = 0;
        
        for (int i = 0; i < VELOCITY_HISTORY_SIZE; i++) {
            velocityHistory[i][0] = 0;
            velocityHistory[i][1] = 0;
        }
        
        velocityHistoryIndex = 0;
    }
    
    // 更新速度追踪历史记录
    private void updateVelocityTracker(float dx, float dy) {
        // 更新当前速度
        velocityTracker[0] = dx;
        velocityTracker[1] = dy;
        
        // 添加到历史记录
        velocityHistory[velocityHistoryIndex][0] = dx;
        velocityHistory[velocityHistoryIndex][1] = dy;
        // Wraps 2 back to 0, so each new delta replaces the oldest of the three.
        velocityHistoryIndex = (velocityHistoryIndex + 1) % VELOCITY_HISTORY_SIZE;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Fills the whole view with the one solid paint on every draw.
        super.onDraw(canvas);

        // 只填充背景矩形，不绘制线条
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // getAction() is not masked, so secondary-pointer actions fall through to
        // super.onTouchEvent.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                downX = x;
                downY = y;
                isMoving = true;
                isLongPressTriggered = false;
                isRightClickTriggered = false; // 重置右键点击标志
                // Wall-clock start of the press. ACTION_UP uses it to measure how long the finger
                // was held.
                pressStartTime = System.currentTimeMillis();

                // 请求焦点确保获得所有事件
                requestFocus();
                
                // 重置速度追踪
                resetVelocityTracker();

                // 启动右键点击检测
                longPressHandler.postDelayed(rightClickRunnable, RIGHT_CLICK_TIMEOUT);
                // 启动长按检测
                longPressHandler.postDelayed(longPressRunnable, LONG_PRESS_TIMEOUT);

                // Returning true claims the gesture so that the MOVE, UP and CANCEL events are
                // delivered to this view.
                return true;

            case MotionEvent.ACTION_MOVE:
                // With no listener set, nothing is tracked, including lastX and lastY.
                if (isMoving && listener != null) {
                    // 计算位移
                    float dx = x - lastX;
                    float dy = y - lastY;

                    // 更新速度历史
                    updateVelocityTracker(dx, dy);
                    
                    // 获取平滑后的速度
                    float[] smoothVelocity = getSmoothVelocity();
                    
                    // 检查移动距离是否从按下位置有明显变化
                    float totalMoveX = Math.abs(x - downX);
                    // Measured from the down point, not from the last event. Once the finger
                    // passes 8 px, every later move is reported. Example: down at (100,100), then
                    // (105,103) is ignored and (110,100) is reported.
                    float totalMoveY = Math.abs(y - downY);
                    
                    // 只有在明显移动超过阈值时才触发移动事件
                    if (totalMoveX > CLICK_MOVEMENT_THRESHOLD || totalMoveY > CLICK_MOVEMENT_THRESHOLD) {
                        // 调用监听器的移动方法
                        if (listener != null) {
                            // The averaged delta is sent, not the raw dx and dy of this event.
                            listener.onTouchpadMove(smoothVelocity[0], smoothVelocity[1]);
                        }
                        
                        // 当有明显移动时，取消右键点击检测
                        if (!isDragMode && !isRightClickTriggered) {
                            // Clear movement cancels both pending checks, unless a drag or right
                            // click has already been decided.
                            longPressHandler.removeCallbacks(rightClickRunnable);
                            longPressHandler.removeCallbacks(longPressRunnable);
                        }
                    }
                    
                    // 如果右键点击已触发但后来有移动，则切换到拖拽模式
                    if (isRightClickTriggered && !isDragMode && (totalMoveX > CLICK_MOVEMENT_THRESHOLD * 2 || totalMoveY > CLICK_MOVEMENT_THRESHOLD * 2)) {
                        // After a right click was marked, only a larger move of 16 px on either
                        // axis turns the press into a drag.
                        isDragMode = true;
                        isRightClickTriggered = false;
                        if (listener != null) {
                            listener.onTouchpadDragStart();
                        }
                        Log.d(TAG, "右键点击后检测到明显移动，切换到拖拽模式");
                    }

                    // 更新最后位置
                    lastX = x;
                    lastY = y;
                }
                return true;

            case MotionEvent.ACTION_UP:
                // Both pending checks are removed first, so neither can fire after the finger
                // lifts.
                isMoving = false;

                // 移除长按检测
                longPressHandler.removeCallbacks(rightClickRunnable);
                longPressHandler.removeCallbacks(longPressRunnable);

                // Held time is measured at release and used for the right-click window.
                long pressDuration = System.currentTimeMillis() - pressStartTime;
                Log.d(TAG, "手指抬起，按下持续时间：" + pressDuration + "ms");

                // A drag release sends only the drag-end callback, never a click.
                if (isDragMode) {
                    // 结束拖拽
                    isDragMode = false;
                    if (listener != null) {
                        listener.onTouchpadDragEnd();
                    }
                    Log.d(TAG, "手指抬起，结束拖拽模式");
                    return true;
                }

                // 检查是否为点击操作（移动距离很小）
                float moveX = Math.abs(x - downX);
                float moveY = Math.abs(y - downY);
                // Compares the release point with the down point, so a finger that wandered away
                // and came back still counts as a click.
                boolean isClick = moveX < CLICK_MOVEMENT_THRESHOLD && moveY < CLICK_MOVEMENT_THRESHOLD;
                
                // 如果是点击操作
                if (isClick) {
                    // 检查是否为右键点击模式
                    if (isRightClickTriggered || (pressDuration >= RIGHT_CLICK_TIMEOUT && pressDuration < LONG_PRESS_TIMEOUT)) {
                        // The press counts as a right click if it was flagged, or if it was held
                        // between 500 and 799 ms. Resetting lastTapTime stops it from pairing with
                        // a later tap as a double click.
                        isRightClickTriggered = false; // 重置右键点击标志
                        if (listener != null) {
                            listener.onTouchpadRightClick();
                        }
                        Log.d(TAG, "触发右键点击，按住时间：" + pressDuration + "ms");
                        lastTapTime = 0; // 右键点击后重置双击状态
                        return true;
                    }
                    
                    // A double click needs the previous click less than 300 ms earlier and within
                    // 20 px. The first tap has already sent a single click.
                    long currentTime = System.currentTimeMillis();
                    // 检查是否为双击
                    if (lastTapTime > 0 && currentTime - lastTapTime < DOUBLE_TAP_TIMEOUT) {
                        // 计算与上次点击的距离
                        float distance = distanceBetween(x, y, lastClickX, lastClickY);
                        if (distance < DOUBLE_TAP_DISTANCE) {
                            // 双击事件
                            Log.d(TAG, "双击检测成功: 时间间隔=" + (currentTime - lastTapTime) + "ms, 距离=" + distance);
                            if (listener != null) {
                                listener.onTouchpadDoubleClick();
                            }
                            // Resetting the time makes a third quick tap start a new pair instead
                            // of firing a second double click.
                            lastTapTime = 0; // 重置双击时间
                            return true;
                        }
                    }

                    // 单击事件
                    if (listener != null) {
                        listener.onTouchpadClick();
                    }
                    // Recording the time and place of this click lets the next tap be checked as
                    // its second half.
                    lastTapTime = currentTime;
                    lastClickX = x;
                    lastClickY = y;
                    Log.d(TAG, "记录点击: 位置=(" + lastClickX + "," + lastClickY + ")");
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends any drag but never produces a click.
                longPressHandler.removeCallbacks(rightClickRunnable);
                longPressHandler.removeCallbacks(longPressRunnable);

                // 结束拖拽模式（如果在进行中）
                if (isDragMode) {
                    isDragMode = false;
                    if (listener != null) {
                        listener.onTouchpadDragEnd();
                    }
                    Log.d(TAG, "触摸取消，结束拖拽模式");
                }
                isMoving = false;
                return true;
        }

        // Reached only for actions not handled above.
        return super.onTouchEvent(event);
    }

    public void setTouchpadListener(TouchpadListener listener) {
        this.listener = listener;
    }

    /**
     * Deltas passed to onTouchpadMove are in view pixels per touch event, averaged as described
     * above.
     */
    public interface TouchpadListener {
        void onTouchpadMove(float dx, float dy);
        void onTouchpadClick();
        void onTouchpadDoubleClick();
        void onTouchpadDragStart();
        void onTouchpadDragEnd();
        void onTouchpadRightClick();
    }
}

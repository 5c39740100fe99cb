/*
 * Animates snow falling over the view and then fades the view out. A repeating ValueAnimator
 * drives everything. On each update it may add a flake, then moves, lands or recycles each flake
 * in the shared list and invalidates, so onDraw paints every visible flake rotated about its
 * centre. start() begins only from state 0. stop() sets state 2 and the stopping flag, which halts
 * new flakes and hides recycled ones. Once every flake has landed, the fall animator is cancelled
 * and fadeOut runs, ending in state 3 and the finish callback.
 */
package com.teltania.android.app_core.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.util.DensityUtils;
import com.teltania.android.app_core.util.Logger;

import java.util.ArrayList;
import java.util.Vector;

public class SnowView extends View {

    public SnowView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Both drawables are loaded before any flake exists, because each Snowflake picks its
        // image index at random from this list's size.
        drawables = new ArrayList<Drawable>();
        drawables.add(ContextCompat.getDrawable(context, R.drawable.snowflake_ad9) );
        drawables.add(ContextCompat.getDrawable(context, R.drawable.snowflake_e3d) );

        snowflakes = new Vector<Snowflake>();

        state = 0;
        stopping = false;
    }

    public void start() {
        // Only state 0 starts anything, so once stop() or the fade has moved the state on, calling
        // start() again does nothing.
        if (state==0) {
            state = 1;
            stopping = false;
            if (fallAnimator == null) {
                // The value runs from 0 to 60000 over 10 seconds and repeats without end. It is
                // not a frame count, so which updates land on a multiple of 10 and spawn a flake
                // depends on when frames arrive.
                fallAnimator = ValueAnimator.ofInt(0, 60000);
                fallAnimator.setRepeatCount(-1);
                fallAnimator.setDuration(10000);
                fallAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        // Stored in the field; the local Rect declared next shadows the name,
                        // which is why the spawn test uses SnowView.this.frame.
                        frame = (Integer) animation.getAnimatedValue();

                        Rect frame = new Rect();
                        // Width and height come from the window's visible display frame, not from
                        // the view's own measured size.
                        getWindowVisibleDisplayFrame(frame);
                        int width = frame.width();
                        int height = frame.height();


                        // fallSpeed doubles as a first-update marker: on that update the
                        // per-update fall and sway steps are both set to 2 dp.
                        if (fallSpeed == 0) {
                            fallSpeed = DensityUtils.dpToPx(2);
                            swayRange = DensityUtils.dpToPx(2);
                            viewHeight = height;
                        }

                        // 帧计数为10的倍数时创建一片雪花
                        if (SnowView.this.frame % 10 == 0) {
                            if (!finished && !stopping) {
                                Snowflake f = new Snowflake();
                                // An x and y of 0 mark a flake that has not been placed yet; the
                                // loop below places it in this same update.
                                f.y = f.x = 0;

                                snowflakes.add(f);
                            }
                        }


                        int landed = 0;
                        boolean allLand = true;
                        for (Snowflake s : snowflakes) {
                            if (!s.landed) {
                                allLand = false;
                            }

                            // 如果雪花不是在屏幕上(即雪花落地后被回收了)，则随机在顶端选择一个x坐标，初始化雪花，独立设置
                            // 雪花的各种属性
                            if ((s.x == 0) && (s.y == 0)) {
                                // While stopping, an unplaced flake is hidden instead of placed,
                                // and its landed flag is left as it was.
                                if (stopping) {
                                    s.hidden = true;
                                } else {
                                    // The 0.1 offset keeps x above 0, and y starts at minus the
                                    // radius, so a placed flake never matches the unplaced marker.
                                    // The radius ranges from 4 dp to 20 dp and speed grows with
                                    // it: 4 dp gives (1 - 1) * 0.4 + 1 = 1, and 20 dp gives (5 -
                                    // 1) * 0.4 + 1 = 2.6.
                                    s.x = (float) Math.random() * width + 0.1f;
                                    s.radius = (float) (Math.random() * DensityUtils.dpToPx(16) + DensityUtils.dpToPx(4));
                                    s.speed = (s.radius / DensityUtils.dpToPx(4) - 1) * 0.4f + 1;
                                    s.y = -s.radius;
                                    // Rounding a random value gives 0 or 1; 0 makes the angle grow
                                    // and 1 makes it shrink.
                                    s.rotateDirection = (int) Math.round(Math.random());
                                    s.landed = false;
                                }
                            } else if (!s.landed) {
                                // Each step drifts sideways by up to half of swayRange either way
                                // and turns by up to 3 degrees times the flake's speed.
                                s.x = (float) (s.x + (Math.random() * swayRange - swayRange / 2));
                                if (s.rotateDirection == 0) {
                                    s.angle = (float)(s.angle + Math.random() * 3 * s.speed);
                                } else {
                                    s.angle = (float)(s.angle - Math.random() * 3 * s.speed);
                                }
                                s.y += fallSpeed * s.speed;
                                // Once past the bottom, the flake is clamped to the bottom edge
                                // and stays there as landed.
                                if (s.y > height) {
                                    s.landed = true;
                                    s.y = height;
                                }
                            } else {
                                // Landed flakes after the 200th in list order are reset to 0, 0,
                                // the unplaced marker, so the next update drops them again from
                                // the top, or hides them when stopping.
                                landed++;
                                if (landed > 200) {
                                    s.x = 0;
                                    s.y = 0;
                                }
                            }

                        }

                        // finished is never cleared, so once 200 flakes lie on the ground no new
                        // flakes are added and the list stops growing; further snow comes only
                        // from recycled flakes.
                        if (landed >= 200) {
                            finished = true;
                        }

                        invalidate();

                        // allLand is also true for an empty list, so calling stop() before any
                        // flake spawned leads straight to the fade on the next update. Setting
                        // fallAnimator to null keeps onAttachedToWindow from restarting it.
                        if (allLand && stopping) {
                            if (fallAnimator != null) {
                                // 停止下落动画，启动下面的淡出动画
                                fallAnimator.cancel();
                                fallAnimator = null;
                            }
                            fadeOut();

                        }
                    }
                });
            } else {
                fallAnimator.cancel();
            }
            fallAnimator.start();
        }
    }

    void fadeOut() {
        // Alpha steps from 0.8 down to 0 over 500 ms, once.
        fadeAnimator = ValueAnimator.ofFloat(0.8f, 0.0f);
        fadeAnimator.setRepeatCount(0);
        fadeAnimator.setDuration(500);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float alpha = (Float) animator.getAnimatedValue();

                setAlpha(alpha);
            }
        });
        fadeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Logger.log("SnowView", "onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Logger.log("SnowView", "onAnimationEnd");
                // State 3 marks the end; the listener is called only here, after the fade
                // completes, and not on cancel.
                state = 3;
                if (listener != null) {
                    listener.onFinish();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Logger.log("SnowView", "onAnimationCancel");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Logger.log("SnowView", "onAnimationRepeat");
            }
        });
        fadeAnimator.start();
    }

    public void stop() {
        // Flakes already falling keep moving; the fade begins only once the update loop sees every
        // flake landed.
        stopping = true;
        state = 2;
    }

    public interface OnFinishListener {
        void onFinish();
    }

    OnFinishListener listener;
    public void setOnFinishListener(OnFinishListener l) {
        listener = l;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes falling that was halted when the view left the window.
        if (fallAnimator != null && !fallAnimator.isStarted()) {
            fallAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The falling animator repeats without end, so it is halted while the view is off the window.
        if (fallAnimator != null) {
            fallAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect r;

        // Each flake is rotated about its own centre; restoring and saving again after every draw
        // resets the rotation so it does not add up across flakes.
        canvas.save();

        r = new Rect();
        for (Snowflake s : snowflakes) {
            if (s.hidden == false) {
                Drawable d = drawables.get(s.imageIndex);
                // The bounds are a square with sides twice the radius, centred on the flake's
                // position.
                r.left = (int)(s.x - s.radius);
                r.top = (int)(s.y - s.radius);
                r.right = (int)(s.x + s.radius);
                r.bottom = (int)(s.y + s.radius);

                d.setBounds(r);

                canvas.rotate(s.angle, s.x, s.y);
                d.draw(canvas);
                canvas.restore();
                canvas.save();

            }
        }


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = 0;
        int measuredHeight = 0;

        int widthSize = 0;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = 0;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // The view takes the spec sizes whatever the mode, so under wrap_content it fills the
        // space the parent allows.
        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        measuredHeight = heightSize ;
        measuredWidth = widthSize;

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    ValueAnimator fallAnimator;
    ValueAnimator fadeAnimator;
    int frame;
    float viewHeight;
    ArrayList<Drawable> drawables;
    Vector<Snowflake> snowflakes;
    float fallSpeed;
    float swayRange;
    int state;
    boolean stopping;
    boolean finished;

    class Snowflake {
        float x = 0;
        float y = 0;
        float angle = 0;
        float speed = 1;
        /**
         * Default radius, replaced with a random one when the flake is placed.
         */
        float radius = DensityUtils.dpToPx(12);
        int imageIndex = 0;   // 选择不同形状的雪花图像
        int rotateDirection = 0;  // 雪花旋转方向
        boolean landed = false;
        boolean hidden = false;
        public Snowflake() {
            imageIndex = (int)(Math.random() * drawables.size());

        }
    }


}

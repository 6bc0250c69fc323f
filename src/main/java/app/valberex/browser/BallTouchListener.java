/*
 * Handles every touch on the floating ball. A drag moves the ball window, and a short tap toggles
 * between minimized and maximized. A drop either stops the service, when the ball lands on the
 * drop target, or snaps the ball to the nearer side edge. The first drag move past 10 px adds the
 * drop target window, which then slides sideways and down as the ball moves away from the screen
 * centre. The release always removes that window. State is shared through the service fields
 * ballParams, closeView, closeParams, dragged and snapAnimator.
 */
package app.valberex.browser;

import android.animation.ValueAnimator;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class BallTouchListener implements View.OnTouchListener {
    public final ServiceInitializer initializer;

    /**
     * Ball window position and finger raw screen position at touch down. Each move adds the finger
     * delta to this window start.
     */
    public int startParamX;
    public int startParamY;
    public float startRawX;
    public float startRawY;
    /**
     * Touch-down time, checked against the 200 ms tap limit.
     */
    public long downTime;

    public BallTouchListener(ServiceInitializer initializer) {
        this.initializer = initializer;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startParamX = initializer.browser.ballParams.x;
                startParamY = initializer.browser.ballParams.y;
                startRawX = event.getRawX();
                startRawY = event.getRawY();
                downTime = System.currentTimeMillis();
                initializer.browser.dragged = false;

                // Cancels a running snap so that its frames don't overwrite the drag position.
                if(initializer.browser.snapAnimator != null) {
                    initializer.browser.snapAnimator.cancel();
                    initializer.browser.snapAnimator = null;
                }

                // Returning true for the down event is what delivers the move and up events of the
                // same gesture.
                return true;

            case MotionEvent.ACTION_UP:
                long downDuration = System.currentTimeMillis() - downTime;
                int deltaY = (int)(event.getRawY() - startRawY);
                int deltaX = (int)(event.getRawX() - startRawX);
                boolean isTap = false;

                // A tap lasts under 200 ms and moves less than 10 px on each axis. For example,
                // 150 ms with a 4 px drift toggles the browser, but 250 ms does not.
                if (downDuration < 200 && Math.abs(deltaY) < 10 && Math.abs(deltaX) < 10) {
                    v.performClick();
                    isTap = true;

                    if (initializer.browser.isMinimized()) {
                        initializer.browser.maximize();
                    } else {
                        initializer.browser.minimize();
                    }
                }

                // Removal errors are ignored so that the rest of the release handling still runs.
                try {
                    if(initializer.browser.windowManager != null && initializer.browser.closeView != null) {
                        initializer.browser.windowManager.removeView(initializer.browser.closeView);
                        initializer.browser.closeView = null;
                    }
                }
                catch (Exception ex) {
                    // Do nothing
                }

                boolean stopThis = false;

                // Taps skip the drop-target test. The test checks whether the ball rectangle
                // overlaps the target rectangle grown by 24 dp on each side. Example in portrait,
                // density 3, longSide 2400, shortSide 1080, default ball: the target top is 2400 /
                // 4 * 3 = 1800, its size 216 px and the margin 72 px. So a hit needs y + 144 >
                // 1728 and y < 2088, and x + 144 > 360 and x < 720. On a hit the ball is centred
                // on the target: y = 1800 + dpToPx(12) = 1836, x = 540 - 72 = 468.
                if(!isTap) {
                    if (initializer.browser.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                        if (initializer.browser.ballParams.y + initializer.browser.dpToPx(initializer.browser.ballHeight) > initializer.browser.longSide / 4 * 3 - initializer.browser.dpToPx(24) && initializer.browser.ballParams.y < initializer.browser.longSide / 4 * 3 + initializer.browser.dpToPx(initializer.browser.closeSize) + initializer.browser.dpToPx(24) && initializer.browser.ballParams.x + initializer.browser.dpToPx(initializer.browser.ballWidth) > initializer.browser.shortSide / 2 - initializer.browser.dpToPx(initializer.browser.closeSize) / 2 - initializer.browser.dpToPx(24) && initializer.browser.ballParams.x < initializer.browser.shortSide / 2 + initializer.browser.dpToPx(initializer.browser.closeSize) / 2 + initializer.browser.dpToPx(24)) {
                            stopThis = true;

                            initializer.browser.ballParams.y = initializer.browser.longSide / 4 * 3 + initializer.browser.dpToPx((initializer.browser.closeSize - initializer.browser.ballHeight) / 2);
                            initializer.browser.ballParams.x = initializer.browser.shortSide / 2 - initializer.browser.dpToPx(initializer.browser.ballWidth) / 2;
                        }
                    } else if (initializer.browser.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                        // In landscape the target sits at half the short side vertically and at
                        // the centre of the long side horizontally.
                        if (initializer.browser.ballParams.y + initializer.browser.dpToPx(initializer.browser.ballHeight) > initializer.browser.shortSide / 2 - initializer.browser.dpToPx(24) && initializer.browser.ballParams.y < initializer.browser.shortSide / 2 + initializer.browser.dpToPx(initializer.browser.closeSize) + initializer.browser.dpToPx(24) && initializer.browser.ballParams.x + initializer.browser.dpToPx(initializer.browser.ballWidth) > initializer.browser.longSide / 2 - initializer.browser.dpToPx(initializer.browser.closeSize) / 2 - initializer.browser.dpToPx(24) && initializer.browser.ballParams.x < initializer.browser.longSide / 2 + initializer.browser.dpToPx(initializer.browser.closeSize) / 2 + initializer.browser.dpToPx(24)) {
                            stopThis = true;

                            initializer.browser.ballParams.y = initializer.browser.shortSide / 2 + initializer.browser.dpToPx((initializer.browser.closeSize - initializer.browser.ballHeight) / 2);
                            initializer.browser.ballParams.x = initializer.browser.longSide / 2 - initializer.browser.dpToPx(initializer.browser.ballWidth) / 2;
                        }
                    }
                }

                // Snaps to the side whose half holds the ball's centre. In portrait at width 1080
                // with a 144 px ball, x above 468 goes to 1080 - 144 = 936, and anything else goes
                // to 0. For an undefined orientation finalX stays 0.
                if(!stopThis) {
                    int finalX = 0;

                    if (initializer.browser.getOrientation() == Configuration.ORIENTATION_PORTRAIT && initializer.browser.ballParams.x > initializer.browser.shortSide / 2 - initializer.browser.dpToPx(initializer.browser.ballWidth) / 2) {
                        finalX = initializer.browser.shortSide - initializer.browser.dpToPx(initializer.browser.ballWidth);
                    } else if (initializer.browser.getOrientation() == Configuration.ORIENTATION_LANDSCAPE && initializer.browser.ballParams.x > initializer.browser.longSide / 2 - initializer.browser.dpToPx(initializer.browser.ballWidth) / 2) {
                        finalX = initializer.browser.longSide - initializer.browser.dpToPx(initializer.browser.ballWidth);
                    }

                    // After a drag the ball slides to the edge over 200 ms. After a tap it jumps
                    // there directly.
                    if (!isTap) {
                        initializer.browser.snapAnimator = ValueAnimator.ofInt(initializer.browser.ballParams.x, finalX);
                        initializer.browser.snapAnimator.setDuration(200);
                        initializer.browser.snapAnimator.setRepeatCount(0);

                        initializer.browser.snapAnimator.addUpdateListener(new BallSnapAnimatorListener(this));

                        initializer.browser.snapAnimator.start();
                    } else {
                        initializer.browser.ballParams.x = finalX;
                        initializer.browser.windowManager.updateViewLayout(initializer.browser.ballView, initializer.browser.ballParams);
                    }
                }
                else {
                    // The ball was dropped on the target. The service stops and onDestroy removes
                    // the windows, so no snap is started.
                    initializer.browser.stopService();
                    return true;
                }

                return true;

            case MotionEvent.ACTION_MOVE:
                // The window follows the finger by the raw delta since touch down, so the grab
                // point inside the ball doesn't matter.
                initializer.browser.ballParams.x = startParamX + (int)(event.getRawX() - startRawX);
                initializer.browser.ballParams.y = startParamY + (int)(event.getRawY() - startRawY);
                initializer.browser.windowManager.updateViewLayout(initializer.browser.ballView, initializer.browser.ballParams);

                if(!initializer.browser.dragged) {
                    // The drop target is added once per gesture, when the finger first moves more
                    // than 10 px. dragged stays true until the next touch down.
                    if (Math.abs((int)(event.getRawY() - startRawY)) > 10 || Math.abs((int)(event.getRawX() - startRawX)) > 10) {
                        initializer.browser.dragged = true;

                        if(initializer.browser.getOrientation() == Configuration.ORIENTATION_PORTRAIT || initializer.browser.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                            if(initializer.browser.closeView == null) {
                                int closeType;

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                    closeType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                                else
                                    closeType = WindowManager.LayoutParams.TYPE_PHONE;

                                // The drop target window is not focusable and not touch modal, so
                                // it never takes input. It is placed at the same rectangle the
                                // release hit test uses.
                                initializer.browser.closeParams = new WindowManager.LayoutParams(initializer.browser.dpToPx(initializer.browser.closeSize), initializer.browser.dpToPx(initializer.browser.closeSize), closeType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
                                initializer.browser.closeParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
                                initializer.browser.closeParams.gravity = Gravity.START | Gravity.TOP;

                                if(initializer.browser.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                                    initializer.browser.closeParams.x = initializer.browser.shortSide / 2 - initializer.browser.dpToPx(initializer.browser.closeSize) / 2;
                                    initializer.browser.closeParams.y = initializer.browser.longSide / 4 * 3;
                                } else if(initializer.browser.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                                    initializer.browser.closeParams.x = initializer.browser.longSide / 2 - initializer.browser.dpToPx(initializer.browser.closeSize) / 2;
                                    initializer.browser.closeParams.y = initializer.browser.shortSide / 2;
                                }

                                initializer.browser.closeView = View.inflate(initializer.browser.appContext, R.layout.layout_browser_close, null);
                                initializer.browser.windowManager.addView(initializer.browser.closeView, initializer.browser.closeParams);
                            }
                        }
                    }
                }

                // Moves the drop target away from the centre in step with the ball. perc is the
                // ball's x as a percentage of its travel range. Example in portrait, width 1080,
                // 144 px ball, x 234: the range is 936, 936 / 234 = 4.0 and 100 / 4 = 25. Then (50
                // - 25) / 5 = 5 dp (15 px at density 3) to the left, and (50 - 25) / 20 = 1 dp
                // down. A perc of exactly 50, or a ball at or past an edge, leaves the target
                // where it is.
                if(initializer.browser.closeView != null && (initializer.browser.getOrientation() == Configuration.ORIENTATION_PORTRAIT || initializer.browser.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)) {
                    int perc = 0;

                    if(initializer.browser.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                        if(initializer.browser.ballParams.x > 0 && initializer.browser.ballParams.x < initializer.browser.shortSide - initializer.browser.dpToPx(initializer.browser.ballWidth)) {
                            perc = (int)(100 / ((initializer.browser.shortSide - initializer.browser.dpToPx(initializer.browser.ballWidth)) / ((float)initializer.browser.ballParams.x)));

                            if(perc <= 50) {
                                if(perc < 50) {
                                    initializer.browser.closeParams.x = initializer.browser.shortSide / 2 - initializer.browser.dpToPx(initializer.browser.closeSize) / 2 - initializer.browser.dpToPx((50 - perc) / 5);
                                    initializer.browser.closeParams.y = initializer.browser.longSide / 4 * 3 + initializer.browser.dpToPx((50 - perc) / 20);
                                }
                                else {
                                    return true;
                                }
                            }
                            else {
                                initializer.browser.closeParams.x = initializer.browser.shortSide / 2 - initializer.browser.dpToPx(initializer.browser.closeSize) / 2 + initializer.browser.dpToPx((perc - 50) / 5);
                                initializer.browser.closeParams.y = initializer.browser.longSide / 4 * 3 + initializer.browser.dpToPx((perc - 50) / 20);
                            }
                        }
                        else
                        {
                            return true;
                        }
                    } else if(initializer.browser.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                        if(initializer.browser.ballParams.x > 0 && initializer.browser.ballParams.x < initializer.browser.longSide - initializer.browser.dpToPx(initializer.browser.ballWidth)) {
                            perc = (int)(100 / ((initializer.browser.longSide - initializer.browser.dpToPx(initializer.browser.ballWidth)) / ((float)initializer.browser.ballParams.x)));

                            if(perc <= 50) {
                                if(perc < 50) {
                                    initializer.browser.closeParams.x = initializer.browser.longSide / 2 - initializer.browser.dpToPx(initializer.browser.closeSize) / 2 - initializer.browser.dpToPx((50 - perc) / 5);
                                    initializer.browser.closeParams.y = initializer.browser.shortSide / 2 + initializer.browser.dpToPx((50 - perc) / 20);
                                }
                                else {
                                    return true;
                                }
                            }
                            else {
                                initializer.browser.closeParams.x = initializer.browser.longSide / 2 - initializer.browser.dpToPx(initializer.browser.closeSize) / 2 + initializer.browser.dpToPx((perc - 50) / 5);
                                initializer.browser.closeParams.y = initializer.browser.shortSide / 2 + initializer.browser.dpToPx((perc - 50) / 20);
                            }
                        }
                        else {
                            return true;
                        }
                    }

                    initializer.browser.windowManager.updateViewLayout(initializer.browser.closeView, initializer.browser.closeParams);
                }

                return true;
        }

        // Every other action, such as cancel, is also consumed.
        return true;
    }
}

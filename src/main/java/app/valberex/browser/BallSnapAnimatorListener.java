/*
 * Drives the ball's horizontal snap. On every frame it copies the animated integer x into the
 * ball's window params and updates the window. The null check skips frames that arrive after
 * onDestroy has removed the ball window.
 */
package app.valberex.browser;

import android.animation.ValueAnimator;

public class BallSnapAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final BallTouchListener listener;

    public BallSnapAnimatorListener(BallTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (listener.initializer.browser.ballView != null) {
            listener.initializer.browser.ballParams.x = (Integer) animation.getAnimatedValue();
            listener.initializer.browser.windowManager.updateViewLayout(listener.initializer.browser.ballView, listener.initializer.browser.ballParams);
        }
    }
}

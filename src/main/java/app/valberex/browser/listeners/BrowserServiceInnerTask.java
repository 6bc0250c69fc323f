package app.valberex.browser.listeners;

import app.valberex.browser.FullscreenResultCallback;

/**
 * Reaches the outer instance through three enclosing-instance links, each of which must be
 * non-null.
 */
public class BrowserServiceInnerTask implements Runnable {
    private final FullscreenResultCallback owner;

    public BrowserServiceInnerTask(FullscreenResultCallback callback) {
        this.owner = callback;
    }

    @Override
    public void run(){
        owner.this$2.this$1.this$0.handleCallbackResult();
    }
}

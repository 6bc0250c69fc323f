package app.valberex.browser.listeners;

import app.valberex.browser.FullscreenResultCallback;

/**
 * Reaches the service through the callback's listener and initializer, each of which must be
 * non-null.
 */
public class BrowserServiceInnerTask implements Runnable {
    private final FullscreenResultCallback owner;

    public BrowserServiceInnerTask(FullscreenResultCallback callback) {
        this.owner = callback;
    }

    @Override
    public void run(){
        owner.listener.initializer.browser.handleCallbackResult();
    }
}

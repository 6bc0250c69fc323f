/*
 * Asks the page to put its playing video into fullscreen when the fullscreen button is tapped. The
 * script picks the last video that is playing and has a current time above 0 and calls the
 * standard or webkit fullscreen request. It returns 1, or -1 when no video qualifies, and
 * FullscreenResultCallback receives that result.
 */
package app.valberex.browser;

import android.view.View;

public class FullscreenClickListener implements View.OnClickListener {
    public final ServiceInitializer initializer;

    public FullscreenClickListener(ServiceInitializer initializer) {
        this.initializer = initializer;
    }

    @Override
    public void onClick(View v) {
        if(initializer.browser.webView != null) {
            initializer.browser.webView.evaluateJavascript(
                    "(function() {var videoTags = document.getElementsByTagName('video');var videoEl = -1;for (var i = 0; i < videoTags.length; i++) {if (!videoTags[i].paused && videoTags[i].currentTime > 0) {videoEl = videoTags[i];}}if (videoEl == -1) {return -1;}if (videoEl.requestFullscreen) {videoEl.requestFullscreen();} else if (videoEl.webkitRequestFullscreen) {videoEl.webkitRequestFullscreen();}return 1;})();",
                    new FullscreenResultCallback(this)
            );
        }
    }
}

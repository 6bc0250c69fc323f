/*
 * Runs the playback script in the main WebView on the UI thread. The script stores the last
 * playing video in a window variable for the play and next commands. It returns 1 if a video
 * plays, 0 if only paused started videos exist, and -1 otherwise.
 */
package app.valberex.browser;

public class PlaybackCheckRunnable implements Runnable {
    public final PlaybackPollTask task;

    public PlaybackCheckRunnable(PlaybackPollTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.initializer.browser.webView != null) {
            task.initializer.browser.webView.evaluateJavascript(
                    "(function() {var videoTags = document.getElementsByTagName('video');var videoPlaying = 0;var videoExists = false;for (var i = 0; i < videoTags.length; i++) {if (!videoTags[i].paused) {window.hopa_lastPlayedVideo = videoTags[i];videoPlaying = 1;}if (videoTags[i].currentTime > 0) {videoExists = true;}}if(!videoExists) {return -1;}return videoPlaying;})();",
                    new PlaybackStateCallback(this)
            );
        }
    }
}

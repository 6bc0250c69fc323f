/*
 * Runs a foreground service that shows a web browser in two overlay windows: a full-screen browser
 * window and a small draggable ball. An "openWeb" start command posts ServiceInitializer, which
 * builds the windows and the WebViews and sets initialized. Before that, minimize and maximize do
 * nothing and isMinimized reports true. Start commands, the ball, the back key and the home-key
 * receiver then switch between the maximized state and a minimized state. When minimized, the
 * browser window shrinks to the hidden size and the ball may show a fullscreen video. The media
 * session and the notification mirror the playback state that PlaybackStateCallback polls from the
 * page.
 */
package app.valberex.browser;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Timer;

public class BrowserService extends Service {

    /**
     * Application context used to inflate overlay views and build intents. It is set first in
     * onCreate.
     */
    public Context appContext;

    public NotificationManager notificationManager;

    public MediaSession mediaSession;

    public Notification.Builder notificationBuilder;

    /**
     * Used as the foreground notification id and, prefixed with "channel_", as the channel id, so
     * later starts reuse the same channel.
     */
    public int notificationId = 5003;

    public WindowManager windowManager;
    public View browserView;
    public View ballView;
    /**
     * Drop-target window shown while the ball is dragged. It is non-null only between the first
     * drag move and the release.
     */
    public View closeView;
    public RelativeLayout maximizedLayout;
    public ImageView ballIcon;
    public WindowManager.LayoutParams browserParams;
    public WindowManager.LayoutParams ballParams;
    public WindowManager.LayoutParams closeParams;
    /**
     * Animation that slides the ball to an edge after a drag. It is cancelled and cleared on the
     * next touch down.
     */
    public ValueAnimator snapAnimator;
    public int ballWidthDefault = 48;
    public int ballHeightDefault = 48;
    /**
     * Current ball size in dp. It switches between the default 48 x 48 and the expanded 128 x 72
     * used while a fullscreen video plays inside the ball. Every hit test in BallTouchListener
     * reads these values.
     */
    public int ballWidth = ballWidthDefault;
    public int ballHeight = ballHeightDefault;
    public int ballWidthExpanded = 128;
    public int ballHeightExpanded = 72;
    public Timer playbackTimer;
    public MediaSession.Callback mediaCallback;
    public boolean dragged = false;
    public PlaybackState.Builder playbackStateBuilder;
    /**
     * Side of the square drop target in dp. Dropping the ball onto it stops the service.
     */
    public int closeSize = 72;

    public DisplayMetrics metrics;
    /**
     * Screen edges in px, measured once in onCreate. They don't depend on orientation, so they
     * stay valid after rotation: longSide is the width in landscape and the height in portrait.
     */
    public int shortSide;
    public int longSide;
    public ImageView menuBtn;
    public ImageView fullscreenBtn;

    public FrameLayout ballFullscreenLayout;
    public RelativeLayout ballFullscreenParent;

    public LinearLayout rootLayout;

    /**
     * The "action" extra of the most recent start command.
     */
    public String lastAction;

    public WebView webView;
    public WebView adWebView;
    public ProgressBar webProgressBar;
    public View customView;
    public FrameLayout fullscreenLayout;
    public WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * URL from the last "openWeb" command, which ServiceInitializer loads into the main WebView.
     */
    public String pendingUrl;
    public RelativeLayout webLayout;
    public RelativeLayout progressLayout;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Set true by ServiceInitializer. Until then flushCookies does nothing.
     */
    public Boolean cookiesEnabled = false;
    public SharedPreferences prefs;

    /**
     * False after a main-frame load error. onPageFinished reads it to choose between the finished
     * state and the retry dialog.
     */
    public boolean pageOk = true;
    public boolean initialized = false;
    public boolean minimized = false;

    /**
     * 1 when a video is playing, 0 when a started video is paused, and -1 when no video has
     * started. PlaybackStateCallback writes it, and the playPause command reads it to choose play
     * or pause.
     */
    public int playbackState = 0;

    /**
     * Becomes 1 once the play/pause and next actions are on the notification builder, so they are
     * added only once.
     */
    public int mediaActionsAdded = 0;

    /**
     * Orientation when the current fullscreen video started. maximize reattaches the video only if
     * the orientation still matches.
     */
    public int fullscreenOrientation;

    public HomeKeyReceiver homeKeyReceiver;
    public VideoChromeClient chromeClient;

    public BrowserService() {
    }

    /**
     * Reports true until ServiceInitializer has run, so callers treat an uninitialized service as
     * minimized and don't call minimize.
     */
    public boolean isMinimized() {
        boolean ret = true;

        if(initialized) {
            ret = minimized;
        }

        return ret;
    }

    /**
     * Restores the browser window to full screen. When screenBall isn't "no" and a fullscreen
     * video exists, the video is taken out of the ball. If the orientation is unchanged it is
     * reattached at full size in fullscreenLayout; otherwise fullscreen is ended. Either way the
     * method returns before the shared tail. With screenBall "no", the ball is reset to its
     * default size and the tail expands the browser window.
     */
    public void maximize() {
        if(initialized) {
            minimized = false;

            if(!prefs.getString("screenBall", "yes").equals("no")) {
                if (customView != null) {
                    if (customView.getParent() == ballFullscreenLayout) {
                        ballFullscreenLayout.removeView(customView);
                    }

                    ballFullscreenParent.setVisibility(View.GONE);

                    // A rotation while minimized makes the stored fullscreen layout stale, so a
                    // changed orientation ends fullscreen instead of reattaching the video.
                    if (fullscreenOrientation == getOrientation()) {
                        // The video is added only if it has no parent, because adding a view that
                        // already has a parent throws.
                        boolean createCustomView = customView.getParent() == null;

                        if (createCustomView) {
                            FrameLayout.LayoutParams customViewLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                            customView.setScaleX(1.0f);
                            customView.setScaleY(1.0f);
                            customView.setLayoutParams(customViewLayout);

                            fullscreenLayout.addView(customView);
                        }

                        fullscreenLayout.setVisibility(View.VISIBLE);

                        ballWidth = ballWidthDefault;
                        ballHeight = ballHeightDefault;

                        ballParams.width = dpToPx(ballWidth);
                        ballParams.height = dpToPx(ballHeightDefault);
                        windowManager.updateViewLayout(ballView, ballParams);

                        browserParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        browserParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                        // The window stays almost transparent while the staged resizes below run.
                        // The 500 ms step restores full opacity.
                        browserParams.alpha = 0.01f;
                        browserParams.flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                        windowManager.updateViewLayout(browserView, browserParams);

                        // Three delayed steps run in order. The window is resized to screen size
                        // plus 1 px, then plus 2 px, then back to MATCH_PARENT with full alpha, so
                        // each update yields a new size and a fresh layout. For example, 1080 x
                        // 2400 in portrait becomes 1081 x 2401, then 1082 x 2402. Each step is
                        // skipped if the browser was minimized again or the video ended meanwhile.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(!isMinimized() && customView != null) {
                                    if(getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                                        browserParams.width = longSide + 1;
                                        browserParams.height = shortSide + 1;
                                        windowManager.updateViewLayout(browserView, browserParams);
                                    }
                                    else {
                                        browserParams.width = shortSide + 1;
                                        browserParams.height = longSide + 1;
                                        windowManager.updateViewLayout(browserView, browserParams);
                                    }
                                }
                            }
                        }, 100);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(!isMinimized() && customView != null) {
                                    if(getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                                        browserParams.width = longSide + 2;
                                        browserParams.height = shortSide + 2;
                                        windowManager.updateViewLayout(browserView, browserParams);
                                    }
                                    else {
                                        browserParams.width = shortSide + 2;
                                        browserParams.height = longSide + 2;
                                        windowManager.updateViewLayout(browserView, browserParams);
                                    }
                                }
                            }
                        }, 300);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(!isMinimized() && customView != null) {
                                    browserParams.alpha = 1.0f;
                                    browserParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    browserParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                    windowManager.updateViewLayout(browserView, browserParams);
                                }
                            }
                        }, 500);
                    } else {
                        // Ends fullscreen through the callback received in onShowCustomView.
                        customViewCallback.onCustomViewHidden();

                        browserParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        browserParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                        browserParams.flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                        windowManager.updateViewLayout(browserView, browserParams);
                    }

                    // Both video paths have already sized the window and set its flags, so the
                    // shared tail is skipped.
                    return;
                }
            }
            else {
                ballWidth = ballWidthDefault;
                ballHeight = ballHeightDefault;

                ballParams.width = dpToPx(ballWidth);
                ballParams.height = dpToPx(ballHeightDefault);
                windowManager.updateViewLayout(ballView, ballParams);
            }

            // The window becomes full size and focusable again. FLAG_NOT_TOUCH_MODAL still passes
            // touches outside it to the windows below.
            browserParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            browserParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            browserParams.flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            windowManager.updateViewLayout(browserView, browserParams);
        }
    }

    /**
     * Hides the browser window. When screenBall is "yes" and a video is fullscreen, it also shows
     * that video playing inside an enlarged ball. Cookies are flushed first so the session is
     * stored before hiding. With any other screenBall value the ball also shrinks to the hidden
     * size and a toast points to the notification. minimized is set last but still synchronously,
     * so the delayed steps scheduled here already see the minimized state.
     */
    public void minimize() {
        if(initialized) {
            flushCookies();

            if (prefs.getString("screenBall", "yes").equals("yes")) {
                if (customView != null) {
                    fullscreenLayout.removeView(customView);
                    fullscreenLayout.setVisibility(View.GONE);

                    boolean createCustomView = customView.getParent() == null;

                    if (createCustomView) {
                        // The video is laid out at twice the expanded ball size and scaled by 0.5
                        // around its centre. Negative margins of a quarter of that size then bring
                        // its visible part to the ball's origin. At density 3: 128 dp x 2 = 768 px
                        // wide, scaled to 384 px, leaving 192 px on each side, which leftMargin
                        // -768 / 4 = -192 cancels. The height of 432 px likewise gives a topMargin
                        // of -108.
                        FrameLayout.LayoutParams customViewLayout = new FrameLayout.LayoutParams(dpToPx(ballWidthExpanded * 2), dpToPx(ballHeightExpanded * 2));
                        customViewLayout.leftMargin = (-dpToPx(ballWidthExpanded * 2)) / 4;
                        customViewLayout.topMargin = (-dpToPx(ballHeightExpanded * 2)) / 4;

                        customView.setScaleX(0.5f);
                        customView.setScaleY(0.5f);
                        customView.setLayoutParams(customViewLayout);

                        ballFullscreenLayout.addView(customView);
                    }

                    ballFullscreenParent.setVisibility(View.VISIBLE);

                    ballWidth = ballWidthExpanded;
                    ballHeight = ballHeightExpanded;

                    // The ball stays nearly transparent until the 500 ms step, while the video
                    // settles in its new parent.
                    ballParams.alpha = 0.01f;
                    ballParams.width = dpToPx(ballWidth);
                    ballParams.height = dpToPx(ballHeight);
                    windowManager.updateViewLayout(ballView, ballParams);

                    // The 100 and 300 ms steps change the video layout by 1 and 2 px so that each
                    // produces a new layout. The 500 ms step restores the exact size and makes the
                    // ball opaque. Each step is skipped if the browser was maximized again or the
                    // video ended.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(isMinimized() && customView != null) {
                                FrameLayout.LayoutParams customViewLayout = new FrameLayout.LayoutParams(dpToPx(ballWidthExpanded * 2) + 1, dpToPx(ballHeightExpanded * 2) + 1);
                                customViewLayout.leftMargin = (-dpToPx(ballWidthExpanded * 2)) / 4;
                                customViewLayout.topMargin = (-dpToPx(ballHeightExpanded * 2)) / 4;

                                customView.setScaleX(0.5f);
                                customView.setScaleY(0.5f);
                                customView.setLayoutParams(customViewLayout);
                            }
                        }
                    }, 100);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(isMinimized() && customView != null) {
                                FrameLayout.LayoutParams customViewLayout = new FrameLayout.LayoutParams(dpToPx(ballWidthExpanded * 2) + 2, dpToPx(ballHeightExpanded * 2) + 2);
                                customViewLayout.leftMargin = (-dpToPx(ballWidthExpanded * 2)) / 4;
                                customViewLayout.topMargin = (-dpToPx(ballHeightExpanded * 2)) / 4;

                                customView.setScaleX(0.5f);
                                customView.setScaleY(0.5f);
                                customView.setLayoutParams(customViewLayout);
                            }
                        }
                    }, 300);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(isMinimized() && customView != null) {
                                ballParams.alpha = 1.0f;
                                windowManager.updateViewLayout(ballView, ballParams);

                                FrameLayout.LayoutParams customViewLayout = new FrameLayout.LayoutParams(dpToPx(ballWidthExpanded * 2), dpToPx(ballHeightExpanded * 2));
                                customViewLayout.leftMargin = (-dpToPx(ballWidthExpanded * 2)) / 4;
                                customViewLayout.topMargin = (-dpToPx(ballHeightExpanded * 2)) / 4;

                                customView.setScaleX(0.5f);
                                customView.setScaleY(0.5f);
                                customView.setLayoutParams(customViewLayout);
                            }
                        }
                    }, 500);
                }
            } else {
                ballParams.width = getHiddenWindowSize();
                ballParams.height = getHiddenWindowSize();
                windowManager.updateViewLayout(ballView, ballParams);

                showToast("Open browser from notification panel.", "top", Toast.LENGTH_SHORT);
            }

            // The browser window shrinks to the hidden size and becomes neither focusable nor
            // touchable, so all input goes to what lies below.
            browserParams.width = getHiddenWindowSize();
            browserParams.height = getHiddenWindowSize();
            browserParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            windowManager.updateViewLayout(browserView, browserParams);

            minimized = true;
        }
    }

    /**
     * On rotation, moves the content margin between top (portrait) and start (landscape),
     * repositions the menu button to match, and returns the ball to the top-left corner, since its
     * old x and y may lie off screen. A fullscreen video shown while maximized is ended, because
     * its layout was made for the old orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int newOrientation = newConfig.orientation;

        if(initialized) {
            if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
                if (maximizedLayout != null) {
                    RelativeLayout.LayoutParams maximizedLayoutParams = (RelativeLayout.LayoutParams) maximizedLayout.getLayoutParams();
                    maximizedLayoutParams.setMargins(0, dpToPx(56), 0, 0);
                    maximizedLayoutParams.setMarginStart(0);
                }

                ballParams.x = 0;
                ballParams.y = 0;
                windowManager.updateViewLayout(ballView, ballParams);

                RelativeLayout.LayoutParams menuBtnParams = (RelativeLayout.LayoutParams) menuBtn.getLayoutParams();
                menuBtnParams.setMargins(0, dpToPx(10), 0, 0);
                menuBtnParams.setMarginStart(0);
                menuBtnParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                menuBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                menuBtn.setLayoutParams(menuBtnParams);
            } else if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (maximizedLayout != null) {
                    RelativeLayout.LayoutParams maximizedLayoutParams = (RelativeLayout.LayoutParams) maximizedLayout.getLayoutParams();
                    maximizedLayoutParams.setMargins(dpToPx(56), 0, 0, 0);
                    maximizedLayoutParams.setMarginStart(dpToPx(56));
                }

                ballParams.x = 0;
                ballParams.y = 0;
                windowManager.updateViewLayout(ballView, ballParams);

                RelativeLayout.LayoutParams menuBtnParams = (RelativeLayout.LayoutParams) menuBtn.getLayoutParams();
                menuBtnParams.setMargins(dpToPx(10), 0, 0, 0);
                menuBtnParams.setMarginStart(dpToPx(10));
                menuBtnParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                menuBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
                menuBtn.setLayoutParams(menuBtnParams);
            }

            if (isMinimized() || customView == null) {
                return;
            }

            customViewCallback.onCustomViewHidden();
        }
    }

    /**
     * Prepares everything that doesn't need the overlay windows: window manager, settings, screen
     * size, media session, the foreground notification and the home-key receiver.
     * ServiceInitializer builds the windows later.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();

        appContext.setTheme(R.style.AppTheme);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        windowManager = (WindowManager)appContext.getSystemService(WINDOW_SERVICE);
        prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);

        metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // Sorts the display size into short and long sides. For example, 1080 x 2400 gives
        // shortSide 1080 and longSide 2400 whichever way the device is held at startup.
        if(getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            shortSide = metrics.heightPixels;
            longSide = metrics.widthPixels;
        }
        else {
            shortSide = metrics.widthPixels;
            longSide = metrics.heightPixels;
        }

        // Media buttons from the session. Play resumes the page's last-played video only if no
        // video is already playing. Next seeks that video to its end, and pause and stop pause
        // every video. The last-played video is stored in a window variable by the playback poll
        // script; without it, play and next do nothing.
        mediaCallback = new MediaSession.Callback() {
            @Override
            public void onPlay() {
                if(webView != null) {
                    webView.loadUrl("javascript:(function() {try {var videoTags = document.getElementsByTagName('video');var videoPlaying = false;for (var i = 0; i < videoTags.length; i++) {if (!videoTags[i].paused) {videoPlaying = true;}}if (!videoPlaying) {if(typeof window.hopa_lastPlayedVideo != 'undefined') {window.hopa_lastPlayedVideo.play();}}} catch (e) {}})();");
                }
            }

            @Override
            public void onSkipToNext() {
                if(webView != null) {
                    webView.loadUrl("javascript:(function() {try {if(typeof window.hopa_lastPlayedVideo != 'undefined') {if(typeof window.hopa_lastPlayedVideo.duration != 'undefined'&& !isNaN(window.hopa_lastPlayedVideo.duration)) {window.hopa_lastPlayedVideo.currentTime = window.hopa_lastPlayedVideo.duration;}}} catch (e) {}})();");
                }
            }

            @Override
            public void onPause() {
                pauseVideo();
            }

            @Override
            public void onStop() {
                pauseVideo();
            }
        };

        // Advertises the supported transport actions and starts in STATE_NONE.
        // PlaybackStateCallback later switches the state between playing and stopped.
        playbackStateBuilder = new PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY |
                    PlaybackState.ACTION_PAUSE |
                    PlaybackState.ACTION_PLAY_PAUSE |
                    PlaybackState.ACTION_SKIP_TO_NEXT |
                    PlaybackState.ACTION_STOP
                )
                .setState(PlaybackState.STATE_NONE, 0, 0);

        mediaSession = new MediaSession(appContext,"Media Session");
        mediaSession.setCallback(mediaCallback);
        mediaSession.setPlaybackState(playbackStateBuilder.build());
        mediaSession.setActive(true);

        // Tapping the notification restarts this service with the "maximize" action. Request code
        // 1000 keeps this intent apart from the media action intents 2000 and 2002.
        Intent maximizeIntent = new Intent(appContext, BrowserService.class);
        maximizeIntent.putExtra("action", "maximize");
        PendingIntent pendingIntent = PendingIntent.getService(appContext, 1000, maximizeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only if it is absent, and it is silent, without vibration or
            // badge.
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("channel_" + notificationId);

            if(notificationChannel == null) {
                notificationChannel = new NotificationChannel("channel_" + notificationId, "Hopa", NotificationManager.IMPORTANCE_DEFAULT);

                notificationChannel.setSound(null, null);
                notificationChannel.enableVibration(false);
                notificationChannel.setShowBadge(false);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // On API 26 and up the builder is kept in notificationBuilder so the title and media
            // actions can change later. On older versions the field stays null and those updates
            // are skipped.
            notificationBuilder = new Notification.Builder(this, "channel_" + notificationId)
                    .setSmallIcon(R.drawable.ic_notify_logo)
                    .setContentTitle("Hopa Browser")
                    .setContentText("Tap here to open a browser")
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);

            startForeground(notificationId, notificationBuilder.build());
        } else {
            NotificationCompat.Builder compatNotificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notify_logo)
                    .setContentTitle("Hopa Browser")
                    .setContentText("Tap here to open a browser")
                    .setContentIntent(pendingIntent)
                    .setOngoing(true);

            startForeground(notificationId, compatNotificationBuilder.build());
        }

        // The home and recents keys send the close-system-dialogs broadcast. The receiver uses it
        // to minimize the browser.
        homeKeyReceiver = new HomeKeyReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, intentFilter);
    }

    /**
     * Handles each start command. Without the overlay permission on API 23 and up, the service
     * stops itself. Otherwise the "action" extra selects playPause, next, minimize, maximize or
     * openWeb, and unknown actions or intents without extras are ignored. START_NOT_STICKY means a
     * killed service isn't restarted with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean availableOverOthers = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this))
                availableOverOthers = false;
        }

        if(!availableOverOthers) {
            stopService();
        }
        else if(intent != null) {
            if(intent.getExtras() != null) {
                lastAction = intent.getExtras().getString("action");

                if(lastAction != null) {
                    // A playbackState of 0 (paused) resumes, 1 pauses, and -1 (no started video)
                    // does nothing.
                    if(lastAction.equals("playPause")) {
                        if (webView != null) {
                            if (playbackState == 0) {
                                webView.loadUrl("javascript:(function() {try {var videoTags = document.getElementsByTagName('video');var videoPlaying = false;for (var i = 0; i < videoTags.length; i++) {if (!videoTags[i].paused) {videoPlaying = true;}}if (!videoPlaying) {if(typeof window.hopa_lastPlayedVideo != 'undefined') {window.hopa_lastPlayedVideo.play();}}} catch (e) {}})();");
                            } else if (playbackState == 1) {
                                pauseVideo();
                            }
                        }
                    } else if (lastAction.equals("next")) {
                        if (webView != null) {
                            webView.loadUrl("javascript:(function() {try {if(typeof window.hopa_lastPlayedVideo != 'undefined') {if(typeof window.hopa_lastPlayedVideo.duration != 'undefined'&& !isNaN(window.hopa_lastPlayedVideo.duration)) {window.hopa_lastPlayedVideo.currentTime = window.hopa_lastPlayedVideo.duration;}}} catch (e) {}})();");
                        }
                    } else if (lastAction.equals("minimize")) {
                        if (!isMinimized()) {
                            minimize();
                        }
                    } else if (lastAction.equals("maximize")) {
                        if (isMinimized()) {
                            maximize();
                        }
                    } else if(lastAction.equals("openWeb")) {
                        pendingUrl = intent.getExtras().getString("url");

                        // Window and WebView setup must run on the main thread, so the initializer
                        // is posted to the main looper.
                        new Handler(Looper.getMainLooper()).post(new ServiceInitializer(this));
                    }
                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Converts dp to px, rounding half up. At density 2.625, 7 dp gives 18.375 + 0.5 = 18.875,
     * which is cast to 18.
     */
    public int dpToPx(int dp) {
        float density = metrics.density;
        return (int)((dp * density) + 0.5f);
    }

    /**
     * Reads the live configuration, unlike shortSide and longSide, which are fixed at onCreate.
     */
    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Accepts only text that Integer.parseInt can parse. evaluateJavascript reports an undefined
     * or null result as "null", which is rejected up front. Null, empty, "1.5" and out-of-range
     * values such as "3000000000" are rejected too.
     */
    public boolean isNumeric(String str) {
        if(str == null || str.equals("null") || TextUtils.isEmpty(str)) {
            return false;
        }

        try {
            Integer.parseInt(str);
        } catch(NumberFormatException e) {
            return false;
        }

        return true;
    }

    /**
     * Detaches the fullscreen video from whichever container holds it and hides both containers.
     * Every reference is null-checked, so it also works from onDestroy before initialization.
     */
    public void removeCustomView() {
        if(customView != null) {
            if(fullscreenLayout != null) {
                if (customView.getParent() == fullscreenLayout) {
                    fullscreenLayout.removeView(customView);
                }
            }

            if(ballFullscreenLayout != null) {
                if (customView.getParent() == ballFullscreenLayout) {
                    ballFullscreenLayout.removeView(customView);
                }
            }

            customView = null;
        }

        if(fullscreenLayout != null) {
            fullscreenLayout.setVisibility(View.GONE);
        }

        if(ballFullscreenParent != null) {
            ballFullscreenParent.setVisibility(View.GONE);
        }
    }

    // The delayed step after the playing video went fullscreen (BrowserServiceInnerTask).
    public void handleCallbackResult() {
        minimize();

        // The hint is shown only when the video will keep playing in the ball.
        if(!prefs.getString("screenBall", "yes").equals("no")) {
            showToast("Click home button to minimize video", "bottom", Toast.LENGTH_LONG);
        }
    }

    /**
     * Pauses every video on the page. The script catches its own errors, so a page without videos
     * is unaffected.
     */
    public void pauseVideo() {
        if(webView != null) {
            webView.loadUrl("javascript:(function() {try {var videoTags = document.getElementsByTagName('video');for (var i = 0; i < videoTags.length; i++) {if (!videoTags[i].isPaused) {videoTags[i].pause();}}} catch (e) {}})();");
        }
    }

    /**
     * Switches the content area between four states. 1 shows the full-screen progress layout, 2
     * shows the page with the progress bar during a load, 3 shows the page plus a retry dialog,
     * and 4 shows the finished page. Any other value changes nothing.
     */
    public void setViewState(int state) {
        if(state == 1) {
            webLayout.setVisibility(View.GONE);
            webProgressBar.setVisibility(View.GONE);

            progressLayout.setVisibility(View.VISIBLE);
        }

        if(state == 2) {
            progressLayout.setVisibility(View.GONE);

            webLayout.setVisibility(View.VISIBLE);
            webProgressBar.setVisibility(View.VISIBLE);
        }

        if(state == 3) {
            webProgressBar.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);

            webLayout.setVisibility(View.VISIBLE);

            try {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is built on the application context, which has no activity
                        // window, so it is given an overlay window type.
                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                        builder.setTitle("An error occurred");
                        builder.setMessage("Check your internet connection and try again.");

                        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                        // Try Again shows the progress layout and reloads the page 500 ms later.
                        builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                setViewState(1);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.reload();
                                    }
                                }, 500);
                            }
                        });

                        builder.setCancelable(false);

                        AlertDialog alert = builder.create();
                        Window alertWindow = alert.getWindow();

                        if(alertWindow != null) {
                            int type;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                            else
                                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

                            alertWindow.setType(type);
                        }

                        alert.show();
                    }
                });
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        if(state == 4) {
            webProgressBar.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);

            webLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts to the main looper so it can be called from bridge or timer threads. The "top"
     * position and any value other than "center" offset the toast 7 dp from its edge; "center"
     * uses no offset.
     */
    public final void showToast(String text, String position, int duration)
    {
        try
        {
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable()
            {
                public void run()
                {
                    int gravity;
                    int paddingY;

                    if(position.equals("top")) {
                        gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        paddingY = dpToPx(7);
                    }
                    else if(position.equals("center")) {
                        gravity = Gravity.CENTER;
                        paddingY = 0;
                    }
                    else {
                        gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        paddingY = dpToPx(7);
                    }

                    Toast toast = Toast.makeText(getApplicationContext(), text, duration);
                    toast.setGravity(gravity,0, paddingY);
                    toast.show();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the foreground notification on API 26 and up, then stops the service, which leads to
     * onDestroy removing the windows.
     */
    public void stopService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }

        stopSelf();
    }

    public void flushCookies() {
        if(cookiesEnabled) {
            CookieManager.getInstance().flush();
        }
    }

    /**
     * Minimizes on the home and recents keys, recognised by the reason extra of the
     * close-system-dialogs broadcast. Any other reason, or a missing one, is ignored.
     */
    public class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra("reason");

                if (reason != null && (reason.equals("homekey") || reason.equals("recentapps"))) {
                    try {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if(!isMinimized()) {
                                    minimize();
                                }
                            }
                        });
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Size in px of a hidden window: 0 on API 26 and up, 1 below.
     */
    public int getHiddenWindowSize() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return 0;
        else
            return 1;
    }

    /**
     * Link handling for the banner WebView. http and https links stay in this view. Other schemes,
     * and URLs ending in "openBrowser=1", go to an external app. If no app resolves the intent,
     * the default handling returns false and the WebView loads the URL itself.
     */
    public class AdWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap src) {
            super.onPageStarted(webView, url, src);
        }

        @Override
        public void onPageFinished(WebView webView, final String url) {
            super.onPageFinished(webView, url);

            flushCookies();
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest req, WebResourceError rerr) {
            super.onReceivedError(webView, req, rerr);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String url = uri.toString();

            String scheme = uri.getScheme();
            // A URL without a scheme counts as web and is loaded in place.
            boolean isOtherScheme = (scheme != null && !scheme.equals("http") && !scheme.equals("https"));

            if(isOtherScheme || url.endsWith("openBrowser=1")) {
                Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);
                appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (appIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(appIntent);
                    return true;
                }
            }
            else {
                webView.loadUrl(url);
                return true;
            }

            return super.shouldOverrideUrlLoading(webView, request);
        }

        /**
         * String variant with the same rules, which older WebView versions call instead of the
         * request variant.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Uri uri = Uri.parse(url);
            String link = uri.toString();

            String scheme = uri.getScheme();
            boolean isOtherScheme = (scheme != null && !scheme.equals("http") && !scheme.equals("https"));

            if(isOtherScheme || link.endsWith("openBrowser=1")) {
                Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);
                appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (appIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(appIntent);
                    return true;
                }
            }
            else {
                webView.loadUrl(link);
                return true;
            }

            return super.shouldOverrideUrlLoading(webView, url);
        }
    }

    /**
     * Object exposed to the banner page's scripts. Bridge methods run on a WebView background
     * thread, so the ones that touch views, windows or the service post to the main looper.
     */
    public class JsBridge {
        public Context mContext;

        public JsBridge(Context context) {
            mContext = context;
        }

        @JavascriptInterface
        public void finishApp() {
            try {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        stopService();
                    }
                });
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void launchApp(String packageName, String link) {
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appIntent.setPackage(packageName);

            if (appIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(appIntent);
            }
        }

        /**
         * Returns an empty string if the secure setting can't be read.
         */
        @JavascriptInterface
        public String getDeviceId() {
            String deviceId = "";

            try {
                deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return deviceId;
        }

        @JavascriptInterface
        public int versionCode() {
            // Falls back to 1 if the package lookup fails, just as versionName falls back to
            // "1.0".
            int versionCode = 1;

            try {
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionCode = pinfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return versionCode;
        }

        @JavascriptInterface
        public String versionName() {
            String versionName = "1.0";

            try {
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return versionName;
        }

        @JavascriptInterface
        public int OSVersionCode() {
            return Build.VERSION.SDK_INT;
        }

        @JavascriptInterface
        public String getDeviceName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;

            // Avoids repeating the maker when the model already starts with it. Maker "Foo" with
            // model "Foo 5" gives "Foo 5"; with model "X2" it gives "Foo X2".
            if (model.startsWith(manufacturer)) {
                return model;
            } else {
                return manufacturer + " " + model;
            }
        }

        /**
         * Height is in dp. A value of 0 or below collapses the banner and hides it; a positive
         * value shows it at that height.
         */
        @JavascriptInterface
        public void updateBanner(final int height) {
            if(adWebView == null) {
                return;
            }

            try {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams lp = adWebView.getLayoutParams();
                        lp.height = dpToPx(height);
                        adWebView.setLayoutParams(lp);

                        if(height > 0) {
                            adWebView.setVisibility(WebView.VISIBLE);
                        }
                        else {
                            adWebView.setVisibility(WebView.GONE);
                        }
                    }
                });
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void widgetMinimize_() {
            try {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        minimize();
                    }
                });
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void openWebChrome(final String link) {
            // Prefers the specific browser package named here when it is installed and enabled. If
            // that package can't take the intent, any handler is used, and without that package
            // the link goes straight to any handler.
            if (isAppInstalled("com.android.chrome") && isAppEnabled("com.android.chrome")) {
                try {
                    Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appIntent.setPackage("com.android.chrome");
                    mContext.startActivity(appIntent);
                } catch (ActivityNotFoundException ex) {
                    Intent appIntent = new Intent(Intent.ACTION_VIEW);
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appIntent.setData(Uri.parse(link));

                    if (appIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(appIntent);
                    }
                }
            }
            else {
                Intent appIntent = new Intent(Intent.ACTION_VIEW);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appIntent.setData(Uri.parse(link));

                if (appIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(appIntent);
                }
            }
        }

        @JavascriptInterface
        public void openWeb(final String link) {
            Intent appIntent = new Intent(Intent.ACTION_VIEW);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appIntent.setData(Uri.parse(link));

            if (appIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(appIntent);
            }
        }

        /**
         * A package that isn't found yields false.
         */
        @JavascriptInterface
        public boolean isAppInstalled(String packageName) {
            try {
                PackageManager pm = mContext.getPackageManager();
                pm.getApplicationInfo(packageName, 0);

                return true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return false;
        }

        @JavascriptInterface
        public boolean isAppEnabled(String packageName) {
            boolean enabled = false;

            try {
                PackageManager packageManager = mContext.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName,0);
                enabled = applicationInfo.enabled;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return enabled;
        }

        @JavascriptInterface
        public void makeToast(String text) {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Connects the main WebView to the progress bar, the notification title, the ball icon and the
     * fullscreen video handling.
     */
    public class VideoChromeClient extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            webProgressBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title)
        {
            super.onReceivedTitle(view, title);

            if(!TextUtils.isEmpty(title)) {
                // notificationBuilder exists only on API 26 and up, so older versions keep the
                // fixed title.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (notificationBuilder != null) {
                        notificationBuilder.setContentTitle(title);
                        notificationManager.notify(notificationId, notificationBuilder.build());
                    }
                }
            }
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);

            if(ballIcon != null) {
                ballIcon.setImageBitmap(icon);
            }
        }

        /**
         * Puts the video view into fullscreenLayout over the page and hides the WebView. A second
         * request while one is showing ends the current one instead of stacking views. The
         * orientation is stored so maximize can tell whether the device rotated meanwhile.
         */
        @Override
        public void onShowCustomView(View view, final WebChromeClient.CustomViewCallback callback) {
            if(customView != null) {
                onHideCustomView();
                return;
            }

            customView = view;
            customView.setKeepScreenOn(true);

            customViewCallback = callback;
            fullscreenLayout.addView(customView);

            fullscreenLayout.setVisibility(View.VISIBLE);
            fullscreenLayout.bringToFront();

            if(webView != null) {
                webView.setVisibility(View.GONE);
            }

            if(prefs.getString("screenBall", "yes").equals("yes")) {
                showToast("Click home button to minimize video", "bottom", Toast.LENGTH_LONG);
            }

            fullscreenOrientation = getOrientation();

            super.onShowCustomView(view, callback);
        }

        /**
         * Shows the page again, detaches and forgets the video, and returns the ball to its
         * default size, undoing the expansion minimize applied.
         */
        @Override
        public void onHideCustomView() {
            if(webView != null) {
                webView.setVisibility(View.VISIBLE);
            }

            customView.setKeepScreenOn(false);

            removeCustomView();

            ballWidth = ballWidthDefault;
            ballHeight = ballHeightDefault;

            ballParams.width = dpToPx(ballWidth);
            ballParams.height = dpToPx(ballHeightDefault);
            windowManager.updateViewLayout(ballView, ballParams);

            super.onHideCustomView();
        }
    }

    /**
     * Tracks the main page's load states and keeps http and https navigation inside the WebView,
     * sending other schemes to external apps.
     */
    public class MainWebViewClient extends WebViewClient {
        /**
         * 0 means idle or failed, 1 page started, 2 navigation overridden. The select script is
         * injected only when a finish follows a start with no error or override in between.
         */
        public int loadState = 0;

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap src) {
            super.onPageStarted(webView, url, src);

            loadState = 1;
            pageOk = true;
            setViewState(2);
        }

        @Override
        public void onPageFinished(WebView webView, final String url) {
            super.onPageFinished(webView, url);

            flushCookies();

            setViewState(pageOk ? 4 : 3);

            // The injected script replaces native select pop-ups with an in-page overlay listing
            // the options. Choosing an option sets the value and fires a change event, and a tap
            // outside the list closes the overlay. The overlay's element id is the one
            // KeyInterceptLayout checks for and BackPressCallback removes.
            if(loadState == 1) {
                BrowserService.this.webView.loadUrl("javascript:(function() {document.addEventListener('mousedown', function(e) {if(e.target.tagName.toLowerCase() == \"select\") {if(!e.target.disabled && !e.target.multiple && e.target.options.length > 0) {e.stopPropagation();e.preventDefault();}}}, false);document.addEventListener('click', function(e) {if(e.target.tagName.toLowerCase() == 'select') {e.stopPropagation();e.preventDefault();setTimeout(function() {if(!e.target.disabled&& !e.target.multiple&& e.target.options.length > 0&& !document.getElementById('a447675626778065162394627142897')) {var iDiv = document.createElement('div');iDiv.id = 'a447675626778065162394627142897';iDiv.style.position = 'fixed';iDiv.style.left = '0px';iDiv.style.top = '0px';iDiv.style.width = 'calc(100% - 60px)';iDiv.style.height = 'calc(100% - 60px)';iDiv.style.overflowY = 'auto';iDiv.style.overflowX = 'hidden';iDiv.style.background = 'rgba(0, 0, 0, 0.8)';iDiv.style.userSelect = 'none';iDiv.style.zIndex = '2147483647';iDiv.style.padding = '30px';iDiv.addEventListener(\"click\", function(e) {if(e.target == iDiv) {iDiv.remove();}});document.body.appendChild(iDiv);var iDivChild = document.createElement('div');iDivChild.style.background = '#ffffff';iDivChild.style.maxWidth = '500px';iDivChild.style.maxHeight = '100%';iDivChild.style.marginLeft = 'auto';iDivChild.style.marginRight = 'auto';iDivChild.style.borderRadius = '10px';iDivChild.style.overflow = 'hidden';iDiv.appendChild(iDivChild);for(var i = 0; i < e.target.options.length; i++) {var iOption = document.createElement('div');iOption.setAttribute('item-value', e.target.options[i].value);iOption.setAttribute('item-disabled', e.target.options[i].disabled);iOption.style.fontSize = '20px';iOption.style.padding = '20px';iOption.style.wordBreak = 'break-all';if(e.target.options[i].selected) {iOption.style.color = '#2e00b9';} else if(e.target.options[i].disabled) {iOption.style.color = '#cacaca';} else {iOption.style.color = '#1e1e1e';}iOption.innerText = e.target.options[i].text;iOption.addEventListener(\"click\", function(e_) {if(e_.target.getAttribute('item-disabled') == 'true') {return false;}e.target.value = this.getAttribute('item-value');var eventA = document.createEvent('HTMLEvents');eventA.initEvent('change', true, true);e.target.dispatchEvent(eventA);iDiv.remove();});iDivChild.appendChild(iOption);}}}, 500);}}, false);})();");
            }

            // Reset so that a later finish without a new start doesn't inject the script again.
            loadState = 0;
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);

            loadState = 0;
            pageOk = false;
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest req, WebResourceError rerr) {
            super.onReceivedError(webView, req, rerr);

            // Errors for subresources such as images don't mark the page as failed; only
            // main-frame errors do.
            if(req.isForMainFrame()) {
                loadState = 0;
                pageOk = false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            loadState = 2;

            Uri uri = request.getUrl();
            String url = uri.toString();

            String scheme = uri.getScheme();
            boolean isOtherScheme = (scheme != null && !scheme.equals("http") && !scheme.equals("https"));

            if(isOtherScheme) {
                Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);
                appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (appIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(appIntent);
                    return true;
                }
            }
            else {
                webView.loadUrl(url);
                return true;
            }

            return super.shouldOverrideUrlLoading(webView, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            loadState = 2;

            Uri uri = Uri.parse(url);
            String link = uri.toString();

            String scheme = uri.getScheme();
            boolean isOtherScheme = (scheme != null && !scheme.equals("http") && !scheme.equals("https"));

            if(isOtherScheme) {
                Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);
                appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (appIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(appIntent);
                    return true;
                }
            } else {
                webView.loadUrl(link);
                return true;
            }

            return super.shouldOverrideUrlLoading(webView, url);
        }
    }

    /**
     * The service is only started, never bound, so binding throws.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Tears down in order: receiver, fullscreen video, WebView, then the ball, browser and
     * drop-target windows, the polling timer and the media session. Errors from removing the video
     * are ignored so that teardown continues, and each window is removed only if it was created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(homeKeyReceiver != null) {
            unregisterReceiver(homeKeyReceiver);
        }

        try {
            removeCustomView();
        }
        catch(Exception ex) {
            // Do nothing
        }

        if(webView != null) {
            webView.destroy();
            webView = null;
        }

        if(ballView != null && windowManager != null) {
            windowManager.removeView(ballView);
            ballView = null;
        }

        if(browserView != null && windowManager != null) {
            windowManager.removeView(browserView);
        }

        if(closeView != null && windowManager != null) {
            windowManager.removeView(closeView);
        }

        if(playbackTimer != null) {
            playbackTimer.cancel();
        }

        if(mediaSession != null) {
            mediaSession.release();
        }
    }
}

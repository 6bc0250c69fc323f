/*
 * Applies the poll result to the service: 1 means a video is playing, 0 that a started video is
 * paused, -1 that none has started. Work happens only on a change from the stored playbackState.
 * Such a change updates the notification's media actions and style on API 26 and up, and the media
 * session state. playbackState and the fullscreen button are updated on every numeric result.
 * Non-numeric results leave all state unchanged.
 */
package app.valberex.browser;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.session.PlaybackState;
import android.os.Build;
import android.view.View;
import android.webkit.ValueCallback;

public class PlaybackStateCallback implements ValueCallback<String> {
    public final PlaybackCheckRunnable check;

    public PlaybackStateCallback(PlaybackCheckRunnable check) {
        this.check = check;
    }

    @Override
    public void onReceiveValue(String data) {
        int deviceVersion = Build.VERSION.SDK_INT;

        if (check.task.initializer.browser.isNumeric(data)) {
            int videoPlaying = Integer.parseInt(data);

            if (videoPlaying == 1) {
                if (check.task.initializer.browser.playbackState != 1) {
                    if (deviceVersion >= Build.VERSION_CODES.O) {
                        if (check.task.initializer.browser.notificationBuilder != null) {
                            // The play/pause and next actions are added to the builder once per
                            // service instance. They send playPause and next start commands, which
                            // onStartCommand passes on to the page.
                            if (check.task.initializer.browser.mediaActionsAdded == 0) {
                                Intent pauseIntent = new Intent(check.task.initializer.browser.appContext, BrowserService.class);
                                pauseIntent.putExtra("action", "playPause");
                                // Request codes 2000 and 2002 keep these intents apart from the
                                // notification tap (1000). Reusing 2000 with FLAG_UPDATE_CURRENT
                                // later updates the same pending intent.
                                PendingIntent pausePendingIntent = PendingIntent.getService(check.task.initializer.browser.appContext, 2000, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                Notification.Action pauseAction = new Notification.Action.Builder(Icon.createWithResource(check.task.initializer.browser.appContext, R.drawable.ic_media_play), "Play / Pause", pausePendingIntent).build();
                                check.task.initializer.browser.notificationBuilder.addAction(pauseAction);

                                Intent nextIntent = new Intent(check.task.initializer.browser.appContext, BrowserService.class);
                                nextIntent.putExtra("action", "next");
                                PendingIntent nextPendingIntent = PendingIntent.getService(check.task.initializer.browser.appContext, 2002, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                Notification.Action nextAction = new Notification.Action.Builder(Icon.createWithResource(check.task.initializer.browser.appContext, R.drawable.ic_media_next), "Next", nextPendingIntent).build();
                                check.task.initializer.browser.notificationBuilder.addAction(nextAction);

                                check.task.initializer.browser.mediaActionsAdded = 1;
                            }

                            // MediaStyle shows actions 0 and 1 in the compact view and links the
                            // notification to the media session.
                            check.task.initializer.browser.notificationBuilder.setStyle(new Notification.MediaStyle()
                                    .setShowActionsInCompactView(0, 1)
                                    .setMediaSession(check.task.initializer.browser.mediaSession.getSessionToken())
                            );

                            check.task.initializer.browser.notificationManager.notify(check.task.initializer.browser.notificationId, check.task.initializer.browser.notificationBuilder.build());
                        }

                        // The builder keeps the play icon; the posted notification gets a
                        // pause-icon first action while playing. This relies on
                        // notificationBuilder, which onCreate sets on API 26 and up, the only
                        // versions that reach here.
                        Notification notification = check.task.initializer.browser.notificationBuilder.build();

                        if (notification.actions != null && notification.actions[0] != null) {
                            Intent playIntent = new Intent(check.task.initializer.browser.appContext, BrowserService.class);
                            playIntent.putExtra("action", "playPause");
                            PendingIntent playPendingIntent = PendingIntent.getService(check.task.initializer.browser.appContext, 2000, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            Notification.Action playAction = new Notification.Action.Builder(Icon.createWithResource(check.task.initializer.browser.appContext, R.drawable.ic_media_pause), "Play/Pause", playPendingIntent).build();
                            notification.actions[0] = playAction;
                            check.task.initializer.browser.notificationManager.notify(check.task.initializer.browser.notificationId, notification);
                        }
                    }

                    if (check.task.initializer.browser.mediaSession != null) {
                        check.task.initializer.browser.playbackStateBuilder.setState(PlaybackState.STATE_PLAYING, 0, 0);
                        check.task.initializer.browser.mediaSession.setPlaybackState(check.task.initializer.browser.playbackStateBuilder.build());
                    }
                }

                // Runs on every playing result, so the fullscreen button stays visible while a
                // video plays.
                check.task.initializer.browser.playbackState = 1;
                check.task.initializer.browser.fullscreenBtn.setVisibility(View.VISIBLE);
            } else if (videoPlaying == 0) {
                // When playback pauses, the posted first action returns to the play icon and the
                // session goes to STATE_STOPPED.
                if (check.task.initializer.browser.playbackState != 0) {
                    if (deviceVersion >= Build.VERSION_CODES.O) {
                        Notification notification = check.task.initializer.browser.notificationBuilder.build();

                        if (notification.actions != null && notification.actions[0] != null) {
                            Intent playIntent = new Intent(check.task.initializer.browser.appContext, BrowserService.class);
                            playIntent.putExtra("action", "playPause");
                            PendingIntent playPendingIntent = PendingIntent.getService(check.task.initializer.browser.appContext, 2000, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            Notification.Action playAction = new Notification.Action.Builder(Icon.createWithResource(check.task.initializer.browser.appContext, R.drawable.ic_media_play), "Play/Pause", playPendingIntent).build();
                            notification.actions[0] = playAction;
                            check.task.initializer.browser.notificationManager.notify(check.task.initializer.browser.notificationId, notification);
                        }
                    }

                    if (check.task.initializer.browser.mediaSession != null) {
                        check.task.initializer.browser.playbackStateBuilder.setState(PlaybackState.STATE_STOPPED, 0, 0);
                        check.task.initializer.browser.mediaSession.setPlaybackState(check.task.initializer.browser.playbackStateBuilder.build());
                    }
                }

                check.task.initializer.browser.playbackState = 0;
                check.task.initializer.browser.fullscreenBtn.setVisibility(View.GONE);
            } else if (videoPlaying == -1) {
                // When no video remains, the MediaStyle is dropped if actions had been added. The
                // actions stay on the builder, and the session state is left as it was.
                if (check.task.initializer.browser.playbackState != -1) {
                    if (deviceVersion >= Build.VERSION_CODES.O) {
                        if (check.task.initializer.browser.mediaActionsAdded == 1) {
                            check.task.initializer.browser.notificationBuilder.setStyle(null);
                            check.task.initializer.browser.notificationManager.notify(check.task.initializer.browser.notificationId, check.task.initializer.browser.notificationBuilder.build());
                        }
                    }
                }

                check.task.initializer.browser.playbackState = -1;
                check.task.initializer.browser.fullscreenBtn.setVisibility(View.GONE);
            }
        }
    }
}

/*
 * Plays one audio URL at a time through a static MediaPlayer and shows an ongoing notification
 * with a play/pause button. Commands arrive as start intents carrying "MSG": MSG_PLAY with a new
 * URL replaces the current track, MSG_TOGGLE_PAUSE pauses or resumes, and MSG_STOP stops. The
 * notification button sends a broadcast that PlayButtonReceiver turns into a toggle. currentUrl,
 * currentTitle and the listener list are static, so other code can read the state and subscribe
 * without binding.
 */
package com.meta.chat.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import util.Logger;

import com.qianshoulian.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class VoiceService extends Service {
    public static final String ACTION_PLAY_BUTTON_CLICK = "com.notifications.intent.action.BookPlayButtonClick";
    public static final String EXTRA_BUTTON_ID = "BookPlayButtonId";
    public static final int START_POSITION = 0;
    public static final int MSG_PLAY = 1;
    public static final int MSG_TOGGLE_PAUSE = 2;
    public static final int MSG_STOP = 3;
    public static final int MSG_RESERVED_4 = 4;
    /**
     * null means nothing is loaded; stopPlayback and onDestroy reset it to null.
     */
    static String currentUrl;
    static String currentTitle;
    /**
     * A single process-wide player. onDestroy replaces it with a fresh instance so the static
     * reference stays usable afterwards.
     */
    public static MediaPlayer player = new MediaPlayer();
    private static List<PlayStateListener> listeners = new LinkedList<PlayStateListener>();
    /**
     * Tells a user pause apart from a stop, since togglePlayback resumes only when this is true.
     */
    boolean paused;
    private NotificationManager notificationManager;
    private PlayButtonReceiver buttonReceiver;
    Handler handler = new Handler();

    public static boolean isPlaybackActive() {
        return currentUrl != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = ((NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE));
        registerButtonReceiver();
        updateNotification();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                String url = intent.getStringExtra("url");
                int msg = intent.getIntExtra("MSG", 0);
                // Sending MSG_PLAY again for the URL already loaded is ignored, so the track does
                // not restart. An empty URL with MSG_PLAY matches no branch.
                if (!TextUtils.isEmpty(url) && !url.equals(currentUrl) && msg == MSG_PLAY) {
                    stopPlayback();
                    currentTitle = intent.getStringExtra("tit");
                    currentUrl = url;
                    startPlayback(START_POSITION);
                } else if (msg == MSG_TOGGLE_PAUSE) {
                    togglePlayback();
                } else if (msg == MSG_STOP) {
                    stopPlayback();
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so one bad command does not crash the service.
            Logger.error("VoiceService", "onStartCommand:" + e.toString());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getCurrentTitle() {
        return currentTitle;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.stop();
            player.release();
            player = new MediaPlayer();
            currentUrl = null;
        }
        if (buttonReceiver != null) {
            unregisterReceiver(buttonReceiver);
        }
        super.onDestroy();
    }

    public void startPlayback(int position) {
        {
            try {
                Logger.info("VoiceService", currentUrl);
                // reset returns the player to its idle state, which setDataSource requires even
                // after an earlier track.
                player.reset();
                player.setDataSource(currentUrl);
                player.prepare();
                // When prepared, this listener starts playback, seeks if the position is above
                // zero, and refreshes the notification.
                player.setOnPreparedListener(new SeekOnPreparedListener(position));
                paused = false;
                // Listeners receive !paused, which is true here.
                notifyListeners();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void togglePlayback() {
        // Playing leads to pause, and paused leads to resume. In any other state the player is
        // left alone, but the notification and listeners are still refreshed.
        if (player != null && player.isPlaying()) {
            player.pause();
            paused = true;
        } else if (paused) {
            player.start();
            paused = false;
        }
        updateNotification();
        notifyListeners();
    }

    private void stopPlayback() {
        if (player != null) {
            try {
                player.stop();
                // prepare after stop puts the player back into a state where it can start again.
                // Failures are only printed.
                player.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Clearing the URL lets a later MSG_PLAY for the same URL load it again.
        currentUrl = null;
    }

    private void registerButtonReceiver() {
        buttonReceiver = new PlayButtonReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PLAY_BUTTON_CLICK);
        registerReceiver(buttonReceiver, filter);
    }

    private PendingIntent createContentIntent(int flags) {
        final Intent intent = new Intent();
        return PendingIntent.getActivity(this, 1, intent, flags);
    }

    private void updateNotification() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.layout_voice_notification);
        views.setTextViewText(R.id.title_music_name, currentTitle);
        // On Gingerbread and older the play button is hidden, so only the text bar can be tapped.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD) {
            views.setViewVisibility(R.id.notifi_btnPlayUrl, View.GONE);
        } else {
            views.setViewVisibility(R.id.notifi_btnPlayUrl, View.VISIBLE);
            // The icon reflects isPlaying at the moment of the call, so the notification has to be
            // rebuilt after each state change.
            if (player.isPlaying()) {
                views.setImageViewResource(R.id.notifi_btnPlayUrl, R.drawable.monologue_pause);
            } else {
                views.setImageViewResource(R.id.notifi_btnPlayUrl, R.drawable.monologue_play);
            }
        }
        final Intent intent = new Intent();
        intent.setClass(this, MsApplication.getInstance().getMainActivityClass());
        intent.putExtra(EXTRA_BUTTON_ID, 0);
        intent.putExtra("to", 3);
        // Tapping the text bar opens the main activity with extra "to" set to 3.
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for request code 0.
        views.setOnClickPendingIntent(R.id.notifi_textbar, PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT));

        final Intent buttonIntent = new Intent(ACTION_PLAY_BUTTON_CLICK);
        // Button id 1 is the only value PlayButtonReceiver acts on.
        buttonIntent.putExtra(EXTRA_BUTTON_ID, 1);
        PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(this, 1, buttonIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.notifi_btnPlayUrl, buttonPendingIntent);

        mBuilder.setContent(views).setContentIntent(createContentIntent(2))
                .setWhen(System.currentTimeMillis()).setTicker("开始播放").setOngoing(true).setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher);
        Notification notification = mBuilder.build();
        // Assigning the flags replaces those set by the builder, so only FLAG_ONGOING_EVENT
        // remains.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // The fixed id 200 makes each call replace the previous notification instead of adding a
        // new one.
        notificationManager.notify(200, notification);
    }

    public static void addListener(PlayStateListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(PlayStateListener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners() {
        // Iterates over a copy, so a listener can add or remove listeners during its callback
        // without breaking the loop.
        Iterator<PlayStateListener> listenerCopy = new ArrayList<>(listeners).iterator();
        while (listenerCopy.hasNext()) {
            listenerCopy.next().onPlayStateChanged(!paused);
        }
    }

    public static interface PlayStateListener {
        public void onPlayStateChanged(boolean isPlaying);
    }

    private final class SeekOnPreparedListener implements MediaPlayer.OnPreparedListener {
        private int position;

        public SeekOnPreparedListener(int position) {
            this.position = position;
        }

        @Override
        public void onPrepared(MediaPlayer player) {
            player.start();
            if (position > 0) {
                player.seekTo(position);
            }
            updateNotification();
        }
    }

    private class PlayButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_PLAY_BUTTON_CLICK)) {
                // A missing extra defaults to 0 and is ignored; only id 1 toggles playback.
                switch (intent.getIntExtra(EXTRA_BUTTON_ID, 0)) {
                    case 1:
                        togglePlayback();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}

/*
 * Started service that reads text aloud by streaming audio for successive chunks of a TextStack
 * through one MediaPlayer. Static helpers pack each request into an intent carrying a task code
 * and a PendingIntent, and onStartCommand dispatches on that code. A speak request parses the
 * text, moves the service to the foreground with an author and work notification, and runs a
 * thread that loads the next chunk from a remote speech URL. The completion listener reruns that
 * same body while chunks remain. The player is created in onCreate and released in onDestroy.
 */
package ru.lormenia.web;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;

import ru.lormenia.web.tts.TextStack;

public class SpeakTextService extends Service {

    private static final String TAG = "SpeakService";

    private MediaPlayer mMediaPlayer;

    /**
     * Request code passed to PendingIntent.send with each status.
     */
    public static final int SPEAK_SERVICE_CODE = 666;

    private static final String INT_EXTRA_TASK = "task";

    private static final int TASK_START = 1;
    private static final int TASK_SPEAK = 2;
    private static final int TASK_STOP = 3;

    private static final String INT_EXTRA_PINTENT = "pintent";

    private static final String INT_EXTRA_AUTHOR = "author";
    private static final String INT_EXTRA_WORK = "work";
    private static final String INT_EXTRA_TEXT = "text";

    public static final String EXTRA_STATUS = "status";

    private static final int NOTIFICATION_ID = 1001;

    /**
     * Shared by onStartCommand and the playback threads. Each speak request calls parseText on
     * this same instance.
     */
    private final TextStack mTextStack = new TextStack();

    private PendingIntent mPendingIntent;

    /**
     * One intent reused for every status; its status extra is overwritten before each send.
     */
    private final Intent mDataIntent = new Intent();

    /**
     * TASK_START only stores the PendingIntent and keeps the service running.
     */
    public static void startService(PendingIntent pi, Context context) {
        Intent intent = new Intent(context, SpeakTextService.class);
        intent.putExtra(INT_EXTRA_TASK, TASK_START);
        intent.putExtra(INT_EXTRA_PINTENT, pi);
        context.startService(intent);
    }

    public static void startSpeak(String author, String work, String text,
                                  PendingIntent pi, Context context) {
        Intent intent = new Intent(context, SpeakTextService.class);
        intent.putExtra(INT_EXTRA_TASK, TASK_SPEAK);
        intent.putExtra(INT_EXTRA_AUTHOR, author);
        intent.putExtra(INT_EXTRA_WORK, work);
        intent.putExtra(INT_EXTRA_TEXT, text);
        intent.putExtra(INT_EXTRA_PINTENT, pi);
        context.startService(intent);
    }

    /**
     * stopService does not deliver this intent to onStartCommand, so its extras go unread.
     * Stopping the service leads to onDestroy, which releases the player.
     */
    public static void stopSpeak(PendingIntent pi, Context context) {
        Intent intent = new Intent(context, SpeakTextService.class);
        intent.putExtra(INT_EXTRA_TASK, TASK_SPEAK);
        intent.putExtra(INT_EXTRA_PINTENT, pi);
        context.stopService(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate");
        // A single player serves the whole service lifetime and is reset before each chunk.
        mMediaPlayer = new MediaPlayer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand " + intent);
        if (intent != null) {
            // Read before the dispatch, so every request replaces the stored target, and one
            // without the extra sets it to null.
            mPendingIntent = intent.getParcelableExtra(INT_EXTRA_PINTENT);
            // A missing task code defaults to -1, matches no case and reaches the throw below.
            switch (intent.getIntExtra(INT_EXTRA_TASK, -1)) {
                case TASK_START:

                    return START_STICKY;

                case TASK_SPEAK:
                    String author = intent.getStringExtra(INT_EXTRA_AUTHOR);
                    String work = intent.getStringExtra(INT_EXTRA_WORK);
                    String text = intent.getStringExtra(INT_EXTRA_TEXT);
                    mTextStack.parseText(text);

                    Log.v(TAG, mTextStack.toString());

                    // If parsing yields nothing, the service leaves the foreground, its
                    // notification is removed and nothing plays.
                    if (!mTextStack.hasContent()) {
                        stopForeground(true);
                        return START_STICKY;
                    }
                    startForeground(NOTIFICATION_ID, makeNotification(author, work));
                    final Thread t = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                // reset returns the player to idle so that setDataSource accepts a
                                // new source after the previous chunk has finished.
                                mMediaPlayer.reset();
                                // Each call to next() supplies the chunk appended as the text
                                // query parameter.
                                mMediaPlayer.setDataSource("http://tts.voicetech.yandex.net/tts?" +
                                        "format=mp3&quality=hi&platform=web&application=translate&" +
                                        "lang=ru_RU&text=" + mTextStack.next());

                                // prepare blocks while the stream buffers, which is why playback
                                // runs on a separate thread.
                                mMediaPlayer.prepare();
                                mMediaPlayer.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On a load failure the service leaves the foreground, and because
                                // no completion fires, no further chunk is requested.
                                stopForeground(true);
                            }

                        }

                    };
                    // Each finished section starts the next one on a new thread of the same body.
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // A Thread object cannot be started twice, so t is wrapped as the
                            // Runnable of a new Thread each time.
                            if (mTextStack.hasNext()) {
                                new Thread(t).start();
                            }
                        }
                    });
                    // Starts the first chunk; later chunks follow from the completion listener.
                    t.start();
                    return START_STICKY;
            // Leaves the foreground and removes the notification.
            case TASK_STOP:
                stopForeground(true);
                return START_STICKY;
            }

            // Any other task code ends in this exception.
            throw new IllegalArgumentException("Unknown task ID");
        }
        // The system redelivers a null intent when it restarts a sticky service; nothing is done
        // in that case.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        mMediaPlayer.release();
        super.onDestroy();
    }

    /**
     * Send status to target activity.
     */
    private void sendStatus(int status) {
        if (mPendingIntent != null) {
            sendStatusUsingPendingIntent(mPendingIntent, status);
        }
    }

    private void sendStatusUsingPendingIntent(PendingIntent pendingIntent, int status) {
        mDataIntent.putExtra(EXTRA_STATUS, status);
        try {
            pendingIntent.send(this, SPEAK_SERVICE_CODE, mDataIntent);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * The notification's title is the author and its text is the work, and no content intent is
     * set.
     */
    private Notification makeNotification(String author, String work) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.app_logo)
                        .setContentTitle(author)
                        .setContentText(work);
        return builder.build();
    }
}

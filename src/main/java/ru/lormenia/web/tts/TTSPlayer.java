/*
 * Speaks an array of text sections in turn, in Russian, through the Android TextToSpeech engine,
 * and caps total speaking time at one minute. The constructor starts the engine, and its init
 * callback checks Russian support, installs the progress listener and reports back to the caller.
 * setSections must run before startSpeak, which speaks section 0. Each utterance start arms a
 * timed stop for the time still left. Each completion cancels that stop, adds the elapsed time to
 * the total, and then either reports a stop or speaks the next section.
 */
package ru.lormenia.web.tts;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class TTSPlayer {

    public static final long MAX_FREE_SPEAK_TIME = 60000;

    public static final int INVALID_REASON = -1;
    public static final int STOP_REASON_BY_USER = 1;
    public static final int STOP_REASON_OUT_OF_TIME = 2;

    private static final Locale RU_LOCALE = new Locale("ru", "RU");
    private static final String UTTERANCE_ID = "uniqueid";
    /**
     * Every speak call passes this map, so all sections share one utterance id.
     */
    private static final HashMap<String, String> PARAMS_MAP = new HashMap<String, String>();
    static {
        PARAMS_MAP.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UTTERANCE_ID);
    }

    public interface OnInitAndPlaybackListener {
        void onInit(boolean success, boolean isLocaleSupported, boolean haveTimeLeftToSpeak);

        void onStartSpeak();

        void onStopSpeak(int reason);

        void onStartSpeakSection();

        void onStopSpeakSection();
    }

    private OnInitAndPlaybackListener mListener;
    private Context mContext;

    private final DateFormat mTimeFormatter = new SimpleDateFormat("mm:ss");

    /**
     * Milliseconds already used, seeded by the constructor and grown by each finished section;
     * time left is MAX_FREE_SPEAK_TIME minus this, so 20000 used leaves 40000.
     */
    private long mTotalSpeakTime;
    private long mStartSpeakTime;

    /**
     * Posted at each section start with the remaining time as its delay, so speech stops with
     * STOP_REASON_OUT_OF_TIME if the budget runs out in the middle of a section.
     */
    private final Runnable mDelayedStop =  new Runnable() {
        public void run() {
            stopSpeak(STOP_REASON_OUT_OF_TIME);
        }
    };
    private final Handler mHandler = new Handler();

    private TextToSpeech mTTS;

    private boolean mIsLocaleSupported = false;
    private boolean mIsInitialized = false;

    private int mCurrentSpeakPosition = 0;
    private String[] mTextSections = null;
    private boolean mStarted = false, mStopped = false;

    private int mStoppedReason = INVALID_REASON;

    public TTSPlayer(Context context, OnInitAndPlaybackListener listener, final long totalSpeakTime) {
        mContext = context;
        mListener = listener;
        mTotalSpeakTime = totalSpeakTime;
        init();
    }

    private void init() {
        mTTS = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                boolean success = (status == TextToSpeech.SUCCESS);
                if (success) {
                    // Only language or language-plus-country availability counts as supported;
                    // otherwise no progress listener is installed and no playback callbacks
                    // arrive.
                    final int result = mTTS.isLanguageAvailable(RU_LOCALE);
                    mIsLocaleSupported =
                            result == TextToSpeech.LANG_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_AVAILABLE;
                    if (mIsLocaleSupported) {
                        mTTS.setLanguage(RU_LOCALE);
                        mTTS.setOnUtteranceProgressListener(mUtteranceProgressListener);
                    }
                }
                mIsInitialized = true;
                if (mListener != null) {
                    mListener.onInit(success, isLocaleSupported(),
                            (getSpeakTimeLeft() > 0));
                }
            }
        });
    }

    /**
     * mStarted makes the first onStart report onStartSpeak, and clearing mStopped keeps an earlier
     * stop from ending this run.
     */
    public void startSpeak() {
        Log.v("START SPEAK", String.valueOf(getSpeakTimeLeft()));
        mStarted = true;
        mStopped = false;
        speakSection(0);
    }

    public void stopSpeak() {
        stopSpeak(STOP_REASON_BY_USER);
    }
    
    /**
     * mStopped must be set before the engine stops, so that the next onDone reports onStopSpeak
     * with this reason instead of moving on to the next section.
     */
    public void stopSpeak(int reason) {
        Log.v("STOP SPEAK", String.valueOf(reason));
        mStoppedReason = reason;
        mCurrentSpeakPosition = 0;
        mStarted = false;
        mStopped = true;
        mTTS.stop();
    }

    public void setSections(String[] sections) {
        mTextSections = sections;
    }

    public boolean isLocaleSupported() {
        return mIsInitialized && mIsLocaleSupported;
    }

    /**
     * Formats the remaining milliseconds as mm:ss; for example, 45000 left gives 00:45.
     */
    public String getSpeakTimeLeftString() {
        final long timeLeft = getSpeakTimeLeft();
        return mTimeFormatter.format(new Date(timeLeft));
    }

    public long getTotalSpeakTime() {
        return mTotalSpeakTime;
    }

    public void shutdown() {
        mTTS.shutdown();
    }

    private void startSpeakTimeLogging() {
        mStartSpeakTime = System.currentTimeMillis();
    }
    private void stopSpeakTimeLogging() {
        // Adds the span since the last onStart; a start at 1000 and a finish at 6000 grows the
        // total by 5000.
        mTotalSpeakTime += (System.currentTimeMillis() - mStartSpeakTime);
    }
    /**
     * QUEUE_FLUSH drops anything still queued. A position past the last section speaks nothing and
     * leaves the position unchanged, which ends the chain of sections.
     */
    private void speakSection(int position) {
        Log.v("startSpeak section", String.valueOf(position));
        if (position < mTextSections.length) {
            mTTS.speak(mTextSections[position], TextToSpeech.QUEUE_FLUSH, PARAMS_MAP);
            mCurrentSpeakPosition = position;
        }
    }
    private void speakNextSection() {
        speakSection(mCurrentSpeakPosition + 1);
    }
    private long getSpeakTimeLeft() {
        return (MAX_FREE_SPEAK_TIME - mTotalSpeakTime);
    }
    private final UtteranceProgressListener mUtteranceProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(final String utteranceId) {
            mHandler.postDelayed(mDelayedStop, getSpeakTimeLeft());
            startSpeakTimeLogging();
            final boolean hasListener = (mListener != null);
            // The flag is cleared on first use, so onStartSpeak fires once per startSpeak while
            // onStartSpeakSection fires for every section.
            if (mStarted) {
                mStarted = false;
                if (hasListener) {
                    mListener.onStartSpeak();
                }
            }
            if (hasListener) {
                mListener.onStartSpeakSection();
            }
            Log.v("start section", String.valueOf(getSpeakTimeLeft()));
        }

        @Override
        public void onDone(final String utteranceId) {
            mHandler.removeCallbacks(mDelayedStop);
            stopSpeakTimeLogging();
            final boolean hasListener = (mListener != null);
            Log.v("mStopped", String.valueOf(mStopped));
            // A stop request, by the user or by timeout, ends the run here and consumes the flag;
            // otherwise the finished section is reported and the next one begins.
            if (mStopped) {
                mStopped = false;
                Log.v("stop section", String.valueOf(getSpeakTimeLeft()));
                if (hasListener) {
                    mListener.onStopSpeak(mStoppedReason);
                }
            } else {
                if (hasListener) {
                    mListener.onStopSpeakSection();
                }
                speakNextSection();
            }
        }

        @Override
        public void onError(String utteranceId) {

        }
    };

}

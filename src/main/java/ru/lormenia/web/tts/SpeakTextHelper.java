/*
 * Wraps a TTSPlayer and turns its init and playback callbacks into one status code that callers
 * read through getStatus and canSpeakNow. Text given before the first status arrives is held and
 * replayed at that point; later status changes go to the listener. Accumulated speak time is
 * reported to the listener whenever speaking or a section stops and on shutdown. Toasts are posted
 * through a Handler so they run on the thread that built the helper.
 */
package ru.lormenia.web.tts;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import ru.lormenia.web.BrieflyApplication;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) 
public class SpeakTextHelper {
	
	public static final int STATUS_UNKNOWN = 0;
	
	public static final int STATUS_NOT_AVAILABLE_VERSION = 1;
	public static final int STATUS_NOT_AVAILABLE_DATA = 2;
	public static final int STATUS_NOT_AVAILABLE_OTHER = 3;
	
	public static final int STATUS_READY_TO_SPEAK = 4;
	public static final int STATUS_SPEAKING = 5;
	public static final int STATUS_NOTHING_TO_SPEAK = 6;
	
	public static final int STATUS_OUT_OF_TIME = 7;
	
	private int mCurrentStatus = STATUS_UNKNOWN;
	private OnStatusChangeListener mOnStatusChangeListener;
	private static final String NULL_STRING = "null";
	private static final String REG_EXP_SEPARATOR = "\\n\\n";
	
	private Context mContext;
	private TTSPlayer mPlayer;
	private Handler mHandler = new Handler();

	public interface OnStatusChangeListener {
		void onStatusChange();
		void onNeedSaveSpeakTime(long time);
	}
	
	/**
	 * Stays true until the first status change, which is consumed by replaying mTextWaitingForInit
	 * instead of being sent to the listener.
	 */
	private boolean mIsWaitingForInit = true;
	private String mTextWaitingForInit;
	public SpeakTextHelper(Context context) {
		mContext = context;
	}
	
	
	/**
	 * Without the required platform features no player is made and the status becomes
	 * STATUS_NOT_AVAILABLE_VERSION, which also ends the waiting phase.
	 */
	public void init(long totalSpeakTime, OnStatusChangeListener onStatusChangeListener){
		mOnStatusChangeListener = onStatusChangeListener;
		if (BrieflyApplication.CAN_USE_ICE_CREAM_SANDWICH_MR1_FEATURES) {
			mPlayer = new TTSPlayer(mContext, new TTSPlayer.OnInitAndPlaybackListener(){

				@Override
				public void onInit(boolean initResult,
						boolean dataNeedToBeions, boolean hasTimeToSpeak) {
					// A successful init with the second flag true gives STATUS_NOTHING_TO_SPEAK or
					// STATUS_OUT_OF_TIME depending on remaining time; with it false,
					// STATUS_NOT_AVAILABLE_DATA; a failed init gives STATUS_NOT_AVAILABLE_OTHER.
					if(initResult){
						if(dataNeedToBeions){
							Log.v("has free time", String.valueOf(hasTimeToSpeak));
							setStatus(hasTimeToSpeak ? STATUS_NOTHING_TO_SPEAK : STATUS_OUT_OF_TIME);
							
						} else {
							setStatus(STATUS_NOT_AVAILABLE_DATA);
						}
					} else {
						setStatus(STATUS_NOT_AVAILABLE_OTHER);
					}
				}

				@Override
				public void onStartSpeak() {
					
					mHandler.post(new Runnable(){

						@Override
						public void run() {
							Toast.makeText(mContext, "Осталось " + mPlayer.getSpeakTimeLeftString(), Toast.LENGTH_SHORT).show();
						}});
					
					
				}

				@Override
				public void onStopSpeak(int stopCode) {
					// Stop code 1 moves back to STATUS_READY_TO_SPEAK, code 2 to
					// STATUS_OUT_OF_TIME with a toast, and other codes leave the status alone; the
					// speak time is saved in every case.
					switch (stopCode) {
					case 1:
						setStatus(STATUS_READY_TO_SPEAK);
						break;
					case 2:
						setStatus(STATUS_OUT_OF_TIME);
						mHandler.post(new Runnable(){

							@Override
							public void run() {
								Toast.makeText(mContext, "Ваше времо вышло", Toast.LENGTH_SHORT).show();
							}});
						break;
					default:
						break;
					}
					if (mOnStatusChangeListener != null) {
						mOnStatusChangeListener.onNeedSaveSpeakTime(mPlayer.getTotalSpeakTime());
					}
				}

				@Override
				public void onStartSpeakSection() {
				}

				@Override
				public void onStopSpeakSection() {
					if (mOnStatusChangeListener != null) {
						mOnStatusChangeListener.onNeedSaveSpeakTime(mPlayer.getTotalSpeakTime());
					}
				}
				
			}, totalSpeakTime);
			
		} else {
			setStatus(STATUS_NOT_AVAILABLE_VERSION);
		}
		
	}
	
	public long getSpeakTime(){
		return mPlayer != null ? mPlayer.getTotalSpeakTime() : 0;
	}
	public void stop() {
		Log.v("STOP","STOP");
		if (mPlayer != null) {
			mPlayer.stopSpeak();
		}
	}
	
	public void shutdown() {
		stop();
		if (mPlayer != null) {
			mPlayer.shutdown();
			if (mOnStatusChangeListener != null) {
				mOnStatusChangeListener.onNeedSaveSpeakTime(getSpeakTime());
			}
		}
	}
	
	/**
	 * Only these three statuses let prepareTextForSpeak accept text; unavailable and out-of-time
	 * statuses make it return unchanged.
	 */
	public boolean canSpeakNow(){
		return mCurrentStatus == STATUS_NOTHING_TO_SPEAK || 
				mCurrentStatus == STATUS_SPEAKING || 
					mCurrentStatus == STATUS_READY_TO_SPEAK;
	}
	
	public int getStatus(){
		return mCurrentStatus;
	}
	
	public boolean isInitialized(){
		return !mIsWaitingForInit;
	}
	
	/**
	 * Example: with status STATUS_NOTHING_TO_SPEAK, the text "a\n\nb" is split on blank lines into
	 * sections "a" and "b" and the status moves to STATUS_READY_TO_SPEAK; null, empty or the
	 * literal "null" set STATUS_NOTHING_TO_SPEAK.
	 */
	public void prepareTextForSpeak(String text){
		if (isInitialized()) {
			if (mPlayer == null || !canSpeakNow()) {
				return;
			}
			if (TextUtils.isEmpty(text) || NULL_STRING.equals(text)) {
				setStatus(STATUS_NOTHING_TO_SPEAK);
				return;
			} else {
				mPlayer.setSections(text.split(REG_EXP_SEPARATOR));
				setStatus(STATUS_READY_TO_SPEAK);
			}
		} else {
			// Before init only the latest text is kept; each call replaces the previous one.
			mIsWaitingForInit = true;
			mTextWaitingForInit = text;
		}
	}
	
	public void speak(String path){
		// The path is only logged; the player speaks whatever sections were last set.
		Log.v("startSpeak", path);
		if (mPlayer != null) {
			mPlayer.startSpeak();
			setStatus(STATUS_SPEAKING);
		}
	}
	
	
	/**
	 * Repeating the current status does nothing. The first change ends the waiting phase and
	 * replays the held text instead of notifying; if the replay changes the status again, that
	 * second change does notify. A held null text after STATUS_NOTHING_TO_SPEAK sets the same
	 * status, so the listener hears nothing.
	 */
	private void setStatus(int status) {
		if (mCurrentStatus != status) {
			mCurrentStatus = status;
			if (mIsWaitingForInit) {
				mIsWaitingForInit = false;
				prepareTextForSpeak(mTextWaitingForInit);
				mTextWaitingForInit = null;
			} else {
				if (mOnStatusChangeListener != null) {
					mOnStatusChangeListener.onStatusChange();
				}
			}
		}
	}
	
}

/*
 * One-shot alarm: start posts the runnable after the set period and replaces any alarm still
 * pending; stop cancels it. It never repeats by itself, so a listener that wants another alarm
 * must call start again.
 */
package bt.TulipMSG;

import android.os.Handler;

public class STimer {

	public interface OnAlarmListener {
		void OnAlarm(STimer t);
	}

	// the alarm runs on the thread that created the timer
	private final Handler mHandler = new Handler();
	private OnAlarmListener mListener = null;
	private int mPeriod = 0;

	private final Runnable mAlarm = new Runnable() {
		@Override
		public void run() {
			if (mListener != null) mListener.OnAlarm(STimer.this);
		}
	};

	public void setOnAlarmListener(OnAlarmListener listener) {
		mListener = listener;
	}

	public void setPeriod(int milliseconds) {
		mPeriod = milliseconds;
	}

	public void start() {
		// Removing first means repeated start calls leave only one alarm pending.
		mHandler.removeCallbacks(mAlarm);
		mHandler.postDelayed(mAlarm, mPeriod);
	}

	public void stop() {
		mHandler.removeCallbacks(mAlarm);
	}
}

/*
 * Builds one process-wide holder for the DTV engine. The first getCiplContainerInstance call
 * creates the engine, its default "LivingTuner" session and a CiplSessionItem that receives that
 * session's events. When the build plan asks for it, it then starts the USB tuner bridge on a
 * background thread, and finally inits the session. Each later call returns the same holder. When
 * the calling context implements MediaPlaybackListener, that context becomes the single listener
 * the item forwards playback events to; events that arrive while no listener is set are dropped.
 */
package com.soldalio.dtv.player;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplSession;
import com.soldalio.usbtuner.Bridge;

import java.util.HashMap;

/**
 * Holds the DTV engine and its sessions. The first call creates the engine and the living-tuner
 * session and starts both the USB tuner and the session.
 */
public class CiplContainer {
	private static final String TAG = "CiplContainer";

	/**
	 * Name of the default session: the constructor stores the event receiver under this key, and
	 * it is the only name isLivingTuner accepts.
	 */
	public static final String mDefSessionStr = "LivingTuner";

	/**
	 * Created lazily under the class lock; Fresh.app resets it to null between tests.
	 */
	private static CiplContainer mCiplContainer = null;

	private final Cipl mCiplMgr;
	private final CiplSession mCiplSession;
	/**
	 * Maps a session name to its event receiver; only the default session is put here, so
	 * getSession gives null for any other name.
	 */
	private final HashMap<String, CiplSessionItem> mSessionItems = new HashMap<String, CiplSessionItem>();

	/**
	 * A context that is a MediaPlaybackListener becomes the listener of the named session, so the
	 * screen that asked gets its callbacks.
	 */
	public static synchronized CiplContainer getCiplContainerInstance(Context context, String sessionName) {
		if (mCiplContainer == null) {
			// The application context is kept, so the singleton holds no reference to the activity
			// that asked.
			mCiplContainer = new CiplContainer(context.getApplicationContext());
		}
		// An unknown name gives null and no listener is set; each matching context replaces the
		// previous listener, so only the latest screen receives callbacks.
		CiplSessionItem csItem = mCiplContainer.getSession(sessionName);
		if (csItem != null && context instanceof CiplSessionItem.MediaPlaybackListener) {
			csItem.setMediaPlaybackListener((CiplSessionItem.MediaPlaybackListener) context);
		}
		return mCiplContainer;
	}

	private CiplContainer(final Context appContext) {
		// The event listener is attached and registered before init is called at the end, so
		// events raised by init, such as onInitEnd, already find the receiver.
		mCiplMgr = new Cipl();
		mCiplSession = mCiplMgr.createSession(mDefSessionStr);
		CiplSessionItem csItem = new CiplSessionItem();
		mCiplSession.setEventListener(csItem);
		mSessionItems.put(mDefSessionStr, csItem);

		if (CustomerConfig.USBTuner()) {
			// Init blocks while it waits for the USB permission, so it runs on its own thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The two trailing zeros are passed as they stand; the result is only logged,
					// and the session init below does not wait for this thread.
					boolean bInit = Bridge.getBridge().Init(
							(UsbManager) appContext.getSystemService(Context.USB_SERVICE), appContext, 0, 0);
					Log.i(TAG, "USB tuner init: " + bInit);
				}
			}).start();
		}
		mCiplSession.init();
	}

	/** This SBTVD build shows the channels' LCNs. */
	public static boolean useLcnToDisplay() {
		return true;
	}

	public Cipl getCiplMgr() {
		return mCiplMgr;
	}

	public CiplSession getCiplSession() {
		return mCiplSession;
	}

	public CiplSessionItem getSession(String sessionName) {
		return mSessionItems.get(sessionName);
	}

	public boolean isLivingTuner(String sessionName) {
		// Comparing from the constant side makes a null name give false instead of throwing.
		return mDefSessionStr.equals(sessionName);
	}

	/** Receives a session's events and hands each to its listeners. */
	public static class CiplSessionItem implements CiplSession.EventListener {
		/**
		 * Of these callbacks, the receiver shown here forwards six: init end, deinit end, licence
		 * failure, lock updating, lock updated and service resorting.
		 */
		public interface MediaPlaybackListener {
			void onInitEnd(String sessionName, int result);
			void onDeinitEnd(String sessionName, int result);
			void onPlaybackEnd();
			void onVideoSizeChanged(int width, int height);
			void onGetStreamingTime();
			void onSignalChanged(String sigStrength);
			void onExtraSignalStatusUpdate(String strStatus);
			void onSignalReport(String strength, String quality);
			void onTunerOperationTimeout();
			void onTVLockUpdating();
			void onTVLockUpdated();
			void onServiceInfoUpdated();
			void onServiceUpdate();
			void onServiceResorting();
			void onBatteryStatusChanged(CBatteryStatus batteryStatus);
			void onVideoInfoReady();
			void onAudioInfoReady();
			void onFirstVideoFrame();
			void onFirstAudioFrame();
			void onLicenseFailed(String sessionName, int error, String description);
		}

		public interface TunerVersionUpdateListener {
			void onTunerVersionUpdate(String strTunerVersion);
		}

		/**
		 * Each slot holds at most one listener, and a null slot makes the matching handlers do
		 * nothing.
		 */
		private MediaPlaybackListener mMediaPlaybackListener = null;
		private TunerVersionUpdateListener mTunerVersionUpdateListener = null;

		public void setMediaPlaybackListener(MediaPlaybackListener listener) {
			mMediaPlaybackListener = listener;
		}

		public void setTunerVersionUpdateListener(TunerVersionUpdateListener listener) {
			mTunerVersionUpdateListener = listener;
		}

		@Override
		public void onInitEnd(String sessionName, int result) {
			if (mMediaPlaybackListener != null)
				mMediaPlaybackListener.onInitEnd(sessionName, result);
		}

		@Override
		public void onDeinitEnd(String sessionName, int result) {
			if (mMediaPlaybackListener != null)
				mMediaPlaybackListener.onDeinitEnd(sessionName, result);
		}

		@Override
		public void onLicenseFailed(String sessionName, int error, String description) {
			if (mMediaPlaybackListener != null)
				mMediaPlaybackListener.onLicenseFailed(sessionName, error, description);
		}

		@Override
		public void onTVLockUpdating() {
			if (mMediaPlaybackListener != null)
				mMediaPlaybackListener.onTVLockUpdating();
		}

		@Override
		public void onTVLockUpdated() {
			if (mMediaPlaybackListener != null)
				mMediaPlaybackListener.onTVLockUpdated();
		}

		@Override
		public void onServiceResorting() {
			if (mMediaPlaybackListener != null)
				mMediaPlaybackListener.onServiceResorting();
		}

		@Override
		public void onTunerVersionUpdate(String strTunerVersion) {
			// The tuner version goes to its own listener slot, independent of the playback
			// listener.
			if (mTunerVersionUpdateListener != null)
				mTunerVersionUpdateListener.onTunerVersionUpdate(strTunerVersion);
		}
	}
}

/*
 * Stand-in for the maker's DTV engine (com.soldalio.cipl), which can't be had here: one session
 * of the engine. There is no tuner and no broadcast: what they would make the engine report is
 * started by the plain calls at the end (foundServices, servicesResorted, reportTunerVersion,
 * deinit), which a test or an example makes. The licence check always refuses.
 */
package com.soldalio.cipl;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CiplSession {
	/** The engine's events, as a session reports them. */
	public interface EventListener {
		void onInitEnd(String sessionName, int result);
		void onDeinitEnd(String sessionName, int result);
		void onLicenseFailed(String sessionName, int error, String description);
		void onTVLockUpdating();
		void onTVLockUpdated();
		void onServiceResorting();
		void onTunerVersionUpdate(String strTunerVersion);
	}

	public static final int LICENSE_ERROR_NO_SERVER = 1;
	public static final String SCAN_FILE = "service";

	private final String mSessionName;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private EventListener mListener = null;
	private String mServiceTable = null;
	private String mCachePath = null;

	CiplSession(String sessionName) {
		mSessionName = sessionName;
	}

	public void setEventListener(EventListener listener) {
		mListener = listener;
	}

	/** Its end is reported later, never inside this call. */
	public void init() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onInitEnd(mSessionName, 0);
			}
		});
	}

	/** The licence check: no licence server can be reached here, so it always refuses. */
	public void execute(String licensee) {
		mListener.onLicenseFailed(mSessionName, LICENSE_ERROR_NO_SERVER,
				"no licence server answered for " + licensee);
	}

	public void setCachePath(String path) {
		mCachePath = path;
	}

	/** Writes the service table under the cache path; nothing when either is missing. */
	public void storeScan() {
		if (mCachePath == null || mServiceTable == null) {
			return;
		}
		try (FileOutputStream out = new FileOutputStream(new File(mCachePath, SCAN_FILE))) {
			out.write(mServiceTable.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public CSplitBlob show(String table) {
		if (SCAN_FILE.equals(table) && mServiceTable != null) {
			return new CSplitBlob(mServiceTable);
		}
		return null;
	}

	// What a tuner and a broadcast would make the engine report.

	/** A scan found services: lock updating, then the new table, then lock updated. */
	public void foundServices(String serviceTable) {
		mListener.onTVLockUpdating();
		mServiceTable = serviceTable;
		mListener.onTVLockUpdated();
	}

	public void servicesResorted(String serviceTable) {
		mServiceTable = serviceTable;
		mListener.onServiceResorting();
	}

	public void reportTunerVersion(String strTunerVersion) {
		mListener.onTunerVersionUpdate(strTunerVersion);
	}

	/** Its end is reported later, never inside this call. */
	public void deinit() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onDeinitEnd(mSessionName, 0);
			}
		});
	}
}

/*
 * Keeps the app's channel list, rebuilt from the "service" table of the default session, along
 * with the helpers around it: CA-type normalising, preferences in the private "dtv_player" file,
 * the "tv" cache folder and popup padding. updateDataPctv only appends, so callers that want a
 * fresh list call dropChDb first. The same list instance is handed out every time, so adapters
 * that hold it see each refill.
 */
package com.soldalio.dtv.player;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.soldalio.cipl.CSplitBlob;

import java.io.File;
import java.util.ArrayList;

/** The app's data: the channel DB built from the living session, and the stored preferences. */
public class DataContainer {
	/**
	 * CustomerConfig compares the build flavour's prefix with this name.
	 */
	public static final String mSianoTunerName = "siano";

	private static final String PREF_NAME = "dtv_player";
	private static final String PREF_DEBUG_MODE = "debug_mode";
	private static final String PREF_SIANO_HOST_VERSION = "siano_host_version";

	/**
	 * The first entry doubles as the fallback in getChannelCAType, so its position matters.
	 */
	private static final String[] CA_TYPES = { "Free", "Free to Air", "Authorized", "No Authorized" };

	// the columns of a row of the session's service table
	private static final int COL_KEY = 0;
	private static final int COL_LCN = 1;
	private static final int COL_NAME = 2;
	private static final int COL_HZ = 3;
	private static final int COL_CA_TYPE = 4;
	private static final int COL_EVENT = 5;
	private static final int COL_EVENT_START = 6;
	private static final int COL_EVENT_END = 7;
	/**
	 * Width of a row as read; a row with fewer columns is padded with empty strings up to this
	 * count.
	 */
	private static final int COL_COUNT = 8;

	private static DataContainer mInstance = null;

	private final Context mContext;
	private final ArrayList<ChannelInfo> mChannelList = new ArrayList<ChannelInfo>();

	public static class ChannelInfo {
		public String chLstConstInfo = "";
		/**
		 * "0" marks a channel without a usable LCN; updateDataPctv maps an empty column to it.
		 */
		public String channelLcn = "0";
		public String channelName = "";
		public String channelHz = "";
		public String channelCAType = "";
		public String currentEvn = "";
		public String evnStartTime = "";
		public String evnEndTime = "";
	}

	public static synchronized DataContainer getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DataContainer(context.getApplicationContext());
		}
		return mInstance;
	}

	private DataContainer(Context context) {
		mContext = context;
	}

	/** The channel DB; screens hand it to ChannelListAdapter.setChannelList. */
	public ArrayList<ChannelInfo> getChannelList() {
		// Returns the live list, not a copy, so changes made by the caller change the channel DB
		// itself.
		return mChannelList;
	}

	public void dropChDb() {
		mChannelList.clear();
	}

	/** Refills the channel DB with one channel per row of the living session's service table. */
	public void updateDataPctv(int pctv) {
		// This call can create the container, and with it the engine and session, when none exists
		// yet. The application context passed here is not a MediaPlaybackListener, so the
		// session's current listener stays.
		CSplitBlob services = CiplContainer.getCiplContainerInstance(mContext, CiplContainer.mDefSessionStr)
				.getCiplSession().show("service");
		// A missing table leaves the list as it was.
		if (services == null) {
			return;
		}
		for (int i = 0; i < services.getNumberRows(); i++) {
			String[] item = new String[COL_COUNT];
			for (int j = 0; j < COL_COUNT; j++) {
				// A short row gets "" for its missing columns; for example, a row of five columns
				// ends with an empty event, start and end.
				item[j] = j < services.getNumberCols(i) ? services.getItem(i, j) : "";
			}
			ChannelInfo cinfo = new ChannelInfo();
			cinfo.chLstConstInfo = item[COL_KEY];
			cinfo.channelLcn = item[COL_LCN].isEmpty() ? "0" : item[COL_LCN];
			cinfo.channelName = item[COL_NAME];
			cinfo.channelHz = item[COL_HZ];
			cinfo.channelCAType = item[COL_CA_TYPE];
			cinfo.currentEvn = item[COL_EVENT];
			cinfo.evnStartTime = item[COL_EVENT_START];
			cinfo.evnEndTime = item[COL_EVENT_END];
			mChannelList.add(cinfo);
		}
	}

	/** One of "Free", "Free to Air", "Authorized" and "No Authorized"; "Free" when unknown. */
	public String getChannelCAType(ChannelInfo cinfo) {
		for (String caType : CA_TYPES) {
			// Case is ignored and the canonical spelling is returned, e.g. "authorized" gives
			// "Authorized"; a null or unlisted value matches nothing and falls through to "Free".
			if (caType.equalsIgnoreCase(cinfo.channelCAType)) {
				return caType;
			}
		}
		return CA_TYPES[0];
	}

	public boolean isDebugMode(Context context) {
		// False until something stores true under this key.
		return getPrefs(context).getBoolean(PREF_DEBUG_MODE, false);
	}

	public void TextView_SetFont(Context context, TextView textView) {
		textView.setTypeface(Typeface.SANS_SERIF);
	}

	public void tunerVersionUpdated(Context context, String strTunerVersion) {
		// apply updates the in-memory preferences at once and writes the file in the background.
		getPrefs(context).edit().putString(PREF_SIANO_HOST_VERSION, strTunerVersion).apply();
	}

	public static String getSianoHostVersionInPref(Context context) {
		// An empty string means no version has been stored.
		return getPrefs(context).getString(PREF_SIANO_HOST_VERSION, "");
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String getResString(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	public String getTVCachePath() {
		File dir = new File(mContext.getFilesDir(), "tv");
		// The result of mkdirs is not checked; an existing folder is left as it is.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** Keeps the popup's content clear of the status bar. */
	public static void adjustPopupWindowPadding(Activity activity, PopupWindow popup) {
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier gives 0 when the platform has no such dimension, and the top padding then
		// stays 0.
		int top = id == 0 ? 0 : activity.getResources().getDimensionPixelSize(id);
		popup.getContentView().setPadding(0, top, 0, 0);
	}
}

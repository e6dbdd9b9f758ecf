package com.soldalio.dtv.player;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Keeps the open screens and closes them all when the exit broadcast arrives. */
public class SysApplication extends Application {
	private static final String TAG = "SysApplication";

	private final List<Activity> mActivities = new ArrayList<Activity>();
	private boolean mMainActivityCreated = false;

	private final BroadcastReceiver mExitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			for (Activity activity : new ArrayList<Activity>(mActivities)) {
				activity.finish();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(mExitReceiver, new IntentFilter(CiBaseActivity.BROADACTION_EXIT));
	}

	public void addActivity(Activity activity) {
		mActivities.add(activity);
		mMainActivityCreated = true;
	}

	public void removeActivity(Activity activity) {
		mActivities.remove(activity);
	}

	public boolean isMainActivityCreated() {
		return mMainActivityCreated;
	}

	/** Analytics is an outside service that is not part of this build: the track is only logged. */
	public void startGATrack() {
		Log.i(TAG, "startGATrack");
	}
}

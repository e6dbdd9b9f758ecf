package com.soldalio.dtv.player;

/** The tuner device's battery, as the session reports it. */
public class CBatteryStatus {
	private final int mCapacity;
	private final boolean mCharging;

	public CBatteryStatus(int capacity, boolean charging) {
		mCapacity = capacity;
		mCharging = charging;
	}

	public int getCapacity() {
		return mCapacity;
	}

	public boolean getCharging() {
		return mCharging;
	}
}

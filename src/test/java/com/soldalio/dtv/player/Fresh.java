package com.soldalio.dtv.player;

import com.soldalio.usbtuner.Bridge;

import org.robolectric.util.ReflectionHelpers;

/** Robolectric keeps the app's static state between tests: each test starts the app anew. */
final class Fresh {
	static void app() {
		ReflectionHelpers.setStaticField(CiplContainer.class, "mCiplContainer", null);
		ReflectionHelpers.setStaticField(DataContainer.class, "mInstance", null);
		ReflectionHelpers.setStaticField(FavoriteDatabase.class, "mInstance", null);
		ReflectionHelpers.setStaticField(Bridge.class, "m_TunerType", Bridge.TUNER_TYPE_ERROR);
		ReflectionHelpers.setField(Bridge.getBridge(), "mInitializing", false);
		ReflectionHelpers.setField(Bridge.getBridge(), "mIsValidDevice", false);
	}
}

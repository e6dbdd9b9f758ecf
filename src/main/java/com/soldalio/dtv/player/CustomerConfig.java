package com.soldalio.dtv.player;

/** What this build offers, from its flavour: the Siano plans are the Siano USB tuner with favourites. */
public class CustomerConfig {
	private static boolean isSianoPlan() {
		return BuildConfig.FLAVOR_buildPlan.startsWith(DataContainer.mSianoTunerName);
	}

	public static boolean EnableFavorite() {
		return isSianoPlan();
	}

	public static String getTunerName() {
		return isSianoPlan() ? DataContainer.mSianoTunerName : "";
	}

	public static boolean USBTuner() {
		return isSianoPlan();
	}
}

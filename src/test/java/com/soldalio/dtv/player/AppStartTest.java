/*
 * Starts the app as Android would, through the launcher activity named in the manifest, with one
 * USB tuner listed and its permission granted. It then checks four results: the application class,
 * the shared session, the licence dialog raised by the session's init end, and the USB bridge's
 * device detection.
 */
package com.soldalio.dtv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.soldalio.usbtuner.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** The start: Android launches the manifest's launcher activity inside its application. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void launcherScreenStartsSessionAndTuner() throws Exception {
		// Clears the singletons and the bridge state left by earlier tests.
		Fresh.app();
		Context app = RuntimeEnvironment.getApplication();
		// The device is built without a constructor and its fields are set by reflection; empty
		// configurations are enough for the bridge to classify the tuner by its ids.
		UsbDevice tuner = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(tuner, "mName", "/dev/bus/usb/001/002");
		ReflectionHelpers.setField(tuner, "mVendorId", 0x187F);
		ReflectionHelpers.setField(tuner, "mProductId", 0x600);
		ReflectionHelpers.setField(tuner, "mConfigurations", new UsbConfiguration[0]);
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(tuner, true);

		// Reading the launcher from the package manager ties the test to the manifest rather than
		// to a fixed class.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		CiBaseActivity screen = (CiBaseActivity) Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs the main-looper work posted during startup, such as the dialog from the init end.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(app instanceof SysApplication);
		assertTrue(((SysApplication) app).isMainActivityCreated());
		assertSame(screen.mCiplSession, screen.mCiplContainer.getCiplSession());
		// The living session's init end reached the screen, which ran the licence check.
		assertTrue(screen.mIllegalUsrDlg.isShowing());
		AlertDialog licence = screen.mIllegalUsrDlg;
		assertEquals(app.getString(R.string.str_license_errinfo2), shadowOf(licence).getMessage().toString());
		// The USB tuner bridge was started: it found the listed tuner.
		Bridge bridge = Bridge.getBridge();
		// The bridge starts on its own thread, so its device type is polled up to 50 times, 100 ms
		// apart, for about five seconds at most.
		for (int i = 0; i < 50 && bridge.GetDeviceType() != Bridge.TUNER_TYPE_FULLSEG; i++) {
			Thread.sleep(100);
		}
		assertEquals(Bridge.TUNER_TYPE_FULLSEG, bridge.GetDeviceType());
	}
}

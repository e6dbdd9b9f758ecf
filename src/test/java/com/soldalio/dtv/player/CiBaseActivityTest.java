/*
 * Drives CiBaseActivity through the Screen subclass on a fresh app. Each test's setup builds and
 * resumes a screen, then idles so the licence dialog from the session's init end is already up.
 * Events come either through the real session object (found services, resort, deinit, tuner
 * version) or from calling the activity's handlers directly. Dialogs, broadcasts, the cache file
 * and the channel list are checked after the main looper has run. Timed steps advance
 * Robolectric's clock with idleFor rather than sleeping.
 */
package com.soldalio.dtv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.soldalio.cipl.CiplSession;
import com.soldalio.usbtuner.Bridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CiBaseActivityTest {
	/** Two services as the engine's service table gives them: key, LCN, name, Hz, CA, event. */
	static final String TABLE = "k1\t5\tNews\t509142857\tAuthorized\tEvening news\t20:00\t21:00\n"
			+ "k2\t0\tSports\t515142857\tFree\t\t\t";

	/** A player screen, as subclasses use the base: it keeps the hook's reasons. */
	public static class Screen extends CiBaseActivity {
		final List<Integer> reasons = new ArrayList<Integer>();

		@Override
		public void onChannelUpdatedFromSDK(int update_reason) {
			// Calling super first keeps the base handling, such as the list refill, so the
			// recorded reasons come on top of it.
			super.onChannelUpdatedFromSDK(update_reason);
			reasons.add(update_reason);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<Screen> controller;
	private Screen screen;
	private CiplSession session;

	@Before
	public void start() {
		Fresh.app();
		controller = Robolectric.buildActivity(Screen.class).setup();
		screen = controller.get();
		session = screen.mCiplSession;
		// Flushes startup work so the licence dialog from init end is already showing when each
		// test begins.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String updatedText() {
		// The updated or failed notice is an alert whose custom view is a TextView.
		return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
	}

	private List<String> broadcasts() {
		// Actions are collected in sending order.
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	@Test
	public void licenceRefusalDialogOkClosesEveryScreen() {
		// A second screen shows that OK closes every screen, not only the one owning the dialog.
		CiBaseActivity other = Robolectric.buildActivity(CiBaseActivity.class).setup().get();
		AlertDialog licence = screen.mIllegalUsrDlg;
		assertTrue(licence.isShowing());
		// The dialog is not cancelable, so back cannot dismiss it without choosing OK.
		assertFalse(shadowOf(licence).isCancelable());

		licence.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(screen.mIllegalUsrDlg);
		assertTrue(screen.isFinishing());
		assertTrue(other.isFinishing());
	}

	@Test
	public void initEndOfOtherSessionOrFailedInitChecksNoLicence() {
		// The start dialog is dismissed and its field nulled, so any new licence check would leave
		// a non-null field.
		screen.mIllegalUsrDlg.dismiss();
		screen.mIllegalUsrDlg = null;
		// Two init ends must both be ignored: one from a different session name, and one for the
		// living session with a non-zero result.
		screen.onInitEnd("Playback", 0);
		screen.onInitEnd(CiplContainer.mDefSessionStr, 1);
		idle();
		assertNull(screen.mIllegalUsrDlg);
	}

	@Test
	public void servicesFoundRefillChannelDataAndShowUpdated() {
		// A stale entry proves the refill clears the list first: two channels remain, not three.
		screen.mDataContainer.getChannelList().add(new DataContainer.ChannelInfo());
		session.foundServices(TABLE);
		idle();

		ProgressDialog progress = null;
		// The last ProgressDialog shown is the update progress, which must be closed by now.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog) progress = (ProgressDialog) dialog;
		}
		assertFalse(progress.isShowing());
		List<DataContainer.ChannelInfo> channels = screen.mDataContainer.getChannelList();
		assertEquals(2, channels.size());
		assertEquals("News", channels.get(0).channelName);
		assertEquals("Authorized", screen.mDataContainer.getChannelCAType(channels.get(0)));
		// Exactly one reason, PAT updated, is recorded for one services event.
		assertEquals(Collections.singletonList(CiBaseActivity.CH_UPDATE_REASON_PAT_UPDATED), screen.reasons);
		// The services update also writes the "service" file into the cache folder.
		assertTrue(new File(screen.mDataContainer.getTVCachePath(), "service").exists());
		assertEquals(app.getString(R.string.str_services_updated), updatedText());
	}

	@Test
	public void updateTimeoutShowsFailedAndNextUpdateShowsUpdated() {
		// Lock updating opens the progress dialog and starts a timeout.
		screen.onTVLockUpdating();
		idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// After ten seconds without services, the timeout shows the failure notice and reports no
		// reason.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(app.getString(R.string.str_services_update_failed), updatedText());
		assertTrue(screen.reasons.isEmpty());

		// Services arriving later must show the updated notice, and no earlier timeout may replace
		// it in the ten seconds that follow.
		session.foundServices(TABLE);
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(app.getString(R.string.str_services_updated), updatedText());
	}

	@Test
	public void destroyDuringUpdateClosesProgressAndDropsTimeout() {
		screen.onTVLockUpdating();
		idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Destroy must close the progress dialog.
		controller.pause().stop().destroy();
		assertFalse(progress.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// The field is still null after ten seconds, so destroy also removed the pending timeout.
		assertNull(ReflectionHelpers.getField(screen, "mAlertTVUpdatedDlg"));
	}

	@Test
	public void resortRefillsChannelDataWithResortReason() {
		session.servicesResorted(TABLE);
		idle();
		assertEquals(2, screen.mDataContainer.getChannelList().size());
		// A resort refills the list like a services update but reports the resort reason.
		assertEquals(Collections.singletonList(CiBaseActivity.CH_UPDATE_REASON_RESORT), screen.reasons);
	}

	@Test
	public void envelopeKeyExitPromptDeclinesOrExits() {
		KeyEvent envelope = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENVELOPE);
		screen.onKeyDown(KeyEvent.KEYCODE_ENVELOPE, envelope);
		idle();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.str_dtv_exit_question), shadowOf(exit).getMessage().toString());
		// Focus starts on the negative button; choosing it closes the prompt and leaves the screen
		// running.
		assertTrue(exit.getButton(AlertDialog.BUTTON_NEGATIVE).isFocused());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(exit.isShowing());
		assertFalse(screen.isFinishing());

		screen.onKeyDown(KeyEvent.KEYCODE_ENVELOPE, envelope);
		idle();
		// Confirming broadcasts the exit action and finishes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(broadcasts().contains(CiBaseActivity.BROADACTION_EXIT));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void stopInBackgroundStoresScanThenResumeBroadcasts() {
		session.foundServices(TABLE);
		idle();
		File scan = new File(screen.mDataContainer.getTVCachePath(), "service");
		// The file is deleted so that a later write by stop can be detected.
		assertTrue(scan.delete());

		// With the process still in the foreground, stop neither writes the scan nor broadcasts.
		controller.pause().stop();
		assertFalse(scan.exists());
		assertFalse(broadcasts().contains(CiBaseActivity.BROADACTION_ENTERBACKGROUND));

		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = app.getPackageName();
		// Marking the app's only process as cached makes the next stop count as going to the
		// background.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
		// Restarting and then stopping in the background stores the scan and broadcasts the
		// enter-background action, but no resume yet.
		controller.restart().pause().stop();
		assertTrue(scan.exists());
		assertTrue(broadcasts().contains(CiBaseActivity.BROADACTION_ENTERBACKGROUND));
		assertFalse(broadcasts().contains(CiBaseActivity.BROADACTION_RESUMEFROMBACKGROUND));

		// Resuming after a background stop broadcasts the resume-from-background action.
		controller.restart().resume();
		assertTrue(broadcasts().contains(CiBaseActivity.BROADACTION_RESUMEFROMBACKGROUND));
	}

	@Test
	public void deinitEndOfLivingSessionDetachesAttachedBridge() {
		Bridge bridge = Bridge.getBridge();
		// Forces the attached flag so the detach can be observed without a real device.
		ReflectionHelpers.setField(bridge, "m_Attached", true);
		// A deinit end from another session leaves the bridge attached.
		screen.onDeinitEnd("Playback", 0);
		assertTrue(bridge.IsAttached());

		// The living session's deinit end detaches the bridge.
		session.deinit();
		idle();
		assertFalse(bridge.IsAttached());
	}

	@Test
	public void tunerVersionStoredAndListenerNotRegisteredOnceStored() {
		// The reported version lands in the preferences.
		session.reportTunerVersion("8.2.0.0");
		assertEquals("8.2.0.0", DataContainer.getSianoHostVersionInPref(app));

		// A screen created once the version is stored leaves the first screen's listener in the
		// slot instead of registering its own.
		CiBaseActivity next = Robolectric.buildActivity(CiBaseActivity.class).setup().get();
		Object registered = ReflectionHelpers.getField(
				next.mCiplContainer.getSession(CiplContainer.mDefSessionStr), "mTunerVersionUpdateListener");
		assertSame(screen.mTunerVersionUpdateListener, registered);
	}

	@Test
	public void tunerErrorDialogKeepsFirstCodeAndExits() {
		screen.showTunerErrorDialog("-2103705597");
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// A second error while the first dialog is up shows nothing new.
		screen.showTunerErrorDialog("7");
		assertSame(error, ShadowAlertDialog.getLatestAlertDialog());
		// The message is the tuner text followed by the first code in parentheses.
		assertEquals(app.getString(R.string.str_tuner_msg) + " (-2103705597)",
				shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// OK finishes the screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void maskPopupAndNotices() {
		screen.showPopup();
		PopupWindow mask = ReflectionHelpers.getField(screen, "mMaskPopup");
		assertTrue(mask.isShowing());
		// The mask popup is shown as non-focusable, and dismissPopup hides it.
		assertFalse(mask.isFocusable());
		screen.dismissPopup();
		assertFalse(mask.isShowing());

		screen.notifyMediaPlayStart();
		screen.notifyMediaPlayStop();
		screen.notifyDTVSignalQuality(70);
		screen.notifyDTVServiceEncrypt();
		screen.pauseMusic();
		// Each notice sends one broadcast, in call order; pausing music uses the music service
		// command action.
		assertEquals(Arrays.asList("com.soldalio.mediaplay.start", "com.soldalio.mediaplay.stop",
				CiBaseActivity.BROADACTION_NOTIFY_SIGNALQUALITY, CiBaseActivity.BROADACTION_NOTIFY_SERVICE_ENCRYPT,
				"com.android.music.musicservicecommand.pause"), broadcasts());
		// The third broadcast, the signal quality notice, carries the value as the "quality" int
		// extra.
		assertEquals(70, shadowOf(app).getBroadcastIntents().get(2).getIntExtra("quality", 0));
		assertFalse(screen.isMemoryLost());
	}
}

/*
 * Tests the Bridge singleton in three ways. First, its static framing and parsing helpers, using
 * hand-built byte arrays. Second, its device check and its refusals while detached, against
 * Robolectric's USB manager. Third, a full Init and SetDetach against FakeTuner, which reads each
 * command Bridge writes to the shadow connection and answers it at once through Bridge's own
 * response path. Setup resets the tuner type, flags, attachment and connection, so each test
 * starts detached.
 */
package com.soldalio.usbtuner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.DataInputStream;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The device can't run here: Bridge's message building and parsing are tested directly, and its
 * init and release against a fake tuner's replies.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	/**
	 * The same Bridge instance serves every test, which is why it is reset before each one.
	 */
	private final Bridge bridge = Bridge.getBridge();

	@Before
	public void detached() {
		ReflectionHelpers.setStaticField(Bridge.class, "m_TunerType", Bridge.TUNER_TYPE_ERROR);
		ReflectionHelpers.setField(bridge, "mInitializing", false);
		ReflectionHelpers.setField(bridge, "mIsValidDevice", false);
		ReflectionHelpers.setField(bridge, "m_Attached", false);
		ReflectionHelpers.setField(bridge, "mConnection", null);
	}

	/**
	 * Appends each value as a four-byte word; with no values the result stays null.
	 */
	private static byte[] words(int... values) {
		byte[] b = null;
		for (int v : values) {
			b = Bridge.s32AppendBytes(b, v, true);
		}
		return b;
	}

	@Test
	public void controlMessageFraming() {
		// A message with no payload is just the 8-byte header: type 668 low byte first, two fixed
		// bytes, then the total length 8, also low byte first.
		assertArrayEquals(new byte[] { (byte) 0x9C, 0x02, 0x00, 0x0B, 0x08, 0x00, 0x00, 0x00 },
				Bridge.makeCtrlMsg(668, null));
		byte[] tune = Bridge.makeCtrlMsg(776, words(509142, 8));
		// The 16-bit length at offset 4 counts header and payload: 8 plus two words gives 16.
		assertEquals(16, Bridge.bytesToS16LE(tune, 4));
		assertArrayEquals(words(509142, 8), Bridge.getCtrlMsgData(tune));
		// A header-only message has no data, which getCtrlMsgData reports as null.
		assertNull(Bridge.getCtrlMsgData(Bridge.makeCtrlMsg(668, null)));

		// Not serial: always 4 bytes big-endian, whatever the size.
		assertArrayEquals(new byte[] { 0x12, 0x34, 0x56, 0x78 }, Bridge.integerAppendBytes(null, 0x12345678, 2, false));
		// Serial order writes the low byte first and honours the size: 0x1234 in two bytes becomes
		// 0x34, 0x12 after the existing byte.
		assertArrayEquals(new byte[] { 1, 0x34, 0x12 }, Bridge.integerAppendBytes(new byte[] { 1 }, 0x1234, 2, true));
		// getInteger reads the word at the given index; index 3 of three words is past the end and
		// gives 0.
		assertEquals(7, Bridge.getInteger(words(5, 6, 7), 2));
		assertEquals(0, Bridge.getInteger(words(5, 6, 7), 3));
	}

	@Test
	public void versionAndPidListStructures() {
		// The version structure needs 92 bytes, with each field at a fixed offset.
		byte[] version = new byte[92];
		// The chip model is read low byte first: 0x70, 0x22 gives 0x2270.
		version[0] = 0x70;
		version[1] = 0x22;
		version[6] = 8;
		version[7] = 2;
		System.arraycopy("ISDBT-NL".getBytes(), 0, version, 14, 8);
		version[48] = 3;
		version[52] = 9;
		Bridge.SmsVersionSt st = bridge.new SmsVersionSt(version);
		assertEquals(0x2270, st.ChipModel);
		assertEquals("8.2.0.0", st.FwVer.toVerString());
		assertTrue(st.TextLabel.startsWith("ISDBT-NL"));
		// The label spans 34 characters from offset 14, zero padding included, so it only starts
		// with the written text.
		assertEquals(34, st.TextLabel.length());
		assertEquals("3.0.0.0", st.RFVer.toVerString());
		assertEquals(9, st.PkgVer);
		// One byte short of 92 bytes, no label is parsed.
		assertNull(bridge.new SmsVersionSt(new byte[91]).TextLabel);

		// The first word is the PID count, followed by that many PIDs.
		assertArrayEquals(new int[] { 0x100, 0x1FFF }, bridge.new SmsPidFilterSt(words(2, 0x100, 0x1FFF)).getPidList());
		// A count of 3 with only two PIDs present is rejected: Number becomes 0 and the list null.
		Bridge.SmsPidFilterSt mismatch = bridge.new SmsPidFilterSt(words(3, 0x100, 0x1FFF));
		assertEquals(0, mismatch.Number);
		assertNull(mismatch.getPidList());
	}

	/** A statistics block: ISDB-T, locked flags, SNR, power, the three layers' BER and Ips. */
	private static byte[] statistics(int mode, int rfLocked, int power, int layerBer) {
		// 69 words, all zero except the fields set below, at the indices Bridge's statistics
		// parser reads.
		int[] w = new int[69];
		w[1] = mode;
		w[2] = 276;
		w[3] = rfLocked;
		w[4] = 1;
		w[6] = 21;
		w[8] = power;
		w[22] = 100;
		w[34] = layerBer;
		w[46] = 300;
		w[58] = 77;
		return words(w);
	}

	@Test
	public void statisticsGiveStrengthSnrBerAndQuality() {
		// With mode 5 and RF locked, power -50 gives strength 60, while SNR, BER and quality are
		// taken as given.
		Bridge.SignalQuality signal = bridge.new SignalQuality(statistics(5, 1, -50, 25000));
		assertEquals(60, signal.strength);
		assertEquals(21, signal.snr);
		assertEquals(25000, signal.ber);
		assertEquals(77, signal.quality);
		// Raising power to -30 gives full strength 100; losing RF lock drops strength to 0
		// whatever the power.
		signal.updateSignal(statistics(5, 1, -30, 0));
		assertEquals(100, signal.strength);
		signal.updateSignal(statistics(5, 0, -30, 0));
		assertEquals(0, signal.strength);
		// Mode 4 leaves SNR at 0.
		signal.updateSignal(statistics(4, 1, -30, 0));
		assertEquals(0, signal.snr);

		// Without a signal thread there is nothing to report, so quality is -1.
		assertEquals(-1, bridge.GetSignalQuality());
		Bridge.SignalThread thread = bridge.new SignalThread();
		thread.signal.updateSignal(statistics(5, 1, -50, 25000));
		// The thread is planted by reflection so the getters read its parsed values; BER 25000
		// comes back as 25, and quality as 40 rather than the block's 77.
		ReflectionHelpers.setField(bridge, "mSignalProc", thread);
		try {
			assertEquals(60, bridge.GetStrength());
			assertEquals(21, bridge.GetSnr());
			assertEquals(25, bridge.GetBer());
			assertEquals(40, bridge.GetSignalQuality());
		} finally {
			// The thread is removed again, so later tests see no signal thread.
			ReflectionHelpers.setField(bridge, "mSignalProc", null);
		}
	}

	private UsbManager listTuner(int vid, int pid, boolean permission, UsbConfiguration... configurations) {
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		// The name is built from the last decimal digit of the vendor id; the device's
		// configurations are whatever the caller passes.
		ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/00" + vid % 10);
		ReflectionHelpers.setField(device, "mVendorId", vid);
		ReflectionHelpers.setField(device, "mProductId", pid);
		ReflectionHelpers.setField(device, "mConfigurations", configurations);
		shadowOf(manager).addOrUpdateUsbDevice(device, permission);
		return manager;
	}

	@Test
	public void checkDeviceByIdsAndPermission() {
		// Unknown ids give the error type and leave the device type at error.
		assertEquals(Bridge.TUNER_TYPE_ERROR, bridge.CheckDevice(listTuner(0x1F4D, 0x600, true)));
		assertEquals(Bridge.TUNER_TYPE_ERROR, bridge.GetDeviceType());

		// Known ids without permission are accepted with 0 and the full-seg type, but the device
		// is not valid yet.
		assertEquals(0, bridge.CheckDevice(listTuner(0x1D19, 0x110D, false)));
		assertEquals(Bridge.TUNER_TYPE_FULLSEG, bridge.GetDeviceType());
		assertFalse(bridge.isValidDevice());

		UsbManager granted = listTuner(0x1D19, 0x110D, true);
		// The same ids with permission make the device valid.
		assertEquals(0, bridge.CheckDevice(granted));
		assertTrue(bridge.isValidDevice());

		ReflectionHelpers.setField(bridge, "mInitializing", true);
		// While an init is in progress a null manager gives 32767, yet a listed device with
		// permission still gives 0.
		assertEquals(32767, bridge.CheckDevice(null));
		assertEquals(0, bridge.CheckDevice(granted));
	}

	@Test
	public void detachedBridgeRefusesTuningAndData() {
		// Every operation that needs the device fails while detached, returning false or -1.
		assertFalse(bridge.Tune(509142, 6, 0));
		assertFalse(bridge.StartTSData());
		assertFalse(bridge.StopTSData());
		assertFalse(bridge.SetPIDFilter(new int[] { 0x100 }));
		assertEquals(-1, bridge.ReadData());
		assertFalse(bridge.DeInit());
	}

	@Test
	public void readSizeIsLimitedToTheBuffer() {
		// The read size may equal the maximum buffer of 16384 bytes; one byte more is refused with
		// -1.
		assertEquals(16384, bridge.SetReadSize(bridge.GetMaxBufferSize()));
		assertEquals(-1, bridge.SetReadSize(16385));
	}

	/** A tuner with its bulk endpoints, 0x81 in and 0x02 out. */
	private UsbManager listBulkTuner() {
		UsbInterface bulk = new UsbInterface(0, 0, "bulk", 255, 0, 0);
		// Both endpoints are bulk transfers with 512-byte packets.
		bulk.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "tuner", 0, 0);
		configuration.setInterfaces(new UsbInterface[] { bulk });
		return listTuner(0x187F, 0x600, true, configuration);
	}

	/**
	 * The tuner's side of the USB link: reads each command Bridge sends and answers it, handing the
	 * reply to Bridge as its dump thread does. Tuning finds no signal.
	 */
	private class FakeTuner extends Thread {
		/**
		 * Synchronized because the fake tuner's thread adds while the test thread reads.
		 */
		final List<Integer> commands = Collections.synchronizedList(new ArrayList<Integer>());
		private final String label;

		FakeTuner(String label) {
			this.label = label;
			// As a daemon, the thread cannot keep the JVM alive if a test fails before
			// interrupting it.
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			try {
				while (true) {
					// Each claim of the interface makes a new link, and the link wakes a waiting
					// reader only once a second: poll the current one. Replies must come at once:
					// Robolectric's clock stands still in Bridge, so a late one isn't seen as a timeout.
					PipedInputStream link = null;
					// Waits until the current connection's outgoing pipe holds at least a whole
					// header, looking the connection up again each time because it can change.
					while (link == null || link.available() < Bridge.MSG_HEADER_SIZE) {
						Thread.sleep(1);
						UsbDeviceConnection connection = ReflectionHelpers.getField(bridge, "mConnection");
						link = connection == null ? null
								: ReflectionHelpers.<PipedInputStream>getField(shadowOf(connection), "outgoingDataPipedInputStream");
					}
					byte[] header = new byte[Bridge.MSG_HEADER_SIZE];
					DataInputStream message = new DataInputStream(link);
					message.readFully(header);
					// Reads the rest of the command, whose length is the header's total minus the
					// header already read, so the next read starts at a header.
					message.readFully(new byte[Bridge.bytesToS16LE(header, 4) - Bridge.MSG_HEADER_SIZE]);
					int type = Bridge.bytesToS16LE(header, 0);
					commands.add(type);
					byte[] version = new byte[92];
					System.arraycopy(label.getBytes(), 0, version, 14, label.length());
					// Command 776 is answered with 828 and every other command with its type plus
					// one; only 668 carries the 92-byte version block with the label at offset 14.
					byte[] reply = Bridge.makeCtrlMsg(type == 776 ? 828 : type + 1, type == 668 ? version : null);
					// Four leading bytes precede the reply, the layout in which this buffer is
					// handed to IsResponse.
					byte[] buffer = new byte[4 + reply.length];
					System.arraycopy(reply, 0, buffer, 4, reply.length);
					Object msg = ReflectionHelpers.callInstanceMethod(bridge, "IsResponse",
							ClassParameter.from(byte[].class, buffer));
					// The parsed message goes to onResponseMsg by reflection, matched on its
					// runtime class.
					ReflectionHelpers.callInstanceMethod(bridge, "onResponseMsg", ClassParameter.from(msg.getClass(), msg));
				}
			} catch (Exception e) {
				// the test is over
			}
		}
	}

	@Test
	public void initSetsUpTheTunerAndDetachReleasesIt() {
		UsbManager manager = listBulkTuner();
		FakeTuner tuner = new FakeTuner("ISDBT-NL");
		try {
			// Firmware that needs no download still gets the device init and both ISDB-T settings.
			assertTrue(bridge.Init(manager, RuntimeEnvironment.getApplication(), 0, 0));
			assertEquals(Arrays.asList(668, 578, 558, 528), tuner.commands);
			assertTrue(bridge.IsAttached());
			assertFalse(bridge.isInitializing());

			// Detaching sends 776, drops the connection and resets the device type to error.
			bridge.SetDetach();
			assertEquals(Arrays.asList(668, 578, 558, 528, 776), tuner.commands);
			assertNull(ReflectionHelpers.getField(bridge, "mConnection"));
			assertEquals(Bridge.TUNER_TYPE_ERROR, bridge.GetDeviceType());
		} finally {
			// Interrupting breaks the fake tuner's sleep and ends its loop through the catch.
			tuner.interrupt();
		}
	}

	@Test
	public void failedInitReleasesTheTuner() {
		UsbManager manager = listBulkTuner();
		// This label needs a firmware download, and the app has no firmware to send.
		FakeTuner tuner = new FakeTuner("ISDBT");
		try {
			// Init reports failure and still clears the initializing flag, the attachment and the
			// connection.
			assertFalse(bridge.Init(manager, RuntimeEnvironment.getApplication(), 0, 0));
			assertFalse(bridge.isInitializing());
			assertFalse(bridge.IsAttached());
			assertNull(ReflectionHelpers.getField(bridge, "mConnection"));
		} finally {
			tuner.interrupt();
		}
	}
}

/*
 * Drives a USB tuner through the Android USB host API and a native library, with one shared Bridge
 * instance that holds all device state. Init finds a device whose vendor and product IDs match the
 * table, waits for permission and opens it. It then claims the interfaces that hold bulk endpoints
 * 0x81 and 0x02, hands a pool of 200 direct buffers to the native side, and starts the dump and
 * signal threads. Control messages get an 8-byte little-endian header and go out on the OUT
 * endpoint. The dump thread keeps UsbRequests queued on the IN endpoint and sorts each completed
 * buffer: a device message goes to onResponseMsg, which wakes a waiter in sendSyncCtrlMsg or Tune,
 * and a data buffer goes on a ready list that ReadData hands to the caller. Init must succeed
 * before Tune, StartTSData, ReadData or the signal getters do anything useful, and DeInit stops
 * the threads before it closes the requests and the connection.
 */
package com.soldalio.usbtuner;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Bridge {
	private final static String TAG = "Bridge";

	/**
	 * Every outgoing header carries this value as its destination id (see makeCtrlMsg).
	 */
	private static final int HIF_TASK = 11;
	private final static int SMS_HOST_LIB = HIF_TASK + 139;
	/**
	 * When the 16-bit type field of an incoming buffer holds 607, IsResponse treats the buffer as
	 * transport data, not as a device message.
	 */
	private final static int SMS_DATA_QUICK_HEADER = 607;

	// Message types between SMS and host
	private final static int MSG_TYPE_BASE_VAL = 500;

	/**
	 * Most responses are numbered request + 1, for example 668 and 669 for the extended version
	 * query. sendSyncCtrlMsg depends on this pairing to find the monitor it must wait on.
	 */
	private final static int MSG_SMS_GET_VERSION_REQ = MSG_TYPE_BASE_VAL + 3; // 503
	private final static int MSG_SMS_MULTI_BRIDGE_CFG = MSG_TYPE_BASE_VAL + 5; // 505
	private final static int MSG_SMS_GPIO_CONFIG_REQ = MSG_TYPE_BASE_VAL + 7; // 507
	private final static int MSG_SMS_GPIO_SET_LEVEL_REQ = MSG_TYPE_BASE_VAL + 9; // 509
	private final static int MSG_SMS_GPIO_SET_LEVEL_RES = MSG_SMS_GPIO_SET_LEVEL_REQ + 1; // 510
	private final static int MSG_SMS_GPIO_GET_LEVEL_REQ = MSG_TYPE_BASE_VAL + 11; // 511
	private final static int MSG_SMS_GPIO_GET_LEVEL_RES = MSG_SMS_GPIO_GET_LEVEL_REQ + 1; // 512
	private final static int MSG_SMS_EEPROM_BURN_IND = MSG_TYPE_BASE_VAL + 13; // 513
	private final static int MSG_SMS_SET_MAX_TX_MSG_LEN_REQ = MSG_TYPE_BASE_VAL + 16; // 516
	private final static int MSG_SMS_MRC_PATH_DISCONNECT_REQ = MSG_TYPE_BASE_VAL + 26; // 526
	private final static int MSG_SMS_EWS_INBAND_REQ = MSG_TYPE_BASE_VAL + 41; // 541
	private final static int MSG_SMS_RFS_SELECT_REQ = MSG_TYPE_BASE_VAL + 43; // 543
	private final static int MSG_SMS_RFS_SELECT_RES = MSG_SMS_RFS_SELECT_REQ + 1; // 544
	private final static int MSG_SMS_MB_WRITE_CFGFILE_REQ = MSG_TYPE_BASE_VAL + 47; // 547
	private final static int MSG_SMS_ISDBT_ENABLE_FULL_PARAMS_SET_REQ = MSG_TYPE_BASE_VAL + 58; // 558
	private final static int MSG_SMS_ISDBT_ENABLE_FULL_PARAMS_SET_RES = MSG_SMS_ISDBT_ENABLE_FULL_PARAMS_SET_REQ + 1; // 559
	private final static int MSG_SMS_RECEIVE_1SEG_THROUGH_FULLSEG_REQ = MSG_TYPE_BASE_VAL + 28; // 528
	private final static int MSG_SMS_RECEIVE_1SEG_THROUGH_FULLSEG_RES = MSG_SMS_RECEIVE_1SEG_THROUGH_FULLSEG_REQ + 1; // 529

	private final static int MSG_SMS_RECEIVE_VHF_VIA_VHF_INPUT_REQ = MSG_TYPE_BASE_VAL + 30; // 530

	private final static int MSG_SMS_GENERIC_EPROM_WRITE_REQ = MSG_TYPE_BASE_VAL + 67; // 567
	private final static int MSG_SMS_GENERIC_EPROM_WRITE_RES = MSG_SMS_GENERIC_EPROM_WRITE_REQ + 1; // 568

	private final static int MSG_SMS_EEPROM_WRITE_REQ = MSG_TYPE_BASE_VAL + 71; // 571
	private final static int MSG_SMS_EEPROM_WRITE_RES = MSG_SMS_EEPROM_WRITE_REQ + 1; // 572

	// PID filter
	private final static int MSG_SMS_ADD_PID_FILTER_RES = MSG_TYPE_BASE_VAL + 102; // 602
	private final static int MSG_SMS_REMOVE_PID_FILTER_RES = MSG_TYPE_BASE_VAL + 104; // 604
	private final static int MSG_SMS_GET_PID_FILTER_LIST_RES = MSG_TYPE_BASE_VAL + 109; // 609

	// Generic messages
	private final static int MSG_SMS_GET_VERSION_RES = MSG_TYPE_BASE_VAL + 4; // 504
	private final static int MSG_SMS_GET_STATISTICS_REQ = MSG_TYPE_BASE_VAL + 115; // 615
	private final static int MSG_SMS_GET_STATISTICS_RES = MSG_TYPE_BASE_VAL + 116; // 616
	private final static int MSG_SMS_GET_VERSION_EX_RES = MSG_TYPE_BASE_VAL + 169; // 669
	private final static int MSG_SMS_GET_STATISTICS_EX_REQ = MSG_TYPE_BASE_VAL + 153; // 653
	private final static int MSG_SMS_GET_STATISTICS_EX_RES = MSG_SMS_GET_STATISTICS_EX_REQ + 1; // 654
	private final static int MSG_SMS_INIT_DEVICE_REQ = MSG_TYPE_BASE_VAL + 78; // 578
	private final static int MSG_SMS_INIT_DEVICE_RES = MSG_SMS_INIT_DEVICE_REQ + 1; // 579
	/**
	 * 663 is in SMS_SYNC_RESPONSE_MAP, so it gets a monitor even though no request numbered 662 is
	 * defined here.
	 */
	private final static int MSG_SMS_DATA_VALIDITY_RES = MSG_TYPE_BASE_VAL + 163; // 663
	private final static int MSG_SMS_SWDOWNLOAD_TRIGGER_REQ = MSG_TYPE_BASE_VAL + 164; // 664
	private final static int MSG_SMS_SWDOWNLOAD_TRIGGER_RES = MSG_SMS_SWDOWNLOAD_TRIGGER_REQ + 1; // 665
	private final static int MSG_SMS_GET_VERSION_EX_REQ = MSG_TYPE_BASE_VAL + 168; // 668
	private final static int MSG_SW_RELOAD_EXEC_REQ = MSG_TYPE_BASE_VAL + 204; // 704
	private final static int MSG_SW_RELOAD_START_REQ = MSG_TYPE_BASE_VAL + 202; // 702
	private final static int MSG_SW_RELOAD_START_RES = MSG_SW_RELOAD_START_REQ + 1; // 703
	private final static int MSG_SMS_DATA_DOWNLOAD_REQ = MSG_TYPE_BASE_VAL + 160; // 660
	private final static int MSG_SMS_DATA_DOWNLOAD_RES = MSG_SMS_DATA_DOWNLOAD_REQ + 1; // 661

	private final static int MSG_SMS_START_IR_REQ = MSG_TYPE_BASE_VAL + 300; // 800
	private final static int MSG_SMS_START_IR_RES = MSG_SMS_START_IR_REQ + 1; // 801

	// ISDBT
	private final static int MSG_SMS_ISDBT_TUNE_REQ = MSG_TYPE_BASE_VAL + 276; // 776
	private final static int MSG_SMS_ISDBT_TUNE_RES = MSG_SMS_ISDBT_TUNE_REQ + 1; // 777

	// Notifications
	private final static int MSG_SMS_TRANSMISSION_IND = MSG_TYPE_BASE_VAL + 282; // 782
	/**
	 * This indication and the one below wake Tune through mTuneWait and set mLockState to false or
	 * true.
	 */
	private final static int MSG_SMS_NO_SIGNAL_IND = MSG_TYPE_BASE_VAL + 328; // 828

	private final static int MSG_SMS_SIGNAL_DETECTED_IND = MSG_TYPE_BASE_VAL
			+ 327; // 827

	/**
	 * Sent as the device mode in MSG_SMS_INIT_DEVICE_REQ. updateSignal also requires it as word 1
	 * of every statistics block, or it discards the block.
	 */
	private final static int SMSHOSTLIB_DEVMD_ISDBT = 5;
	/**
	 * Tune sends this bandwidth code when m_TunerType equals TUNER_TYPE_ONESEG, and BW_ISDBT_13SEG
	 * in every other case.
	 */
	private final static int BW_ISDBT_1SEG = 4;
	private final static int BW_ISDBT_13SEG = 8;
	/**
	 * Crystal frequency in Hz, sent as the third word of every tune request.
	 */
	private final static int CYSTAL_FREQ = 12000000;

	/**
	 * CheckDeviceID only ever produces TUNER_TYPE_FULLSEG or TUNER_TYPE_ERROR. The other codes are
	 * only compared against or returned to callers.
	 */
	public final static int TUNER_TYPE_ERROR = -1;
	public final static int TUNER_TYPE_DVBT = 0;
	public final static int TUNER_TYPE_ISDBT = 1;
	public final static int TUNER_TYPE_DVBT2 = 2;
	public final static int TUNER_TYPE_FULLSEG = 3;
	public final static int TUNER_TYPE_ONESEG = TUNER_TYPE_ISDBT; // alias
	/**
	 * Static, but there is only one Bridge instance. DeInit resets it to TUNER_TYPE_ERROR, and
	 * checkInit refuses work while it holds that value.
	 */
	private static int m_TunerType = TUNER_TYPE_ERROR;

	/**
	 * The buffers and the UsbRequests are paired by index: request i always carries buffer i.
	 * ReadData returns that index in its low byte, which is why the count must stay at 256 or
	 * below.
	 */
	private final static int BUFFER_COUNT = 200;
	/**
	 * Direct buffers of BUFFER_SIZE bytes each, given to the native library in Init. At any moment
	 * each buffer is in exactly one place: m_EmptyList, queued on its request, m_ReadyList, or
	 * m_InUseBuffer.
	 */
	private ByteBuffer[] m_DataBuffer;
	private UsbRequest[] m_request;

	private final static int DEFAULT_SYNC_REQUEST_TIMEOUT = 1000;
	/**
	 * Maps a response type to the monitor object a sender waits on. Only the types in
	 * SMS_SYNC_RESPONSE_MAP get one. A request whose type + 1 is not a key is never sent by
	 * sendSyncCtrlMsg.
	 */
	private HashMap<Integer, Object> m_ResMap;
	private final static int[] SMS_SYNC_RESPONSE_MAP = {
		MSG_SMS_RECEIVE_1SEG_THROUGH_FULLSEG_RES, MSG_SMS_ISDBT_ENABLE_FULL_PARAMS_SET_RES,
		MSG_SMS_ADD_PID_FILTER_RES, MSG_SMS_REMOVE_PID_FILTER_RES, MSG_SMS_GET_PID_FILTER_LIST_RES,
		MSG_SMS_DATA_DOWNLOAD_RES, MSG_SMS_DATA_VALIDITY_RES, MSG_SMS_SWDOWNLOAD_TRIGGER_RES,
		MSG_SMS_GET_VERSION_EX_RES, MSG_SMS_INIT_DEVICE_RES, MSG_SMS_GET_STATISTICS_EX_RES,
	};

	/**
	 * Standard USB endpoint addresses: 0x81 is IN endpoint 1 (bit 7 set means device to host) and
	 * 0x02 is OUT endpoint 2.
	 */
	private final static int EP_IN = 0x81;
	private final static int EP_OUT = 0x02;
	/**
	 * These codes are ORed with the request type shifted left by 16 in SendBroadcast_TunerError.
	 * Their high bit stays set, so the broadcast code is always negative.
	 */
	private final static int ERROR_CODE_UNDEFINE = 0x80000001;
	private final static int ERROR_CODE_BULKTRANSFER_ERROR = 0x80000003;
	private final static int ERROR_CODE_SENDCTRLMSG_TIMEOUT = 0x80000002;
	/**
	 * Read as pairs by index. A device matches only if its vendor ID is in this table and its
	 * product ID equals the entry at the same index.
	 */
	private final static int[] DEVICE_VID = {0x1F4D, 0x187F, 0x1D19}; // 8013,6271,7449
	private final static int[] DEVICE_PID = {0xA230, 0x600, 0x110D}; // 41520, 1536, 4365

	/**
	 * Serializes every outgoing control message. sendSyncCtrlMsg keeps this lock while it waits
	 * for the response, so a second sender on another thread blocks for up to the whole timeout.
	 */
	private Object cmdSync = new Object();
	private Context mContext = null;
	private UsbDeviceConnection mConnection = null;
	private UsbDevice mDevice = null;
	private UsbInterface mInterface = null;
	private UsbEndpoint mEP_IN = null;
	private UsbEndpoint mEP_OUT = null;
	/**
	 * When set, each data buffer the dump thread delivers also has its payload copied into this
	 * writer.
	 */
	private BufferWriter fileDumper = null;
	/**
	 * True from just before openDevice until Init either finishes or fails. While it is set,
	 * CheckDevice skips the device scan.
	 */
	private boolean mInitializing = false;
	/**
	 * Set when the manager already grants permission, or when the permission broadcast reports it
	 * granted. DeInit clears it.
	 */
	private boolean mIsValidDevice = false;
	private boolean m_Attached = false;

	/**
	 * Example: 0x01020304 becomes {0x01, 0x02, 0x03, 0x04}.
	 */
	static byte[] s32ToBytesBE(int value) {
		byte[] b = new byte[4];
		b[0] = (byte)((value >> 24) & 0xff);
		b[1] = (byte)((value >> 16) & 0xff);
		b[2] = (byte)((value >> 8) & 0xff);
		b[3] = (byte)(value & 0xff);
		return b;
	}

	/**
	 * Example: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}, the byte order used on the wire for
	 * every serial field.
	 */
	static byte[] s32ToBytesLE(int value) {
		byte[] b = new byte[4];
		b[3] = (byte)((value >> 24) & 0xff);
		b[2] = (byte)((value >> 16) & 0xff);
		b[1] = (byte)((value >> 8) & 0xff);
		b[0] = (byte)(value & 0xff);
		return b;
	}

	static byte[] s16ToBytesLE(short value) {
		byte[] b = new byte[2];
		b[1] = (byte)((value >> 8) & 0xff);
		b[0] = (byte)(value & 0xff);
		return b;
	}

	static byte[] s8ToBytesLE(byte value) {
		byte[] b = new byte[1];
		b[0] = (byte)(value & 0xff);
		return b;
	}

	/**
	 * pos counts 32-bit words, not bytes. Reading past the end gives 0 instead of an exception.
	 * For a 10-byte array, pos 1 reads bytes 4 to 7, while pos 2 would need 12 bytes and so
	 * returns 0.
	 */
	static int getInteger(byte[] b, int pos) {
		return ((pos + 1) * 4 > b.length ? 0 : bytesToS32LE(b, (pos * 4)));
	}

	/**
	 * The top byte lands in the sign bit, so {0x01, 0, 0, 0x80} gives 0x80000001, which is
	 * negative.
	 */
	static int bytesToS32LE(byte[] b, int index) {
		return (b[index + 3] & 0xff) << 24 | (b[index + 2] & 0xff) << 16 |
			(b[index + 1] & 0xff) << 8 | (b[index] & 0xff);
	}

	/**
	 * Gives an unsigned value from 0 to 65535. For example {0x08, 0x03} gives 0x0308, which is
	 * 776, the tune request type.
	 */
	static int bytesToS16LE(byte[] b, int index) {
		return (b[index + 1] & 0xff) << 8 | (b[index] & 0xff);
	}

	static int bytesToS8LE(byte[] b, int index) {
		return b[index] & 0xff;
	}

	static int bytesToS32BE(byte[] b, int index) {
		// in Big Endian format
		return ((b[index] & 0xff) << 24) | ((b[index + 1] & 0xff) << 16) |
			((b[index + 2] & 0xff) << 8) | (b[index + 3] & 0xff);
	}

	/**
	 * With isSerial, byteSize picks a 1-, 2- or 4-byte little-endian tail and must be one of those
	 * three. Without isSerial, the tail is always 4 bytes big-endian and byteSize is ignored. A
	 * null src returns the tail itself; otherwise a new array of src followed by the tail is
	 * built.
	 */
	static byte[] integerAppendBytes(byte[] src, int value, int byteSize, boolean isSerial) {
		byte[] tail = null;

		if (isSerial)
		{
			switch (byteSize)
			{
			case 1:
				tail = s8ToBytesLE((byte)value);
				break;
			case 2:
				tail = s16ToBytesLE((short)value);
				break;
			case 4:
				tail = s32ToBytesLE(value);
				break;
			}
		}
		else
		{
			tail = s32ToBytesBE(value);
		}

		byte[] ret = tail;
		if (src != null)
		{
			ret = new byte[src.length + tail.length];

			System.arraycopy(src, 0, ret, 0, src.length);
			System.arraycopy(tail, 0, ret, src.length, tail.length);
		}

		return ret;
	}

	static byte[] s32AppendBytes(byte[] src, int value, boolean isSerial) {
		return integerAppendBytes(src, value, 4, isSerial);
	}

	/**
	 * Header layout: 2-byte type, 1-byte source id 0, 1-byte destination HIF_TASK, 2-byte total
	 * length, 2-byte flags 0, then the content. A tune request with 16 content bytes starts 08 03
	 * 00 0B 18 00 00 00.
	 */
	static byte[] makeCtrlMsg(int msgType, byte[] content) {
		int totalSize = (content == null ? 0: content.length);

		byte[] msg = integerAppendBytes(null, msgType, 2, true);
		msg = integerAppendBytes(msg, 0, 1, true); // msg_srcId
		msg = integerAppendBytes(msg, HIF_TASK, 1, true); // msg_dstId
		// The length field counts the 8 header bytes as well as the content. For example, 16
		// content bytes give 24.
		totalSize += MSG_HEADER_SIZE;
		msg = integerAppendBytes(msg, totalSize, 2, true); // msg_length
		msg = integerAppendBytes(msg, 0, 2, true); // msgFlag
		if (content != null)
		{
			byte[] temp = new byte[msg.length + content.length];

			System.arraycopy(msg, 0, temp, 0, msg.length);
			System.arraycopy(content, 0, temp, msg.length, content.length);
			msg = temp;
		}
		return msg;
	}

	/**
	 * Returns null when src holds nothing beyond the 8-byte header.
	 */
	static byte[] getCtrlMsgData(byte[] src) {
		byte[] data = null;

		if (src.length <= MSG_HEADER_SIZE)
			return data;

		data = new byte[src.length - MSG_HEADER_SIZE];
		System.arraycopy(src, MSG_HEADER_SIZE, data, 0, data.length);

		return data;
	}

	/**
	 * Writes the whole framed message in one bulk transfer with a 500 ms timeout. The result is
	 * the byte count on success. A short or failed write broadcasts ERROR_CODE_BULKTRANSFER_ERROR
	 * and returns -1. mConnection must already be open.
	 */
	private int sendCtrlMsg(int msgType, byte[] content) {
		synchronized (cmdSync) {
			byte[] msg = makeCtrlMsg(msgType, content);
			int nRet = 0;
			long tick;

			printMsg(msg);

			tick = System.currentTimeMillis();
			nRet = mConnection.bulkTransfer(mEP_OUT, msg, msg.length, 500);
			tick = System.currentTimeMillis() - tick;

			if (nRet != msg.length) {
				SendBroadcast_TunerError(msgType, ERROR_CODE_BULKTRANSFER_ERROR);
				Log.e(TAG, "bulkTransfer return err: " + nRet + ", takes " + tick + " ms");
				return -1;
			}
			return nRet;
		}
	}

	/**
	 * Returns 0 without sending anything when msgType + 1 has no monitor. Returns -1 on a send
	 * failure or a timeout, and the byte count otherwise. The event lock is taken before sending,
	 * so the dump thread cannot call notifyMsg until wait() has released it, and a fast reply is
	 * not lost.
	 */
	private int sendSyncCtrlMsg(int msgType, byte[] content, int nTimeout) {
		synchronized (cmdSync) {
			int nRet = 0;

			// the response type follows the request type
			Object event = m_ResMap.get(msgType + 1);
			if (event != null) {
				synchronized (event) {
					try {
						nRet = sendCtrlMsg(msgType, content);
						if (nRet > 0) {
							long tick = System.currentTimeMillis();
							// Object.wait does not say whether it was notified, so a timeout is
							// detected from elapsed time. A wait that lasts nTimeout milliseconds
							// or longer counts as a failure.
							event.wait(nTimeout);
							tick = System.currentTimeMillis() - tick;
							if (tick >= nTimeout) {
								SendBroadcast_TunerError(msgType, ERROR_CODE_SENDCTRLMSG_TIMEOUT);
								Log.e(TAG, "sendSyncCtrlMsg(" + msgType + ") timeout!!!");
								nRet = -1;
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return nRet;
		}
	}

	/**
	 * Logs the header fields of an outgoing message. Firmware download blocks are skipped, so a
	 * download does not log every record.
	 */
	private void printMsg(byte[] content) {
		SmsMsgContainer msg = null;

		if (content.length < MSG_HEADER_SIZE)
			return;

		msg = new SmsMsgContainer(content);
		switch (msg.msgType) {
		case MSG_SMS_DATA_DOWNLOAD_REQ:
		case MSG_SMS_DATA_DOWNLOAD_RES:
			return;
		}
		Log.i(TAG, "***Start New SMS Message***");
		Log.i(TAG, "Msg Type: " + msg.msgType);
		Log.i(TAG, "Msg SrcId: " + msg.msgSrcId);
		Log.i(TAG, "Msg DstId: " + msg.msgDstId);
		Log.i(TAG, "Msg Length: " + msg.msgLength);
		Log.i(TAG, "Msg Flag: " + msg.msgFlag);
		Log.i(TAG, "***End SMS Message***");
	}

	public boolean isInitializing() {
		return mInitializing;
	}

	public boolean isValidDevice() {
		return mIsValidDevice;
	}

	public boolean IsAttached() {
		return m_Attached;
	}

	// ---------------------------------------------------
	// Start of public interface
	// ---------------------------------------------------
	private static Bridge m_Instance = new Bridge();

	public static Bridge getBridge() {
		return m_Instance;
	}

	/**
	 * Buffers, requests and response monitors are all created once here and reused across every
	 * Init and DeInit cycle.
	 */
	private Bridge() {
		System.loadLibrary("CiUSBTuner");

		m_DataBuffer = new ByteBuffer[BUFFER_COUNT];
		for (int i = 0; i < m_DataBuffer.length; i++) {
			m_DataBuffer[i] = ByteBuffer.allocateDirect(BUFFER_SIZE);
		}

		m_request = new UsbRequest[BUFFER_COUNT];
		for (int i = 0; i < m_request.length; i++) {
			m_request[i] = new UsbRequest();
		}

		m_ResMap = new HashMap<Integer, Object> ();
		for (int i = 0; i < SMS_SYNC_RESPONSE_MAP.length; i++) {
			m_ResMap.put(SMS_SYNC_RESPONSE_MAP[i], new Object());
		}
	}

	/**
	 * Needs both an attached device and a known tuner type. DeInit clears both, and Tune,
	 * StartTSData, StopTSData and SetPIDFilter return early when either is missing.
	 */
	private boolean checkInit()
	{
		if (!IsAttached() || m_TunerType == TUNER_TYPE_ERROR)
		{
			Log.e(TAG, "Device not initialized!");
			return false;
		}
		return true;
	}

	/**
	 * Example: vendor 0x187F with product 0x600 stops at index 1 and gives TUNER_TYPE_FULLSEG.
	 * Vendor 0x187F with product 0xA230 gives TUNER_TYPE_ERROR, because only the product at the
	 * same index is accepted.
	 */
	private int CheckDeviceID(int vid, int pid) {
		int deviceType = TUNER_TYPE_ERROR;
		int i = 0;

		while (i < DEVICE_VID.length) {
			if (vid == DEVICE_VID[i])
				break;
			i++;
		}
		if (i < DEVICE_VID.length) {
			deviceType = (pid == DEVICE_PID[i]) ? TUNER_TYPE_FULLSEG : TUNER_TYPE_ERROR;
			Log.i(TAG, "vid: " + vid + " pid:" + pid);
		}
		return deviceType;
	}

	public void SetDetach()
	{
		Log.i(TAG, "SetDetach");
		DeInit();
		m_Attached = false;
	}

	/**
	 * Returns 32767 when there is no manager while Init is running, 0 while initializing or when a
	 * matching device is found, and TUNER_TYPE_ERROR otherwise. The scan stops at the first match.
	 * m_TunerType is overwritten for each device it checks, and mDevice and mIsValidDevice are
	 * only set, never cleared.
	 */
	public int CheckDevice(UsbManager manager) {
		int nRet = TUNER_TYPE_ERROR;

		if (manager == null && mInitializing) {
			nRet = 32767; // no manager while the tuner is initializing
		} else if (mInitializing) {
			Log.i(TAG, "Tuner is initializing... type: " + m_TunerType);
			nRet = 0;
		} else if (manager != null) {
			do {
				HashMap<String, UsbDevice> devices = manager.getDeviceList();
				Iterator<UsbDevice> iterator = devices.values().iterator();

				while (iterator.hasNext()) {
					UsbDevice device = iterator.next();
					if (device != null) {
						m_TunerType = CheckDeviceID(device.getVendorId(),
							device.getProductId());
						if (m_TunerType != TUNER_TYPE_ERROR) {
							mDevice = device;
							if (manager.hasPermission(mDevice)) {
								mIsValidDevice = true;
							}
							nRet = 0;
							break;
						}
					}
				}
			} while (false);
		}
		return (nRet);
	}

	public int GetDeviceType() {
		return m_TunerType;
	}

	/**
	 * Steps: query the version, and unless the label contains ISDBT-NL download firmware, wait 500
	 * ms and query again. Then send INIT_DEVICE with the mode, then the full-params and
	 * 1seg-through-fullseg requests, each with the value 1. The first step that does not return a
	 * positive count ends the sequence with false.
	 */
	private boolean InitSmsTuner(int deviceMode) {
		int nRet = 0;

		do {
			nRet = sendSyncCtrlMsg(MSG_SMS_GET_VERSION_EX_REQ, null, DEFAULT_SYNC_REQUEST_TIMEOUT);
			if (nRet <= 0) {
				Log.i(TAG, "MSG_SMS_GET_VERSION_EX_REQ --- nRes: " + nRet);
				break;
			}
			// mVersion is read only after the version query succeeded, because the dump thread
			// stores it in onResponseMsg before it wakes this sender.
			Log.i(TAG, "MSG_SMS_GET_VERSION_EX_REQ (null) returns" + nRet +
				"mVersion.TextLabel: " + mVersion.TextLabel);
			// ISDBT-NL firmware needs no download
			if (mVersion.TextLabel.contains("ISDBT-NL")) {
				Log.i(TAG, String.format("mVersion.TextLabel is %s, ignore download fw.", mVersion.TextLabel));
			} else {
				if (!DownloadSmsFw()) {
					break;
				}
				try {
					// Gives the device 500 ms after the download trigger before the second version
					// query.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				nRet = sendSyncCtrlMsg(MSG_SMS_GET_VERSION_EX_REQ, null, DEFAULT_SYNC_REQUEST_TIMEOUT);
				if (nRet <= 0) {
					Log.i(TAG, "MSG_SMS_GET_VERSION_EX_REQ --- nRes: " + nRet);
					break;
				}
				Log.i(TAG, "MSG_SMS_GET_VERSION_EX_REQ (null) returns" + nRet);
			}

			byte[] content = s32AppendBytes(null, deviceMode, true);
			nRet = sendSyncCtrlMsg(MSG_SMS_INIT_DEVICE_REQ, content, DEFAULT_SYNC_REQUEST_TIMEOUT);
			if (nRet <= 0) {
				Log.i(TAG, "MSG_SMS_INIT_DEVICE_REQ --- nRes: " + nRet);
				break;
			}
			Log.i(TAG, "MSG_SMS_INIT_DEVICE_REQ (" + content + ") returns" + nRet);

			content = s32AppendBytes(null, 1, true);
			nRet = sendSyncCtrlMsg(MSG_SMS_ISDBT_ENABLE_FULL_PARAMS_SET_REQ, content, DEFAULT_SYNC_REQUEST_TIMEOUT);
			if (nRet <= 0) {
				Log.i(TAG, "MSG_SMS_ISDBT_ENABLE_FULL_PARAMS_SET_REQ --- nRes: " + nRet);
				break;
			}
			Log.i(TAG, "MSG_SMS_ISDBT_ENABLE_FULL_PARAMS_SET_REQ (" + content + ") returns" + nRet);

			content = s32AppendBytes(null, 1, true);
			nRet = sendSyncCtrlMsg(MSG_SMS_RECEIVE_1SEG_THROUGH_FULLSEG_REQ, content,
				DEFAULT_SYNC_REQUEST_TIMEOUT);
			if (nRet <= 0) {
				Log.i(TAG, "MSG_SMS_RECEIVE_1SEG_THROUGH_FULLSEG_REQ --- nRes: " + nRet);
				break;
			}
			Log.i(TAG, "MSG_SMS_RECEIVE_1SEG_THROUGH_FULLSEG_REQ (" + content + ") returns" +
				nRet);

			return true;
		} while (false);
		return false;
	}
	
	private int getRawID(Context context, String name){
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
	}

	/**
	 * Returns null when no raw resource has this name. The array is sized from available() and
	 * filled by a single read, and both byte counts are logged.
	 */
	private byte[] getFirmwareBin(Context context, String name){
		int id = getRawID(context, name);
		byte[] data = null;
		
		if (0 == id) return data;

		InputStream sourceFile = context.getResources().openRawResource(id);
		Log.i(TAG, "Open FW file: " + sourceFile.toString());
		try {
			int filesize = sourceFile.available();
			Log.i(TAG, "To Read FW file: " + filesize + " Bs");
			data = new byte[filesize];
			int readNum = sourceFile.read(data);
			Log.i(TAG, "Read FW file: " + readNum + " Bs");
			sourceFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Depends on mContext, which Init sets before it calls InitSmsTuner.
	 */
	private boolean DownloadSmsFw() {
		byte[] data = getFirmwareBin(mContext, "sms2230_isdbt");

		if (data != null) {
			SmsFirmwareSt firm = new SmsFirmwareSt(data);

			if (firm != null) {
				return firm.downloadToDevice();
			}
		}
		return false;
	}

	private boolean SmsAddPIDFilter(int m_PID) {
		return true;
	}

	private boolean SmsRemovePIDFilter(int m_PID) {
		return true;
	}

	private int[] SmsGetPIDList() {
		return null;
	}
	
	private void SmsRemoveAllPIDFilter() {
		int[] pidList = SmsGetPIDList();
		for (int i = 0; i < pidList.length; i++) {
			SmsRemovePIDFilter(pidList[i]);			
		}
	}

	/**
	 * Order matters: find the device, get permission, open it, claim the endpoints, bind the
	 * requests, start the dump thread, then run InitSmsTuner. Only after that is the signal thread
	 * started. Every failure leaves the method with false through the do/while(false) exits.
	 */
	public boolean Init(UsbManager manager, Context context, int quality, int broadcast) {
		boolean bSuccess = false;

		Log.i(TAG, "Android OS Ver: " + android.os.Build.VERSION.SDK_INT);
		Log.i(TAG, "Start Init Tuner");
		do {
			if (CheckDevice(manager) != 0) {
				break;
			}
			if (mDevice == null) {
				Log.i(TAG, "Can not find device");
				break;
			}
			if (!mIsValidDevice) {
				PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
					new Intent(ACTION_USB_PERMISSION), 0);
				IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
				context.registerReceiver(mUsbReceiver, filter);
				manager.requestPermission(mDevice, permissionIntent);
				bCheckPermission = false;
				// Polls every 100 ms until the receiver sets bCheckPermission, so the calling
				// thread blocks until the permission broadcast is delivered. The loop has no other
				// way out.
				while (!bCheckPermission) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				context.unregisterReceiver(mUsbReceiver);
			}
			if (!mIsValidDevice) {
				Log.i(TAG, "no permission");
				break;
			}

			// Set before openDevice so that a concurrent CheckDevice reports the tuner as
			// initializing. Each failure path below clears it again.
			mInitializing = true;
			mConnection = manager.openDevice(mDevice);
			if (mConnection == null) {
				Log.i(TAG, "Init Tuner failed!");
				mInitializing = false;
				break;
			}

			int i, j;
			// Scans every endpoint of every interface and claims any interface holding 0x81 or
			// 0x02. Passing true to claimInterface lets Android detach a kernel driver bound to
			// it.
			for (i = 0; i < mDevice.getInterfaceCount(); i++) {
				mInterface = mDevice.getInterface(i);
				for (j = 0; j < mInterface.getEndpointCount(); j++) {
					Log.i(TAG,
						"Interface[" + i + "] EP[" + j + "]" + ": " +
							mInterface.getEndpoint(j).getAddress() + "(" +
							mInterface.getEndpoint(j).getDirection() + ")");
					if (mInterface.getEndpoint(j).getAddress() == EP_IN) {
						mEP_IN = mInterface.getEndpoint(j);
						mConnection.claimInterface(mInterface, true);
						Log.i(TAG, "EP_IN BufferSize " + mEP_IN.getMaxPacketSize());
					}
					if (mInterface.getEndpoint(j).getAddress() == EP_OUT) {
						mEP_OUT = mInterface.getEndpoint(j);
						mConnection.claimInterface(mInterface, true);
						Log.i(TAG, "EP_OUT BufferSize " + mEP_OUT.getMaxPacketSize());
					}
				}
			}
			// Both bulk endpoints are required: OUT carries commands, and IN carries both
			// responses and transport data.
			if (mEP_IN == null || mEP_OUT == null) {
				mConnection.close();
				mInitializing = false;
				break;
			}

			NInitLibrary(this, m_DataBuffer);

			// Buffer i is attached as client data to request i. The dump thread maps each
			// completion back to its index through that buffer.
			for (i = 0; i < m_request.length; i++) {
				m_request[i].initialize(mConnection, mEP_IN);
				m_request[i].setClientData(m_DataBuffer[i]);
			}

			// mContext and m_Attached must be set here, before ClearPIDFilter and InitSmsTuner.
			// checkInit, the firmware lookup and the error broadcasts all depend on them.
			mContext = context;
			m_Attached = true;

			// clear all filter
			ClearPIDFilter();
			
			// The dump thread must already be running, because synchronous requests are only
			// answered when it reads the response from the IN endpoint.
			m_DumpThread = new TSDumpThread();
			m_DumpThread.start();

			if (InitSmsTuner(SMSHOSTLIB_DEVMD_ISDBT) == false) {
				// DeInit here reaches unregisterReceiver before the background receiver has been
				// registered. The catch there handles that case.
				DeInit();
				mInitializing = false;
				break;
			}

			mSignalProc = new SignalThread();
			mSignalProc.start();

			mInitializing = false;
			bSuccess = true;

			// After a successful Init, the background broadcast makes the receiver retune to 0.
			context.registerReceiver(mUsbReceiver, new IntentFilter(BROADACTION_ENTERBACKGROUND));

			Log.i(TAG, "Init Tuner OK!");

		} while (false);
		return bSuccess;
	}

	/**
	 * The threads are stopped even when checkInit fails, so a half-finished Init is still cleaned
	 * up. The dump thread is told to exit before its requests and the connection are closed. The
	 * result is true only when the device was initialized.
	 */
	public boolean DeInit() {
		Log.i(TAG, "DeInit");
		
		boolean bSuccess = false;
		// When initialized, this sends a tune to frequency 0 and can block for up to
		// TUNE_WAIT_MILISECONDS waiting for an indication.
		Tune(0, 0, 0);
		Log.i(TAG, "after call Tune(0,0,0)");		

		if (mSignalProc != null)
			mSignalProc.stopSignal();
		if (m_DumpThread != null) {
			m_DumpThread.ExitDump();
			m_DumpThread = null;
			Log.i(TAG, "after call m_DumpThread.ExitDump()");
		}
		if (mSignalProc != null) {
			mSignalProc.exitSignal();			
			mSignalProc = null;			
			Log.i(TAG, "after call mSignalProc.exitSignal()");
		}
		do {
			if (!checkInit()) {
				break;
			}

			// Each request is cancelled before it is closed. Its client data is cleared, so
			// getBufferIndex returns -1 for anything that still completes.
			for (int i = 0; i < m_request.length; i++) {
				m_request[i].cancel();
				m_request[i].setClientData(null);
				m_request[i].close();
			}

			if (mConnection != null) {
				mConnection.close();
				
			}
			Log.i(TAG, "after call mConnection.close()");

			mEP_IN = null;
			mEP_OUT = null;
			mInterface = null;
			mConnection = null;

			try {
				mContext.unregisterReceiver(mUsbReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace(); // not registered: Init failed before it registered
			}

			NDeInitLibrary();
			mIsValidDevice = false;
			m_Attached = false;
			m_TunerType = TUNER_TYPE_ERROR;
			
			bSuccess = true;

		} while (false);

		return bSuccess;
	}

	private final static int TUNE_WAIT_MILISECONDS = 3000;
	private Object mTuneWait = new Object();
	private boolean mLockState = false;

	/**
	 * The frequency is multiplied by 1000 before sending, so values above 2,147,483 overflow int.
	 * The content is four little-endian words: scaled frequency, bandwidth code, crystal
	 * frequency, 0. The method returns the lock state reported by an indication, or false after 3
	 * seconds without one.
	 */
	public boolean Tune(int frequency, int bandwidth, int plp) {
		boolean bSuccess = false;

		do {
			if (!checkInit()) {
				break;
			}

			// Cleared first, so a wait that times out returns false instead of the previous lock
			// state.
			mLockState = false;
			Log.i(TAG, "Tune: " + frequency + "@" + bandwidth);

			byte[] content = s32AppendBytes(null, frequency * 1000, true);
			if (m_TunerType == TUNER_TYPE_ONESEG) {
				content = s32AppendBytes(content, BW_ISDBT_1SEG, true);
			} else {
				content = s32AppendBytes(content, BW_ISDBT_13SEG, true);
			}

			content = s32AppendBytes(content, CYSTAL_FREQ, true);
			content = s32AppendBytes(content, 0, true);
			// The request is sent while mTuneWait is held, so onResponseMsg cannot notify before
			// this thread is waiting.
			synchronized (mTuneWait) {
				try {
					int nRet = sendCtrlMsg(MSG_SMS_ISDBT_TUNE_REQ, content);
					Log.i(TAG, "MSG_SMS_ISDBT_TUNE_REQ (" + content + ") returns" + nRet);
					// woken by the signal detected / no signal indication
					mTuneWait.wait(TUNE_WAIT_MILISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			bSuccess = mLockState;
		} while (false);

		return bSuccess;
	}

	public long GetT2PlpNumbers(int[] pidList) {
		return 0;
	}

	/**
	 * Reports the value last written by Tune or by a signal or no-signal indication.
	 */
	public boolean CheckLock() {
		return mLockState;
	}

	/**
	 * 16 KB per buffer. This is the size each request queues and the largest length getDataLength
	 * accepts.
	 */
	private final static int BUFFER_SIZE = 1024 * 16;
	private final static String ACTION_USB_PERMISSION = "com.soldalio.USB_PERMISSION";
	private final static String BROADACTION_ENTERBACKGROUND = "com.soldalio.enterbackground";
	/**
	 * Runs on the thread that delivers broadcasts. A permission result always sets
	 * bCheckPermission, which releases the polling loop in Init, and sets mIsValidDevice only when
	 * permission is granted.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						mIsValidDevice = true;
					}
					bCheckPermission = true;
				}
			}
			if(BROADACTION_ENTERBACKGROUND.equals(action)){
				Log.i(TAG, "enter background --- tune 0");
				Tune(0, 0, 0);
			}
		}
	};

	private boolean bCheckPermission = false;
	/**
	 * Both lists are synchronized, because the dump thread and the ReadData caller run on
	 * different threads.
	 */
	private List<ByteBuffer> m_EmptyList = Collections.synchronizedList(new LinkedList<ByteBuffer>());
	private List<ByteBuffer> m_ReadyList = Collections.synchronizedList(new LinkedList<ByteBuffer>());
	/**
	 * The buffer last returned by ReadData. It stays reserved for the caller until the next
	 * ReadData call puts it back on m_EmptyList.
	 */
	private ByteBuffer m_InUseBuffer = null;

	private TSDumpThread m_DumpThread = null;
	private int nReadDataCount = 0;
	private long lReadTick = System.currentTimeMillis();

	private int m_enablePidFilter = 1;
	private String mStrOEMId = "SMS2270 Fullseg";
	private int mReadSize = BUFFER_SIZE;

	private SignalThread mSignalProc = null;

	/**
	 * Puts every pool buffer back on m_EmptyList. This also drops any buffer that was ready or in
	 * use at the time.
	 */
	private void ResetBufferState() {
		m_EmptyList.clear();
		m_ReadyList.clear();
		m_InUseBuffer = null;
		for (int i = 0; i < m_DataBuffer.length; i++) {
			m_EmptyList.add(m_DataBuffer[i]);
		}
	}

	/**
	 * On API 21 and above, the buffer carries 4 bytes before the message, so the type is read at
	 * offset 4 and those bytes are stripped before parsing. Otherwise the type is read at offset
	 * 0. The value read into dstId is the header's type field: 607 or 0 means data and gives null.
	 * For example, 669 gives a version response.
	 */
	private SmsMsgContainer IsResponse(byte[] content) {
		do {
			int dstId;

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				dstId = bytesToS16LE(content, 4);
			} else {
				dstId = bytesToS16LE(content, 0);
			}
			if (dstId == SMS_DATA_QUICK_HEADER || dstId == 0) {
				break;
			}

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				byte[] msgBytes = new byte[content.length - 4];
				System.arraycopy(content, 4, msgBytes, 0, msgBytes.length);
				content = msgBytes;
			}

			// The whole 16 KB backing array is passed in. SmsMsgContainer limits the payload to
			// the header's length field.
			return new SmsMsgContainer(content);
		} while (false);

		return null;
	}

	/**
	 * Wakes one thread waiting on the monitor for this type. If nobody is waiting, the notify has
	 * no effect.
	 */
	private boolean notifyMsg(int msgType) {
		Object event = m_ResMap.get(msgType);

		if (event != null) {
			synchronized (event) {
				event.notify();
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs on the dump thread. Parsed results are stored before notifyMsg, so a woken sender
	 * already sees mVersion, mPidList or the copied statistics. Every type, including the
	 * indications and types with no case, reaches notifyMsg, except the two indications, which
	 * return early.
	 */
	private void onResponseMsg(SmsMsgContainer msg) {
		boolean bNeedAwake = false;

		switch (msg.msgType) {
		case MSG_SMS_SIGNAL_DETECTED_IND:
			synchronized (mTuneWait) {
				mLockState = true;
				mTuneWait.notify();
			}
			return;
		case MSG_SMS_NO_SIGNAL_IND:
			synchronized (mTuneWait) {
				mLockState = false;
				mTuneWait.notify();
			}
			return;
		case MSG_SMS_GET_VERSION_EX_RES:
			mVersion = new SmsVersionSt(msg.msgData);
			Log.i(TAG, "MSG_SMS_GET_VERSION_EX_RES: " + mVersion.TextLabel);
			Log.i(TAG, "ChipModel: " + mVersion.ChipModel);
			Log.i(TAG, "FwVer: " + mVersion.FwVer.toVerString());
			Log.i(TAG, "RomVer: " + mVersion.RomVer.toVerString());
			Log.i(TAG, "RFVer: " + mVersion.RFVer.toVerString());
			bNeedAwake = true;
			break;
		// The statistics block is copied into the signal thread's buffer before the wake, and that
		// thread parses it once sendSyncCtrlMsg returns.
		case MSG_SMS_GET_STATISTICS_EX_RES:
			if (mSignalProc != null && mSignalProc.signal != null) {
				mSignalProc.saveSignalBuf(msg.msgData);
			}
			bNeedAwake = true;
			break;
		case MSG_SMS_GET_PID_FILTER_LIST_RES:
			mPidList = new SmsPidFilterSt(msg.msgData);
			Log.i(TAG, "MSG_SMS_GET_PID_FILTER_LIST_RES" +
				" -- Pid Number: " + mPidList.Number);
			for (int i = 0; i < mPidList.Number; i++) {
				Log.i(TAG, "PID[" + i + "]: " + mPidList.getPidList()[i]);
			}
			bNeedAwake = true;
			break;
		case MSG_SMS_RECEIVE_1SEG_THROUGH_FULLSEG_RES:
		case MSG_SMS_ISDBT_ENABLE_FULL_PARAMS_SET_RES:
		case MSG_SMS_ADD_PID_FILTER_RES:
		case MSG_SMS_REMOVE_PID_FILTER_RES:
		case MSG_SMS_DATA_DOWNLOAD_RES:
		case MSG_SMS_SWDOWNLOAD_TRIGGER_RES:
		case MSG_SMS_INIT_DEVICE_RES:
			bNeedAwake = true;
		default:
		}
		// wake up a sender waiting in sendSyncCtrlMsg
		bNeedAwake |= notifyMsg(msg.msgType);
	}

	/**
	 * Owns every queued UsbRequest once Init has started it. m_fStopDump ends the queueing loops,
	 * m_fExitDumpThread ends the thread, and m_fDropFrame recycles data buffers instead of
	 * delivering them. Device messages are still handled while frames are dropped.
	 */
	class TSDumpThread extends Thread {
		private boolean m_fExitDumpThread = false;
		private boolean m_fStopDump = false;
		private Object m_ThreadExitSync = new Object();
		private boolean m_fDropFrame = false;

		/**
		 * Data buffers go to m_ReadyList again from the next completion on.
		 */
		public void StartDump() {
			synchronized (m_ThreadExitSync) {
				m_fDropFrame = false;
			}
		}

		/**
		 * Sets both flags and waits up to 5 seconds for run() to notify on exit. If run() has
		 * already finished, no notify arrives and the call returns after the full 5 seconds.
		 */
		public void ExitDump() {
			synchronized (m_ThreadExitSync) {
				StopDump();
				
				m_fStopDump = true;
				m_fExitDumpThread = true;
				
				try {
					m_ThreadExitSync.wait(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	
		public void StopDump() {
			
			synchronized (m_ThreadExitSync) {
				m_fDropFrame = true;
			}
		
		}

		/**
		 * Compares by identity. Returns -1 for a null or foreign buffer, such as client data
		 * cleared by DeInit.
		 */
		private int getBufferIndex(ByteBuffer buf) {
			int i;
			for (i = 0; i < m_DataBuffer.length; i++) {
				if (buf == m_DataBuffer[i]) {
					break;
				}
			}
			if (i == m_DataBuffer.length) {
				i = -1; // not found
			}
			return i;
		}

		/**
		 * Each pass first drains completions for requests still outstanding, then resets the pool.
		 * It then repeatedly queues every empty buffer on its paired request and handles exactly
		 * one completion before queueing again. With nothing outstanding it sleeps 1 ms. Without a
		 * ReadData caller, all 200 buffers end up on m_ReadyList and queueing stops.
		 */
		public void run() {
			try {
				int nRequest = 0;

				while (!m_fExitDumpThread) {
					// Drain
					while (!m_fStopDump && nRequest != 0) {
						// Drained completions are only counted and not processed, because
						// ResetBufferState runs next anyway.
						UsbRequest rs = mConnection.requestWait();
						if (rs != null) {
							ByteBuffer bufRs = (ByteBuffer)rs.getClientData();
							if (getBufferIndex(bufRs) != -1) {
								nRequest--;
							}
						}
					}
					// Drain done
					ResetBufferState();
					
					while (!m_fStopDump) {
						// attach request queue
						while (!m_fStopDump && m_EmptyList.size() != 0) {
							ByteBuffer buf = m_EmptyList.remove(0);
							if (buf == null)
								break;
							int index = getBufferIndex(buf);

							if (index != -1) {
								m_request[index].queue(buf, BUFFER_SIZE);
								nRequest++;
							}
						}
						// handle result
						if (nRequest != 0) {
							// USB transfer
							while (!m_fStopDump) {
								UsbRequest rs = mConnection.requestWait();
								int index;

								// A null result from requestWait is skipped and the wait repeated.
								if (rs == null) {
									continue;
								}
								ByteBuffer bufRs = (ByteBuffer)rs.getClientData();
								index = getBufferIndex(bufRs);
								if (index == -1) {
									continue;
								}
								nRequest--;
								// This buffer goes on no list. The next ResetBufferState puts it
								// back in the pool.
								if (m_fStopDump) // drop packet
									break;
								SmsMsgContainer msg = IsResponse(bufRs.array());
								if (msg != null) {
									onResponseMsg(msg);
									// Response buffers go straight back to the pool, because the
									// parsed container holds a copy of their payload.
									m_EmptyList.add(bufRs);
								} else if (m_fDropFrame) {
									m_EmptyList.add(bufRs);
								} else {
									m_ReadyList.add(bufRs);
									if (fileDumper != null) {
										fileDumper.writeMsg(bufRs.array());
									}
								}
								break;
							} // end while
						} else {
							Thread.sleep(1);
						}
					} // end while
				} // end while
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Wakes ExitDump, which waits on the same object.
			synchronized (m_ThreadExitSync) {
				m_ThreadExitSync.notify();
			}
			Log.i(TAG, "TSDumpThread exit===>");
		}
	}

	/**
	 * Requires an initialized device and a lock from the last Tune. It resumes frame delivery and
	 * statistics polling.
	 */
	public boolean StartTSData() {
		boolean bSuccess = false;
		
		Log.i(TAG, "StartTSData");

		do {
			if (!checkInit()) {
				break;
			}
			if (!CheckLock()) {
				Log.i(TAG, "Not locked");
				break;
			}

			if (m_DumpThread != null) {
				m_DumpThread.StartDump();
			}
			if (mSignalProc != null) {
				mSignalProc.startSignal();
			}
			bSuccess = true;
		} while (false);
		return bSuccess;
	}

	/**
	 * Frame dropping starts even when the device is not initialized. Clearing the PID filter and
	 * pausing statistics happen only when it is initialized, and that path is the only one
	 * returning true.
	 */
	public boolean StopTSData() {
		do {
			Log.i(TAG, "StopTSData");
			
			if (m_DumpThread != null) {
				m_DumpThread.StopDump();
			}

			if (!checkInit()) {
				break;
			}

			ClearPIDFilter();

			if (mSignalProc != null) {
				mSignalProc.stopSignal();
			}

			return true;
		} while (false);

		return false;
	}

	/**
	 * Reads the 16-bit length field of the header, at offset 8 on API 21 and above because of the
	 * 4-byte prefix, and at offset 4 otherwise. A value above 16384 gives 0.
	 */
	private int getDataLength(ByteBuffer buffer) {
		byte[] content = buffer.array();
		int  length = 0;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			length = bytesToS16LE(content, 8);
		} else {
			length = bytesToS16LE(content, 4);
		}

		return (length > BUFFER_SIZE ? 0 : length);
	}

	/**
	 * Each call first returns the previous buffer to the pool, then hands out the oldest ready
	 * buffer as (length << 8) | index, or -1 when none is ready. For example, length 4096 in
	 * buffer 5 gives 1048581. The caller reads m_DataBuffer[index], which is valid only until the
	 * next call.
	 */
	public int ReadData() {
		if (m_InUseBuffer != null)
		{
			for (int i = 0; i < m_DataBuffer.length; i++) {
				if (m_InUseBuffer == m_DataBuffer[i]) {
					m_EmptyList.add(m_InUseBuffer);
					m_InUseBuffer = null;
				}
			}
			if (m_InUseBuffer != null) {
				m_InUseBuffer = null;
				return -1;
			}
		}
		if (m_ReadyList.size() != 0) {
			m_InUseBuffer = m_ReadyList.remove(0);
			for (int i = 0; i < m_DataBuffer.length; i++) {
				if (m_InUseBuffer == m_DataBuffer[i]) {
					int len = getDataLength(m_InUseBuffer);

					// Running total of bytes handed out through ReadData.
					this.nReadDataCount += len;
					// data length in the upper bits, buffer index in the low byte
					return (len << 8) | i;
				}
			}
		}
		return -1;
	}

	public int GetSnr() {
		if (mSignalProc != null && mSignalProc.signal != null) {
			int nRet = 0;

			// The signal thread holds this lock during a statistics request, so a getter can block
			// for up to DEFAULT_SYNC_REQUEST_TIMEOUT.
			synchronized (mSignalProc.signal) {
				nRet = mSignalProc.signal.snr;
			}
			return nRet;
		}
		return -1;
	}

	public int GetBer() {
		if (mSignalProc != null && mSignalProc.signal != null) {
			int nRet = 0;

			synchronized (mSignalProc.signal) {
				// The raw BER is divided by 1000. For example, 25000 becomes 25.
				nRet = mSignalProc.signal.ber / 1000;
			}
			return nRet;
		}
		return -1;
	}

	private boolean GetBerErr() {
		// Anything above 20 in the scaled units of GetBer counts as high.
		return (GetBer() > 20);
	}

	public int GetStrength() {
		if (mSignalProc != null && mSignalProc.signal != null) {
			int nRet = 0;

			synchronized (mSignalProc.signal) {
				nRet = mSignalProc.signal.strength;
			}
			return nRet;
		}
		return -1;
	}

	/**
	 * A positive strength loses 20 when BER is high and is floored at 0. For example, strength 60
	 * with raw BER 25000 gives 40, and strength 20 gives 0. Zero and -1 are returned unchanged.
	 */
	public int GetSignalQuality() {
		int nRet = GetStrength();

		if (nRet > 0) {
			GetSnr();
			if (GetBerErr()) {
				nRet -= 20;
			}
			if (nRet < 0) {
				nRet = 0;
			}
		}
		return nRet;
	}

	/**
	 * First adds every requested PID that is not installed, then removes every installed PID that
	 * was not requested. Negative entries are never matched against the installed list, so they
	 * always reach the add call. The result is that of the last add or remove call, or false when
	 * none was made.
	 */
	public boolean SetPIDFilter(int[] pidList) {
		boolean nRet = false;
		if (!checkInit()) {
			return nRet;
		}
		final int[] originalList = pidList;
		final int[] installedList = SmsGetPIDList();
		int i;

		for (i = 0; i < originalList.length; i++) {
			int j;
			boolean bFound = false;
			if (originalList[i] >= 0 && installedList != null) {
				for (j = 0; j < installedList.length; j++) {
					if (originalList[i] == installedList[j]) {
						bFound = true;
						break;
					}
				}
			}
			if (!bFound) {
				nRet = SmsAddPIDFilter(originalList[i]);
			}
		}
		pidList = SmsGetPIDList();
		if (pidList != null) {
			for (i = 0; i < pidList.length; i++) {
				boolean bFound = false;
				for (int j = 0; j < originalList.length; j++) {
					if (pidList[i] == originalList[j]) {
						bFound = true;
						break;
					}
				}
				if (!bFound) {
					nRet = SmsRemovePIDFilter(pidList[i]);
				}
			}
		}
		return nRet;
	}

	public int SetEnablePidFilter(int enable) {
		m_enablePidFilter = enable;
		return m_enablePidFilter;
	}

	/**
	 * A list holding only -1 matches no installed PID, so the second pass of SetPIDFilter removes
	 * every installed PID.
	 */
	private boolean ClearPIDFilter() {
		int[] newList = new int[] {
			-1
		};
		return SetPIDFilter(newList);
	}

	public String GetDriverVersion() {
		return null;
	}

	private void CheckOEMId(byte[] textLabel) {
	}

	// return oem id.
	public String getOEMId() {
		return mStrOEMId;
	}

	public String GetExtraData() {
		return "";
	}
	public int GetMaxBufferSize() {
		return BUFFER_SIZE;
	}
	/**
	 * A size above BUFFER_SIZE is rejected with -1. Any other value, including a negative one, is
	 * stored and returned.
	 */
	public int SetReadSize(int sizeValue) {
		if (sizeValue > BUFFER_SIZE)
			sizeValue = -1;
		else {
			Log.i(TAG, "Set Read Data Size: " + sizeValue);
			mReadSize = sizeValue;
		}
		return sizeValue;
	}

	public void PowerOn() {
	}

	public void PowerOff() {
	}

	/**
	 * Example: tune request 776 with ERROR_CODE_BULKTRANSFER_ERROR gives (0x0308 << 16) |
	 * 0x80000003 = 0x83080003 as the error_code extra. Nothing is sent before Init has set
	 * mContext.
	 */
	private void SendBroadcast_TunerError(int msgType, int error) {
		if (mContext != null) {
			Log.i(TAG, "((msgType << 16) | error): " + ((msgType << 16) | error));
			Intent intent = new Intent("com.soldalio.internalerror");
			intent.putExtra("error_code", (msgType << 16) | error);
			mContext.sendBroadcast(intent);
		}
	}

	// ------------------------------------------
	// Helper Class
	// ------------------------------------------
	final static int MSG_HEADER_SIZE = 8;
	private final static int MSG_HDR_FLAG_STATIC_MSG = 0x0001;

	/**
	 * Fields stay 0 and msgData stays null when the input is shorter than the header. msgData is
	 * also null when the length field is 8 or less. The payload ends at the smaller of the length
	 * field and the array length: 20000 in a 16384-byte array gives 16376 bytes.
	 */
	private class SmsMsgContainer {
		public int msgType = 0;
		public int msgSrcId = 0;
		public int msgDstId = 0;
		public int msgLength = 0;
		public int msgFlag = 0;
		public byte[] msgData;

		public SmsMsgContainer(byte[] msgBin) {
			if (msgBin.length < MSG_HEADER_SIZE)
				return;

			msgType = bytesToS16LE(msgBin, 0);
			msgSrcId = bytesToS8LE(msgBin, 2);
			msgDstId = bytesToS8LE(msgBin, 3);
			msgLength = bytesToS16LE(msgBin, 4);
			msgFlag = bytesToS16LE(msgBin, 6);
			if (msgLength > MSG_HEADER_SIZE) {
				int dataEnd = Math.min(msgLength, msgBin.length);
				msgData = new byte[dataEnd - MSG_HEADER_SIZE];
				System.arraycopy(msgBin, MSG_HEADER_SIZE, msgData, 0, msgData.length);
			}
		}
	}

	/**
	 * Collects payloads in memory (10 MB unless a non-zero length is given) and writes the file
	 * once, when the cache is exactly full. After that, every write returns -1, so the file holds
	 * only the first cacheSize bytes.
	 */
	public class BufferWriter {
		private File fileDump = null;
		private FileOutputStream fileWriter = null;
		private int cacheSize = 1024 * 1024 * 10;
		private byte[] cache = null;
		private int writePos = 0;

		BufferWriter(String fileName, int cacheLength) {
			fileDump = new File(fileName);
			Log.i(TAG, "Create file: " + fileName);
			if (0 != cacheLength)
				cacheSize = cacheLength;
			cache = new byte[cacheSize];
			Log.i(TAG, "Create cache: " + cacheSize);
		}

		/**
		 * If the cache was never written to the file, its filled part is written when the writer
		 * is finalized.
		 */
		protected void finalize() {
			if (fileWriter == null && writePos != 0) {
				byte[] cacheTail;

				cacheTail = new byte[writePos];
				System.arraycopy(cache, 0, cacheTail, 0, writePos);

				try {
					fileWriter = new FileOutputStream(fileDump);
					try {
						fileWriter.write(cacheTail);
						fileWriter.flush();
						fileWriter.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} // end try
			} // end if
		}

		/**
		 * A write that would overflow the cache is cut to the space left. Once the cache is full,
		 * size becomes 0 and the call returns -1. Each file write opens a new stream on the same
		 * file.
		 */
		int writeData(byte[] data, int size) {
			if (writePos + size > cacheSize) {
				size = cacheSize - writePos;
			}
			if (size == 0) {
				return -1;
			}
			System.arraycopy(data, 0, cache, writePos, size);
			Log.i(TAG, "Save Data: " + size);
			writePos += size;

			if (writePos == cacheSize) {
				try {
					fileWriter = new FileOutputStream(fileDump);
					try {
						Log.i(TAG, "Begin write file");
						fileWriter.write(cache);
						fileWriter.flush();
						fileWriter.close();
						Log.i(TAG, "End write file");
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} // end try
			}
			return size;
		}

		int writeMsg(byte[] msg) {
			SmsMsgContainer content = new SmsMsgContainer(msg);
			return writeData(content.msgData, content.msgData.length);
		}
		// end class
	}

	// --------------------------------
	// SMS Pid Filter Structure
	// --------------------------------
	public class SmsPidFilterSt {
		static final int HEADER_SIZE = 4;

		int Number = 0;
		int[] pidList = null;

		/**
		 * Layout: a 32-bit count, then that many 32-bit PIDs. Twelve bytes with a count of 2 give
		 * PIDs at offsets 4 and 8. If the count does not match the size, the structure stays
		 * empty.
		 */
		SmsPidFilterSt(byte[] msgData) {
			if (msgData.length < HEADER_SIZE)
				return;

			Number = bytesToS32LE(msgData, 0);
			if ((Number * 4) != (msgData.length - HEADER_SIZE)) {
				Number = 0;
				pidList = null;
				return;
			}

			pidList = new int[Number];
			for (int index = HEADER_SIZE, count = 0; index < msgData.length;
				 index += 4, count++) {
				pidList[count] = bytesToS32LE(msgData, index);
			}
		}

		public int[] getPidList() {
			return pidList;
		}
		// end class
	}

	private SmsPidFilterSt mPidList;

	// --------------------------------
	// SMS Firmware Structure
	// --------------------------------
	public class SmsFirmwareSt {
		int CheckSum = 0;
		int Length = 0;
		int StartAddress = 0;
		byte[] Payload = null;

		/**
		 * Layout: 32-bit checksum, length and start address, then the payload. The payload size
		 * comes from the array size, not from Length. If there are fewer than 8 bytes, or Length
		 * is not smaller than the array, Payload stays null.
		 */
		SmsFirmwareSt(byte[] msgData) {
			if (msgData.length < 8)
				return;
			int index = 0;

			CheckSum = bytesToS32LE(msgData, index);
			Log.i(TAG, "SmsFirmwareSt CheckSum: " + Integer.toHexString(CheckSum));
			index += 4;
			Length = bytesToS32LE(msgData, index);
			Log.i(TAG, "SmsFirmwareSt Length: " + Length);
			index += 4;
			if (Length >= msgData.length)
				return;

			StartAddress = bytesToS32LE(msgData, index);
			Log.i(TAG, "SmsFirmwareSt StartAddress: " + Integer.toHexString(StartAddress));
			index += 4;
			Payload = new byte[msgData.length - index];
			System.arraycopy(msgData, index, Payload, 0, Payload.length);
			Log.i(TAG, "SmsFirmwareSt Payload: " +
				Integer.toHexString(bytesToS32BE(Payload, 0)));
		}

		public byte[] getPayload() {
			return Payload;
		}
		
		/**
		 * Sends the payload in records of up to 232 bytes, each a 4-byte little-endian target
		 * address followed by up to 228 payload bytes, and waits for each reply. A 500-byte
		 * payload goes as 228, 228 and 44 bytes at offsets 0, 228 and 456. The trigger is sent
		 * only after the last record, as five little-endian words.
		 */
		public boolean downloadToDevice() {
			boolean bSuccess = false;
			
			do {
				if (Payload.length == 0) {
					break;
				}
				final int MAX_BLKSIZE = 232;
	
				int recordIndex = 0;
				// each record is a 4-byte address followed by payload bytes
				byte[] record = new byte[MAX_BLKSIZE];
				int address = StartAddress;
	
				while (recordIndex < Payload.length) {
					byte[] addressBytes = s32AppendBytes(null, address + recordIndex, true);
	
					// The last record is allocated at its exact size. When exactly 228 bytes
					// remain, the full-size record is reused.
					if (Payload.length - recordIndex <
						(MAX_BLKSIZE - addressBytes.length)) {
						record = new byte[Payload.length + addressBytes.length - recordIndex];
					}
	
					System.arraycopy(addressBytes, 0, record, 0, addressBytes.length);
					System.arraycopy(Payload, recordIndex, record, addressBytes.length,
						record.length - addressBytes.length);
	
					if (sendSyncCtrlMsg(MSG_SMS_DATA_DOWNLOAD_REQ, record,
							DEFAULT_SYNC_REQUEST_TIMEOUT) <= 0) {
						break;
					}
					
					recordIndex += record.length - addressBytes.length;
				}
				// The loop left early because a record failed, so the trigger is not sent.
				if (recordIndex < Payload.length) {
					break;
				}
				{
					byte[] fwVersionMsg = s32AppendBytes(null, StartAddress, true);
					fwVersionMsg = s32AppendBytes(fwVersionMsg, 6, true);
					fwVersionMsg = s32AppendBytes(fwVersionMsg, 1024, true);
					fwVersionMsg = s32AppendBytes(fwVersionMsg, 0, true);
					fwVersionMsg = s32AppendBytes(fwVersionMsg, 4, true);
	
					if (sendSyncCtrlMsg(MSG_SMS_SWDOWNLOAD_TRIGGER_REQ, fwVersionMsg,
							DEFAULT_SYNC_REQUEST_TIMEOUT) > 0) {
						bSuccess = true;
					}
				}
	
			} while (false);

			return bSuccess;
		}
		// end class
	}

	// -----------------------------------
	// SMS Version Structure
	// -----------------------------------
	public class SmsVersionIntSt {
		int Major = 0;
		int Minor = 0;
		int Patch = 0;
		int FieldPatch = 0;

		/**
		 * Reads four consecutive unsigned bytes. toVerString joins them as
		 * Major.Minor.Patch.FieldPatch.
		 */
		SmsVersionIntSt(byte[] msgData, int index) {
			Major = bytesToS8LE(msgData, index);
			index += 1;
			Minor = bytesToS8LE(msgData, index);
			index += 1;
			Patch = bytesToS8LE(msgData, index);
			index += 1;
			FieldPatch = bytesToS8LE(msgData, index);
		}

		public String toVerString() {
			return Major + "." + Minor + "." + Patch + "." + FieldPatch;
		}
	}

	public class SmsVersionSt {
		int ChipModel = 0;
		int Step = 0;
		int MetalFix = 0;
		int FirmwareId = 0;
		int SupportedProtocols = 0;
		SmsVersionIntSt FwVer = null;
		SmsVersionIntSt RomVer = null;
		String TextLabel = null;
		SmsVersionIntSt RFVer = null;
		int PkgVer = 0;
		int[] Reserved = new int[9];

		/**
		 * A block shorter than 92 bytes leaves every field at its default, with TextLabel null.
		 * Offsets: chip model at 0, four single bytes at 2 to 5, FwVer at 6, RomVer at 10, a
		 * 34-byte label at 14, RFVer at 48, PkgVer at 52.
		 */
		SmsVersionSt(byte[] msgData) {
			if (msgData.length < 92)
				return;

			int index = 0;

			ChipModel = bytesToS16LE(msgData, index);
			index += 2;
			Step = bytesToS8LE(msgData, index);
			index += 1;
			MetalFix = bytesToS8LE(msgData, index);
			index += 1;
			FirmwareId = bytesToS8LE(msgData, index);
			index += 1;
			SupportedProtocols = bytesToS8LE(msgData, index);
			index += 1;

			FwVer = new SmsVersionIntSt(msgData, index);
			index += 4;
			RomVer = new SmsVersionIntSt(msgData, index);
			index += 4;
			byte[] labelArray = new byte[34];
			System.arraycopy(msgData, index, labelArray, 0, labelArray.length);
			// Decoded with the platform default charset. Padding bytes stay in the string, which
			// does not affect the contains check in InitSmsTuner.
			TextLabel = new String(labelArray);
			index += 34;

			RFVer = new SmsVersionIntSt(msgData, index);
			index += 4;

			PkgVer = bytesToS32LE(msgData, index);					
		}
		// end class
	}

	/**
	 * Written by the dump thread in onResponseMsg and read by InitSmsTuner once its version query
	 * succeeds.
	 */
	private SmsVersionSt mVersion;

	class SignalQuality {
		int quality = 0;
		int snr = 0;
		int ber = 0;
		int strength = 0;

		SignalQuality(byte[] msg) {
			updateSignal(msg);
		}

		void resetSignal() {
			quality = 0;
			snr = 0;
			ber = 0;
			strength = 0;
		}

		// parses the statistics block as a sequence of 32-bit little-endian words
		void updateSignal(byte[] data) {
			if (data == null) {
				resetSignal();
				return;
			}

			Log.i(TAG, "updateSignal: " + data.length);

			// Word layout: 0 is skipped, 1 is the mode, 2 must not exceed the byte length, 3 to 5
			// are the lock words and modem state, 6 to 16 are SNR through berErrLayer. Three
			// unused words follow, then the layers start at word 20.
			int i = 0;
			i++; // skip size

			// Word 1 must be SMSHOSTLIB_DEVMD_ISDBT. Otherwise every value is reset.
			if (getInteger(data, i++) != SMSHOSTLIB_DEVMD_ISDBT) {
				resetSignal();
				return;
			}
			if (getInteger(data, i++) > data.length) {
				resetSignal();
				return;
			}
			final int isRfLocked = getInteger(data, i++);
			final int isDemodLocked = getInteger(data, i++);
			final int ModemState = getInteger(data, i++);

			Log.i(TAG, "IsRfLocked: " + isRfLocked +
				" IsDemodLocked: " + isDemodLocked);

			// Unless both RF and demodulator report lock, every value is reset to 0.
			if (isRfLocked == 0 || isDemodLocked == 0) {
				resetSignal();
				return;
			}

			final int snrDb = getInteger(data, i++);
			final int rssi = getInteger(data, i++);
			final int power = getInteger(data, i++);
			final int ModemStateEx = getInteger(data, i++);
			final int frequency = getInteger(data, i++);
			final int Bandwidth = getInteger(data, i++);
			final int IsISDB = getInteger(data, i++);
			final int ModemType = getInteger(data, i++);
			final int DavicModemMode = getInteger(data, i++);
			final int fic = getInteger(data, i++);
			final int berErrLayer = getInteger(data, i++);
			i += 3; // skip unused fields

			ber = 0;

			// three layer records of twelve words each
			for (int j = 0;
				 j < 3;
				 j++) {

				final int CodingSchemeDavic = getInteger(data, i++);

				final int InterleavingDepthUsed = getInteger(data, i++);

				final int layerBer = getInteger(data, i++);

				final int TotalTSPkts = getInteger(data, i++);

				final int Iber1 = getInteger(data, i++);

				final int Iber2 = getInteger(data, i++);

				final int IErrorTSPktsRS = getInteger(data, i++);

				final int IErrorTSPktsVb = getInteger(data, i++);

				final int IBitError = getInteger(data, i++);

				final int IBitCount = getInteger(data, i++);

				final int IPreLayerBitError = getInteger(data, i++);

				final int IPreLayerBitCount = getInteger(data, i++);

				ber = Math.max(layerBer, ber);
			}
			final int IberRSDI = getInteger(data, i++);

			final int IberRSDQ = getInteger(data, i++);

			final int Ips = getInteger(data, i++);

			final int Icpi = getInteger(data, i++);

			i += 4; // skip unused fields

			// Unlike getInteger, these copies throw if the block ends before byte 276. The first
			// copies bytes 256 to 263 (words 64 and 65), and the second copies bytes 272 to 275
			// (word 68).
			final byte[] transmissionTLB01Disp = new byte[2 * 4];
			System.arraycopy(data, i * 4, transmissionTLB01Disp, 0,
				transmissionTLB01Disp.length);
			i += 2;

			final int TransmissionModeDavic = getInteger(data, i++);

			final int TransmissionModeTLB01 = getInteger(data, i++);

			final byte[] TransmissionModeTLB02 = new byte[4];
			System.arraycopy(data, i * 4, TransmissionModeTLB02, 0,
				TransmissionModeTLB02.length);

			i++;

			snr = snrDb;
			quality = Ips;

			// Maps power to a strength step. For example, -50 is not above -47 but is above -59,
			// so it gives 60.
			if (power > -35) {
				strength = 100;
			} else if (power > -47) {
				strength = 80;
			} else if (power > -59) {
				strength = 60;
			} else if (power > -71) {
				strength = 40;
			} else if (power > -89) {
				strength = 20;
			} else {
				strength = 0;
			}

			Log.i(TAG, "Frequency: " + frequency);
			Log.i(TAG, "SNR: " + snr);
			Log.i(TAG, "BER: " + ber);
			Log.i(TAG, "RSSI: " + rssi);
			Log.i(TAG, "STR: " + strength);
			Log.i(TAG, "power: " + power);
			Log.i(TAG, "quality: " + quality);
		}
	}
	// End of inner class

	private static native int NInitLibrary(Bridge bridge, ByteBuffer[] buffers);

	private static native int NDeInitLibrary();

	// Signal Thread
	class SignalThread extends Thread {
		private Object sync = new Object();
		private Object exitEvent = new Object();
		private boolean exitThread = false;
		/**
		 * Starts paused, so nothing is polled until StartTSData calls startSignal.
		 */
		private boolean pauseThread = true;
		private byte[] signalBuf = null;
		/**
		 * Its monitor guards both the polled values and pauseThread. Readers such as GetSnr lock
		 * it.
		 */
		public SignalQuality signal = new SignalQuality(null);

		/**
		 * The notify only ends the current 100 ms slice of the sleep, so the first poll can still
		 * come up to about 5 seconds later.
		 */
		public void startSignal() {
			synchronized (signal) {
				pauseThread = false;
			}
			synchronized (sync) {
				sync.notify();
			}
		}

		/**
		 * Waits up to 500 ms for run() to notify exitEvent. exitThread is checked every 100 ms
		 * slice, so the thread normally stops within that time.
		 */
		public void exitSignal() {
			stopSignal();
			exitThread = true;

			synchronized (sync) {
				sync.notify();
			}
			synchronized (exitEvent) {
				try {
					exitEvent.wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Can block while a poll in progress holds the signal lock. It takes effect at the next
		 * cycle.
		 */
		public void stopSignal() {
			synchronized (signal) {
				pauseThread = true;
			}
		}

		/**
		 * Called on the dump thread. The buffer only grows, so after a shorter block the bytes
		 * beyond its length keep older values, and updateSignal sees them too.
		 */
		public boolean saveSignalBuf(byte[] buf) {
			if (buf.length > 0) {
				if (signalBuf == null || signalBuf.length < buf.length) {
					signalBuf = new byte[buf.length];
				}
				System.arraycopy(buf, 0, signalBuf, 0, buf.length);

				return true;
			}
			return false;
		}

		/**
		 * Each cycle: when not paused, request statistics while holding the signal lock, then
		 * parse signalBuf. If the request timed out, the previous block is parsed again. The
		 * thread then sleeps in up to 50 slices of 100 ms, about 5 seconds in all, and ends early
		 * only when exiting.
		 */
		public void run() {
			int i;

			while (!exitThread) {
				if (pauseThread == false) {
					synchronized (signal) {
						sendSyncCtrlMsg(MSG_SMS_GET_STATISTICS_EX_REQ, null, DEFAULT_SYNC_REQUEST_TIMEOUT);

						if (signalBuf != null) {
							signal.updateSignal(signalBuf);
						}
					}
				}
				synchronized (sync) {
					try {
						i = 0;
						while (i < 50 && !exitThread) {
							sync.wait(100);
							i++;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (exitThread) {
					break;
				}
			}

			// Wakes exitSignal, which waits on the same object.
			synchronized (exitEvent) {
				exitEvent.notify();
			}
		}
	}
}

/*
 * Base screen behaviour for the TV player. It attaches each activity to the shared data and
 * session singletons, turns app-wide background and foreground changes into broadcasts, and reacts
 * to session callbacks. Update, resort and license callbacks are posted to mHandlerMessage, so
 * dialogs and the channel-list rebuild run on the handler's thread. A service update follows a
 * fixed path: UPDATING shows a progress dialog and arms a ten-second timeout. UPDATED sets
 * mIsServiceUpdated, rebuilds channel data, calls onChannelUpdatedFromSDK and shows a success
 * dialog. If UPDATED does not come first, the timeout shows a failure dialog.
 */
package com.soldalio.dtv.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldalio.cipl.CSplitBlob;
import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplSession;
import com.soldalio.usbtuner.Bridge;

import java.util.List;

/**
 * The empty listener callbacks and onChannelUpdatedFromSDK are hooks for subclasses to override.
 * This class itself handles lifecycle broadcasts, the exit, license and tuner-error dialogs, and
 * the service-update dialogs.
 */
public class CiBaseActivity extends Activity implements CiplContainer.CiplSessionItem.MediaPlaybackListener {
	/**
	 * Of these actions, the class itself sends only ENTERBACKGROUND, RESUMEFROMBACKGROUND, EXIT,
	 * NOTIFY_SIGNALQUALITY and NOTIFY_SERVICE_ENCRYPT.
	 */
	public static final String BROADACTION_SHOW_VIDEO = "com.soldalio.action.showvideo";
	public static final String BROADACTION_CHANNEL_UP = "com.soldalio.action.channelup";
	public static final String BROADACTION_CHANNEL_DOWN = "com.soldalio.action.channeldown";
	public static final String BROADACTION_CHANGE_CHANNEL = "com.soldalio.action.changechannel";
	public static final String BROADACTION_AUTO_SCAN = "com.soldalio.action.autoscan";
	public static final String BROADACTION_TURN_OFF_TV = "com.soldalio.action.TURN_OFF_TV";
	public static final String BROADACTION_SHOW_CHANNELLIST = "com.soldalio.action.showchannellist";
	public static final String BROADACTION_EXIT = "com.soldalio.exitapp";
	public static final String BROADACTION_ENTERBACKGROUND = "com.soldalio.enterbackground"; 
	public static final String BROADACTION_RESUMEFROMBACKGROUND = "com.soldalio.resumefrombackground";
	public static final String BROADACTION_PLAYCURRENTSERVICE = "com.soldalio.playcurrentservice";
	public static final String BROADACTION_NOTIFY_SIGNALQUALITY = "com.soldalio.notify.signalquality";
	public static final String BROADACTION_NOTIFY_SERVICE_ENCRYPT = "com.soldalio.notify.serviceencrypt";
	
	/**
	 * Reason codes passed to onChannelUpdatedFromSDK: 1 after a handled PMSG_TVLIVING_UPDATED, 2
	 * after a PMSG_TVLIVING_SERVICE_RESORT.
	 */
	public static  final int CH_UPDATE_REASON_PAT_UPDATED = 1;
	public static  final int CH_UPDATE_REASON_RESORT = 2;
	
	////////////////////////////////////////////////////////////////////
	private static  final int PMSG_TVLIVING_UPDATING 	= 1;
	private static  final int PMSG_TVLIVING_UPDATED 	= 2;
	private static  final int PMSG_TVLIVING_UPDATE_TIMEOUT 	= 3;
	private static  final int PMSG_TVLIVING_CHECK_LICENSE = 4;
	private static  final int PMSG_TVLIVING_SERVICE_RESORT = 5;
	
	
	private static String TAG = "CiBaseActivity";
	

	/////////////////////////////////////////////////////////////////////
	private static boolean mEnterBackground = false;
	/**
	 * Static, so every instance shares it. mEnterBackground above is static for the same reason:
	 * the onStop of one activity and the onResume of another must see one flag. This field is only
	 * written and read by isMemoryLost.
	 */
	private static boolean mMemoryLost = false;
	
	private ProgressDialog mUpdateProgressDlg = null;
	private AlertDialog mAlertTVUpdatedDlg = null;
	private TextView mTVUpdatedMessage = null;
	/**
	 * Set false by each UPDATING message and true by UPDATED. The timeout message reads it to
	 * decide whether to report a failed update.
	 */
	private boolean mIsServiceUpdated = false;
	
	/**
	 * Filled in onCreate from the DataContainer and CiplContainer singletons, so every subclass
	 * instance works on the same shared objects.
	 */
	public DataContainer mDataContainer = null;
	public Cipl mCiplMgr = null;
	public CiplSession mCiplSession = null;
	public CiplContainer mCiplContainer = null;
	private PopupWindow mMaskPopup = null;
	private AlertDialog mAlertDlg = null; /* exit dialog */
	/**
	 * Stays non-null while the license dialog exists, so repeated license failures show one dialog
	 * only. Its OK handler resets it to null.
	 */
	AlertDialog mIllegalUsrDlg = null; /* license error which can't resolve */

	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that builds the
	 * activity. The callbacks below post to it with delay 0 to move their work onto that thread.
	 */
	private final Handler mHandlerMessage = new Handler() {                                           		
	    @Override  
	    public void handleMessage(Message msg) {
	    	switch (msg.what) {
	    	
			case PMSG_TVLIVING_UPDATING:
				// Reset here so that the timeout armed below reports failure unless an UPDATED
				// message is handled first.
				mIsServiceUpdated = false;
				// Built lazily once and reused for later updates. It is not cancelable, so the
				// user cannot dismiss it while the update runs.
				if (mUpdateProgressDlg == null) {
					mUpdateProgressDlg = new ProgressDialog(CiBaseActivity.this);
					mUpdateProgressDlg.setMessage(getResources().getString(R.string.str_services_updating));
					mUpdateProgressDlg.setCancelable(false);
				}
				mUpdateProgressDlg.show();
				Log.i(TAG, "send PMSG_TVLIVING_UPDATE_TIMEOUT, mIsServiceUpdated: " + mIsServiceUpdated);
				// The timeout is not cancelled when the update finishes, only restarted by the next
				// update. It only acts if no PMSG_TVLIVING_UPDATED was handled since the last
				// PMSG_TVLIVING_UPDATING reset mIsServiceUpdated to false.
				mHandlerMessage.removeMessages(PMSG_TVLIVING_UPDATE_TIMEOUT);
				// Example: UPDATING at 0 s and UPDATED at 3 s set the flag true, so the timeout at
				// 10 s does nothing. With no UPDATED by 10 s, the progress dialog is closed and
				// the failure text is shown.
				mHandlerMessage.sendEmptyMessageDelayed(PMSG_TVLIVING_UPDATE_TIMEOUT, 10*1000);		
				break;
				
			case PMSG_TVLIVING_UPDATE_TIMEOUT:
				Log.i(TAG, "receive PMSG_TVLIVING_UPDATE_TIMEOUT, mIsServiceUpdated: " + mIsServiceUpdated);
				if (!mIsServiceUpdated) {
					Log.i(TAG, "service update is timeout");
					if (mUpdateProgressDlg != null) {
						mUpdateProgressDlg.dismiss();
					}
					showTVUpdatedDialog(false);
				}
				break;
				
			case PMSG_TVLIVING_UPDATED:
				mIsServiceUpdated = true;
				// Drops any UPDATED messages still queued, so a burst of onTVLockUpdated calls
				// causes one rebuild and one dialog.
				if (mHandlerMessage.hasMessages(PMSG_TVLIVING_UPDATED)) {
					mHandlerMessage.removeMessages(PMSG_TVLIVING_UPDATED);
				}
				if (mUpdateProgressDlg != null) {
					mUpdateProgressDlg.dismiss();
				}
				// Channel data is rebuilt before the subclass hook runs, so the hook sees the new
				// list. The result dialog comes last.
				updateChannelListData();
				
				onChannelUpdatedFromSDK(CH_UPDATE_REASON_PAT_UPDATED);
				
				showTVUpdatedDialog(true);
				break;
				
			// Posted by onInitEnd after a successful init of a living-tuner session.
			case PMSG_TVLIVING_CHECK_LICENSE:
		    	mCiplSession.execute("soldalio");
				break;
				
			// Same refresh as UPDATED, but it does not touch mIsServiceUpdated and shows no
			// dialog. The hook receives the RESORT reason instead.
			case PMSG_TVLIVING_SERVICE_RESORT:
				Log.i(TAG, "receive PMSG_TVLIVING_SERVICE_RESORT");
				updateChannelListData();
				onChannelUpdatedFromSDK(CH_UPDATE_REASON_RESORT);
				break;
				
			default:
				break;
	    	}
	    				
	        super.handleMessage(msg);  
	    } 
	};  
	
	/**
	 * Forwards a tuner version string reported by the session to DataContainer. onCreate registers
	 * it only under the conditions checked there.
	 */
	CiplContainer.CiplSessionItem.TunerVersionUpdateListener mTunerVersionUpdateListener = new CiplContainer.CiplSessionItem.TunerVersionUpdateListener() {
		
		@Override
		public void onTunerVersionUpdate(String strTunerVersion) {
			if (mDataContainer != null)
				mDataContainer.tunerVersionUpdated(CiBaseActivity.this, strTunerVersion);
		}
	};

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Log.i(TAG, "==> onCreate(),   " + this);
	
		
		// The same session name, CiplContainer.mDefSessionStr, picks both the container here and
		// the session item used below.
		mDataContainer = DataContainer.getInstance(this);	
		mCiplContainer = CiplContainer.getCiplContainerInstance(this, CiplContainer.mDefSessionStr);
		mCiplMgr = mCiplContainer.getCiplMgr();
		mCiplSession = mCiplContainer.getCiplSession();
		
		((SysApplication)getApplication()).addActivity(this);
		
		// When either container is null, the version-listener setup is skipped, but the activity
		// is already registered with the application.
		if (mCiplContainer == null || mDataContainer == null) {
			return;
		}
		
		CiplContainer.CiplSessionItem csItem = mCiplContainer.getSession(CiplContainer.mDefSessionStr);
		// The listener is attached only for the tuner whose name matches
		// DataContainer.mSianoTunerName, and only while the host version stored in preferences is
		// empty.
		if (CustomerConfig.getTunerName().equals(DataContainer.mSianoTunerName) && csItem != null) {
			String strHostVersion = DataContainer.getSianoHostVersionInPref(this);
			if (strHostVersion.isEmpty()) {
				csItem.setTunerVersionUpdateListener(mTunerVersionUpdateListener);
			}
		}
		
	}

	@Override
	protected void onDestroy() { 	
		Log.i(TAG, "==> onDestroy(),   " + getLocalClassName());
		
		// Pending update and timeout messages are removed, so no update dialog is raised for a
		// destroyed activity. Open dialogs are dismissed before the window goes away.
		mHandlerMessage.removeMessages(PMSG_TVLIVING_UPDATING);
		mHandlerMessage.removeMessages(PMSG_TVLIVING_UPDATE_TIMEOUT);
		if (mUpdateProgressDlg != null) {
			mUpdateProgressDlg.dismiss();
		}
		if (mAlertTVUpdatedDlg != null) {
			mAlertTVUpdatedDlg.dismiss();
		}
		
		((SysApplication)getApplication()).removeActivity(this);
		
		super.onDestroy();
	}

	@Override
	protected void onStop(){
		super.onStop();
		Log.i(TAG, "==> onStop(),   " + getLocalClassName());
		// Runs only when the whole app process is no longer foreground or visible, not when the
		// user moves between this app's own activities. It then saves the scan, broadcasts
		// ENTERBACKGROUND and sets the shared flag for onResume.
		if (!isAppOnForeground()) {
			mEnterBackground = true;
			if (mCiplSession != null)
				mCiplSession.storeScan();
			Intent intent = new Intent(BROADACTION_ENTERBACKGROUND);			
			sendBroadcast(intent);			
			
			Log.i(TAG, "enter background, " + getLocalClassName());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "==> onResume(),   " + getLocalClassName());
		
		// The flag is static and set by whichever activity stopped last. The first activity to
		// resume clears it, so RESUMEFROMBACKGROUND is sent once per return.
		if (mEnterBackground ) {
			mEnterBackground = false;
			Intent intent = new Intent(BROADACTION_RESUMEFROMBACKGROUND);			
			sendBroadcast(intent);
			Log.i(TAG, "resume from background, " + getLocalClassName());
		}	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "==> onPause(),   " + getLocalClassName());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {			
		Log.d(TAG, getLocalClassName() + "=========================onConfigurationChanged!, orientation(PORTRAIT:1, LANDSCAPE:2): " + newConfig.orientation);
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d(TAG, getLocalClassName() + "=========================onWindowFocusChanged, hasFocus: " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}

	  /**
	   * Looks for the running process whose name equals the package name. It returns true only if
	   * that process's importance is FOREGROUND or VISIBLE. A null process list, or no matching
	   * process, gives false.
	   */
	  protected boolean isAppOnForeground(){
		boolean isForeground = false;
        ActivityManager activityManager = 
        	(ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcessInfo = activityManager.getRunningAppProcesses();
        if (appProcessInfo != null){
	        for (ActivityManager.RunningAppProcessInfo appPro : appProcessInfo) {
	            if (appPro.processName.equals(packageName)) {
	        		Log.i(TAG, "appPro.importance: " + appPro.importance);
	                 
	        		if (appPro.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
	        				|| appPro.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {	  	            	
	        			isForeground = true;
	        			break;		            		
	            	}  
	            }
	        }  
        }else{
        	Log.e(TAG, "appProcessInfo is null");
        }
 
        return isForeground;
    }  
	
	  
	protected void pauseMusic() {
		// send broadcast to pause music, which is being played background	
	    Intent intent = new Intent("com.android.music.musicservicecommand.pause");  
	    intent.putExtra("command", "pause");  
	    sendBroadcast(intent);  
	    Log.i(TAG, "send broadcast to pause other music");
	}
	
	protected void sendTrackToGA() {
		Log.i(TAG, "sendTrackToGA");
		((SysApplication)getApplication()).startGATrack();
	}
	
  /**
   * Returns the negation of the application's main-activity-created flag and also stores it in the
   * static mMemoryLost.
   */
  public boolean isMemoryLost(){
	  boolean bMainActivityCreated = ((SysApplication)getApplication()).isMainActivityCreated();
	  mMemoryLost = (!bMainActivityCreated);
	  Log.i(TAG, "mMemoryLost is " + mMemoryLost);
	  return mMemoryLost;
  }
  
  @Override
  public void onTrimMemory(int level) {
	  Log.i(TAG, "OnTrimMemory, level: " + level );
	  super.onTrimMemory(level);
  }
   
  /**
   * Each call builds a new dialog and replaces mAlertDlg. Confirm sends the exit broadcast and
   * decline cancels; the dialog is cancelable, so back also closes it.
   */
  public void showExitAppWindow() {
	   
  	   AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
         
         builder.setMessage(R.string.str_dtv_exit_question);	      	   
         builder.setTitle(R.string.str_dtv_exit_title);           
         builder.setCancelable(true);
         builder.setPositiveButton(R.string.str_dtv_exit_confirm, new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface dialog, int id) {
	        	   exitApplication();
	               dialog.dismiss();
	           }
	    });
       
        builder.setNegativeButton(R.string.str_dtv_exit_decline, new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface dialog, int id) {
	        	   dialog.cancel();
	           }
	    });
       
        mAlertDlg = builder.create();
        mAlertDlg.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// Focus starts on the decline button, so pressing select with no navigation
				// declines instead of exiting.
				mAlertDlg.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
			}
        	
        });
        
        mAlertDlg.show();
       }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
	  Log.d(TAG, "=======CiBaseActivity========onKeyDown, keyCode:" + keyCode);
	  // The exit dialog opens on this key, and the event still goes to super for default handling.
	  if (keyCode == KeyEvent.KEYCODE_ENVELOPE) {
		  showExitAppWindow();
	  }

      return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public void onInitEnd(String sessionName, int result) {
	  Log.i(TAG, "CiBaseActivity::onInitEnd --- " + String.format("[%s] 0x%x", sessionName, result));
	  // Only a zero result on a session that CiplContainer reports as a living tuner starts
	  // tracking and the license check.
	  if (result == 0) {
		  if (mCiplContainer.isLivingTuner(sessionName)) {
			  sendTrackToGA();
			  // With delay 0, the license check runs from the handler queue after this callback
			  // returns, not inside it.
			  mHandlerMessage.sendEmptyMessageDelayed(PMSG_TVLIVING_CHECK_LICENSE, 0);
		  }
	  }
  }
  
  @Override
  public void onDeinitEnd(String sessionName, int result) {
	  Log.i(TAG, String.format("onDeinitEnd --- [%s] 0x%x", sessionName, result));
	  
	  // When a living-tuner session is deinitialized, a USB bridge is detached, but only if the
	  // USB tuner configuration is on and the bridge reports itself attached.
	  if (mCiplContainer.isLivingTuner(sessionName)) {
		  if (CustomerConfig.USBTuner() 
	    		  && Bridge.getBridge().IsAttached()) {
			  Bridge.getBridge().SetDetach();
		  }
	  }
  }
  
  /**
   * Empty on purpose so subclasses can override it. The playback, signal and tuner callbacks that
   * follow are empty as well.
   */
  @Override
  public void onPlaybackEnd() {
	  
  }
  
  @Override
  public void onVideoSizeChanged(int width, int height) {
  }
  
  @Override
  public void onGetStreamingTime() {
  }
  
  @Override
  public void onSignalChanged(String sigStrength) {
  }

  @Override
  public void onExtraSignalStatusUpdate(String strStatus) {
  }

  @Override
  public void onSignalReport(String strength, String quality) {
  }

  @Override
  public void onTunerOperationTimeout() {
  }

  @Override
  public void onTVLockUpdating() {
  	  Log.i(TAG, "onTVLockUpdating: " + this);
  	  // UPDATING, UPDATED and RESORT all arrive this way: the callback only posts a message, and
  	  // mHandlerMessage does the work.
  	  mHandlerMessage.sendEmptyMessageDelayed(PMSG_TVLIVING_UPDATING, 0);  		
  }
  
  @Override
  public void onTVLockUpdated() {
  	  Log.i(TAG, "onTVLockUpdated: " + this);
  	  
  	  mHandlerMessage.sendEmptyMessageDelayed(PMSG_TVLIVING_UPDATED, 0);  		
  }
  
  @Override
  public void onServiceInfoUpdated() {
  	  Log.i(TAG, "onServiceInfoUpdated: " + this);
  }
  
  @Override
  public void onServiceUpdate() {
  	  Log.i(TAG, "onServiceUpdate: " + this);
  }
  
  @Override
  public void onServiceResorting() {
  	  Log.i(TAG, "onServiceResorting: " + this);

  	  mHandlerMessage.sendEmptyMessageDelayed(PMSG_TVLIVING_SERVICE_RESORT, 0);  		
  }
  
  @Override
  public void onBatteryStatusChanged(CBatteryStatus batteryStatus) {
  	  Log.i(TAG, "onBatteryStatusChanged(" + this +") capacity: " 
  	  + batteryStatus.getCapacity() + ", bCharging: " + batteryStatus.getCharging());  		
  }
  
  @Override
  public void onVideoInfoReady() {
	  Log.i(TAG, "onVideoInfoReady" + this);
  }
  
  @Override
  public void onAudioInfoReady() {
	  Log.i(TAG, "onAudioInfoReady" + this);
  }
  
  @Override
  public void onFirstVideoFrame() {
	  Log.i(TAG, "onFirstVideoFrame" + this);
  }
  
  @Override
  public void onFirstAudioFrame() {
	  Log.i(TAG, "onFirstAudioFrame" + this);
  }

  @Override
  public void onLicenseFailed(String sessionName, int error, String description) {
	  // Every license failure shows the same fixed text, whatever error and description are
	  // passed. Pressing OK in that dialog exits the app.
	  showIllegalUserDlg("", DataContainer.getResString(this, R.string.str_license_errinfo2));		
  }

  public void showIllegalUserDlg(String title, String info){    
		  // While a dialog already exists, further calls do nothing, even when the info text is
		  // different.
		  if (mIllegalUsrDlg == null) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(
	  			this,  AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
	  	    builder.setMessage(info);
	  		String strOK = DataContainer.getResString(this, R.string.str_ok);
	  		// Not cancelable, so the only way out is OK, which broadcasts exit.
	  		builder.setCancelable(false);
	  	    builder.setPositiveButton(strOK, new DialogInterface.OnClickListener() {
	  	        @Override
	  	        public void onClick(DialogInterface dialog, int id) {
	  	        	exitApplication();
	  	        	dialog.dismiss();
	  	        	mIllegalUsrDlg = null;
	  	        }
	  	    });
	  	    mIllegalUsrDlg = builder.create();
	  	    mIllegalUsrDlg.show();
		  }
  }
  
  /////////////////////////////////////////////////////////////////////////////////////
  private void showTVUpdatedDialog(boolean bSuccess) {
	  String logPrefix = "[showTVUpdatedDialog] ";
	  Log.i(TAG, logPrefix + "bSuccess:" + bSuccess);
	  
	  // The dialog is built once and reused; each showing sets the text for this bSuccess.
	  if(mAlertTVUpdatedDlg == null) {
		  AlertDialog.Builder builder = new AlertDialog.Builder(this,  AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		  // The TextView is kept in mTVUpdatedMessage, so later calls only change its text.
		  TextView tvMessage = new TextView(this);
		  mTVUpdatedMessage = tvMessage;
		  tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		  tvMessage.setGravity(Gravity.CENTER);
		  builder.setView(tvMessage);
		  // The handler is empty; AlertDialog closes the dialog on a button press by itself.
		  builder.setPositiveButton(this.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				  
			}});

		  mAlertTVUpdatedDlg = builder.create();
	  }
	  if (bSuccess)  {
		  mTVUpdatedMessage.setText(this.getResources().getString(R.string.str_services_updated));
	  }
	  else {
		  mTVUpdatedMessage.setText(this.getResources().getString(R.string.str_services_update_failed));
	  }
	  
	  mAlertTVUpdatedDlg.show();
	  Log.i(TAG, logPrefix + "show() ==>");
	  
	  // change button color
	  Button positiveBtn = mAlertTVUpdatedDlg.getButton(AlertDialog.BUTTON_POSITIVE);
	  // getButton returns the button only after show() has built it, so the color is set after
	  // showing.
	  if (positiveBtn != null) {
		  positiveBtn.setTextColor(Color.rgb(51, 181, 229));
	  }
  }
  
  /**
   * Empty hook that logs the reason. It is called after each channel-data rebuild, with 1 for a
   * service update or 2 for a resort.
   */
  public void onChannelUpdatedFromSDK(int update_reason) {
	  String logPrefix = "[onChannelUpdatedFromSDK] ";	  
	  Log.i(TAG, logPrefix + " update_reason: " + update_reason);
	  	  
  }
  
  /**
   * Drops the channel database, refreshes the data with code 104 and points the session at the TV
   * cache path before storeScan. It then reads the "service" table back. Here that data is only
   * logged; the channel work is done by the DataContainer and session calls.
   */
  public void updateChannelListData() {
	  String logPrefix = "[updateChannelList] ";
	  Log.i(TAG, logPrefix + " --- " + this);
	  
	  mDataContainer.dropChDb();
	  
	   mDataContainer.updateDataPctv(104);			
		 mCiplSession.setCachePath(mDataContainer.getTVCachePath());
		 mCiplSession.storeScan();

 		  
 	  // A null result skips logging. Rows may have different column counts, so each row's count is
 	  // read separately; for example, 3 rows of 5 columns log 15 items.
 	  CSplitBlob spString = mCiplSession.show("service");
 	  if (spString != null) {
 		  int i, j;
 		  int nChCnt = spString.getNumberRows();
 		  Log.i(TAG, logPrefix + "service count: " + nChCnt);
 		  for (i = 0; i < nChCnt; i++) {
 			  Log.i(TAG, logPrefix + "===============> ch: " + i);
 			  
 			  int nItemCnt = spString.getNumberCols(i);
 			  for (j = 0; j < nItemCnt; j++) {			
 				  Log.i(TAG, spString.getItem(i, j));			
 			  }
 		  }    		  
 	  }
	  
	  return; 
  }
  
  //=============================================================================
  // transparent layer above the tuner window
  public void showPopup() {
	  //if Popup is already being shown, dismiss it.
	  dismissPopup();
	  
	  // Inflated with a null parent, so the root's layout params from XML are not applied. The
	  // PopupWindow constructor sets the size to MATCH_PARENT instead.
	  LayoutInflater layoutInflater 
	   = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	  RelativeLayout playBtnPopupLayout = (RelativeLayout)layoutInflater.inflate(R.layout.mask_popup, null);
	  
	  mMaskPopup = new PopupWindow(
			  playBtnPopupLayout, 
			  ViewGroup.LayoutParams.MATCH_PARENT, 
			  ViewGroup.LayoutParams.MATCH_PARENT);
	  
	  // Not focusable, so key events keep reaching the activity beneath the mask.
	  mMaskPopup.setFocusable(false); 
  	  mMaskPopup.showAtLocation(playBtnPopupLayout, Gravity.NO_GRAVITY, 0, 0);
  	  
  	  // Padding is adjusted after the popup is shown, and update() then applies the change.
  	  DataContainer.adjustPopupWindowPadding(this, mMaskPopup);
  	  
  	  mMaskPopup.update();
  }
  
  /**
   * Clearing the field after dismissing makes repeat calls no-ops, including the call at the start
   * of showPopup.
   */
  public void dismissPopup() {
	  if (mMaskPopup != null) {
		  mMaskPopup.dismiss();
		  mMaskPopup = null;
	  }
  }
  
  public void notifyMediaPlayStart() {
	  // Sent with no extras. notifyMediaPlayStop below sends the matching stop action.
	  Intent intent = new Intent("com.soldalio.mediaplay.start");
	  sendBroadcast(intent);	  
  }
  
  public void notifyMediaPlayStop() {
	  Intent intent = new Intent("com.soldalio.mediaplay.stop");
	  sendBroadcast(intent);	  
  }
  
  // be called by inherited window to let all activitys exit
  public void exitApplication() {
	  // Only sends the broadcast; this method does not finish the activity itself.
	  Intent intent = new Intent(BROADACTION_EXIT);
	  sendBroadcast(intent);
  }
  
  public void notifyDTVSignalQuality(int quality) {
	  Intent intent = new Intent(BROADACTION_NOTIFY_SIGNALQUALITY);
	  // The quality is sent unchanged as an int extra under the key "quality".
	  intent.putExtra("quality", quality);
	  sendBroadcast(intent);	  
  }
  
  public void notifyDTVServiceEncrypt() {
	  Intent intent = new Intent(BROADACTION_NOTIFY_SERVICE_ENCRYPT);
	  sendBroadcast(intent);	  
  }

/**
 * Only the first call builds and shows the dialog. The field is never reset in this class, so
 * later calls return without showing anything.
 */
private AlertDialog mTunerErrDlg = null;
public void showTunerErrorDialog(String error_code){
	if (mTunerErrDlg == null) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(
	    		this,  AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);	          
	          // The message is the resource text followed by the code in brackets; code "E5" gives
	          // "<text> (E5)".
	          String strMsg = DataContainer.getResString(this, R.string.str_tuner_msg)+ " (" + error_code + ")";
	           
	        builder.setMessage(strMsg);	      	   
	        builder.setTitle(R.string.str_tuner_err_title);	     
	        builder.setCancelable(false);
	        
	        builder.setPositiveButton(R.string.str_tuner_err_confirm, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) {
		        	   exitApplication();
		               dialog.dismiss();
		           }
		    });
	          
	    mTunerErrDlg = builder.create();  
	    mTunerErrDlg.show();
  }
}
         
}

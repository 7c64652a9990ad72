/*
 * Shows a quick-settings popup whose grid of six option items toggles a volume panel, a brightness
 * panel, a wifi panel and orientation lock, sends a sync broadcast, or leaves for system settings.
 * onCreate inflates the popup, starts and binds the playback service, registers the player
 * receiver and preselects volume or wifi depending on the launch action. Each grid tap goes
 * through onItemClick: the previous cell is deselected through mLastClicked, one panel at a time
 * is shown by updateViewGroupsVisibility, and the cell is redrawn by updateAdapterView. The only
 * finish() call is at the end of the exitHide animation, which back, pause, the More option and a
 * touch-down nobody claims all start. Option items live in a static array, so their selection
 * state is shared between activity instances and reset in onResume.
 */
package com.torvolor.otter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amazon.mp3.playback.service.IPlaybackService;

/**
 * Serves as its own animation listener for both hide animations, its own grid click listener, the
 * touch interceptor of the popup root, and the Runnable posted to clear the sync icon.
 */
public class MainScreen extends Activity 
implements Animation.AnimationListener, AdapterView.OnItemClickListener, QSLinearLayout.TouchInterceptor, Runnable
{
    /**
     * Root of main_screen; the popup is added to it in onCreate and removed when exitHide ends.
     */
    private LinearLayout screenRoot;
    private GridView mGrid;
    /**
     * Inflated popup holding the grid and every panel; all panel lookups go through this view, not
     * the activity content.
     */
    private View mPopupView;
    /**
     * Kept by addWifiNetwork and only used once wifiHide ends, when the activity is finally
     * started.
     */
    private Intent addWifiIntent;
    private int requestCode;
    private Animation showTop;
    /**
     * wifiHide and exitHide come from the same resource but are separate instances, so
     * onAnimationEnd tells them apart by identity.
     */
    private Animation wifiHide;
    private Animation exitHide;
    /**
     * True when the auto-rotation setting is 0, i.e. rotation is locked.
     */
    private boolean mOrientationLock;  // orientation lock on/off state
    private View mVolumeGroup;         // volume/brightness group
    private View mDisplayGroup;        // does not contain volume/brightness group
    private View mWifiGroup;           // wireless networking and settings
    private ViewGroup mMediaPlayGroup; // media control buttons
    private VolumePrefHelper mVolumeHelper;  // brightness & volume settings
    private DisplayPrefHelper mDisplayHelper; // screen settings
    private WirelessPrefHelper mWirelessHelper; // wifi network settings
    /**
     * mSyncOptionItem and mSyncView are read back by run() one second after a sync click.
     */
    private OptionItem mSyncOptionItem;  // last sync button clicked
    private View mSyncView;
    /**
     * Grid cell touched last; its tag holds the OptionItem that finishPendingAction deselects on
     * the next click.
     */
    private View mLastClicked;
    CommonConsts.OptionKind mSelectedOption;
    /**
     * Holds the current event only while an ACTION_DOWN is being dispatched, null otherwise.
     */
    private MotionEvent mLastDownEvent;
    private boolean mLastDownEvtCaught;
    private static final String TAG = MainScreen.class.getSimpleName();
	/**
	 * The same intent both starts the playback service and binds to it.
	 */
	private Intent mIntent = new Intent("com.amazon.mp3.playerservicecommand.bind");
	public boolean mPlaybackSvcRunning = false;
    public IPlaybackService mPlaybackSvc;
    private final Rect mTempRect = new Rect();
    
    //caching for optimization 
    private final static OptionItem[] topOptions = new OptionItem[] {
        new OptionItem(
                R.drawable.unlock_orientation,
                R.drawable.lock_orientation,
                R.string.option_unlocked,
                CommonConsts.OptionKind.ORIENTATION_LOCK
                ),
        new OptionItem(
                R.drawable.volume_default,
                R.drawable.volume_selected,
                R.string.option_volume,
                CommonConsts.OptionKind.VOLUME,
                true),
        new OptionItem(
                R.drawable.brightness_default,
                R.drawable.brightness_selected,
                R.string.option_brightness,
                CommonConsts.OptionKind.BRIGHTNESS
                ),
        new OptionItem(
                R.drawable.wifi_default,
                R.drawable.wifi_selected,
                R.string.option_wifi,
                CommonConsts.OptionKind.WIFI_QUICK
                ),
        new OptionItem(
                R.drawable.sync_default,
                R.drawable.sync_selected,
                R.string.option_sync,
                CommonConsts.OptionKind.AMAZON_SYNC
                ),
        new OptionItem(
                R.drawable.more_default,
                R.drawable.more_default,
                R.string.option_more,
                CommonConsts.OptionKind.MORE)
    };
    
    /**
     * The media controls are only updated while the volume panel is visible; otherwise only the
     * helper content is refreshed.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
		
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established. We are communicating with the
            // service through an IDL interface, so get a client-side
            // representation of that from the raw service object.
            mPlaybackSvc = IPlaybackService.Stub.asInterface(service);

            // A null interface means nothing usable came back, so media controls are hidden.
            if (mPlaybackSvc != null) {
            	mVolumeHelper.updateContent();
            	 if (isVisible(mVolumeGroup))
                 {
	            	 try {
	         			// Controls show if something plays or a queue exists, e.g. paused with
	         			// three tracks queued still shows them.
	         			if (mPlaybackSvc.isPlaying() || mPlaybackSvc.getTrackCount() > 0) {
	         				showMediaPlayGroup();
	         			}
	         			else {
	         				hideMediaPlayGroup();
	         			}
	         		} catch (RemoteException e) {
	         			hideMediaPlayGroup();
	         		}	
                 }
            	
            }
            	else
            {
            	
            	if (isVisible(mVolumeGroup))
                {
                	hideMediaPlayGroup();
                }

            }
        }
        
        // Clearing the reference makes the null check in the volume click skip remote calls until
        // a new connection.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            mPlaybackSvc = null;
            if (isVisible(mVolumeGroup))
            {
            	hideMediaPlayGroup();
            }
        }
    };
    
    /**
     * Forwards player metadata and play-state broadcasts to the volume helper; onCreate also calls
     * it directly to seed state.
     */
    private BroadcastReceiver mAmazonMP3IntentReceiver = new BroadcastReceiver()
    {
        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null) {
                mVolumeHelper.handleIntent(intent);
            }
        }
    };
    
    private boolean isVisible(View v) {
      return v.getVisibility() == View.VISIBLE;
    }
    
    /**
     * Shows the panels flagged true and hides the rest; hiding wifi also pauses the scan, and
     * hiding the display panel tells its helper it closed. Callers in onItemClick pass at most one
     * true flag.
     */
    private void updateViewGroupsVisibility(boolean volume, boolean display, boolean wifi)
    {
        mVolumeGroup.setVisibility(volume ? View.VISIBLE : View.GONE);
        mDisplayGroup.setVisibility(display ? View.VISIBLE : View.GONE);
        mWifiGroup.setVisibility(wifi ? View.VISIBLE : View.GONE);
        
        if(wifi)
        {
        	mWirelessHelper.show();
        }
        else
        {
        	mWirelessHelper.hide();
        	mWirelessHelper.pauseWifiScan();
        }
        if (!display) {
            mDisplayHelper.onViewClosed();
        }
    }

	/**
	 * Flow per tap: deselect the previous cell, act on the item's kind, then remember this cell so
	 * the next tap can deselect it.
	 */
	public void onItemClick(AdapterView<?> adapter, 
            View v, 
            int position, 
            long id)
    {        
        OptionItem item = (OptionItem)adapter.getItemAtPosition(position);
        mSelectedOption = item.kind;
        if(item != null)
        {
            // Runs before the toggle below, so a second tap on the same option first deselects it
            // and then reads the panel's current visibility to decide.
            finishPendingAction();
            
            switch (item.kind) {
            case VOLUME: 
            {
                // Toggle: tapping volume while its panel is open hides it and leaves the item
                // deselected.
                boolean show = !isVisible(mVolumeGroup);
                updateViewGroupsVisibility(show, false, false);
                item.setSelected(show);
                updateAdapterView(item, v, true);
                if (mPlaybackSvc != null)
                {
                    try 
                    {
						mPlaybackSvc.getTrackName();
						// Refreshes volume content only when the playback service is bound.
						mVolumeHelper.updateContent();
					} 
                    catch (RemoteException re) 
                    {
                    	re.printStackTrace();
					}
                }
            }
            break;
            
            case AMAZON_SYNC: 
            {
            	// Sync closes every panel first, whether or not a network is up.
            	updateViewGroupsVisibility(false, false, false);
                if(isNetworkAvailable())
                {
                	// Send intent to sync
                    updateViewGroupsVisibility(false, false, false);
                    item.setSelected(true);
                    updateAdapterView(item, v, true);
                    // Animate 
                    
                    Intent intentSync = new Intent("com.amazon.intent.SYNC");
                    // Fire-and-forget broadcast; no reply is awaited, the icon just spins and is
                    // cleared by run() after 1000 ms.
                    sendBroadcast(intentSync);
                    
                    // Stored so run() can deselect this exact item and cell after the delay.
                    mSyncOptionItem = item;
                    mSyncView = v;
                    
                    ImageView iv = (ImageView) v.findViewById(R.id.option_icon);
                    Animation rotate = AnimationUtils.loadAnimation(this, R.anim.syncing);
                    // Rotates the sync icon; run() is then posted on the same view to reset the
                    // item.
                    iv.startAnimation(rotate);

                    // Reenable icon after 1 second
                    v.postDelayed(this, 1000);
                }
                else
                {
                	// With no connected network, the dialog offers cancel or a continue action.
                	new AlertDialog.Builder(this)
                    .setTitle(R.string.no_connectivity_title)
                    .setMessage(R.string.no_connectivity_message)
                    .setNegativeButton(
                    		R.string.no_connectivity_negative_btn_label,
                    		new DialogInterface.OnClickListener() {
                    			public void onClick(DialogInterface dialog, int id) {
                    				dialog.cancel();
                    			}
                    		})
                    .setPositiveButton(
                    		R.string.no_connectivity_positive_btn_label,
                    		new DialogInterface.OnClickListener() {
                    			public void onClick(DialogInterface dialog, int id) 
                    			{
                    				dialog.dismiss();
			                        // launch continue action
                    				View view = mGrid.getChildAt(position - 1);
                    				// Replays a click on the position before sync: sync is index
                    				// 4, so position - 1 is 3, the wifi option, which opens the
                    				// wifi panel so a network can be joined.
                    				adapter.performItemClick(view, position - 1, view.getId());
                    			}
                    		})
                     .create()
                     .show(); 
                }
            }
            break;
            
            case BRIGHTNESS:
            {
            	// Toggle like volume; closing also calls onViewClosed, which
            	// updateViewGroupsVisibility has already done.
            	boolean show = !isVisible(mDisplayGroup);
            	updateViewGroupsVisibility(false, show, false);
            	if(!show)
            		mDisplayHelper.onViewClosed();
            	item.setSelected(show);
            	updateAdapterView(item, v, true);
            }
            break;
                
            case ORIENTATION_LOCK:
            {
            	updateViewGroupsVisibility(false, false, false);
            	// Lock on writes 0 (auto-rotate off), lock off writes 1, matching the read in
            	// onResume where 0 means locked.
            	mOrientationLock = !mOrientationLock;
            	int orientationVal = mOrientationLock ? 0 : 1;
            	
                Settings.System.putInt(
                		this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, orientationVal);
            	
            	// updateAdapterView also forces this item's selection to mOrientationLock and
            	// picks the locked or unlocked label.
            	item.setSelected(mOrientationLock);
            	updateAdapterView(item, v, true);
            }
            break;
            
            case WIFI_QUICK:
            {
            	boolean show = !isVisible(mWifiGroup);
            	updateViewGroupsVisibility(false, false, show);
                item.setSelected(show);
            	updateAdapterView(item, v, true);
            }
            break;
            
            case MORE: 
            {
                // Acts only on the first tap; once More is selected it stays so, and
                // onAnimationEnd sees it and opens system Settings after the exit animation.
                if(!item.getSelected())
                {
                    updateViewGroupsVisibility(false, false, false);
                    item.setSelected(true);
                    updateAdapterView(item, v, true);
                    mPopupView.startAnimation(exitHide);
                    
                }
            }
            break;
            
            default:
            	Log.e(TAG, "Undefined operation!");
            	break;
                
            }
            // Recorded for every kind, including a sync that failed for lack of network.
            mLastClicked = v;
        }
    }
    
	/**
	 * Back does not finish at once; the exit animation runs and onAnimationEnd finishes.
	 */
	public void onBackPressed()
	{
		Log.d(TAG, "onBackPressed");
		mPopupView.startAnimation(exitHide);
	}

	/**
	 * Delays the add-network activity until the popup has slid away; onAnimationEnd starts it with
	 * the stored request code, and onActivityResult handles code 2.
	 */
	public void addWifiNetwork(Intent data, int requestCode)
    {
        this.addWifiIntent = data;
        this.requestCode = requestCode;
        mPopupView.startAnimation(wifiHide);
    }
    
	/**
	 * True if any network reports CONNECTED; a missing manager or a null array both give false.
	 */
	boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    if (cm != null) {
		    NetworkInfo[] info = cm.getAllNetworkInfo();
		    if (info == null) return false;
		    for (int i = 0; i < info.length; i++){
		        if (info[i].getState() == NetworkInfo.State.CONNECTED)
		        {
		        	return true;
		        }
		    }
	    }
	    return false;
	}
	
	// Resets the sync option once the sync delay has passed
	public void run()
	{
    	// Only posted from the sync click, which sets both fields first.
    	mSyncOptionItem.setSelected(false);
    	updateAdapterView(mSyncOptionItem, mSyncView, true);
	}
	
	/**
	 * Reads the item from the view tag that updateAdapterView stored; a null view or tag leaves
	 * nothing to clear.
	 */
	private void finishPendingAction()
    {
        if (mLastClicked != null) {
        	OptionItem it = (OptionItem)mLastClicked.getTag();
        	if (it != null) {
                it.setSelected(false);
                updateAdapterView(it, mLastClicked, true);
            }
        }
    }
	
    /**
     * Closes the brightness helper if its seek bar is on screen, then starts the same exit path as
     * back.
     */
    private void callFinish()
	{
	    SeekBar seek = (SeekBar) mPopupView.findViewById(R.id.seek_brightness);
	    if(seek.isShown())
	    	mDisplayHelper.onViewClosed();
    	
    	// Go back
    	mPopupView.startAnimation(exitHide);
	}
    
	/**
	 * The down event currently being dispatched, or null outside a down dispatch.
	 */
	public MotionEvent getLastDownEvent()
	{
		return mLastDownEvent;
	}

	/**
	 * dispatchTouchEvent resets this flag before each dispatch and checks it after, so it must be
	 * set during that dispatch to count.
	 */
	public void markLastDownEvent(boolean caught)
	{
		mLastDownEvtCaught = caught;
	}
	
    /**
     * Example: a down on the dimmed area outside the popup reaches no view that marks it, so the
     * flag stays false and callFinish starts the exit. Moves and ups leave mLastDownEvent null and
     * never trigger it.
     */
    @Override
	public boolean dispatchTouchEvent(MotionEvent event)
    {
	    mLastDownEvent = event.getAction() == MotionEvent.ACTION_DOWN ? event : null;
	    mLastDownEvtCaught = false;
    	boolean handled = super.dispatchTouchEvent(event);
    	if (mLastDownEvent != null && !mLastDownEvtCaught) {
    		// We "touched down" everything, but no one caught the event. We have a "tap outside"!
    		callFinish();
    	}
    	return handled;
    }
    
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");
		// A relaunch of the existing instance replays the slide-in animation.
		mPopupView.startAnimation(showTop);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		Log.d(TAG, "onUserLeaveHint");
		// Lets the wifi helper react when the user navigates away.
		mWirelessHelper.onUserLeaveHint();
	}
	
    @Override
	protected void onResume()
    {
        super.onResume();

        // A missing setting defaults to 0, which counts as locked.
        mOrientationLock = Settings.System.getInt(this.getContentResolver(),Settings.System.ACCELEROMETER_ROTATION, 0) == 0;

        // These indexes follow the topOptions order: 0 is orientation lock, 1 is volume, 3 is wifi.
        // The items live in a static array, so their selection state carries over between activity
        // instances until it is reset here.
        int shown = isVisible(mWifiGroup) ? 3 : 1;
        for(int i = 0; i < topOptions.length; i++)
        {
            OptionItem item = topOptions[i];
            if(i == shown)
            {
                //initially the shown panel's option selected, volume unless opened on wifi
                finishPendingAction();
                item.setSelected(true);
                // getView returns the adapter's cached cell for that position, so this is the same
                // view the grid shows and later deselection redraws it.
                mLastClicked = mGrid.getAdapter().getView(shown, null, null);
                mLastClicked.setTag(item);
            }
            else if (i == 0){
            	// The orientation item mirrors the lock setting just read.
            	item.setSelected(mOrientationLock);
            }
            else
                item.setSelected(false);
        }
        // Hidden on every resume; only onServiceConnected shows it again.
        hideMediaPlayGroup();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        mVolumeHelper.onActivityStop();
        // Leaves only the volume panel visible, so wifi scanning is paused and the display helper
        // is closed on stop.
        updateViewGroupsVisibility(true, false, false);
    }

    @Override
	protected void onPause()
    {
        super.onPause();
        mWirelessHelper.pauseWifiScan();
        // The exit starts unless wifiHide is mid-run, since that animation's end launches the
        // add-network activity and would be cut short.
        if(! wifiHide.hasStarted() || wifiHide.hasEnded())
        	mPopupView.startAnimation(exitHide);

    }
    
    @Override
	protected void onDestroy()
    {
        super.onDestroy();
        if (mConnection != null) {
        	unbindService(mConnection);
        }

        // Pairs with the registration in onCreate.
        unregisterReceiver(mAmazonMP3IntentReceiver);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
        Window window = getWindow();
        // A null window background lets what is behind the popup show through.
        window.setBackgroundDrawable(null);
        
		setContentView(R.layout.main_screen);
		
        // Sends the softkey configuration broadcast with id 21 for this window.
        setSoftkeyConfig(21);
        // Starting before binding keeps the service running after this activity unbinds in
        // onDestroy.
        startService(mIntent);
        bindService(mIntent, mConnection, BIND_AUTO_CREATE);
        
		//Receive Amazon Intent broadcasts
        IntentFilter intent_filter = new IntentFilter();
        intent_filter.addAction("com.amazon.mp3.metachanged");
        intent_filter.addAction("com.amazon.mp3.playstatechanged");
        // Only the play-state and metadata actions reach the receiver.
        registerReceiver(mAmazonMP3IntentReceiver, intent_filter);
        
		screenRoot = (LinearLayout)this.findViewById(R.id.root);
        mPopupView = View.inflate(this, R.layout.popup_content, null);
        // Display helper is a shared instance; the volume and wifi helpers are created per
        // activity.
        mDisplayHelper = DisplayPrefHelper.getInstance(this);
		mVolumeHelper = new VolumePrefHelper(this, null);
		
		View wifiGroup = mPopupView.findViewById(R.id.wireless_group);
		mWirelessHelper = new WirelessPrefHelper(this, wifiGroup, mPopupView);
        
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Log.d(TAG, "starting showTop");
        showTop = AnimationUtils.loadAnimation(this, R.anim.showtop);
        // The slide-in is started at once, before the popup is attached to screenRoot below.
        mPopupView.startAnimation(showTop);
        
		QSLinearLayout popupRoot = (QSLinearLayout)mPopupView.findViewById(R.id.popup_root); 
		popupRoot.setTouchInterceptor(this);
		
		//loading animations
		wifiHide = AnimationUtils.loadAnimation(this, R.anim.hidetop);
        // Both hide animations report to this activity; onAnimationEnd branches on which one
        // ended.
        wifiHide.setAnimationListener(this);
        exitHide = AnimationUtils.loadAnimation(this, R.anim.hidetop);
        exitHide.setAnimationListener(this);
        
        mGrid = (GridView) mPopupView.findViewById(R.id.top_bar);
        mGrid.setBackgroundResource(R.drawable.quicksettings_background);
        
        // The adapter wraps the static topOptions, so grid cells and the index-based lookups see
        // the same items.
        mGrid.setAdapter(new OptionItemAdapter(this, R.layout.option_grid_item, topOptions));
        mGrid.setOnItemClickListener(this);
        
        // The grid takes no focus, so taps act only through the click listener.
        mGrid.setFocusable(false);
        mGrid.setFocusableInTouchMode(false);
    	
        mDisplayGroup = mPopupView.findViewById(R.id.display_group);
        mDisplayHelper.initViews(mPopupView);
        // connect variables with views
        mVolumeGroup = mPopupView.findViewById(R.id.volume_group);
        mWifiGroup = mPopupView.findViewById(R.id.wireless_group);
        mMediaPlayGroup = (ViewGroup)mPopupView.findViewById(R.id.mediaplay_group);

        // connect variables with views; the player can report while either panel shows
        mVolumeHelper.initViews(mPopupView);
        Intent myIntent = getIntent();
        String action = myIntent.getAction();
        // The wifi launch action opens straight on the wifi panel with option 3 selected; any
        // other action opens on volume with option 1.
        if ("com.torvolor.otter.wifi.launcher".equals(action))
        {
        	//directly launch wifi screen
        	updateViewGroupsVisibility(false, false, true);
            OptionItem item = (OptionItem)mGrid.getAdapter().getItem(3);
        	item.setSelected(true);
            mLastClicked = mGrid.getAdapter().getView(3, null, null);
            mLastClicked.setTag(item);
            screenRoot.addView(mPopupView);
    		adjustContentLayout();
    	}
        else
        {
    		//declare views
    		mVolumeGroup.setVisibility(View.VISIBLE);
            OptionItem item = (OptionItem)mGrid.getAdapter().getItem(1);
            item.setSelected(true);
            mLastClicked = mGrid.getAdapter().getView(1, null, null);
            mLastClicked.setTag(item);
            screenRoot.addView(mPopupView);
    		adjustContentLayout();
    		// Feeds the receiver two intents kept in QuickSettingsApp static fields, so the volume
    		// helper handles them as if they had just been broadcast.
    		mAmazonMP3IntentReceiver.onReceive(this, QuickSettingsApp.sAmazonMp3Player_PlayStateChanged_Intent);
    		mAmazonMP3IntentReceiver.onReceive(this, QuickSettingsApp.sAmazonMp3Player_SongChanged_Intent);
        }
    }

	/**
	 * Splits the screen width evenly over the six options: 85% of each share is column width and
	 * 15% is spacing. Example: width 1024 gives 170 per column, width 144 and spacing 25; when the
	 * display is rotated 90 or 270 degrees spacing drops to 5.
	 */
	private void adjustContentLayout()
	{
        //grid layout in landscape mode
        Display display = getDisplay();
        int screenWidth = display.getWidth();
        int colTotalWidth = screenWidth / topOptions.length;
        int colHorizontalSpace = (int)(colTotalWidth*0.15);
        int colWidth = (int)(colTotalWidth*0.85);
        
        if (display.getRotation() == Surface.ROTATION_90
        		|| display.getRotation() == Surface.ROTATION_270)
        {
            mGrid.setColumnWidth(colWidth);
            mGrid.setHorizontalSpacing(colHorizontalSpace-20);
        }
		else
		{
            mGrid.setColumnWidth(colWidth);
            mGrid.setHorizontalSpacing(colHorizontalSpace);
		}
    	
    	mPopupView.requestLayout();
	}
	
    public Display getDisplay()
    {
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        // Default display from the window manager, used for width and rotation.
        return wm.getDefaultDisplay();
    }
    
    private void showMediaPlayGroup()
    {
    	mMediaPlayGroup.setVisibility(View.VISIBLE);
    }
    
    private void hideMediaPlayGroup()
    {
    	mMediaPlayGroup.setVisibility(View.GONE);
    }
 
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Column sizes are recomputed for the new width; the wifi panel is redrawn only when it is
        // showing.
        adjustContentLayout();
        if(mWifiGroup.getVisibility() == View.VISIBLE)
        {
        	mWirelessHelper.redraw(mPopupView);
        	mPopupView.requestLayout();
        }
            

    }

    /**
     * Renders an item into its cell: tag, icon for the selection state, label, and text selected
     * state. Kinds other than orientation lock and More mark the label selected with the item;
     * inval is false from getView since the grid draws that view anyway.
     */
    private void updateAdapterView(OptionItem it, View v, boolean inval)
    {
        if(it != null && v != null)
        {
            //adapters come and go, use tag to store right info
            v.setTag(it);
            TextView tv = (TextView)v.findViewById(R.id.option_name);
            
            ImageView iv = (ImageView) v.findViewById(R.id.option_icon);
            
            
            if(iv != null)
            {
                // The orientation item's state is always taken from mOrientationLock, overriding
                // any setSelected made before.
                if(it.kind == CommonConsts.OptionKind.ORIENTATION_LOCK)
                    it.setSelected(mOrientationLock);

                iv.setImageResource(it.getIconForSelection());
            }

            int stringId = it.stringId;
            
            if(it.kind == CommonConsts.OptionKind.ORIENTATION_LOCK)
            {
            	if(mOrientationLock)
                    stringId = R.string.option_locked;
            	else
            		stringId = R.string.option_unlocked;
            }
            
            tv.setText(stringId);
            
            //handled upon launching volume window
            if(it.kind != CommonConsts.OptionKind.ORIENTATION_LOCK && it.kind != CommonConsts.OptionKind.MORE)
            {
                if(it.getSelected())
                    tv.setSelected(true);
                else
                    tv.setSelected(false);
            }
            
            if(inval)
            {
                v.invalidate();
            }
        }
    }
    
    /**
     * Keeps one inflated view per position and ignores convertView, so getView always returns the
     * same cell for a position.
     */
    private class OptionItemAdapter extends ArrayAdapter<OptionItem> 
    {
        private Context mContext;
        private int mItemResId;
        private OptionItem[] mItems;
        private View[] views;
        
        public OptionItemAdapter(Context context, int itemResId,
                OptionItem[] items)
        {
            super(context, itemResId, items);
            mContext = context;
            mItemResId = itemResId;
            mItems = items;
            views = new View[mItems.length];
        }
        
        @Override
        public OptionItem getItem(int position)
        {
            // Positions outside the array give null rather than an exception.
            return position >= 0 && position <= mItems.length - 1 ? mItems[position] : null;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflated once per position on first request; later calls reuse and only refresh it.
            if(views[position] == null){
                views[position] = View.inflate(mContext, mItemResId, null);
            }

            View v = views[position];
            OptionItem it = mItems[position];
            updateAdapterView(it, v, false);
            
            return v;
        }
                
    }
    
    /**
     * One grid option: normal and selected icons, label string, kind, and a selection flag that
     * picks the icon.
     */
    private static class OptionItem {
        int iconId;
        int selectedIconId;
        int stringId;
        CommonConsts.OptionKind kind;
        boolean selected;

        OptionItem(int iconId, int selectedIconId, int stringId, CommonConsts.OptionKind op)
        {
            this(iconId, selectedIconId, stringId, op, false);
        }
        
        OptionItem(int iconId, int selectedIconId, int stringId, CommonConsts.OptionKind op,
                boolean selected)
        {
            this.iconId = iconId;
            this.selectedIconId = selectedIconId;
            this.stringId = stringId;
            this.kind = op;
            this.selected = selected;
        }
        
        void setSelected(boolean on)
        {
            selected = on;
        }
       
        boolean getSelected()
        {
            return selected;
        }
        
        int getIconForSelection()
        {
            return selected ? selectedIconId : iconId;
        }
    }

	/**
	 * exitHide: detach the popup, open system Settings in a new task if More (index 5) is
	 * selected, then finish with the exit transition. wifiHide: start the stored add-network
	 * activity, leaving the popup in place.
	 */
	public void onAnimationEnd(Animation anim) {
		if(anim == exitHide)
		{
	        screenRoot.removeView(mPopupView);
			//handle settings exception
			
			OptionItem item = topOptions[5];
	        if(item.getSelected())
	        {
				Intent nextActivity = new Intent(Settings.ACTION_SETTINGS);
				// NEW_TASK launches Settings in its own task.
				nextActivity.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(nextActivity);
	        		
	        }
			Log.d(TAG, "ending animation, calling finish");
			finish();
			overridePendingTransition(0, R.anim.exit);
		}
		else if(anim == wifiHide)
		{
			startActivityForResult(addWifiIntent, requestCode);
		}
	}

	public void onAnimationRepeat(Animation animation) {
		Log.d(TAG, "repeating animation");
	}

	public void onAnimationStart(Animation animation) {
		Log.d(TAG, "starting animation");
	}
	
	// To set softkey configuration
	// -----------------------------
	// QuickSettings: 	config id 21 	- special case
	private void setSoftkeyConfig (int configId)
	{
		// The flattened component name identifies this window to the receiver of the softkey
		// broadcast.
		String key_string = getComponentName().flattenToString();

		Intent intent = new Intent("com.torvolor.intent.ACTION_CONFIG_SOFTKEYS");
		intent.putExtra("window_key", key_string);
		intent.putExtra("config_id", configId);
		sendBroadcast(intent);
	}
	
	/**
	 * Only request code 2 with a non-cancelled result is handled: the returned configuration under
	 * "config" goes to the wifi helper to be saved.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		//add network task is done
        if(requestCode == 2 && resultCode != RESULT_CANCELED)
        {
            WifiConfiguration config = (WifiConfiguration)data.getExtras().getParcelable("config");
            mWirelessHelper.addNetworkSave(config);
        }
        
	}
}

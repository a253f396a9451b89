/*
 * Shows two call lists in one ListView: device call history, loaded in pages of COUNT as the user
 * scrolls, and blocked-call history from the local store, loaded whole. Every load runs in a
 * CallLogTask. Creating a task sets isLoading and makes it lastTask, and only lastTask's result
 * reaches the adapter. On create the screen starts the sync service if it is not already running.
 * It listens for local refresh broadcasts, which redraw the progress bar and then reload the list.
 * It also handles sharing, the options menu, the rate popup and a hidden debug entry reached by
 * tapping the cash icon.
 */
package net.solmenex.mobile.ui;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taldemex.R;
import com.facebook.AppEventsLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import net.solmenex.mobile.adapter.CallLogArrayAdapter;
import net.solmenex.mobile.db.block.BlockNumberProvider;
import net.solmenex.mobile.db.callog.CallLogProvider;
import net.solmenex.mobile.db.user.UserBeanProvider;
import net.solmenex.mobile.model.BlockNumber;
import net.solmenex.mobile.model.CallLog;
import net.solmenex.mobile.model.CallLogModel;
import net.solmenex.mobile.model.UserBean;
import net.solmenex.mobile.popup.AboutPopup;
import net.solmenex.mobile.popup.RatePopup;
import net.solmenex.mobile.service.SyncService;
import net.solmenex.mobile.utils.BuiltInLogger2;
import net.solmenex.mobile.utils.Constants;
import net.solmenex.mobile.utils.ContentUtils;
import net.solmenex.mobile.utils.FileUtils;
import net.solmenex.mobile.utils.Util;
import net.solmenex.mobile.utils.ViewUtils;

public class CallLogActivity extends CallBlockToolBarActivity implements View.OnClickListener, AbsListView.OnScrollListener {
	
	/**
	 * Page size for device call history; a page shorter than this ends paging.
	 */
	private final static int COUNT = 15;
	
	/**
	 * Task type codes: device call log versus stored blocked-call log.
	 */
	private final static int LOGS_DEVICE_CALL = 0;
	private final static int LOGS_BLOCK_CALL = 1;
	
	private ListView mainListView;
    private CallLogArrayAdapter listAdapter ;
  
    /**
     * Set false once a device page returns fewer than COUNT entries; reset() restores it.
     */
    private boolean isMore = true;
    /**
     * Set when a task is constructed and cleared only by lastTask's onPostExecute; reload and
     * onScroll start nothing while it is true.
     */
    private boolean isLoading = false;
    /** The newest load; only its result fills the list. */
    private CallLogTask lastTask;
    private boolean started;
    /**
     * Counts taps on the cash icon. Resume and every click handled by onClick set it back to zero.
     */
    private int debugTapCount=0;
    
    private SyncService mSyncService;
    private Intent mServiceIntent;
    
    
    
    public void setDebugTapCount(int count)
    {
    	debugTapCount = count;
    }
      
    @Override
	public void onNewIntent(Intent intent) {
    	// A new intent delivered to the running activity gets the same message and phone handling
    	// as the launch intent.
    	lookupMessage(intent);
	}
    
    /**
     * Empties the list and restores paging state. The device load appends after the last shown
     * entry, so it needs an empty adapter to start again from the top.
     */
    private void reset(){
    	isMore = true;
    	isLoading = false;
    	listAdapter.clear();
    	listAdapter.notifyDataSetChanged();
    }

	/**
	 * Two independent checks: a "message" extra opens ToastActivity, and a data URI whose
	 * non-empty "phone" query parameter is present opens AlertActivity with that number and the
	 * current time.
	 */
	private void lookupMessage(Intent intent){
		
		if (intent.getExtras() != null){
			String message = intent.getStringExtra("message");
			if (message != null){
			Intent i = new Intent(this, ToastActivity.class);
			i.putExtra("message", message);
			startActivity(i);
			}
		}
		
		if (intent != null){
			Uri uri = intent.getData();
			if (uri != null){
				String phone = uri.getQueryParameter("phone");
				if (phone != null && phone.length() > 0){
					Intent i = new Intent(this, AlertActivity.class);
					i.putExtra("incoming_number", phone);
					i.putExtra("timestamp", System.currentTimeMillis());
					startActivity(i);
				
				}
			}
		}
		
	}
	
	/**
	 * Matches by fully qualified class name against every running service; Integer.MAX_VALUE asks
	 * for the whole list.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	        	Log.i ("isMyServiceRunning?", "true");
	            return true;
	        }
	    }
	    Log.i ("isMyServiceRunning?", "false");
	    return false;
	}
	
	
	
	@Override
	public void create(Bundle savedInstanceState){
		setContentView(R.layout.listview);
        AppEventsLogger.activateApp(this);
        
        setMain(true);
    	initializeListView();
    	mainListView = (ListView) findViewById( R.id.listView );
    	mainListView.setOnScrollListener(this);
 
        findViewById(R.id.tab_callHistory).setOnClickListener(this);
        findViewById(R.id.share_icon).setOnClickListener(this);
        findViewById(R.id.tab_BlockedCallHistory).setOnClickListener(this);
        findViewById(R.id.progress_hedr_text).setVisibility(View.VISIBLE);
    	findViewById(R.id.progress).setVisibility(View.VISIBLE);
    	findViewById(R.id.share_icon).setVisibility(View.VISIBLE);
     	// The adapter must exist before the tab clicks below, since they reset it and start loads.
     	listAdapter = new CallLogArrayAdapter(this,this );
    	mainListView.setAdapter( listAdapter );
    	findViewById(R.id.ClearHistory).setOnClickListener(this);
    	//Sync service
    	mSyncService = new SyncService(this);
    	mServiceIntent = new Intent(this, mSyncService.getClass());
        // Starts the service only when it is not already running.
        if (!isMyServiceRunning(SyncService.class)) {
            startService(mServiceIntent);
        }

    	lookupMessage(getIntent());
    	
    	
    	if(getIntent().getExtras() != null)
         {
        	boolean fromNotification = getIntent().getBooleanExtra("notification", false);
        	if (fromNotification)
        	{
        		UserBean bean = UserBeanProvider.getInstance(this).load();
        		
        		bean.setLastNotificationTime(System.currentTimeMillis());
        		UserBeanProvider.getInstance(this).store(bean);
        		
        		// Neither tab is selected yet, so this click switches to the blocked list and
        		// starts its load.
        		onClick(findViewById(R.id.tab_BlockedCallHistory));
        		
        		return;
        		
        	}
         }
    	
    	// The default path opens device call history, which starts the first page load.
    	onClick(findViewById(R.id.tab_callHistory));
    	LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(Constants.IntentString.REFRESH_ACTION));
    	
    	updateProgressBar();
    	ImageView cashIcon = (ImageView)findViewById(R.id.CashIcon);
    	cashIcon.setOnClickListener(new View.OnClickListener() 
    	{			
			@Override
			public void onClick(View v) 
			{
				countDebugTap();
			}
		});
   	
    	
	}
	private void countDebugTap() 
	{
        // On the 15th tap the counter restarts, the persisted debug flag is set and DebugForm
        // opens. That flag also makes the options menu use the larger item set.
        debugTapCount++;
		if (debugTapCount >= 15)
	    {
			    debugTapCount = 0;
			    UserBean user = UserBeanProvider.getInstance(this).load();
	    		user.setDebug(true);
	    		UserBeanProvider.getInstance(this).store(user);
				Intent myIntent = new Intent(this, DebugForm.class);
				this.startActivity(myIntent);
	    }
	}
	private void updateProgressBar() 
	{
		final ImageView fillImage= (ImageView)findViewById(R.id.seekBarFillImage);
		// Posting to the view queue runs the work after layout, so the seek bar width is already
		// measured.
		fillImage.post(new Runnable() {
	        @Override
	        public void run() {

	        	UserBean user = UserBeanProvider.getInstance(getBaseContext()).load();
	        	
	        	View seekBar = findViewById(R.id.seekBarImage);
	    		int len  = seekBar.getWidth();
	    		// Fill width is a share of the bar width: 40 percent of a 500 px bar gives 200 px.
	    		int newMarkerLen = (int) (user.getPercentage() / 100.0f * len);
	    		LayoutParams par =  fillImage.getLayoutParams();
	    		par.width = newMarkerLen;
	    		
	    		
	    		TextView percentText = ((TextView)findViewById(R.id.seekText));
	    		percentText.setText((int) user.getPercentage() + "%");
	    		// Each progress refresh, including every refresh broadcast, also reloads the
	    		// current list.
	    		reload();
	    		
	        }

	    });
		
	}
	
	@Override
	protected void onDestroy() 
	{
		    super.onDestroy(); 
		   LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		    // The sync service started in create is stopped when this screen is destroyed.
		    stopService(mServiceIntent);
	}
	
	@Override
	  public void onResume() {
		  super.onResume();

		  debugTapCount = 0;
		  // The first resume follows create, which already started a load, so only later resumes
		  // reload.
		  if (started)
			  reload();
		 
		  
		  started = true;
	}
	
	public void reload() {
		if (!isLoading){
			// The device list is reset before reloading. The blocked list needs no reset because
			// its onPostExecute replaces the adapter contents.
			if (findViewById(R.id.tab_callHistory).isSelected()){
				reset();
				new CallLogTask(LOGS_DEVICE_CALL).execute();
			}else
				new CallLogTask(LOGS_BLOCK_CALL).execute();
			
		}
	}

	@Override
	public void onClick(View v) {
		debugTapCount = 0;
		switch (v.getId()){
		case R.id.ClearHistory:
			// Deletes every stored blocked-call entry, then reloads the now-empty blocked list.
			// This button is shown only on the blocked tab.
			CallLogProvider.getInstance(this).deleteAll();
			new CallLogTask(LOGS_BLOCK_CALL).execute();
			break;
		case R.id.tab_callHistory:
			logEvent(Constants.Flurry.EVT_CALL_HISTORY);
			// Tapping an already selected tab does nothing, which avoids a duplicate load.
			if (!v.isSelected()){
				findViewById(R.id.tab_BlockedCallHistory).setSelected(false);
				v.setSelected(true);
				reset();
				new CallLogTask(LOGS_DEVICE_CALL).execute();
				findViewById(R.id.ClearHistory).setVisibility(View.GONE);
			}
			break;
		case R.id.tab_BlockedCallHistory:
			logEvent(Constants.Flurry.EVT_BLOCK_CALL_HISTORY);
			if (!v.isSelected()){
				findViewById(R.id.tab_callHistory).setSelected(false);
				v.setSelected(true);
				new CallLogTask(LOGS_BLOCK_CALL).execute();
				findViewById(R.id.ClearHistory).setVisibility(View.VISIBLE);
			}
			break;	
		case R.id.share_icon:
			logEvent(Constants.Flurry.EVT_SHARE);
			startSendIntent();
		break;
		}
		
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		UserBean user = UserBeanProvider.getInstance(this).load();
        // The persisted debug flag chooses the larger menu.
        if (user.isDebug())
		    inflater.inflate(R.menu.menuitems_more, menu);
        else
		    inflater.inflate(R.menu.menuitems, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The result of super is ignored; every item, known or not, is reported as handled.
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
		case R.id.About:
			logEvent(Constants.Flurry.EVT_ABOUT);
			AboutPopup popup = new AboutPopup(this);
			// Showing the popup
			popup.show(findViewById(android.R.id.content).getRootView());
			
			break;
			
		case R.id.Share:
			logEvent(Constants.Flurry.EVT_SHARE);
			startSendIntent();
			break;
		case R.id.action_settings:
			logEvent(Constants.Flurry.EVT_SETTINGS);
			push(SettingActivity.class);
			break;

		case R.id.Help:
			logEvent(Constants.Flurry.EVT_HELP);
			push(HelpActivity.class);
			break;
		
		case R.id.myInfo:
			push(MyContactInfoForm.class);
			break;
		case R.id.rate:
			logEvent(Constants.Flurry.EVT_RATE);
			showRatePopup();
			break;
		case R.id.SendLog:
			BuiltInLogger2.sendLogFiles(this, "Logs", false,true);
			break;
			
		case R.id.debug:
			push(DebugForm.class);
			break;
                default:
                        break;
		}

		return true;
	}
	private void showRatePopup(){
		RatePopup ratepopup = new RatePopup(this);
		ratepopup.show(findViewById(android.R.id.content).getRootView());

		// Any dismissal of the rate popup opens the store page and then sends the finish
		// broadcast.
		ratepopup.setDismissListener(new PopupWindow.OnDismissListener() {
		public void onDismiss() {

		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
			Uri.parse(Constants.Play_store_url));
		startActivity(browserIntent);
		
		closeFunctionalForm();			}
		});
		
	}

	
	protected void closeFunctionalForm() {
		// Sent as a local broadcast, so only receivers registered in this app's process get it.
		Intent i = new Intent("finish_functional");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	private void startSendIntent()
	{
		Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.social_promo_ag);
		boolean fileExists = false;
		UserBean user = UserBeanProvider.getInstance(this).load();
		// Reuses the stored image only if its URI resolves to a file that exists. Any exception
		// during that lookup leaves fileExists false.
		if (user.getImagePath().length() > 0)
		{
			Uri imageUri = Uri.parse(user.getImagePath());
			String filePath;
			try 
			{
				filePath = FileUtils.getRealPathFromURI(this, imageUri);
				File imageFile = new File(filePath);
				fileExists = imageFile.exists();
			}catch (Exception e)
			{
			}
		}
		if (!fileExists)
		{
			//store the promo image in the media store
			String imgPath = MediaStore.Images.Media.insertImage(getContentResolver(), icon, "blockcashIcon" , null);
			user.setImagePath(imgPath);
			UserBeanProvider.getInstance(this).store(user);
		
		}
		try
		{
			Uri imgUri = Uri.parse(user.getImagePath());
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("*/*");
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shareIntent.putExtra(Intent.EXTRA_STREAM,imgUri);
			shareIntent.putExtra(Intent.EXTRA_TEXT, "Call Blocker that gets you money. \n http://www.share-app.example/share/");
			shareIntent.setType("image/png");
			startActivity(Intent.createChooser(shareIntent, "Send email using"));
		}catch (Exception e)
		{
			// Any failure while building or starting the share chooser shows an alert instead.
			showAlert(getTextById(R.string.sharingProblemAlert));
		}

	}
	

    

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
    {
        // Paging applies only to device history, and only once a first page is in the list.
        if(findViewById(R.id.tab_callHistory).isSelected() && listAdapter.getCount() > 0 ) {
	        // The list must be scrolled off its top and show its last row. For example, first 5
	        // plus 10 visible equals a total of 15, which triggers a load if more pages may exist
	        // and none is running.
	        if (firstVisibleItem > 0 &&
	        		    // only when scrolled to the end of the list
	                (firstVisibleItem + visibleItemCount == totalItemCount) &&
	                isMore && !isLoading)
			{		    
					new CallLogTask(LOGS_DEVICE_CALL).execute(); 
			 }
        }
        
    }
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Refresh broadcasts redraw the progress bar, which then reloads the list.
			updateProgressBar();
		}
	};
	
	class CallLogTask extends AsyncTask<Void, ArrayList<CallLogModel>, ArrayList<CallLogModel>>{
		
		final int type;
		protected ProgressDialog mWaitDlg;
		
		/**
		 * Runs on the UI thread at creation, so a newer task always replaces an older one as
		 * lastTask before either finishes.
		 */
		public CallLogTask(int type){
			this.type = type;
			isLoading = true;
			lastTask = this;
		}

		protected void onPreExecute() {
			
			mWaitDlg = ViewUtils.getTaskProgressDialog(CallLogActivity.this);
		}
		private ArrayList<CallLogModel> loadLogs() {
			Hashtable<String, BlockNumber> blockedMap = BlockNumberProvider.getInstance(getApplicationContext()).map();
			ArrayList<CallLogModel> logs;
			if (type == LOGS_DEVICE_CALL){

				// Passes the call log id of the last shown entry, or 0 for an empty list, together
				// with COUNT.
				int lastId = 0;
				if (listAdapter.getCount() > 0)
					lastId = listAdapter.getItem(listAdapter.getCount() - 1).getCallLogId();
			       logs = ContentUtils.readCallLogs(getApplicationContext(), lastId, COUNT);
				for (int i = 0; i < logs.size(); i++){
					// Device numbers are normalised with Util.filterNumber before the blocked-map
					// lookup. Stored blocked logs below use their visible number as is.
					if (blockedMap.containsKey(Util.filterNumber(logs.get(i).getNumber()))){
						logs.get(i).setBlocked(true);
					}else{
						logs.get(i).setBlocked(false);
					}
				}
			}
			else{
			
				List<CallLog> results = CallLogProvider.getInstance(getApplicationContext()).load();
			
				logs = new ArrayList<CallLogModel>();
				
				for (CallLog callLog : results){
					CallLogModel model;
					boolean contactFound = false;
					long contactId = 0;
					// Private numbers get a fixed label, an empty number, contact id 0 and a final
					// flag of true.
					if (callLog.isPrivateNumber()){
						
						String name = "Private Number";
						model = new CallLogModel(name, "", 0L, Util.getDateTime(callLog.getTimestamp()), 0, contactId, true);
					}
					else{
						String name;
						if (ContentUtils.getContactName(getApplicationContext(), callLog.getVisibleNumber()) != null){
							name = ContentUtils.getContactName(getApplicationContext(), callLog.getVisibleNumber());
							contactFound = true;
						}
						else{
							name = Util.formatPhoneNumber(callLog.getVisibleNumber());
						}
						contactId = ContentUtils.getContactId(getApplicationContext(), callLog.getVisibleNumber());

						model = new CallLogModel(name, callLog.getVisibleNumber(), 0L, Util.getDateTime(callLog.getTimestamp()), 0, contactId, contactFound);
					}
					// Only sets the flag to true; a number that is not in the map keeps the
					// model's default.
					if (blockedMap.containsKey(callLog.getVisibleNumber())){
						model.setBlocked(true);
					}
					model.setId(callLog.getId());
					logs.add(model);
				}
			}
			return logs;
		}
		
		@Override
		protected ArrayList<CallLogModel> doInBackground(Void... params) {
			// Any exception is logged and yields an empty list. For device history that is shorter
			// than COUNT, so paging stops.
			try{
			return loadLogs();
			}catch (Exception e){
				BuiltInLogger2.addErr(CallLogActivity.this, e);
				return new ArrayList<CallLogModel>();
			}
		}
		
		@Override
		protected void onPostExecute(ArrayList<CallLogModel> result) {
			// The dialog is dismissed even for a task that is no longer lastTask.
			ViewUtils.dismissProgressDialog(mWaitDlg);
			// A load overtaken by a newer one, such as a tab switch, is dropped, and the newer
			// one fills the list and clears isLoading.
			if (lastTask != this)
				return;
			if (type == LOGS_DEVICE_CALL){
				
				// A short page, such as 9 of 15, marks the end of device history.
				if (result.size() < COUNT) 
					isMore = false;
				listAdapter.addAll(result);
				listAdapter.setShowBlockOptions(true);
			}
			else
			{
				// The blocked list is replaced as a whole rather than appended.
				listAdapter.clear();
				listAdapter.addAll(result);
				listAdapter.setShowBlockOptions(false);				
			}
			
			listAdapter.notifyDataSetChanged();
			// Only the newest task clears the flag, so an overtaken task cannot reopen loading
			// early.
			isLoading = false;
		}
		
	}
	
	
	
}

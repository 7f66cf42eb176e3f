/*
 * Hosts a full-screen WebView that loads the page in url, behind an optional password lock, with a
 * bar of navigation buttons, a banner ad and an interstitial ad. onCreate reads the lock flag and
 * password from shared preferences. It then either loads the page through open or first starts
 * InputPass for a result, and onActivityResult loads the page on success or finishes. onPause
 * starts an inactivity countdown whose ticks write timeOut, and onResume checks timeOut, lock and
 * countDownStarted to decide whether to ask for the password again. Quitting shows the
 * interstitial when one is loaded, then a confirmation dialog.
 */
package com.pelrefen.safebase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.banana.lib.AppSelfLib;
import com.pelrefen.R;
import com.pelrefen.download.LightningDownloadListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class SecureBase extends Activity implements View.OnClickListener{
    /**
     * Request code for the upload chooser; it differs from REQUEST_INPUT_PASS (101), so
     * onActivityResult can tell the two results apart.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Preference file name, with the two keys below; all three are public static and reachable
     * from other classes.
     */
    public static String PREFS="com.komso.app.browserforfacebook";
    public static String ENABLE_LOCK_KEY="ENABLE_LOCK_KEY";
    public static String PASSWORD_KEY="PASSWORD_KEY";
	private WebView browser;
	private ProgressDialog dialog;
	private AdView adView;
	/**
	 * Pending upload callback, set by openFileChooser and set back to null once onActivityResult
	 * has delivered one result to it.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private boolean lock;
	private String pass;
	/**
	 * Page loaded by open and shown in webAddress; onCreate reads it on both paths, so it must
	 * hold a value before onCreate runs.
	 */
	protected String url;
	TextView webAddress;
	private final int REQUEST_INPUT_PASS=101;
	private  CountDownTimer countDown,countDownHideTabBar;
	/**
	 * Whole seconds left on the inactivity countdown at its last tick; it stays 0 until a
	 * countdown has ticked.
	 */
	private int timeOut;
	/**
	 * Inactivity limit in seconds; onPause multiplies it by 1000, so the countdown runs 10000 ms.
	 */
	private long timeMax=10;
	protected InterstitialAd mInterstitialAd;
	/**
	 * Vertical scroll positions taken at touch down and touch up; their comparison decides whether
	 * the bar and banner are shown.
	 */
	int scrollBefore=0,scrollAfter=0;
	boolean isOpened=false;
	private long timeHideTab=10;
	/**
	 * Tick length shared by both timers, 1000 ms, so each tick moves the seconds values by about
	 * one.
	 */
	private final long interval=1*1000;
	private LinearLayout layoutBar;
	private SharedPreferences mySharedPreferences;
	private ImageButton btn_back,btn_option,btn_refresh,btn_quit,btn_next;
	int prefMode = Activity.MODE_PRIVATE;
	/**
	 * countDownStarted becomes true at the first counted pause and nothing here resets it;
	 * countOnPause is cleared whenever InputPass is launched.
	 */
	private boolean countDownStarted=false,countOnPause=true;
	
	
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.face_book_activity);
		browser=(WebView)findViewById(R.id.webview);
		browser.setDrawingCacheBackgroundColor(0xFFFFFFFF);
		browser.setFocusableInTouchMode(true);
		browser.setFocusable(true);
		browser.setDrawingCacheEnabled(false);
		browser.setWillNotCacheDrawing(true);
		// The two deprecated cache switches are called only on API level 22 or lower.
		if (Build.VERSION.SDK_INT <= 22) {
			browser.setAnimationCacheEnabled(false);
			browser.setAlwaysDrawnWithCacheEnabled(false);
        }
		
		browser.setBackgroundColor(Color.WHITE);
		browser.setScrollbarFadingEnabled(true);
		browser.setSaveEnabled(true);
		browser.setNetworkAvailable(true);
		WebSettings webSettings = browser.getSettings();
	      webSettings.setJavaScriptEnabled(true);
	      webSettings.setDomStorageEnabled(true);
	      
		  this.registerForContextMenu(browser);
		  mySharedPreferences=getSharedPreferences(PREFS, prefMode);
		  pass=mySharedPreferences.getString(PASSWORD_KEY, "");
		  lock=mySharedPreferences.getBoolean(ENABLE_LOCK_KEY, false);
		  // A lock counts only with a non-blank password, so a stored lock flag with an empty or
		  // all-space password leaves the page unlocked.
		  if(lock&&pass!=null&&!pass.trim().equals("")){
			  lock=true;
		  }else{
			  lock=false;
		  }
		  
		  if(lock==false){
			  open(browser);
		  }else{
			  countOnPause=false;
			  // mo man nhap pass
			  Intent intent = new Intent();
		      intent.setClass(getApplicationContext(), InputPass.class);
		      intent.putExtra("pass", pass);
		      // On this path the page is not loaded here; onActivityResult calls open only after
		      // InputPass returns RESULT_OK.
		      startActivityForResult(intent, REQUEST_INPUT_PASS);  
		  }
		  
	    webAddress =(TextView)findViewById(R.id.web_address);
	    webAddress.setText(url);
	    Log.d("", url);
	    adView=(AdView) findViewById(R.id.adView);
	    layoutBar=(LinearLayout) findViewById(R.id.loutBar);
	    btn_back=(ImageButton) findViewById(R.id.btn_back1);
	    btn_back.setOnClickListener(this);
	    btn_next=(ImageButton) findViewById(R.id.btn_next1);
	    btn_next.setOnClickListener(this);
	    btn_refresh=(ImageButton) findViewById(R.id.btn_refesh1);
	    btn_refresh.setOnClickListener(this);
	    btn_option=(ImageButton) findViewById(R.id.btn_option1);
	    btn_option.setOnClickListener(this);
	    btn_refresh.setOnClickListener(this);
	    btn_quit=(ImageButton) findViewById(R.id.btn_quiz1);
	    btn_quit.setOnClickListener(this);
	    
	    mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getString(R.string.admob_id));
		AppSelfLib.showRateActivity(SecureBase.this, 1);
		// Closing the interstitial loads the next one and then shows the quit dialog, so quitting
		// goes Back or quit, then ad, then dialog.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
					requestNewInterstitial();
					quitApp();
			}
		});
		requestNewInterstitial();
		createCountDownHideTab(timeHideTab*1000);
		
		// On touch down the scroll position is stored and the hide timer stopped. On touch up, a
		// page scrolled further down hides the bar and banner; otherwise both are shown and the
		// hide timer restarts. Example: down at 200, up at 450 hides them. Returning false lets
		// the WebView still handle the touch.
		browser.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int events=event.getAction();
				switch (events) {
				case MotionEvent.ACTION_DOWN:
					scrollBefore=browser.getScrollY();
					countDownHideTabBar.cancel();
					break;
				case MotionEvent.ACTION_UP:			
					scrollAfter=browser.getScrollY();
					if((scrollAfter>scrollBefore)){
						layoutBar.setVisibility(View.GONE);
						adView.setVisibility(View.GONE);
		            }else{
		            	layoutBar.setVisibility(View.VISIBLE);
		            	adView.setVisibility(View.VISIBLE);
		            	countDownHideTabBar.start();
		            	
		            }
	             break;
				}
				
				return false;
			}
			});
		
		final ProgressBar pbMax = (ProgressBar) findViewById(R.id.progressBar1);
		browser.setWebChromeClient(new WebChromeClient() {
		    public void onProgressChanged(WebView view, int progress) {
		        pbMax.setVisibility(View.VISIBLE);
				pbMax.setProgress(progress);
		        if (progress == 100) {
		            pbMax.setVisibility(View.INVISIBLE);
		        }
		    }
		    
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		    }

		    // This is not an override, so it is reached only when the WebView looks it up by name;
		    // it stores the callback and opens a chooser for any type.
		    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		        mUploadMessage = uploadMsg;
		        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		        i.addCategory(Intent.CATEGORY_OPENABLE);
		        i.setType("*/*");
		        startActivityForResult(Intent.createChooser(i, null), FILECHOOSER_RESULTCODE);
		    }

		});
		browser.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{

		    @Override
		    public void onGlobalLayout()
		    {
		        // Example: root height 1920 and WebView height 1200 give 720/1920 = 0.375, above
		        // one third, so the bar and banner are hidden. When the keyboard closes, only
		        // isOpened is reset, and the bar stays hidden until a touch shows it.
		        int heightDiff = browser.getRootView().getHeight() - browser.getHeight();
		        if ((double)heightDiff/browser.getRootView().getHeight()>0.3333333333333333) // if more than 33% of the screen, its probably a keyboard...
		        {
		            layoutBar.setVisibility(View.GONE);
		            adView.setVisibility(View.GONE);
		            isOpened=true;
		        }
		        else if(isOpened == true)  
		        {
		        	isOpened=false;
		        }
		    }
		});
		

		try {
			// Any exception from the banner setup is printed, so the activity still opens without
			// ads.
			callAds();
		} catch (Exception e) {
			e.printStackTrace();
		}
		

	}

	

	private void callAds() {
		adView = (AdView) findViewById(R.id.adView);
		// The banner stays gone until onAdLoaded makes it visible, so no empty space is shown for
		// an ad that never loads.
		adView.setVisibility(View.GONE); //we start out gone
		adView.setAdListener(new AdListener() { 
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE); 
				super.onAdLoaded();
			}
		});
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}


	
	protected void requestNewInterstitial()  {
		AdRequest adRequest = new AdRequest.Builder().build();
		try {
			// Load failures are only printed, and then isLoaded stays false, so quitPressed goes
			// straight to the dialog.
			mInterstitialAd.loadAd(adRequest);	
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
	}

	public void open (final View view) {
		
		Log.d("inside open webview", "OK");
		// Every call clears the cache and back history, so Back after an unlock cannot return
		// to earlier pages.
		browser.clearCache(true);
		browser.clearHistory();

		// Settings are applied on every call, the page is loaded, and MyBrowser is installed so
		// later links stay inside this WebView. Downloads go to LightningDownloadListener.
		browser.getSettings().setLoadsImagesAutomatically(true);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		browser.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		browser.loadUrl(url);
		Log.d("Url", url+"");
		browser.setWebViewClient(new MyBrowser());	
		LightningDownloadListener mDownloadListener = new LightningDownloadListener(this);
		browser.setDownloadListener(mDownloadListener);
		
				}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/*
	  * If you are on the first page and press back,
	  * ask user if they wish to leave.
	  * Otherwise, the back button works as normal.
	  */
   @Override
	public void onBackPressed() {
		// History is walked only while the WebView has focus; otherwise, or on the first page,
		// Back starts the quit flow.
		if (browser.isFocused() && browser.canGoBack())
			browser.goBack();
		else
			quitPressed();
	}
	
	
	 /*
	  * User selected forward button.
	  */
     public void onNextPressed(){
    	if(browser.canGoForward())browser.goForward();
     }
     
	 /*
	  * User hit quit button.
	  * Show the interstitial if it is loaded,
	  * otherwise ask to quit.
	  */
	  public void quitPressed(){
		  if (mInterstitialAd.isLoaded()) {
			    mInterstitialAd.show();
			} else {
				quitApp();
			}
	     }
	  
	/**
	  * Quit application.
	  */	
	  public void quitApp(){
		   // Yes finishes the activity, and No just dismisses the dialog. ColorDrawable(0) makes
		   // the window background fully transparent.
		   new AlertDialog.Builder(this)
	    	.setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.exit_text))
	        .setMessage(getString(R.string.exit_confirm_q))
	        .setPositiveButton(getString(R.string.yes_text)
	            , new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	           	 finish();
	            }
	        })
	        .setNegativeButton(getString(R.string.no_text), null).show().getWindow().setBackgroundDrawable(new ColorDrawable(0));

	     }

		@Override
		public void onClick(View v) {
			// Routes the bar buttons; Back and quit reuse the same flows as the system Back key.
			switch (v.getId()) {
			case R.id.webview:
				if(browser.canGoBack()){
					btn_back.setVisibility(View.VISIBLE);
				}
				if(browser.canGoForward()){
					btn_next.setVisibility(View.INVISIBLE);
				}
				break;
			case R.id.btn_back1:
				onBackPressed();
				break;
			case R.id.btn_next1:
				onNextPressed();
				break;
			case R.id.btn_refesh1:
				browser.reload();
				break;
			case R.id.btn_option1:
				//open lock settings
				Intent intent = new Intent(getApplicationContext(), LockSetting.class);
				startActivity(intent);
				break;
			case R.id.btn_quiz1:
				//exit
				quitPressed();
				break;

			default:
				break;
			}
			
		}

	private class MyBrowser extends  WebViewClient{
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		  // Each navigation is loaded into the same WebView, and returning true stops the system
		  // from handing the URL to another app.
		  view.loadUrl(url);
		  
		  Log.d("shouldOverrideUrlLoading", url);
	     
	       return true;
	    }

	
		public void onPageFinished(WebView view, String url) {
	    }
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling the handler stops any load that has a certificate error, so such pages
			// are not shown.
			handler.cancel();
			
		}
    	}

	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return;
            // A cancelled chooser, or one with no data, delivers null. Clearing the callback
            // afterwards means it gets only one result.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
		switch (requestCode) {
		case REQUEST_INPUT_PASS:
			if(resultCode== RESULT_OK){
				// Setting timeOut to 5 keeps onResume's check, which needs 1 or less, from firing
				// again right after an unlock.
				timeOut=5;
				countOnPause=true;
				open(browser);
			}else{
				// Cancelling or leaving InputPass closes this activity, so the page is never shown
				// without the password.
				finish();
			}
			break;
		default:
			break;
		}
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	protected void onResume() {
		// Re-prompts for the password only when the lock is on, onPause has run, and the last tick
		// of the inactivity timer left timeOut at 1 second, or at 0 when that tick came late. The
		// lock and password are read again, as the lock settings may have changed them. The
		// non-short-circuit & still evaluates all three operands.
		pass=mySharedPreferences.getString(PASSWORD_KEY, "");
		lock=mySharedPreferences.getBoolean(ENABLE_LOCK_KEY, false)&&!pass.trim().equals("");
		if(timeOut<=1&lock&countDownStarted){	
			countOnPause=false;
		    Intent intent = new Intent();
		    intent.setClass(getApplicationContext(), InputPass.class);
		    intent.putExtra("pass", pass);
		    startActivityForResult(intent, REQUEST_INPUT_PASS); 
		    
		    // countDown is non-null here because countDownStarted is set only right before
		    // createCountDown runs.
		    countDown.cancel();
		}
		super.onResume();
	}	
	
	@Override
	protected void onPause() {
		// countOnPause is false while the password screen is showing, so the pause caused by launching
		// InputPass does not start the inactivity countdown.
		if(countOnPause){
			countDownStarted=true;
			// Each counted pause builds a new ten-second timer and replaces the previous
			// reference. timeOut falls to about 1 only after the user has been away close to ten
			// seconds, which is when onResume locks again.
			createCountDown(timeMax*1000);
			countDown.start();
		}
		
		
		super.onPause();
	}	
	
	public void createCountDown(Long total){
		countDown = new CountDownTimer(total,interval){
			public void onTick(long millisUntilFinished){
				// The cast applies to the milliseconds before the division, and integer division
				// truncates, e.g. 4980 ms gives 4.
				timeOut=(int) millisUntilFinished/1000;
			}public void onFinish(){
				
			}
		};
	
	}
	public void createCountDownHideTab(Long total){
		countDownHideTabBar = new CountDownTimer(total,interval){
			int seconds = 0;
			public void onTick(long millisUntilFinished){
				// Same truncation as the inactivity timer; seconds belongs to this timer instance
				// and is reset whenever a new one is created.
				seconds=(int) millisUntilFinished/1000;
			}public void onFinish(){
				// The bar is hidden only when the last tick reported 1 second left, or 0 when that
				// tick came late; otherwise onFinish leaves it as it is.
				if(seconds <= 1){
					layoutBar.setVisibility(View.GONE);
				}
			}
		};
	
	}
	
	
	/**
	 * Runs browser.goBack through an AsyncTask, then on the main thread dismisses the progress
	 * dialog if one is set.
	 */
	class GoBackTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			browser.goBack();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialog != null)
				dialog.dismiss();

			super.onPostExecute(result);
		}

	}
	
	
	@Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Android calls this only for configuration changes the activity declares it handles; only
        // the hardware keyboard state is reported here, by a toast.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) 
        {
                Toast.makeText(this, "keyboard visible", Toast.LENGTH_SHORT).show();
        } 
        else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) 
        {
                Toast.makeText(this, "keyboard hidden", Toast.LENGTH_SHORT).show();
        }
   }
	
}

/*
 * Runs the game screen. It builds a screen-sized GameView, wraps it in the static GamePlayer,
 * loads the packed game data from assets into it in onStart, and forwards touches and
 * accelerometer tilt to it as screen coordinates. Around the game, two ad banners are created, and
 * the handler keeps or removes them as each reports a load. A background thread downloads
 * line-based config and posts it to uiHandler, which may show update, store, URL, app-list or
 * more-games prompts. SharedPreferences named after the package keep the launch count, ad flags,
 * config throttle and which prompts were already shown.
 */
package zuma.zumagame.frog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.mobclick.android.MobclickAgent;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

import zuma.zumagame.common.GamePlayer;
import zuma.zumagame.common.GameView;

public class MainActivity extends Activity {

	/**
	 * Ids matched in onOptionsItemSelected; onCreateOptionsMenu adds only FEEDBACK, SUBMIT, QUIT
	 * and FEATURED.
	 */
	public static final int MENU_ID_FEEDBACK = Menu.FIRST + 1;
	public static final int MENU_ID_SUBMIT = Menu.FIRST + 2;
	public static final int MENU_ID_QUIT = Menu.FIRST + 3;
	public static final int MENU_ID_REGISTER = Menu.FIRST + 4;
	public static final int MENU_ID_SHOWPRO = Menu.FIRST + 5;
	public static final int MENU_ID_FEATURED = Menu.FIRST + 6;
	private GameView gameView;
	/**
	 * Set from display metrics in onCreate. Used to size the game bitmap, centre tilt input and
	 * clamp touch coordinates.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Stays 0 until mPlayer.a accepts the asset data in onStart. While it is 0, onStart finishes
	 * the activity and onTouchEvent passes touches to the superclass.
	 */
	private int loadResult;
	private AdView admobView;
	private FrameLayout rootLayout;
	private SensorManager sensorManager;
	Sensor accelerometer;
	/**
	 * Last touch position, clamped below screenWidth and screenHeight, and initialised to the
	 * screen centre by initSensor.
	 */
	private int touchX;
	private int touchY;
	SensorEventListener accelerometerListener;
	PowerManager.WakeLock wakeLock;
	public MobclixMMABannerXLAdView mobclixView;
	/**
	 * Exposed only as a decimal string through getSeedString.
	 */
	int deviceSeed = 1319134888;
	public String pendingString = null;

	boolean paused = false;
	/**
	 * Holds the asset bytes only between loadGameData and the hand-off to mPlayer in onStart,
	 * which drops both references afterwards.
	 */
	ByteBuffer gameDataBuffer = null;
	byte[] gameData = null;
	public static String mUserID;
	/**
	 * Preference keys, all stored in the SharedPreferences file named after the package.
	 */
	final String openTimeKey = "localopentime";
	final String showedProKey = "localshowedpro";
	final String showedFeatureKey = "localshowedfeature";
	final String showedNewGameKeyPrefix = "localshowednewgame_";
	final String showedGotoUrlKey = "localshowedgotourl";
	final String showedGotoUrlValueKey = "localshowedgotourlvalue";
	final String showedRateDialogKey = "localshowedratedialog";

	public static String mLeaderBoardServer = "http://server.example/sample-userapi.php";
	public static String mFeaturedURL = "http://server.example/featured-app-list.php?gameid=";
	
	public static String MYGAMEID = "lostfrog";

	public static GamePlayer mPlayer = null;
	
	/*handle ui messages from other threads*/
	public final int msgNewHighScore = 0x10001;
	public final int msgShowAd = 0x10002;
	public final int msgHideAd = 0x10003;
	public final int msgSpare1 = 0x10004;
	/**
	 * Posted by the fetch thread with the list of config lines as obj; parsed on the UI thread by
	 * uiHandler.
	 */
	public final int msgUpdateCheck = 0x10005;
	public final int msgMobclixLoaded = 0x10006;
	public final int msgAdMobLoaded = 0x10007;
	public final int msgSpare2 = 0x10008;
	public final int msgSpare3 = 0x10009;
	public final int msgShowMoreGames = 0x1000A;
	public final int msgShowRateDialog = 0x1000B;

	enum AD_TYPE {
		AD_TYPE_NONE, AD_TYPE_ADMOB, AD_TYPE_MOBCLIX, AD_TYPE_PONTIFLEX,
	}

	/**
	 * Banner currently treated as active. It stays NONE until a load message arrives, so msgShowAd
	 * and msgHideAd change nothing before then.
	 */
	private AD_TYPE adType = AD_TYPE.AD_TYPE_NONE;
	/**
	 * Mobclix unless bit 1 of the stored adflag selects AdMob. It decides which banner a load
	 * removes and the order the banners are created in.
	 */
	private AD_TYPE preferredAdType = AD_TYPE.AD_TYPE_MOBCLIX;
	/**
	 * Cleared by adflag bit 2. Both banners are still created, but show and hide requests are then
	 * ignored.
	 */
	boolean adsEnabled = true;
	boolean usLocale = false;
	/**
	 * Left at ROTATION_90 unless detectRotation stores 2. The tilt listener only compares it with
	 * 2 to choose the sensor axis.
	 */
	int displayRotation = Surface.ROTATION_90;
	/**
	 * Kept so that a banner which finishes loading after hideAds is made invisible straight away.
	 */
	boolean adHidden = false;
	/**
	 * Acceleration, in m/s², at which tilt reaches the screen edge. Larger readings are clamped to
	 * these bounds.
	 */
	double tiltMax = 10.2;
	double tiltMin = -10.2;
	/**
	 * Stops the listener from being registered twice across onResume calls and makes
	 * unregisterSensor a no-op when nothing is registered.
	 */
	boolean sensorRegistered = false;
	/**
	 * Launches counted before this one; set by checkRateDialog in onCreate. It gates the rate
	 * prompt (five or more) and the config prompts (three or more).
	 */
	int openCount = 0;

	/**
	 * Creates the Mobclix banner, hooks its callbacks and adds it to rootLayout above gameView.
	 * Any exception is swallowed, which can leave mobclixView null or not attached.
	 */
	private void createMobclixBanner() {
		try {
			mobclixView = new MobclixMMABannerXLAdView(this);
			// The colour has a zero alpha byte, so the banner background is fully transparent.
			mobclixView.setBackgroundColor(0xffffff);

			mobclixView.a(new MobclixAdViewListener() {

				@Override
				public void a(MobclixAdView view) {
					Log.d("Mobclix", "onSuccessfulLoad");
					// Posts to the UI thread instead of touching views here. The handler decides
					// whether the AdMob banner is removed.
					uiHandler.sendEmptyMessage(msgMobclixLoaded);
				}

				@Override
				public String a() {
					return null;
				}

				@Override
				public void a(MobclixAdView view, int code) {
					Log.d("Mobclix", "ADFail");
				}

				@Override
				public String b() {
					return "";
				}

				@Override
				public void b(MobclixAdView view) {
					Log.d("Mobclix", "onAdClick:" + (admobView != null));
				}

				@Override
				public boolean b(MobclixAdView view, int code) {
					Log.d("Mobclix", "onOpenAllocationLoad");
					return false;
				}

				@Override
				public void a(MobclixAdView view, String text) {
				}
			});

			rootLayout.addView(mobclixView);
			mobclixView.d();
		} catch (Exception e) {
		}
	}

	/**
	 * isLargeScreen always returns false, so the plain BANNER size is the one used. The banner is
	 * added on top of whatever rootLayout already holds.
	 */
	private void createAdMobBanner() {
		if (isLargeScreen()) {
			admobView = new AdView(this, AdSize.IAB_BANNER,
					"YOUR_ADMOB_PUBLISHER_ID");
		} else {
			/* Create ads. */
			admobView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		}
		rootLayout.addView(admobView);

		/* Initiate a generic request to load it with an ad. */
		AdRequest request = new AdRequest();
		admobView.a(request);

		admobView.a(new AdListener() {

			@Override
			public void a(Ad arg0) {
				// Only this callback affects state. It posts msgAdMobLoaded so the handler can
				// mark AdMob as active.
				uiHandler.sendEmptyMessage(msgAdMobLoaded);
			}

			@Override
			public void a(Ad arg0, ErrorCode arg1) {

			}

			@Override
			public void b(Ad arg0) {
			}

			@Override
			public void c(Ad arg0) {
			}

			@Override
			public void d(Ad arg0) {
			}

		});
	}

	/**
	 * Callable from any thread because the view change goes through uiHandler. adHidden records
	 * the request for banners that load later.
	 */
	public void showAds() {
		uiHandler.sendEmptyMessage(msgShowAd);
		adHidden = false;
	}

	public void hideAds() {
		uiHandler.sendEmptyMessage(msgHideAd);
		adHidden = true;
	}

	/**
	 * Constant false. Every branch keyed on it follows the small-screen path.
	 */
	private boolean isLargeScreen() {
		return false;
	}

	/**
	 * Forwards to mPlayer.a only while mPlayer.d is set, using code 34. Touch input uses codes 0,
	 * 1 and 2.
	 */
	void sendTilt(int x, int y) {
		if (mPlayer.d) {
			mPlayer.a(x, y, 34);
		}
	}

	/**
	 * Registers only when mPlayer.e is set and the listener is not already registered. Called on
	 * every onResume, so the flag prevents duplicates.
	 */
	public void registerSensor() {
		if (mPlayer.e && !sensorRegistered) {
			sensorManager.registerListener(accelerometerListener, accelerometer,
					SensorManager.SENSOR_DELAY_GAME);
			sensorRegistered = true;
		}
	}

	/**
	 * Called from onPause so the sensor stops delivering events while the activity is not in the
	 * foreground.
	 */
	public void unregisterSensor() {
		if (sensorRegistered) {
			sensorManager.unregisterListener(accelerometerListener);
			sensorRegistered = false;
		}
	}

	/**
	 * Only builds the listener and leaves it unregistered; registerSensor attaches it. It reads
	 * screenWidth and screenHeight, so onCreate must set those before calling it.
	 */
	void initSensor() {
		try {
			touchX = screenWidth / 2;
			touchY = screenHeight / 2;

			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			accelerometer = sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

			accelerometerListener = new SensorEventListener() {

				@Override
				public void onAccuracyChanged(Sensor arg0, int arg1) {
				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					double value, otherValue;

					value = event.values[0];
					otherValue = event.values[1];

					// tilt is read from the y axis unless the rotated landscape mode was detected
					if (displayRotation != 2) {
						double tmp = value;
						value = otherValue;
						otherValue = tmp;
					}

					// Dead zone: a reading between -1 and 1 m/s² sends the screen centre, so a
					// device held nearly flat does not drift.
					if ((value < 1.0) && (value > -1.0)) {
						sendTilt(screenWidth / 2, screenHeight / 2);
					} else if (value <= 0) {
						double doubleValue = value;
						if (doubleValue < tiltMin) {
							doubleValue = tiltMin;
						}
						// The maths is the same in both branches; only the clamp side differs.
						// With screenWidth 800 and value -5.1: 400 + (-0.5 / 2) * 800 = 200. At
						// -10.2 the result is 0, and at +10.2 it is 800.
						double xValue = screenWidth / 2 + (doubleValue / tiltMax)
								/ 2 * screenWidth;
						sendTilt((int) xValue, screenHeight / 2);
					} else {
						double doubleValue = value;
						if (doubleValue > tiltMax) {
							doubleValue = tiltMax;
						}
						double xValue = screenWidth / 2 + (doubleValue / tiltMax)
								/ 2 * screenWidth;
						sendTilt((int) xValue, screenHeight / 2);
					}

				}

			};
		} catch (Exception e) {

		}
	}

	/**
	 * Keeps the display on in two ways: the window flag and a bright wake lock tagged
	 * "GamePlayer". Each call creates a new lock object, so it must be paired with releaseWakeLock
	 * from onPause.
	 */
	void acquireWakeLock() {
		try {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			/* Prevent screen from dimming. */
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK
							| PowerManager.ON_AFTER_RELEASE, "GamePlayer");

			wakeLock.acquire();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void releaseWakeLock() {
		try {
			// If acquisition failed and wakeLock is null or not held, the exception is printed and
			// ignored.
			wakeLock.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses reflection to call Display.getRotation on SDK 8 and later. Sets 2 when the
	 * configuration is landscape but the rotation is ROTATION_0, which means the device's natural
	 * orientation is landscape.
	 */
	void detectRotation() {
		try {
			if (getSDKVersionNumber() >= 8) {
				Class displayClass = Class.forName("android.view.Display");
				Method rotationMethod = displayClass.getDeclaredMethod("getRotation");
				rotationMethod.setAccessible(true);
				try {
					Object result = rotationMethod.invoke(getWindowManager().getDefaultDisplay());
					int rotation = ((Integer) result).intValue();

					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						if (rotation == Surface.ROTATION_0) {
							displayRotation = 2;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the launch count plus one and keeps the old value in openCount. The first launch
	 * reads 0, so the sixth launch is the first with openCount 5. The prompt also needs the store
	 * package installed and must not have been shown before.
	 */
	void checkRateDialog()
	{
		SharedPreferences settings = getSharedPreferences(
				getPackageName(), Context.MODE_PRIVATE);
		try {
			openCount = settings.getInt(openTimeKey, 0);
			
			Editor editor = settings.edit();
			editor.putInt(openTimeKey, openCount+1);
			editor.commit();
		} catch (Exception e) {
		}

		if ( openCount >= 5 
				&& isPackageInstalled("com.android.vending") 
				&& !settings.getBoolean(showedRateDialogKey, false)){
			// Delayed by 500 ms through the handler so the dialog appears after onCreate has
			// finished building the layout.
			uiHandler.sendEmptyMessageDelayed(msgShowRateDialog, 500);
		}
	}
	
	/**
	 * Returns false when the flag was never written or cannot be read. Set by handleConfig after
	 * the bit-16 more-games prompt.
	 */
	boolean hasShownFeature() {
		boolean showed = false;
		SharedPreferences settings = getSharedPreferences(
				getPackageName(), Context.MODE_PRIVATE);
		try {
			showed = settings.getBoolean(showedFeatureKey, false);
		} catch (Exception e) {
		}
		return showed;
	}

	void setFeatureShown(boolean shown) {
		SharedPreferences settings = getSharedPreferences(
				getPackageName(), Context.MODE_PRIVATE);
		try {
			Editor editor = settings.edit();
			editor.putBoolean(showedFeatureKey, shown);
			editor.commit();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Uses one key per game id. A null id returns false without touching preferences.
	 */
	boolean isNewGameShown(String aGameId) {
		boolean showed = false;
		if (aGameId != null) {
			SharedPreferences settings = getSharedPreferences(
					getPackageName(), Context.MODE_PRIVATE);
			try {
				showed = settings.getBoolean(
						showedNewGameKeyPrefix + aGameId, false);
			} catch (Exception e) {
			}
		}
		return showed;
	}

	/**
	 * A null id writes nothing. handleConfig calls this right after the market or URL dialog to
	 * stop repeats.
	 */
	void setNewGameShown(String aGameId, boolean shown) {
		if (aGameId != null) {
			SharedPreferences settings = getSharedPreferences(
					getPackageName(), Context.MODE_PRIVATE);
			try {
				Editor editor = settings.edit();
				editor.putBoolean(showedNewGameKeyPrefix + aGameId, shown);
				editor.commit();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns null when no goto URL was ever stored.
	 */
	String getGotoUrlValue() {
		String value = null;
		SharedPreferences settings = getSharedPreferences(
				getPackageName(), Context.MODE_PRIVATE);
		try {
			value = settings.getString(
					showedGotoUrlValueKey, null);
		} catch (Exception e) {
		}
		return value;

	}

	void setGotoUrlValue(String aUrl) {
		if (aUrl != null) {
			SharedPreferences settings = getSharedPreferences(
					getPackageName(), Context.MODE_PRIVATE);
			try {
				Editor editor = settings.edit();
				editor.putString(showedGotoUrlValueKey, aUrl);
				editor.commit();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * A null url counts as a match, so nothing is shown for it. A non-null url matches only if it
	 * equals the last saved value.
	 */
	boolean matchesGotoUrl(String url) {
		boolean match = true;
		if (url != null) {
			String oldUrl = getGotoUrlValue();
			if (oldUrl == null || !oldUrl.equals(url)) {
				match = false;
			}
		}
		return match;
	}
	
	/**
	 * Persists the URL that was offered so the same app list is not prompted again. A null value
	 * is ignored by setGotoUrlValue.
	 */
	void saveGotoUrl(String url) {
		setGotoUrlValue(url);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		detectRotation();
		initSensor();

		// Full-screen RGB_565 bitmap passed to GameView along with the screen size.
		Bitmap tmpBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
				Config.RGB_565);
		gameView = new GameView(this, screenWidth, screenHeight, tmpBitmap, 4);

		// mPlayer is static and replaced on each onCreate. Lifecycle methods and key or touch
		// handlers all dereference it.
		mPlayer = new GamePlayer(this, gameView);
		loadResult = 0;

		rootLayout = (FrameLayout) findViewById(R.id.rootLayout);

		rootLayout.addView(gameView);

		// Stored statically and embedded in the featured-list request built by showFeatured.
		mUserID = GamePlayer.getUniqueId();
		Log.d("GamePlayer", "generate uuid:" + mUserID);
		
		// Starts the config fetch thread. Its result reaches handleConfig only through uiHandler,
		// which runs after onCreate returns, so openCount from checkRateDialog below is already
		// set by then. The adflag read next comes from an earlier run.
		startConfigCheck();

		int adFlags=0;
		SharedPreferences settings = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		try {
			// adflag bits: 1 prefers AdMob, 2 disables show and hide, 4 with a US locale sets
			// usLocale, 8 schedules the more-games prompt. For example, 9 prefers AdMob and
			// schedules the prompt.
			adFlags = settings.getInt("adflag:", 0);
			if((adFlags&1) != 0)
			{
				preferredAdType = AD_TYPE.AD_TYPE_ADMOB;
			}
			if((adFlags&2) != 0)
			{
				adsEnabled = false;
			}
			// Any non-zero flag set without bit 4 plus a US locale clears usLocale. A stored 0
			// leaves it at its default.
			if((adFlags&4) != 0 && isUSLocale(this))
			{
				usLocale = true;
			}
			else if(adFlags != 0)
			{
				usLocale = false;
			}
		} catch (Exception e) {
			
		}
		
		try
		{
			// Both banners are created. When the preferred one reports a load, the handler removes
			// the other. When the non-preferred one loads first, both stay attached and only
			// adType changes.
			if (isLargeScreen()
					|| preferredAdType == AD_TYPE.AD_TYPE_ADMOB) {
				createMobclixBanner();
				createAdMobBanner();
			} else {
				createAdMobBanner();
				createMobclixBanner();
			}

			// Bit 8 shows the more-games prompt 3 s after start, until showFeatured has once
			// recorded HadShowedFeatured.
			if ((adFlags&8) != 0
					&& !settings.getBoolean("HadShowedFeatured", false))
				uiHandler.sendEmptyMessageDelayed(msgShowMoreGames, 3000);
		} catch (Exception e) {
			
		}
		
		checkRateDialog();
	}

	/**
	 * Reads the whole "raw/assets" asset into a heap ByteBuffer sized by available(). One read
	 * must return exactly that many bytes. On any failure both fields are nulled, finish() is
	 * requested and 0 is returned. The "raw" listing is only logged.
	 */
	int loadGameData() {
		int dataLen = 0;
		int available;

		String rawStr[];
		AssetManager am = getAssets();
		InputStream is = null;

		{
			rawStr = null;
			try {
				rawStr = am.list("raw");
			} catch (IOException e) {
			}

			Log.d("Fils",
					"" + rawStr.length + "::" + rawStr);

			try {
				is = am.open("raw/assets");

			} catch (IOException e) {
			}
		}
		if (is != null) {
			available = 0;
			try {
				available = is.available();

				gameDataBuffer = ByteBuffer.allocate(available);

				gameData = gameDataBuffer.array();

				dataLen = is.read(gameData);
				// A short read is treated like a failure rather than passing partial data to the
				// player.
				if (dataLen != available) {
					Log.d("READ", "read:" + dataLen);
					gameDataBuffer = null;
					gameData = null;
				}

			} catch (Exception e) {
				gameDataBuffer = null;
				gameData = null;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		} else {

			gameDataBuffer = null;
			gameData = null;
		}
		// finish() only schedules the activity's end. The caller still receives 0 and carries on
		// with onStart.
		if (gameData == null) {
			finish();
			dataLen = 0;
		}
		return dataLen;
	}

	/**
	 * Loads data only while loadResult is 0, so a restart after onStop does not reload.
	 * mPlayer.a's return value becomes loadResult, and 0 finishes the activity.
	 */
	@Override
	public void onStart() {
		int dataLen = 0;
		super.onStart();
		if (loadResult == 0) {
			if (gameData == null)
				dataLen = loadGameData();
			loadResult = mPlayer.a(gameDataBuffer, dataLen);
		}

		// Drops this activity's references to the asset bytes once they have been handed to
		// mPlayer.
		if (gameDataBuffer != null) {
			gameData = null;
			gameDataBuffer = null;
		}
		if (loadResult == 0) {
			finish();
		}
		else {
			try {
				// The "sound" preference defaults to true and is copied into mPlayer.c on every
				// start that loaded successfully.
				boolean sound=getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("sound", true);
				mPlayer.c=sound;
			} catch (Exception e) {
			}
		}

	}
	
    /**
     * mPlayer.c() here pairs with mPlayer.b() in onPause. paused is cleared so the back dialog's
     * dismiss listener may call mPlayer.c() again.
     */
    @Override
    public void onResume()
    {
    	super.onResume();
    	mPlayer.c();
    	MobclickAgent.onResume(this);
		paused = false;
		try
		{
			acquireWakeLock();
	    	registerSensor();
	    	// While the game is in the foreground, the volume keys adjust the music stream.
	    	// onPause switches them back to the ring stream.
	    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
		catch(Exception e)
		{}
    }     
    
    @Override
    public void onPause()
    {
    	 // Sets paused so that dismissing the back dialog while in the background does not call
    	 // mPlayer.c().
    	 super.onPause();
    	 mPlayer.b();
    	 MobclickAgent.onPause(this);
		 paused = true;
		 try
		 {
			 	releaseWakeLock();
		        unregisterSensor(); 
		        setVolumeControlStream(AudioManager.STREAM_RING);
		 }
		 catch(Exception e)
		 {}
    } 

    @Override 
    public void onStop()
    { 
    	super.onStop();
    } 
  
    @Override 
    public void onRestart()
    { 
    	super.onRestart();
    } 
    
    @Override 
    public void onDestroy()
    { 
    	// admobView is null if the handler removed the banner. Otherwise admobView.a() is called,
    	// and any exception is ignored.
    	super.onDestroy();
    	try
    	{
        	if(admobView != null)
        	{
        		admobView.a();
        	}
    	}
    	catch(Exception e)
    	{}
    } 
    
    /**
     * Any exception, including an unknown package, counts as not installed.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * True only when the configured locale's ISO 3166 alpha-3 country is "USA". Null context,
     * resources, configuration or locale give false.
     */
    public static boolean isUSLocale(Context context) { 
         if(context != null) 
         { 
            if((context.getResources() != null) && (context.getResources().getConfiguration() != null) && (context.getResources().getConfiguration().locale != null)) 
            { 
            	if (context.getResources().getConfiguration().locale.getISO3Country().equals("USA")) {
					return true;
				}
            } 
         }       
         return false; 
    } 
    
    public String getSeedString()
    {
    	return String.valueOf(deviceSeed);
    }
    
    private void handleConfig(ArrayList<String> setting, int flags) {
		String title = null;
		String desc = null;
		String marketId = null;
		String lang = null;
		int versionCode = 0;
		String url = null;
		Boolean cancelable = true;

		SharedPreferences settings = getSharedPreferences(
				getPackageName(), Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		
		for (int i = 1, n = setting.size(); i < n; ++i) {
			String s = setting.get(i);
			if (s != null) {
				if (s.startsWith("adflag:")) {
					try {
						editor.putInt("adflag:", Integer.parseInt(s.substring("adflag:".length())));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				else if (s.startsWith("title:")) {
					title = s.substring("title:".length());
				} else if (s.startsWith("desc:")) {
					desc = s.substring("desc:".length());
				} else if (s.startsWith("id:")) {
					marketId = s.substring("id:".length());
				} else if (s.startsWith("timeout:")) {
					try {
						editor.putLong("timeout:", Long.parseLong(s.substring("timeout:".length())));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				} else if (s.startsWith("when:")) {
					// not used
				} else if (s.startsWith("locale:")) {
					lang = s.substring("locale:".length());
				} else if (s.startsWith("versioncode:")) {
					try {
						versionCode = Integer.parseInt(s.substring("versioncode:".length()));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				} else if (s.startsWith("url:")) {
					url = s.substring("url:".length());
				} else if (s.startsWith("cancelable:")) {
					String cancelableTemp = s.substring("cancelable:".length());
					if ("false".equalsIgnoreCase(cancelableTemp)) {
						cancelable = false;
					}
				} else if (s.startsWith("showafteropens:")) {
					try {
						editor.putInt("showafteropens:", Integer.parseInt(s.substring("showafteropens:".length())));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				} else if (s.startsWith("icon:")) {
					// not used
				}
			}
		}
		editor.commit();
		// Prompts start on the fourth launch, when openCount is 3. An empty or missing locale
		// matches every device; otherwise it must equal Locale.getDefault().toString(), such as
		// "en_US".
		if (openCount >= 3){
			String locale = Locale.getDefault().toString();
			if (lang == null || lang.length() == 0
					|| lang.equals(locale)) {
				dialogData data = new dialogData();
				data.cancelable = cancelable;
				data.message = desc;
				data.marketId = marketId;
				data.url = url;
				data.title = title;
				// Branches are tried in the order bit 4, 8, 32, 16, and the first whose whole
				// condition holds wins. With flags 12 and no id line, the bit-4 test fails and the
				// bit-8 app list is tried.
				if ((flags & 4) != 0 && marketId != null && isPackageInstalled("com.android.vending")) {
					// An id naming another app is offered once and only if that app is not
					// installed. An id naming this app instead triggers the version check below.
					if (!marketId.equals(getPackageName())) {
						if (!isPackageInstalled(marketId)&& !isNewGameShown(marketId)) {
							 showMarketDialog(data);
							 // The game is marked as shown even when showDialog draws nothing
							 // because the title or desc line is missing.
							 setNewGameShown(marketId, true);
						}
					}
					else if (versionCode > 0){
						PackageManager p = getPackageManager();
						PackageInfo pinfo;
						try {
							pinfo = p.getPackageInfo(getPackageName(), 0);
							// Offers the store page only when the installed versionCode is lower
							// than the configured one. A versioncode of 0 or a missing one skips
							// the check.
							if (pinfo.versionCode < versionCode)
								showUpdateDialog(getPackageName());
						} catch (Exception e) {
						}
					}
				} else if ((flags & 8) != 0 && url != null && !matchesGotoUrl(url)) {
					// Opens AppsList with the url, then saves it so the same url is not offered
					// again.
					showAppsListDialog(data);
					saveGotoUrl(url);
				} else if ((flags & 32) != 0) {
					if (marketId != null && isPackageInstalled("com.android.vending") && url != null) {
						if (!isNewGameShown(marketId) && !isPackageInstalled(marketId)) {
							// Bit 32 opens the url in a viewer, once per market id, and only while
							// that app is not installed.
							showUrlDialog(data);
							setNewGameShown(marketId, true);
						}
					}
				} else if ((flags & 16) != 0	&& isPackageInstalled("com.android.vending")) {
					// Bit 16 offers the featured list once, recorded by setFeatureShown regardless
					// of the answer.
					if (!hasShownFeature()) {
						showMoreGamesDialog();
						setFeatureShown(true);
					}
				}
			}
		}
	}
    
    /**
     * Hands the raw url to Uri.parse without checking it. showDialog then decides whether anything
     * is shown.
     */
    private void showUrlDialog(dialogData aDialogData) {
    	Uri uri = Uri.parse(aDialogData.url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        showDialog(aDialogData, i);
    }
    
    private void showAppsListDialog(dialogData aDialogData) {
    	if (aDialogData.url != null){
	    	Intent i = new Intent(this, AppsList.class);
	        i.putExtra("url", aDialogData.url); 
	        showDialog(aDialogData, i);
    	}
    }
    
    private void showMarketDialog(dialogData aDialogData) {
    	String marketId = aDialogData.marketId;
    	if (marketId != null){
	    	Uri uri = Uri.parse("market://details?id="+marketId);
	        Intent i = new Intent(Intent.ACTION_VIEW, uri);
	        showDialog(aDialogData, i);
    	}
    }
    
    /**
     * Draws nothing unless the title, message and intent are all non-null. OK starts the intent,
     * and exceptions such as no matching activity are ignored. "Not Now" appears only when
     * cancelable. handleConfig never sets icon.
     */
    private void showDialog(dialogData aDialogData, final Intent aIntent) {
    	if(aDialogData.title != null && aDialogData.message != null && aIntent != null){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(aDialogData.title)
                   .setMessage(aDialogData.message)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	try {
                		startActivity(aIntent); 
					} catch (Exception e) {}
                }
            });
            if (aDialogData.cancelable){
                builder.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
           }
        	
        	if (aDialogData.icon != null)
        		builder.setIcon(aDialogData.icon);
        	builder.show();                       
    	}
    }
    
    /**
     * With remember set, showedProKey is stored as soon as the dialog is shown. The only call,
     * from the menu, passes false.
     */
    private void showProDialog(boolean remember) {
		 new AlertDialog.Builder(this).setTitle("Support Developer")
		  .setMessage("Do you want to buy the ad remover from our partner to support the developer?")
		  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int whichButton) {
				    try {
						Uri uri = Uri.parse("market://search?q=pname:com.studio.drunkpro0");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					} catch (Exception e) {
					}
			   }
		  })
		  .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int whichButton) {
			   }
		  }).show();
		 if (remember)
			try {
				SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
				Editor editor = settings.edit();
				editor.putBoolean(showedProKey, true);
				editor.commit();
			} catch (Exception e) {}
    }
    
    /**
     * Called both for this package, from the versioncode check, and for another package named in
     * the first config line.
     */
    private void showUpdateDialog(final String packageName) {
		 new AlertDialog.Builder(this).setTitle("Update Available")
		  .setMessage("New version available,do you want to update?")
		  .setPositiveButton("Update", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int whichButton) {
				    try {
						Uri uri = Uri.parse("market://details?id="+packageName);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					} catch (Exception e) {
					}
			   }
		  })
		  .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int whichButton) {
			   }
		  }).show();
   }
    
    /**
     * Only "Show Me" leads to showFeatured and so records HadShowedFeatured. Declining leaves the
     * bit-8 startup prompt active.
     */
    private void showMoreGamesDialog() {
    	new AlertDialog.Builder(this).setTitle("More Free Games")
		  .setMessage("Do you want to get more amazing free games?")
		  .setPositiveButton("Show Me", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int whichButton) {
				   showFeatured();
			   }
		  })
		  .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int whichButton) {
			   }
		  }).show();
    }
    
    /**
     * showRateDialog uses this value as the market id.
     */
    String getPlayerId() {
    	return mPlayer.a();
    }

	/**
	 * The shown flag is stored as soon as the dialog is displayed, whatever the answer, so the
	 * rate prompt appears only once.
	 */
	private void showRateDialog() {
		new AlertDialog.Builder(this).setTitle("Do you like this game?")
				.setMessage( "If you like this game, Please rate us 5 star, thanks for your support!!")
				.setPositiveButton("LOVE this game!", new DialogInterface.OnClickListener()	{
					public void onClick(DialogInterface dialog, int whichButton) {
						Uri uri = Uri.parse("market://details?id=" + getPlayerId());
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					}
				})
				.setNegativeButton("Not so much fun", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}) .show();
		
			SharedPreferences settings = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
			try {
				Editor editor = settings.edit();
				editor.putBoolean(showedRateDialogKey, true);
				editor.commit();
			} catch (Exception e) {}
	}
    
    /**
     * Safe to call from non-UI threads because the dialog is created by uiHandler.
     */
    public void requestShowMoreGames() {
    	if(uiHandler != null) {
    		uiHandler.sendEmptyMessage(msgShowMoreGames);
    	}
    }
    
    /** Handle touch screen motion event */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	boolean handled=true;
    	
    	// Touches are only forwarded after a successful load. Unhandled actions and touches before
    	// loading go to the superclass.
    	if(loadResult != 0)
    	{
    		if(event.getAction()==MotionEvent.ACTION_DOWN) {
    			touchX = (int)event.getX();
    			touchY = (int)event.getY();
    			
    			// Clamps to the last pixel, so a coordinate at or past the edge becomes
    			// screenWidth - 1 or screenHeight - 1.
    			if(touchX >= screenWidth) touchX = screenWidth - 1;
    			if(touchY >= screenHeight) touchY = screenHeight - 1;
    			
    			// Codes 0, 1 and 2 mark down, up and move for mPlayer.a. Tilt uses 34.
    			mPlayer.a(touchX, touchY, 0);
                     
                return handled;
            } else if(event.getAction()==MotionEvent.ACTION_UP) {
            	
            	touchX = (int)event.getX();
    			touchY = (int)event.getY();
    			
    			if(touchX >= screenWidth) touchX = screenWidth - 1;
    			if(touchY >= screenHeight) touchY = screenHeight - 1;
    			
                mPlayer.a(touchX, touchY, 1);
                     
                return handled;
            } else if(event.getAction()==MotionEvent.ACTION_MOVE) {
            	
            	touchX = (int)event.getX();
    			touchY = (int)event.getY();
    			
    			if(touchX >= screenWidth) touchX = screenWidth - 1;
    			if(touchY >= screenHeight) touchY = screenHeight - 1;
    			
                mPlayer.a(touchX, touchY, 2);
                     
                return handled;
            } 
    	}
    	
        return super.onTouchEvent(event);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean ret = false;
    	// Back pauses the game via mPlayer.b() and shows a quit dialog. However it is dismissed,
    	// mPlayer.c() runs again only if the activity is not paused, because onResume makes that
    	// call when it returns.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    	    AlertDialog dialog = new AlertDialog.Builder(this)  
            .setTitle("   quit game?  ")  
            .setPositiveButton("More Games",new DialogInterface.OnClickListener() {  
                     
                           @Override  
                            public void onClick(DialogInterface dialog, int which) {  
                            	showFeatured();
                           	}  
   
                     })  
            .setNeutralButton("Exit",new DialogInterface.OnClickListener() {  
                   
                  @Override  
                    public void onClick(DialogInterface dialog, int which) {  
                	  
						// Ends the process directly instead of finishing the activity.
						android.os.Process.killProcess(android.os.Process.myPid());
                    }  
				    })  
            .setNegativeButton("cancel",new DialogInterface.OnClickListener() {  
          
            @Override  
             public void onClick(DialogInterface dialog, int which) {  
            }  
                    })  
           .create();  
	    dialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mPlayer != null)
				{
					if (!paused) {
						mPlayer.c();
					}
				}
			}
		});
	    dialog.show(); 
	    	
	    	mPlayer.b();
    		// Returns false even though back was handled here.
    		ret=false;
    	} else if(keyCode == KeyEvent.KEYCODE_MENU) {
    		ret = super.onKeyDown(keyCode, event);
    	}else {    	
    		ret= super.onKeyDown(keyCode, event);
    	}
    	return ret;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {             
    	return super.onKeyUp(keyCode, event);
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    	// Orders run from Menu.NONE (0) upward, so items appear in the order they are added.
	    	int order = Menu.NONE;
	        menu.add(Menu.NONE, MENU_ID_FEEDBACK, order, getString(R.string.string_id_feedback));
	        menu.add(Menu.NONE, MENU_ID_SUBMIT, ++order, getString(R.string.string_id_submit));
	        menu.add(Menu.NONE, MENU_ID_QUIT, ++order, getString(R.string.string_id_quit));
	        menu.add(Menu.NONE, MENU_ID_FEATURED, ++order, getString(R.string.string_id_featured));
	        return true;
    }   
    
    /**
     * Passes the stored "highScore" string, which may be null, together with the game id to the
     * Ranking screen.
     */
    public void openRanking(){
		try {
			Intent intent = new Intent();
			SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			String lastScore = settings.getString("highScore", null);
			intent.setClass(this, Ranking.class);
			intent.putExtra("mGameID", MYGAMEID);	
			intent.putExtra("mThisGameHighScore", lastScore);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * Returns the ISO 3166 alpha-3 country of the current locale, or null when any link in the
	 * chain is missing.
	 */
	public String getCountryCode(Context context) { 
        String countryCode=null;
        if(context != null) 
        { 
           if((context.getResources() != null) && (context.getResources().getConfiguration() != null) && (context.getResources().getConfiguration().locale != null)) 
           { 
              countryCode=context.getResources().getConfiguration().locale.getISO3Country(); 
           } 
        }       
        return countryCode; 
   } 

    private void showFeatured() { 
    	Intent intent = new Intent();
    	// The query values are appended as they are, without URL encoding. The country code may be
    	// the text "null".
    	intent.putExtra("url", mFeaturedURL+MYGAMEID+
    			"&i="+mUserID+
    			"&model="+android.os.Build.MODEL+
    			"&l="+getCountryCode(this));
		intent.setClass(MainActivity.this, AppsList.class);
		startActivity(intent);

		// Records HadShowedFeatured, which stops the adflag bit-8 prompt on later launches.
		SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putBoolean("HadShowedFeatured", true);
		editor.commit();
    } 
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always returns false, even for items handled here.
        switch (item.getItemId()) {
	        case MENU_ID_SUBMIT:
				openRanking();
	            break;

	        case MENU_ID_FEEDBACK:
	        	try
	        	{
	        		Intent send = new Intent(Intent.ACTION_SENDTO);
	        		String uriString = "mailto:feedback@mail.example";
	        		send.setData(Uri.parse(uriString));
	        		// The subject joins app name, version name, device model and SDK level with
	        		// '+'.
	        		send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+"+"+
	        				getCurrentVersionName(this)+"+"+android.os.Build.MODEL+"+"+getSDKVersionNumber());
	        		startActivity(send);
	        	}
	        	catch(Exception e)
	        	{}
	            break;
	    	        
	        case MENU_ID_QUIT:            
	        	
	        	android.os.Process.killProcess(android.os.Process.myPid()); 
	            break;

	       case MENU_ID_FEATURED:
	    	   showFeatured();
	            break;
	       case MENU_ID_SHOWPRO:
	    	   showProDialog(false);
	    	break;
        }
        return false;
    }    
    
    /**
     * Parses the legacy Build.VERSION.SDK string. A parse failure gives 0, which makes
     * detectRotation skip the reflective call.
     */
    public static int getSDKVersionNumber() {
        int sdkVersion;
        try {
            sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            sdkVersion = 0;
        }
        return sdkVersion;
    }

    /**
     * Returns "" if the package lookup throws.
     */
    public static String getCurrentVersionName(Context context) {
    	String versionName="";
    	PackageManager packageManager = context.getPackageManager();
    	String packageName = context.getPackageName();
    	try {
    		PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
    		versionName = packInfo.versionName;
		} catch (Exception e) {}
    	return versionName;
    }
    
	/**
	 * Values collected by handleConfig and passed to the show*Dialog methods.
	 */
	class dialogData {
		String title;
		String message;
		String marketId;
		String url;
		boolean cancelable;
		Drawable icon;
	}

    /**
     * Created with the no-argument Handler constructor during activity construction, so it runs on
     * the main thread. Every ad view change and dialog from other threads is routed through it.
     */
    public final Handler uiHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case msgNewHighScore: {
    			Toast.makeText(MainActivity.this, "New highest score!"
    					+ "You can submit score to leaderboard!",
    					Toast.LENGTH_LONG).show();
    		}
    		break;

    		// Only the banner named by adType is affected. If both banners are still attached, the
    		// other keeps its visibility.
    		case msgShowAd: {
    			if (adsEnabled) {
    				if (adType == AD_TYPE.AD_TYPE_ADMOB) {
    					if (admobView != null) {
    						admobView.setVisibility(View.VISIBLE);
    						try {
    							admobView.requestLayout();
    						} catch (Exception e) {
    						}
    					}
    				} else if (adType == AD_TYPE.AD_TYPE_MOBCLIX) {
    					if (mobclixView != null) {
    						mobclixView.setVisibility(View.VISIBLE);
    						try {
    							mobclixView.requestLayout();
    						} catch (Exception e) {
    						}
    					}
    				}
    			}
    		}
    		break;
    		
    		case msgHideAd: {
    			if (adsEnabled) {
    				if (adType == AD_TYPE.AD_TYPE_ADMOB) {
    					if (admobView != null) {
    						admobView.setVisibility(View.INVISIBLE);
    					}
    				} else if (adType == AD_TYPE.AD_TYPE_MOBCLIX) {
    					if (mobclixView != null) {
    						mobclixView.setVisibility(View.INVISIBLE);
    					}
    				}
    			}
    		}
    		break;
    		case msgMobclixLoaded:
    		{
    			try
    			{
    				// When Mobclix is preferred and loads, the AdMob banner is removed and
    				// released. A load of the non-preferred SDK keeps both views.
    				if(admobView != null && !isLargeScreen() && preferredAdType != AD_TYPE.AD_TYPE_ADMOB)
    				{
    					rootLayout.removeView(admobView);
    					admobView = null;
    				}
    				
    				// adType follows whichever SDK reported a load most recently.
    				adType = AD_TYPE.AD_TYPE_MOBCLIX;
    				if(adHidden && mobclixView != null)
    				{
    					mobclixView.setVisibility(View.INVISIBLE);
    				}
    			}
    			catch(Exception e)
    			{}
    		}
    		break;
    		case msgAdMobLoaded:
    		{
    			try
    			{
    				// Mirror case: the AdMob load removes the Mobclix banner only when AdMob is
    				// preferred.
    				if(mobclixView != null && (isLargeScreen() 
    						|| preferredAdType == AD_TYPE.AD_TYPE_ADMOB))
    				{
    					rootLayout.removeView(mobclixView);
    					mobclixView = null;
    				}
    				adType = AD_TYPE.AD_TYPE_ADMOB;
    				if(adHidden && admobView != null)
    				{
    					admobView.setVisibility(View.INVISIBLE);
    				}
    			}
    			catch(Exception e)
    			{}
    		}
    		break;
    		case msgShowMoreGames:
    		{
    			showMoreGamesDialog();	
    		}
    		break;
    		case msgShowRateDialog:
    		{
    			showRateDialog();
    		}
    		break;
    		case msgUpdateCheck: {
    			try {
                    ArrayList<String> setting = (ArrayList<String>)msg.obj;
                    String str = setting.get(0);
                    String[] tmpArray = str.split(" ");
                    if (tmpArray.length == 2){
                    	int configFlags = Integer.parseInt(tmpArray[0]);
                    	String packageName = tmpArray[1];
                    	if (packageName != null && (configFlags&2) != 0){
                    		if (!packageName.equals(getPackageName())){
                    			showUpdateDialog(packageName);
                    			break;
                    		}
                    	}
                    	handleConfig(setting, configFlags);  
                    }
    		    } catch (Exception e){
    		    	
    		    }
    		}
    		break;
    		default:
    		break;
    		}
    	}
    };
    
    /**
     * Runs on the background thread. Issues a GET with a 10 s connect timeout, reads every UTF-8
     * line, and posts the list only if at least one line arrived. Errors are printed, and the
     * connection is always disconnected.
     */
    private void fetchConfig(String mID) {
    	if (mID != null){
			URL url;
			try {
				url = new URL("http://server.example/sample-game-api-v2-dyn.php?action=geturl&extra=sample&gameid="+mID);
				HttpURLConnection conn = (HttpURLConnection) url
					.openConnection();
				conn.setDoInput(true);
				conn.setConnectTimeout(1000 * 10);
				conn.setRequestMethod("GET");
	
				conn.setRequestProperty("accept", "*/*");

				BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream(),"utf-8"));
				try
				{				
					String message = in.readLine();	
					ArrayList<String> settings = new ArrayList<String>();
					while (message != null){
						settings.add(message);
						message = in.readLine();	
					}
					if (settings.size() > 0){
						Message msg = uiHandler.obtainMessage(msgUpdateCheck, settings);
		    	        uiHandler.sendMessage(msg);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();	
				}
				finally
				{
					conn.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}  	
    	}
	}
	
	/**
	 * Skips the fetch while the stored interval and last check time are both positive and last +
	 * interval is still in the future. With an interval of 3600000 ms, a check at T blocks until T
	 * + 3600000. The time is saved before fetching, so a failed fetch still starts the wait.
	 */
	private void startConfigCheck()
	{
		try {
			//check interval in case too frequent
			SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			long interval = settings.getLong("timeout:", 0),
					lastCheckTime = settings.getLong("LastCheckConfigTime", 0);
			if (interval > 0 
					&& lastCheckTime > 0
					&& (lastCheckTime + interval) > System.currentTimeMillis())
				return;
			Editor editor = settings.edit();
			editor.putLong("LastCheckConfigTime", System.currentTimeMillis());
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        Runnable r = new Runnable() {
        	public void run() {
        		try {
        			fetchConfig(MYGAMEID);
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        };  
        // Network access runs on its own thread, named "DoJob", so onCreate is not blocked.
        new Thread(null, r, "DoJob").start();   
	}

}

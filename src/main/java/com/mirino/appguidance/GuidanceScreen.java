/*
 * Runs a background service that draws a full-screen overlay listing an app's controls when it
 * receives app-launch and controller events through start intents. onStartCommand attaches the
 * overlay window and passes the intent to parseIntent. parseIntent works out the event, the
 * controller type and the foreground package, and picks a user or bundled .cfg file. It then
 * either hands off to the ad or key-mapper services or calls the show and hide methods.
 * refreshGuidanceScreen gets a key-to-text map from parseConfigFile, which calls getMapping once
 * per section and chains the sections together, then re-inflates the overlay and re-adds it to the
 * window. State kept between intents includes the current package, the controller type and attach
 * flag, and the guidancePref preferences file, which holds per-package show choices and download
 * timestamps.
 */
package com.mirino.appguidance;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirino.api.SystemPropertiesProxy;
import com.mirino.appguidance.services.AdScreenIntentService;
import com.mirino.appguidance.services.AdScreenService;
import com.mirino.appguidance.services.AppSettingsService;
import com.mirino.appguidance.util.Constants;
import com.mirino.appguidance.util.Utils;
import com.google.common.base.Strings;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * The service is itself the click, global-layout and Runnable callback for its own overlay, and
 * one instance keeps all guidance state between start commands.
 */
public class GuidanceScreen extends Service implements OnClickListener,
		OnGlobalLayoutListener, Runnable {

	public static String TAG = "GuidanceScreen.";

	/**
	 * Overlay root; refreshGuidanceScreen and loadControllerConnectedLayout replace it with a
	 * freshly inflated view, so code must read this field rather than keep an older reference.
	 */
	private ViewGroup mViewGroup;
	/**
	 * Built in onStartCommand and reused every time the overlay is re-added; stays null when
	 * onStartCommand skips the overlay branch.
	 */
	private LayoutParams mLayoutParams;
	private WindowManager mWindowManager;

	/**
	 * Set by a PINCH_TO_ZOOM directive in the config; cleared once per intent in parseIntent, not
	 * in refreshGuidanceScreen.
	 */
	private boolean mSupportsPinchToZoom;
	/**
	 * Set by an ENABLE_SHOOTING_MODE directive; reset on every refresh and read after the overlay
	 * is re-added to reveal the shooting-mode note.
	 */
	private boolean mSupportsShootingMode;

	/**
	 * Package the guidance is about; it is also the preferences key for its show choice and the
	 * base name of its .cfg file.
	 */
	private String mCurrentPkg = null;
	/**
	 * True between a controller_attach and a controller_detach or controller_flush; together with
	 * mHardKeyboard it chooses between the gamepad and keyboard layouts.
	 */
	private boolean mControllerAttached = false;
	/**
	 * Read by every getMapping call; parseIntent sets it before any parse and prefers the user
	 * copy.
	 */
	private String mConfigFilePath;

	/**
	 * Created in the constructor, so it is bound to the looper of the thread that constructs the
	 * service.
	 */
	private final Handler guidanceScreenHandler;

	/**
	 * One preferences file holds two kinds of keys: a package name mapped to show or dontShow, and
	 * "<package>_cacheTime" mapped to the last download request time in milliseconds.
	 */
	private final String SHARED_PREF_FILE = "guidancePref";
	private final String GUIDANCE_SHOW_AGAIN = "show";
	private final String GUIDANCE_DONT_SHOW_AGAIN = "dontShow";

	private Paint mPaint;
	private boolean mHardKeyboard;
	/**
	 * Kept across events; lowercased, it builds resource names such as "dualaction_app", so its
	 * value must match the drawable and id naming in the resources.
	 */
	private String mControllerType;
	/**
	 * Key names listed by a DONT_SHOW directive; null when the config has none.
	 */
	private Set<String> mDontShowGuidanceTags;
	private String mHelpText;
	private RelativeLayout mShootingModeInfo;

	private boolean mHasTiltSupport;
	private String mTiltDescription;
	private String mProductType;
	private String mCurrentAppName;
	/**
	 * Toggle for controller_guidance_pressed: one press shows the overlay and the next one hides
	 * it.
	 */
	private boolean mIsShowingGuidance;
	private String mOEM;

	/**
	 * Bit flags read once from a system property in onCreate; 0 when the property is absent.
	 */
	private int mBstOemFeatures;

	/**
	 * Last package that went through the ad check; a different package or an explicit show request
	 * runs the check again.
	 */
	private String previousPackage;

	/**
	 * Folder of bundled configs; userConfigPath holds user copies that take priority. Both end in
	 * a separator so a file name can be appended directly.
	 */
	private String configPath;
	private String userConfigPath;

	String ACTION_KEY_MAPPER = "com.mirino.keymappingtool.BLUESTACKS_KEYMAPPER";

	/**
	 * Defaults used until onCreate reads system properties; mOEM is replaced only when the product
	 * type is appplayer.
	 */
	public GuidanceScreen() {
		guidanceScreenHandler = new Handler();
		mTiltDescription = "";
		mIsShowingGuidance = false;
		mOEM = "bluestacks";
		mSupportsShootingMode = false;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		Log.d(TAG, "onCreate() called");
		// Default config locations; for appplayer on Jelly Bean or later they move under a
		// windows/ folder below the same storage root.
		configPath = Environment.getExternalStorageDirectory() + File.separator
				+ "InputMapper/";
		userConfigPath = Environment.getExternalStorageDirectory()
				+ File.separator + "InputMapper/UserFiles/";
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent so WindowManager can attach it, and kept invisible until a
		// show method posts VISIBLE.
		mViewGroup = (ViewGroup) inflater.inflate(R.layout.guidance_screen,
				null, false);
		mViewGroup.setVisibility(View.INVISIBLE);
		mViewGroup.getViewTreeObserver().addOnGlobalLayoutListener(this);
		mBstOemFeatures = Integer.parseInt(SystemPropertiesProxy.get(
				getApplicationContext(), "bst.config.oemfeatures", "0"));
		if (mProductType == null) {
			mProductType = getProductType();
			Log.d(TAG, "Product type: " + mProductType);
		}
		if (mProductType.equals("appplayer")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				configPath = Environment.getExternalStorageDirectory()
						+ File.separator + "windows/InputMapper/";
				userConfigPath = Environment.getExternalStorageDirectory()
						+ File.separator + "windows/InputMapper/UserFiles/";
			}
			mOEM = SystemPropertiesProxy.get(getApplicationContext(),
					"bst.config.oem").toLowerCase();
		}

		// Sets up the Prefs library on the default shared preferences; this class's own choices go
		// to the separate guidancePref file.
		Prefs.Builder prefsBuilder = new Prefs.Builder()
				.setContext(GuidanceScreen.this).setMode(Context.MODE_PRIVATE)
				.setPrefsName(getPackageName()).setUseDefaultSharedPreference(
						true);
		prefsBuilder.build();
		// Used for key captions drawn onto bitmaps in refreshGuidanceScreen; CENTER alignment
		// makes the x passed to drawText the text's midpoint.
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(getResources().getColor(R.color.textColor));
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				22, getResources().getDisplayMetrics()));
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the view only when it is attached, because removeView throws for a view the
		// window manager does not hold; the manager is fetched again since mWindowManager is null
		// if the overlay was never added.
		if (mViewGroup != null && mViewGroup.getParent() != null) {
			((WindowManager) getSystemService(WINDOW_SERVICE))
					.removeView(mViewGroup);
			mViewGroup = null;
		}
		if (mPaint != null) {
			mPaint = null;
		}
		Log.d(TAG, "Service destroyed");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.d(TAG, "mBstOemFeatures === " + mBstOemFeatures);
		// OEM feature bit 0x400 turns the guidance overlay off
		if ((mBstOemFeatures & 0x400) == 0) {

			// Full-screen system-alert window that never takes focus, so key input keeps going to
			// the app underneath; TRANSLUCENT lets transparent areas show that app.
			mLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					PixelFormat.TRANSLUCENT);
			mLayoutParams.gravity = Gravity.CENTER;
			mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			// Removing and re-adding an attached view applies the newly built params; calling
			// addView on a view that is already attached would throw.
			if (mViewGroup.getParent() == null) {
				mWindowManager.addView(mViewGroup, mLayoutParams);
			} else {
				mWindowManager.removeView(mViewGroup);
				mWindowManager.addView(mViewGroup, mLayoutParams);
			}
			// parseIntent accepts null, which START_STICKY delivers when the system restarts the
			// service.
			parseIntent(intent);
		}
		// OEM feature bit 0x4000 sends app player guidance requests to the key mapper
		if ((mBstOemFeatures & 0x4000) != 0) {

			HideGuidanceScreen();
			// Every request in this branch hides the overlay; only show_guidance_app_player then
			// opens the key mapper instead.
			String event = intent == null ? null : intent.getStringExtra("event");
			Log.d(TAG, "event == " + event);
			if ("show_guidance_app_player".equals(event)) {
				showKeyMapping(null);
			}
		}
		return START_STICKY;
	}

	@Override
	public void onGlobalLayout() {
		// Unregisters itself after the first layout pass that gives the overlay a non-zero size;
		// each re-inflated overlay registers it again.
		if (mViewGroup.getWidth() != 0 && mViewGroup.getHeight() != 0) {
			mViewGroup.getViewTreeObserver()
					.removeGlobalOnLayoutListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Only hides the overlay; unlike closeGuidanceOnClick, it leaves the don't-show preference
		// untouched.
		mViewGroup.setVisibility(View.INVISIBLE);
	}

	@Override
	public void run() {
		// Posting runs the change on the view's UI thread, and the runnable reads mViewGroup when
		// it runs, so it reveals whichever overlay is current then.
		mViewGroup.post(new Runnable() {
			public void run() {
				mViewGroup.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * HideGuidanceScreen removes this from guidanceScreenHandler, so a pending delayed hide cannot
	 * fire later.
	 */
	private final Runnable hideScreen = new Runnable() {
		@Override
		public void run() {
			HideGuidanceScreen();
		}
	};

	/**
	 * Decodes one start intent and acts on it. The event may carry three space-separated words
	 * with the controller type third, e.g. "controller_attach x DualAction". The method resolves
	 * the package, skips excluded ones, throttles mapping downloads, announces the launch, picks
	 * the config file, runs the ad check and then dispatches on the event name. Every early return
	 * leaves the overlay hidden.
	 */
	private void parseIntent(Intent intent) {

		// Set when the controller is a phone or OpenSensor, which turns later show requests into a
		// toast.
		Boolean isPhoneConnected = false;
		Boolean showDefault = false;
		if (intent != null) {
			String event = intent.getStringExtra("event");
			if (event != null) {
				Log.d(TAG, "event === " + event);
				// Release events are dropped before HideGuidanceScreen, so releasing the guidance
				// button does not hide what the press showed.
				if (event.equals("controller_guidance_released")) {
					Log.d(TAG, "Ignoring event: controller_guidance_released");
					return;
				}

				HideGuidanceScreen();
				// On the app player the hard-keyboard flag comes from a property that defaults to
				// "1". The event's third word, if present, replaces mControllerType; if that is
				// still null, it becomes Keyboard with a hard keyboard and DualAction otherwise.
				if (mProductType.equals("appplayer")) {
					String hardKeyboard = SystemPropertiesProxy.get(
							getApplicationContext(),
							"bst.config.hardkeyboard", "1");
					Log.d(TAG, "hardKeyboard = " + hardKeyboard);
					if (hardKeyboard.equals("1")) {
						mHardKeyboard = true;
					} else {
						mHardKeyboard = false;
					}
					String[] eventDetails = event.split(" ");
					if (eventDetails.length == 3) {
						mControllerType = eventDetails[2];
					}
					if (mControllerType == null) {
						if (mHardKeyboard) {
							mControllerType = "Keyboard";
						} else {
							mControllerType = "DualAction";
						}
					}
				}
				String controllerType = intent.getStringExtra("controller");
				// A missing or "NULL" controller extra falls back to the event's third word, then
				// to mControllerType. Only here is the event cut to its first word, so when a
				// controller extra is present the event must already be a bare name to match the
				// checks below.
				if (controllerType == null || controllerType.equals("NULL")) {
					String[] eventDetails = event.split(" ");
					if (eventDetails.length == 3) {
						controllerType = eventDetails[2];
						Log.d(TAG, "controllerType :::: " + controllerType);
					} else {
						controllerType = mControllerType;
					}
					event = eventDetails[0];
				}
				Log.d(TAG, "controllerType === " + controllerType);
				if ("phone".equals(controllerType)
						|| "OpenSensor".equals(controllerType)) {
					isPhoneConnected = true;
				}
				mControllerType = controllerType;
				// The package comes from "pkg", then "PACKAGENAME", then the top running task.
				String topPkg = intent.getStringExtra("pkg");
				if (topPkg == null) {
					topPkg = intent.getStringExtra("PACKAGENAME");
				}

				// Both excluded names are compared after trimming, and mCurrentPkg is left
				// unchanged when they return.
				if (topPkg != null && topPkg.trim().equals("DEFAULT")) {
					Log.d(TAG, "Not showing guidance for DEFAULT package.");
					return;
				}

				if (topPkg != null && topPkg.trim().equals("tv.gamepop.home")) {
					return;
				}

				if (topPkg != null) {
					mCurrentPkg = topPkg;
				} else {
					mCurrentPkg = getTopPkgName();
				}
				// Cleared per intent so only the config parsed for this package can turn it on.
				mSupportsPinchToZoom = false;

				if (mCurrentPkg != null) {

					// Runs before the exclusion checks below, so packages they exclude still get a
					// download request and timestamp.
					downloadLatestKeyMappings(getApplicationContext(),
							mCurrentPkg);

					mCurrentAppName = getApplicationName();
					Log.d(TAG, String.format(
							"appName: %s, currentPkg: %s, event: %s, controller: %s" , mCurrentAppName , mCurrentPkg , event , controllerType));
					if (mCurrentPkg.equals("tv.gamepop.home")) {
						Log.d(TAG, "Not showing guidance for home app.");
						return;
					}

					if (mCurrentPkg.equals("com.google.android.setupwizard")) {
						Log.d(TAG, "Not showing guidance for setup wizard.");
						return;
					}
					// Looks the label up again; on failure the name becomes null and
					// refreshGuidanceScreen leaves the title unset.
					PackageManager pm = getApplicationContext()
							.getPackageManager();
					ApplicationInfo appInfo = null;
					try {
						appInfo = pm.getApplicationInfo(mCurrentPkg, 0);
						mCurrentAppName = (String) pm
								.getApplicationLabel(appInfo);
					} catch (Exception e) {
						mCurrentAppName = null;
					}
					Log.d(TAG, "appName: " + mCurrentAppName);
					broadcastAppLaunch(mCurrentPkg, mCurrentAppName);
					// The bundled config is the default, and a user file of the same name
					// overrides it, e.g. com.example.game.cfg under UserFiles wins over the one
					// directly in InputMapper.
					mConfigFilePath = configPath + mCurrentPkg + ".cfg";
					String userConfigFilePath = userConfigPath + mCurrentPkg
							+ ".cfg";
					File userConfigFile = new File(userConfigFilePath);

					// The ad check runs only when there is no user config, and not for the very
					// first package seen, which is just recorded. A user config leaves
					// previousPackage unchanged.
					if (userConfigFile.exists()) {
						mConfigFilePath = userConfigFilePath;
					} else if (previousPackage == null) {
						previousPackage = mCurrentPkg;
					} else {
						if (!previousPackage.equals(mCurrentPkg)
								|| event.equals("show_guidance_app_player")) {
							Intent i = new Intent(GuidanceScreen.this,
									AdScreenService.class);
							this.stopService(i);
							previousPackage = mCurrentPkg;
							if (Utils.getsInstance().shouldDownloadShowRecommendedDb()) {
								Log.d(TAG, "downloading show recommened db");
								Intent appSettingsServiceIntent = new Intent(
										GuidanceScreen.this,
										AppSettingsService.class);
								startService(appSettingsServiceIntent);
							}

							// When an ad is recommended, guidance is marked don't-show for the
							// package and hidden. For launch or explicit requests with a stored
							// key mapping, AdScreenIntentService starts with force_launch, and the
							// method stops here.
							if (Utils.getsInstance().adExists(
									getApplicationContext(), mCurrentPkg, true,
									false)) {
								dontShowGuidance();
								HideGuidanceScreen();

								if (event.equals("show_guidance_app_player")
										|| event.equals("app_launch")) {
									if (Utils.getsInstance().keymappingExists(
											getApplicationContext(),
											mCurrentPkg)) {
										Intent customKeymappingIntent = new Intent(
												GuidanceScreen.this,
												AdScreenIntentService.class);
										customKeymappingIntent.putExtra(
												"packageName", mCurrentPkg);
										customKeymappingIntent.putExtra(
												"force_launch", true);
										startService(customKeymappingIntent);
									}
								}
								Log.d(TAG,
										"Not showing guidance for ad recommended ad exists for this app.");
								return;
							} else {
								Log.d(TAG, "showing guidance for "
										+ mCurrentAppName
										+ " as not recommended ad found");
							}
						}
					}

					// Dispatch happens only when the chosen config exists; otherwise an explicit
					// show request opens the key mapper.
					if (new File(mConfigFilePath).exists()) {
						Log.d(TAG, "guidance found for " + mCurrentPkg);
						// An OpenSensor attach shows the phone toast instead of an overlay, and
						// still marks the controller as attached.
						if ("OpenSensor".equals(mControllerType)
								&& event.equals("controller_attach")) {
							ShowOpenSensorInfo();
							mControllerAttached = true;
						} else if (event.equals("app_launch")
								|| event.equals("show_guidance_app_player")) {
							// For these two OEM values on the app player, launch guidance is
							// suppressed outright.
							if (mProductType.equals("appplayer")
									&& (mOEM.equals("tc_dt") || mOEM
											.equals("china"))) {
								Log.d(TAG,
										"Not showing guidance for app launch event");
							} else if (isPhoneConnected) {
								ShowOpenSensorInfo();
							} else if (!showDefault) {
								// The stored choice per package is null (never set), "show" or
								// "dontShow". app_launch shows guidance only for null or "show".
								// An explicit request ignores the choice and falls back to the key
								// mapper when nothing can be shown.
								SharedPreferences pref = getApplicationContext()
										.getSharedPreferences(SHARED_PREF_FILE,
												Context.MODE_PRIVATE);
								String showHelp = pref
										.getString(mCurrentPkg, null);
								if (event.equals("show_guidance_app_player")) {
									Log.d(TAG, "showing guidance");
									if (!ShowGuidanceScreen()) {
										showKeyMapping(null);
									}
								} else if (showHelp == null
										|| showHelp.equals(GUIDANCE_SHOW_AGAIN)) {
									Log.d(TAG, "showing guidance");
									ShowGuidanceScreen();
								}
							}
						} else if (event.equals("controller_guidance_pressed")) {
							// Each press flips between showing and hiding, tracked by
							// mIsShowingGuidance.
							if (mIsShowingGuidance) {
								mIsShowingGuidance = false;
								HideGuidanceScreen();
							} else {
								Log.d(TAG,
										"showing guidance for controller: "
												+ controllerType);
								if (showDefault) {
									ShowDefaultControlls();
								} else {
									ShowGuidanceScreen();
								}
								mIsShowingGuidance = true;
							}
						} else if (event.equals("controller_attach")) {

							// With tc_dt on the app player, the attach is not recorded and nothing
							// is shown.
							if (mProductType.equals("appplayer")
									&& mOEM.equals("tc_dt")) {
								Log.d(TAG,
										"Not showing controller attach screen for controller attach event for oem tc_dt");
							} else {
								Log.d(TAG, "controller attached");
								Log.d(TAG,
										"showing controller connected screen for: "
												+ controllerType);
								mControllerAttached = true;
								// With no controller named there is no controller screen to show.
								if (isPhoneConnected) {
									ShowOpenSensorInfo();
								} else if (mControllerType != null) {
									ShowControllerConnectedScreen();
								}
							}
						} else if (event.equals("controller_detach")) {
							// Detach forgets the type, so the next event must name a controller
							// again; on the app player it is otherwise re-derived from the
							// keyboard flag. Flush keeps the type.
							mControllerAttached = false;
							mControllerType = null;
							Log.d(TAG, "controller detached");
						} else if (event.equals("controller_flush")) {
							mControllerAttached = false;
							Log.d(TAG, "flush controller");
						}
					} else {
						Log.d(TAG, "no guidance for " + mCurrentPkg + ".");
						if (event.equals("show_guidance_app_player")) {
							showKeyMapping(null);
						}
					}
				}
			}
		}
	}

	/**
	 * Throttles key-mapping download requests per package. The first call for a package, or one
	 * made more than Constants.TIME_INTERVAL ms after the stored time, broadcasts
	 * DOWNLOAD_KEY_MAPPING, and calls in between do nothing. The time is stored before
	 * broadcasting, so the interval runs from the request, not from a finished download.
	 */
	private void downloadLatestKeyMappings(Context context, String pkgName) {
		if (pkgName == null) {
			Log.v(TAG, "Latest Key Map can not be downloaded");
			return;
		}

		String spName = pkgName + "_cacheTime";

		long currentTime = System.currentTimeMillis();
		boolean downloadNew = false;

		String lastCheckedTime = getSharedPrefValue(context, spName);
		if (lastCheckedTime != null) {
			// The stored value must parse as a long; this class writes it only from currentTime
			// below.
			long lastTime = Long.parseLong(lastCheckedTime);
			if (currentTime - lastTime > Constants.TIME_INTERVAL) {
				downloadNew = true;
			}
		} else {
			downloadNew = true;
		}

		if (downloadNew) {
			setSharedPrefValue(context, spName, String.valueOf(currentTime));
			Log.e(TAG, "Initiating download of new key mapping for package: "
					+ pkgName);
			String actionName = "tv.gamepop.home.DOWNLOAD_KEY_MAPPING";
			Intent i = new Intent();
			i.putExtra("pkgName", pkgName);
			i.setAction(actionName);
			sendBroadcast(i);
		}
	}

	private String getSharedPrefValue(Context context, String keyName) {
		SharedPreferences pref = context.getSharedPreferences(
				SHARED_PREF_FILE, Context.MODE_PRIVATE);

		// Returns null when the key has never been written.
		return pref.getString(keyName, null);
	}

	private void setSharedPrefValue(Context context, String keyName,
			String value) {
		SharedPreferences pref = context.getSharedPreferences(
				SHARED_PREF_FILE, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(keyName, value);
		// commit writes synchronously, so the next read sees the new value.
		editor.commit();
	}

	/**
	 * An empty or null bst.config.mode means gamepop; any other value, or an exception while
	 * reading it, means appplayer.
	 */
	public String getProductType() {
		String productType = "appplayer";
		try {
			String mode = SystemPropertiesProxy.get(getApplicationContext(),
					"bst.config.mode");
			if (mode == null || mode.trim().equals("")) {
				productType = "gamepop";
			} else {
				Log.d(TAG, "getProductType = " + mode);
			}

		} catch (Exception e) {
			Log.e(TAG, "Failed to get product type. Using default: appplayer");
		}
		return productType;
	}

	/**
	 * Uses the property when its trimmed value has 1 to 90 characters, and otherwise the package
	 * of the top running task. If that lookup fails, the property value is returned unchanged,
	 * possibly null or empty.
	 */
	private String getTopPkgName() {
		String pkgName = SystemPropertiesProxy.get(getApplicationContext(),
				"bst.config.topPackageName");
		if (pkgName == null || pkgName.trim().length() <= 0
				|| pkgName.trim().length() >= 91) {
			try {
				List<RunningTaskInfo> taskInfo = ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
						.getRunningTasks(1);
				Log.d("topActivity",
						"CURRENT Activity ::"
								+ taskInfo.get(0).topActivity.getClassName());
				ComponentName componentInfo = taskInfo.get(0).topActivity;
				pkgName = componentInfo.getPackageName();
			} catch (Exception e) {
				Log.e(TAG, "Top Package Name is null.");
				e.printStackTrace();
			}
		}
		return pkgName;
	}

	/**
	 * Returns the label of mCurrentPkg, or null when the package is not installed or anything else
	 * fails.
	 */
	private String getApplicationName() {
		String appName = null;
		PackageManager pm = getApplicationContext().getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(mCurrentPkg, 0);
			appName = (String) pm.getApplicationLabel(appInfo);
		} catch (Exception e) {
		}
		return appName;
	}

	/**
	 * Rebuilds the overlay as the controller-connected screen before posting VISIBLE.
	 */
	private void ShowControllerConnectedScreen() {
		loadControllerConnectedLayout(false);
		mViewGroup.post(new Runnable() {
			public void run() {
				mViewGroup.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Replaces the overlay with the init-screen layout and picks its image by name. For type
	 * DualAction on appplayer that is "dualaction_appplayer_init", or "dualaction_default" when
	 * showDefault is true. It needs a non-null mControllerType and a set mWindowManager; an
	 * unknown name makes getIdentifier return 0.
	 */
	private void loadControllerConnectedLayout(boolean showDefault) {
		mWindowManager.removeView(mViewGroup);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mViewGroup = (ViewGroup) inflater.inflate(
				R.layout.guidance_init_screen, null, false);
		ImageView controllerImage = (ImageView) mViewGroup
				.findViewById(R.id.basicControllerImage);

		String controllerDrawableName;
		if (showDefault) {
			controllerDrawableName = mControllerType.toLowerCase() + "_default";
		}

		else {
			controllerDrawableName = mControllerType.toLowerCase() + "_"
					+ mProductType + "_init";
		}
		Log.d(TAG, "showing " + controllerDrawableName);
		int controllerResId = getResources().getIdentifier(
				controllerDrawableName, "drawable", getPackageName());
		controllerImage.setImageResource(controllerResId);
		mWindowManager.addView(mViewGroup, mLayoutParams);
		mViewGroup.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	private void ShowDefaultControlls() {
		loadControllerConnectedLayout(true);
		mViewGroup.post(new Runnable() {
			public void run() {
				mViewGroup.setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * Shows only a toast; the overlay stays as it was.
	 */
	private void ShowOpenSensorInfo() {
		Log.d(TAG, "Not showing any guidance for OpenSensor");
		Toast.makeText(getApplicationContext(),
				"Phone is connected. See phone for guidance.", Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Returns true without showing anything for the listed store packages, for any com.android
	 * package and for the package prefix this service uses, so callers do not fall back to the key
	 * mapper for them. Otherwise it returns whether refreshGuidanceScreen built a non-empty
	 * overlay.
	 */
	private boolean ShowGuidanceScreen() {

		boolean showingGuidance = true;
		if (mCurrentPkg.equals("com.mirino.appmart")
				|| mCurrentPkg.startsWith("com.android")
				|| mCurrentPkg.startsWith("com.mirino")
				|| mCurrentPkg.equals("com.pop.store")) {
			Log.d(TAG, "Not showing guidance for appmart or com.android.vending");
			return showingGuidance;
		}

		showingGuidance = refreshGuidanceScreen();

		if (showingGuidance) {
			refreshGuidanceScreen();
			Log.d(TAG, "showing guidance");
			mViewGroup.post(new Runnable() {
				public void run() {
					mViewGroup.setVisibility(View.VISIBLE);
				}
			});
		}
		return showingGuidance;
	}

	/**
	 * Leaves the view alone when it is null; the posted runnable reads mViewGroup when it runs, so
	 * it hides whichever overlay is current then.
	 */
	private void HideGuidanceScreen() {
		Log.d(TAG, "hiding guidance");
		if (mViewGroup != null) {
			mViewGroup.post(new Runnable() {
				public void run() {
					mViewGroup.setVisibility(View.INVISIBLE);
				}
			});
			if ((guidanceScreenHandler != null) && (hideScreen != null)) {
				guidanceScreenHandler.removeCallbacks(hideScreen);
			}
		}
	}

	/**
	 * Parses the config for the current controller and rebuilds the overlay from scratch. It
	 * returns false without touching the window when no controller type is known or the merged map
	 * is empty. Otherwise it removes the old view, inflates a new guidance_screen, fills it with
	 * gamepad line images or keyboard rows, and re-adds it; callers then post VISIBLE.
	 */
	private boolean refreshGuidanceScreen() {
		boolean showingGuidance = false;
		mSupportsShootingMode = false;
		Log.d(TAG, "refreshing guidance screen for dpi: "
				+ getResources().getDisplayMetrics().toString());

		if ((mControllerType == null) || (mControllerType.equals("NULL"))) {
			return showingGuidance;
		}
		// getMapping fills these only while they are null or false, so they are cleared first to
		// drop the directives of the previous package.
		mDontShowGuidanceTags = null;
		mHelpText = null;
		mHasTiltSupport = false;
		mTiltDescription = "";
		LinkedHashMap<String, String> guidance = parseConfigFile();
		// The Ctrl rows are added only in keyboard mode with no controller after a PINCH_TO_ZOOM
		// directive, and they count toward the emptiness check below.
		if (mSupportsPinchToZoom && !mControllerAttached && mHardKeyboard) {
			guidance.put("Ctrl +",
					getApplicationContext().getResources().getString(
							R.string.zoom_in));
			guidance.put("Ctrl -",
					getApplicationContext().getResources().getString(
							R.string.zoom_out));
		}
		if (guidance.size() == 0) {

			Log.d(TAG, "Blank config");
			showingGuidance = false;
			return showingGuidance;
		}
		showingGuidance = true;
		mWindowManager.removeView(mViewGroup);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		mViewGroup = (ViewGroup) inflater.inflate(R.layout.guidance_screen,
				null, false);
		mShootingModeInfo = (RelativeLayout) mViewGroup
				.findViewById(R.id.shooting_mode_note);
		mShootingModeInfo.setVisibility(View.GONE);
		setHoverListener(mViewGroup.findViewById(R.id.crossView),
				mViewGroup.getContext());

		if (mCurrentAppName != null) {
			TextView appName = (TextView) mViewGroup
					.findViewById(R.id.appName);
			// if a help text is found load that otherwise load the normal view
			if (Strings.isNullOrEmpty(mHelpText)) {
				appName.setText(String.format(
						getResources().getString(R.string.game_controls_title),
						mCurrentAppName));
			} else {
				appName.setText(String
						.format(getResources().getString(
								R.string.game_controls_title_with_help),
								mCurrentAppName, mHelpText));
			}
		}
		// Gamepad layout: a controller is attached or there is no hard keyboard.
		if (mControllerAttached || !mHardKeyboard) {
			ImageView controllerImage = (ImageView) mViewGroup
					.findViewById(R.id.controllerImage);
			controllerImage.setVisibility(View.VISIBLE);

			String controllerDrawableName = mControllerType.toLowerCase()
					+ "_app";
			int controllerResId = getResources().getIdentifier(
					controllerDrawableName, "drawable", getPackageName());
			controllerImage.setImageResource(controllerResId);

			ImageView tiltAnimationImage = (ImageView) mViewGroup
					.findViewById(R.id.tiltAnimationImage);
			TextView tiltText = (TextView) mViewGroup
					.findViewById(R.id.airmouse_text_tilt);
			// The tilt animation runs only for airmouse and only when a config entry mentions
			// Tilt.
			if (mHasTiltSupport && mControllerType.equals("airmouse")) {
				tiltAnimationImage.setVisibility(View.VISIBLE);
				tiltText.setVisibility(View.VISIBLE);
				tiltText.setText(mTiltDescription);
				Animation rotation = AnimationUtils.loadAnimation(this,
						R.anim.tilt);
				// Maps 0 to 1 and 1 to 0, so the tilt animation plays backwards.
				rotation.setInterpolator(new Interpolator() {
					@Override
					public float getInterpolation(float input) {
						return Math.abs(input - 1f);
					}
				});
				tiltAnimationImage.startAnimation(rotation);
			} else {
				tiltAnimationImage.setVisibility(View.GONE);
				tiltText.setVisibility(View.GONE);
			}

			for (Map.Entry<String, String> entry : guidance.entrySet()) {
				try {
					// When no DONT_SHOW directive was read, the set is null, the exception is
					// caught and the entry is shown.
					if (mDontShowGuidanceTags.contains(entry.getKey())) {
						continue;
					}
				} catch (Exception e) {
				}

				// Names are derived per entry; for type DualAction and key A they are view id
				// dualaction_line_a, asset guidance_lines/dualaction/dualaction_line_a.PNG and
				// text id dualaction_text_a. An entry with no matching line view is skipped, and a
				// missing asset skips the entry before its line is made visible.
				String lineDrawableName = mControllerType.toLowerCase()
						+ "_line_" + entry.getKey().toLowerCase();
				Log.d(TAG, "showing " + lineDrawableName);
				int lineResId = getResources().getIdentifier(lineDrawableName,
						"id", getPackageName());

				ImageView line = (ImageView) mViewGroup
						.findViewById(lineResId);
				if (line != null) {
					String lineImagePath = "guidance_lines/"
							+ mControllerType.toLowerCase() + "/"
							+ lineDrawableName + ".PNG";
					try {
						Drawable lineDrawable = Drawable.createFromStream(
								getAssets().open(lineImagePath), null);
						lineDrawable = resizeDrawable(lineDrawable,
								getResources().getDisplayMetrics().density);
						line.setImageDrawable(lineDrawable);
					} catch (Exception e) {
						Log.e(TAG,
								"Exception when trying to get line image from assets");
						e.printStackTrace();
						continue;
					}
					line.setVisibility(View.VISIBLE);

					String textName = mControllerType.toLowerCase() + "_text_"
							+ entry.getKey().toLowerCase();
					int textResId = getResources().getIdentifier(textName,
							"id", getPackageName());

					TextView text = (TextView) mViewGroup
							.findViewById(textResId);
					// A text view with the matching name must exist wherever the line view does,
					// or setText throws.
					text.setText(entry.getValue());
				}
			}
		} else {
			LinearLayout keyboardMapping = (LinearLayout) mViewGroup
					.findViewById(R.id.keyboardMapping);
			// Keyboard layout: every controller line group is hidden and one row is added per
			// entry.
			if (mHardKeyboard) {
				mViewGroup.findViewById(R.id.airmouse_lines).setVisibility(
						View.GONE);
				mViewGroup.findViewById(R.id.xbox360_lines).setVisibility(
						View.GONE);
				mViewGroup.findViewById(R.id.playstation3_lines)
						.setVisibility(View.GONE);
				mViewGroup.findViewById(R.id.dualaction_lines).setVisibility(
						View.GONE);
				int numberOfMappings = guidance.size();
				Log.d(TAG, "numberOfMappings = " + numberOfMappings);
				// toArray keeps the LinkedHashMap insertion order, which is the order of the Keys
				// section.
				Entry<String, String>[] guidanceArray = guidance.entrySet()
						.toArray(new Map.Entry[numberOfMappings]);

				for (int i = 0; i < numberOfMappings; i++) {
					LinearLayout linearLayout = (LinearLayout) LayoutInflater
							.from(mViewGroup.getContext()).inflate(
									R.layout.guidance_item_row, keyboardMapping,
									false);
					ImageView keyImageView = (ImageView) linearLayout
							.findViewById(R.id.key);
					TextView valueTextView = (TextView) linearLayout
							.findViewById(R.id.value);
					Entry<String, String> entry = guidanceArray[i];
					Log.d(TAG,
							"Key = " + entry.getKey() + " Value = "
									+ entry.getValue());
					// Arrow keys use drawables named after them. Other keys are drawn as text on a
					// border bitmap, wide for names longer than one character (e.g. "Ctrl +") and
					// narrow otherwise (e.g. "W").
					if (entry.getKey().equalsIgnoreCase("left")
							|| entry.getKey().equalsIgnoreCase("right")
							|| entry.getKey().equalsIgnoreCase("up")
							|| entry.getKey().equalsIgnoreCase("down")) {
						int imageResId = getResources().getIdentifier(
								entry.getKey().toLowerCase(), "drawable",
								getPackageName());
						keyImageView.setImageResource(imageResId);

					} else {
						Bitmap resourceBitmap;
						if (entry.getKey().length() > 1) {
							resourceBitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.wide_key_border);
						} else {
							resourceBitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.key_border);
						}

						// RGB_565 has no alpha, so the bitmap is filled with the background colour
						// before the border is drawn on top. The caption is centred horizontally,
						// with its baseline 8 px below the middle.
						Bitmap canvasBitmap = Bitmap.createBitmap(
								resourceBitmap.getWidth(),
								resourceBitmap.getHeight(),
								Bitmap.Config.RGB_565);
						Canvas canvas = new Canvas(canvasBitmap);
						canvas.drawColor(getResources().getColor(
								R.color.background));
						canvas.drawBitmap(resourceBitmap, 0F, 0F, null);
						canvas.drawText(entry.getKey(),
								(canvasBitmap.getWidth() / 2),
								(canvasBitmap.getHeight() / 2) + 8, mPaint);

						keyImageView.setImageBitmap(canvasBitmap);

					}

					valueTextView.setTextColor(getResources().getColor(
							R.color.textColor));
					valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
					valueTextView.setText(entry.getValue());
					keyboardMapping.addView(linearLayout);
				}
				keyboardMapping.setVisibility(View.VISIBLE);
			}
		}

		// The shooting-mode note is revealed only after re-adding, based on the flag set during
		// this parse.
		mWindowManager.addView(mViewGroup, mLayoutParams);
		if (mSupportsShootingMode) {
			mShootingModeInfo.setVisibility(View.VISIBLE);
		}
		mViewGroup.getViewTreeObserver().addOnGlobalLayoutListener(this);

		return showingGuidance;
	}

	/**
	 * Announces the resolved package and label; the label may be null.
	 */
	private void broadcastAppLaunch(String pkg, String appName) {
		Intent intent = new Intent("com.mirino.APP_LAUNCHED");
		intent.putExtra("pkg", pkg);
		intent.putExtra("appName", appName);
		intent.putExtra("source", "com.mirino.appguidance");
		getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Asks the mapping manager's CreateMappingService to edit the current package's mapping and
	 * hides the overlay; the don't-show preference is unchanged.
	 */
	public void modifyMapping(View v) {
		Intent intent = new Intent();
		intent.setClassName("com.mirino.mappingmanager",
				"com.mirino.mappingmanager.CreateMappingService");
		intent.putExtra("pkgName", mCurrentPkg);
		getApplicationContext().startService(intent);
		HideGuidanceScreen();
	}

	/**
	 * Scales by display density: a 40x20 bitmap at density 2.0 becomes 80x40, and at exactly 1.0
	 * the drawable is returned as is. The drawable must be a BitmapDrawable or the cast throws;
	 * scaling is unfiltered.
	 */
	private Drawable resizeDrawable(Drawable drawable, float resizeRatio) {
		if (resizeRatio != 1.0f) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap,
					(int) (bitmap.getWidth() * resizeRatio),
					(int) (bitmap.getHeight() * resizeRatio), false);
			drawable = new BitmapDrawable(bitmapResized);
		}
		return drawable;
	}

	/**
	 * Builds the displayed map by chaining lookups. For a gamepad, GamePad maps buttons to tags,
	 * Guidance maps tags to text ids, and Strings (overridden by Strings.<language>_<country>)
	 * gives the final text; GamePad A=JUMP, Guidance JUMP=STR_JUMP and Strings STR_JUMP=Jump give
	 * A→Jump. For a keyboard, each Keys entry takes the Guidance value under the same key before
	 * the strings step.
	 */
	private LinkedHashMap<String, String> parseConfigFile() {

		LinkedHashMap<String, String> guidanceMap = getMapping("Guidance");
		LinkedHashMap<String, String> stringsMap = getMapping("Strings");
		String language = SystemPropertiesProxy.get(getApplicationContext(),
				"persist.sys.language");
		String country = SystemPropertiesProxy.get(getApplicationContext(),
				"persist.sys.country");
		// For example, language fr and country FR select the section Strings.fr_FR.
		String locale = String.format("%s_%s", language, country);
		Log.d(TAG, "locale: " + locale);
		LinkedHashMap<String, String> localizedStringsMap = getMapping("Strings."
				+ locale);

		LinkedHashMap<String, String> guidance;
		if (mControllerAttached || !mHardKeyboard) {
			LinkedHashMap<String, String> gamepadMap = getMapping("GamePad");
			guidance = mergeMaps(gamepadMap, guidanceMap);
			LinkedHashMap<String, String> localizedStrings = mergeMapsByKey(
					stringsMap, localizedStringsMap);
			guidance = mergeMaps(guidance, localizedStrings);
		} else {
			if (mHardKeyboard) {
				LinkedHashMap<String, String> keysMap = getMapping("Keys");
				guidance = mergeMapsByKey(keysMap, guidanceMap);
				LinkedHashMap<String, String> localizedStrings = mergeMapsByKey(
						stringsMap, localizedStringsMap);
				guidance = mergeMaps(guidance, localizedStrings);
			} else {
				guidance = new LinkedHashMap<String, String>();
			}
		}
		return guidance;
	}

	/**
	 * Reads the whole config file on every call and returns one section's entries in file order.
	 * Lines starting with # are directives, never entries, and a [Name] header switches the
	 * section, matched ignoring case. Each line in the section is split at '=' into a trimmed key
	 * and value; text after a second '=' is dropped, and a repeated key replaces the value but
	 * keeps its position. Any exception, such as a missing file or a line without '=', stops
	 * reading and returns what was collected.
	 */
	private LinkedHashMap<String, String> getMapping(String section) {
		boolean inRequiredSection = false;
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		try (BufferedReader reader = new BufferedReader(new FileReader(
				mConfigFilePath))) {
			String currentLine;
			while ((currentLine = reader.readLine()) != null) {
				String line = currentLine.trim();
				if (!line.isEmpty()) {
					// comment lines only carry directives; they are never mappings
					if (line.startsWith("#")) {

						if (line.contains("ENABLE_SHOOTING_MODE")) {
							mSupportsShootingMode = true;
						}

						// key names that get no guidance line
						if (mDontShowGuidanceTags == null
								&& line.contains("DONT_SHOW")) {
							String[] keyNames = line.substring(
									line.indexOf("=") + 1).split(" ");
							mDontShowGuidanceTags = new HashSet<String>(
									Arrays.asList(keyNames));
						} else if (mHelpText == null
								&& line.contains("HELP_TEXT")) {
							mHelpText = line.substring(line.indexOf("=") + 1)
									.trim();
						}
						if (line.contains("PINCH_TO_ZOOM")) {
							mSupportsPinchToZoom = true;
						}
						continue;
					}
					if (line.startsWith("[")) {
						if (line.substring(1, line.length() - 1)
								.equalsIgnoreCase(section)) {
							inRequiredSection = true;
						} else {
							inRequiredSection = false;
						}
						continue;
					}
					if (inRequiredSection) {
						String[] lineElements = line.split("=");
						map.put(lineElements[0].trim(), lineElements[1].trim());
						// Any entry in the section containing Tilt, in its key or value, marks
						// tilt support and keeps the value as the description; the last such line
						// wins.
						if (line.contains("Tilt")) {
							mHasTiltSupport = true;
							mTiltDescription = lineElements[1].trim();
						}
					}
				}
			}
			return map;
		} catch (Exception e) {
			Log.d(TAG, "exception when trying to get map");
		}
		return map;
	}

	/**
	 * Keeps map1's keys and order, drops the four mouse keys, and replaces each value with map2's
	 * value for the same key when there is one; keys only in map2 are ignored. Example:
	 * {STR_JUMP=Jump} with {STR_JUMP=Saut} gives {STR_JUMP=Saut}.
	 */
	private LinkedHashMap<String, String> mergeMapsByKey(
			LinkedHashMap<String, String> map1,
			LinkedHashMap<String, String> map2) {
		LinkedHashMap<String, String> mergedMap = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> entry : map1.entrySet()) {
			if (entry.getKey().equalsIgnoreCase("LeftClick")
					|| entry.getKey().equalsIgnoreCase("RightClick")
					|| entry.getKey().equalsIgnoreCase("MouseMove")
					|| entry.getKey().equalsIgnoreCase("ShootSensitivity")) {
				continue;
			}
			if (map2.containsKey(entry.getKey())) {
				mergedMap.put(entry.getKey(), map2.get(entry.getKey()));
			} else {
				mergedMap.put(entry.getKey(), entry.getValue());
			}
		}
		return mergedMap;
	}

	/**
	 * Keeps map1's keys and order but looks up map1's value, not its key, in map2; values that are
	 * not keys of map2 stay unchanged. Example: {A=JUMP} with {JUMP=Jump} gives {A=Jump}.
	 */
	private LinkedHashMap<String, String> mergeMaps(
			HashMap<String, String> map1, HashMap<String, String> map2) {
		LinkedHashMap<String, String> mergedMap = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> entry : map1.entrySet()) {
			if (map2.containsKey(entry.getValue())) {
				mergedMap.put(entry.getKey(), map2.get(entry.getValue()));
			} else {
				mergedMap.put(entry.getKey(), entry.getValue());
			}
		}
		return mergedMap;
	}

	public void printMap(Map<String, String> map) {
		for (Map.Entry<String, String> entry : map.entrySet()) {
		}
	}

	/**
	 * A checked box stores dontShow for the current package and an unchecked one stores show;
	 * parseIntent reads this back on app_launch.
	 */
	public void toggleShowGuidance(View v) {
		CheckBox chk = (CheckBox) v;
		Context context = getApplicationContext();
		String showAgain = GUIDANCE_SHOW_AGAIN;
		if (chk.isChecked()) {
			showAgain = GUIDANCE_DONT_SHOW_AGAIN;
		}
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_FILE,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(mCurrentPkg, showAgain);
		editor.commit();
	}

	/**
	 * Starts the key-mapping tool's service by explicit package, hides the overlay and marks the
	 * package don't-show, so later launches of it skip the overlay.
	 */
	public void showKeyMapping(View v) {
		Intent i = new Intent();
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction(ACTION_KEY_MAPPER);
		i.setPackage("com.mirino.keymappingtool");
		startService(i);
		HideGuidanceScreen();
		dontShowGuidance();
	}

	private void dontShowGuidance() {
		SharedPreferences pref = getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(mCurrentPkg, GUIDANCE_DONT_SHOW_AGAIN);
		editor.commit();
	}

	/**
	 * Also clears the toggle, so the next guidance press shows the overlay again.
	 */
	public void closeGuidanceOnClick(View v) {
		HideGuidanceScreen();
		dontShowGuidance();
		mIsShowingGuidance = false;
	}

	/**
	 * Scales the view up on hover enter and back down on exit; setFillAfter keeps each end scale
	 * after its animation. Returning false leaves the hover event unconsumed.
	 */
	public static void setHoverListener(final View view, final Context context) {
		view.setOnHoverListener(new View.OnHoverListener() {

			@Override
			public boolean onHover(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_HOVER_ENTER: {
					Animation anim = AnimationUtils.loadAnimation(context,
							R.anim.scaleup);
					anim.setFillAfter(true);
					view.startAnimation(anim);
					break;
				}
				case MotionEvent.ACTION_HOVER_EXIT: {
					Animation scaledown = AnimationUtils.loadAnimation(
							context, R.anim.scaledown);
					scaledown.setFillAfter(true);
					view.startAnimation(scaledown);
					break;
				}
				default:
					break;

				}
				return false;
			}
		});
	}
}

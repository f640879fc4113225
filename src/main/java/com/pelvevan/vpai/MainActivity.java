/*
 * Shows a splash view first, then builds the main screen once the main thread's message queue
 * first goes idle, slides the splash out and the main view in, and finishes delayed setup about
 * 400 ms later. VPaiMainView is created only when the device reports OpenGL ES 2.0 or higher;
 * otherwise a quit dialog appears and the field stays null. Because of that, and because creation
 * is deferred, every lifecycle, menu, key, back and result callback checks the field before
 * forwarding to it. A broadcast receiver passes screen on/off to the view and stores the battery
 * percentage on the application object.
 */
package com.pelvevan.vpai;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.telsavik.ExitHelper;
import com.privaria.Config;
import com.privaria.FeatureFlags;
import com.privaria.VPaiApplication;
import com.privaria.VPaiMainView;
import com.privaria.event.ActivityEventManager;
import com.privaria.community.event.PublicEvent;
import com.privaria.util.UIUtils;
import com.privaria.util.Util;
import com.privaria.widget.VPaiDialog;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends Activity {

	/**
	 * Null until the idle handler runs, and stays null without OpenGL ES 2.0.
	 */
	private VPaiMainView vPaiMainView;
	private View mainView;

	private ActivityEventManager eventManager;
	private View splashView;

	/**
	 * Created on the main thread, so every posted runnable runs there; onDestroy clears it so
	 * pending delayed steps do not touch views after destruction.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.debugTimeUP("Vpai_MainActivity", "##  onCreate\t\t\t");

		// Applied before setContentView so the inflated layout picks up this theme.
		setTheme(R.style.AppTheme_MainActivity_Title);

		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);

			// Hidden for the splash; it is shown 50 ms into the slide-out animation and again
			// after the delayed setup.
			actionBar.hide();
		}

		UIUtils.setupStatusBar(this);

		Util.debugTimeUP("Vpai_MainActivity", "##  onCreate, content >>");
		setContentView(FeatureFlags.communityEnabled ? R.layout.main_view
				: R.layout.main_view_no_community);
		Util.debugTimeUP("Vpai_MainActivity", "##  onCreate, content <<");

		mainView = findViewById(R.id.main_view);
		splashView = findViewById(R.id.splash_view);
		// A hardware layer lets the slide animation draw the splash from a cached texture instead
		// of redrawing it each frame.
		splashView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		final ColorDrawable cd = new ColorDrawable(0xFF000000);

		getWindow().setBackgroundDrawable(cd);

		// try initializing main view while splash is displaying.
		final Animation slideOutAnimation = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_out);
		// Keeps the splash at its slid-out position after the animation ends, until the final step
		// makes it invisible.
		slideOutAnimation.setFillAfter(true);
		slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(final Animation animation) {
				Util.debugTimeUP("Vpai_MainActivity", "##  to animation start  ");

				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (actionBar != null) {
							actionBar.show();
						}
					}
				}, 50);
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				Util.debugTimeUP("Vpai_MainActivity", "##  to animation end   ");

			}
		});
		final Animation slideInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_in);
		slideInAnimation.setFillAfter(true);

		Util.debugTimeUP("Vpai_MainActivity", "##  onCreate, to idle   ");
		// The idle handler fires only once the queue empties, after the splash has been laid out
		// and drawn, so the heavy main view construction does not delay the splash. Returning
		// false removes it, so it runs once.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {

			@Override
			public boolean queueIdle() {
				Util.debugTimeUP("Vpai_MainActivity", "##  @IDLE, create delay ");
				initMainView(savedInstanceState);
				if (vPaiMainView == null) {
					// Without GLES 2.0 only the quit dialog shows, over the splash.
					return false;
				}
				vPaiMainView.initNetworkListener();

				// Timeline after idle: 50 ms later both animations start, then 350 ms later the
				// delayed application and view setup runs.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						Util.debugTimeUP("Vpai_MainActivity",
								"##  IDLE, handle animate");

						mainView.setVisibility(View.VISIBLE);
						splashView.startAnimation(slideOutAnimation);
						mainView.startAnimation(slideInAnimation);
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								Util.debugTimeUP("Vpai_MainActivity",
										"##  POST, to setupDelay ");

								VPaiApplication.initDelayed();
								vPaiMainView.setupDelay();

								if (actionBar != null) {
									actionBar.show();
								}

								UIUtils.sSystemBarManager
										.setStatusBarTintColor(Color.TRANSPARENT);

								// Registration happens only here, so EventOnPublicEvent can only
								// be reached once vPaiMainView exists.
								EventBus.getDefault().register(MainActivity.this);
								splashView.setVisibility(View.INVISIBLE);
							}
						}, 350);
					}
				}, 50);
				return false;
			}
		});

		// Runs during onCreate, before the idle handler builds the main view.
		requestStoragePermissions();
	}

	private void requestStoragePermissions() {
		boolean write = Util.isAppliedPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		boolean read = Util.isAppliedPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE);

		// Both permissions are requested together when either one is missing.
		if (!write || !read) {
			Util.requestEachRxPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE);
		}
	}

	private void initMainView(final Bundle savedInstanceState) {
		// Check if the system supports OpenGL ES 2.0.
		if (supportsOpenGlEs2()) {
			// Runs before VPaiMainView is built, so the view finds the storage root directory
			// already in place.
			migrateHomeDirectory();

			Util.debugTimeUP("Vpai_MainActivity", "##  VPaiMainView -->>>> ");
			vPaiMainView = new VPaiMainView(this);
			Util.debugTimeUP("Vpai_MainActivity", "##  VPaiMainView <<<<-- ");

			eventManager = new ActivityEventManager();
			eventManager.register(this);
			// objects[0] selects the action: 1 refreshes the local gallery grid, 0 removes the
			// cloud file named by objects[1]. If any object in a chain is null, that branch is
			// skipped.
			eventManager.setCallback(new ActivityEventManager.Callback() {

				@Override
				public void run(final Object... objects) {
					if (vPaiMainView != null
							&& vPaiMainView.mGallery != null
							&& vPaiMainView.mGallery.mLocalGallery != null
							&& vPaiMainView.mGallery.mLocalGallery.mGridViewFileAdapter != null
							&& (Integer) objects[0] == 1) {

						vPaiMainView.mGallery.mLocalGallery.mGridViewFileAdapter
								.notifyDataSetChanged();

					} else if (vPaiMainView != null
							&& vPaiMainView.mGallery != null
							&& vPaiMainView.mGallery.mOssGallery != null
							&& vPaiMainView.mGallery.mOssGallery.mGridViewFileAdapter != null
							&& (Integer) objects[0] == 0) {

						vPaiMainView.mGallery.mOssGallery
								.removeCloudFile((String) objects[1]);
					}
				}
			});

			// screen on/off etc.
			final IntentFilter intentFilter = new IntentFilter(
					Intent.ACTION_SCREEN_OFF);
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current
			// battery state right after registration as well as later changes.
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(screenReceiver, intentFilter);
		} else {
			// Without OpenGL ES 2.0 the app cannot run; the only way out of this dialog ends the
			// process.
			final VPaiDialog.Builder builder = new VPaiDialog.Builder(this);
			builder.setTitle(R.string.quit_title);
			builder.setMessage(R.string.opengles_version_dismatch);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							dialog.dismiss();

							ExitHelper.release();

							finish();
							Process.killProcess(Process.myPid());
							System.exit(0);
						}
					});
			builder.create().show();
		}
	}

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A single receiver handles all three actions, so each action is tested separately.
			final String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				Log.d("Vpai_MainActivity", "onReceive action :  " + action);
				if (vPaiMainView != null) {
					vPaiMainView.onScreenEvent(false);
				}
			}

			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				Log.d("Vpai_MainActivity", "onReceive action :  " + action);
				if (vPaiMainView != null) {
					vPaiMainView.onScreenEvent(true);
				}
			}

			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				final int level = intent.getIntExtra("level", -1);
				final int scale = intent.getIntExtra("scale", -1);
				// The guard skips intents missing either extra (default -1) and avoids dividing by
				// a zero scale. Example: level 45, scale 50 gives 45 * 100 / 50 = 90.
				if (level >= 0 && scale > 0) {
					final int batteryLevel = level * 100 / scale;
					final VPaiApplication application = (VPaiApplication) getApplication();
					application.threshold = batteryLevel;
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		Log.d("Vpai_MainActivity", "onDestroy");
		// Passing null removes every pending runnable, including the animation and setup steps if
		// the activity dies during the splash.
		handler.removeCallbacksAndMessages(null);
		EventBus.getDefault().unregister(this);
		ExitHelper.release();
		if (vPaiMainView != null) {
			// The view is released before the receiver and event manager are unregistered below.
			vPaiMainView.onActivityDestroy();
			vPaiMainView = null;
		}

		// The receiver and the event manager exist only once initMainView has built the main view.
		if (eventManager != null) {
			unregisterReceiver(screenReceiver);
			eventManager.unregister(this);
		}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.d("Vpai_MainActivity", "onResume");
		super.onResume();
		if (vPaiMainView != null) {
			vPaiMainView.onAcitvityResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (vPaiMainView != null) {
			vPaiMainView.onActivityPause();
		}
	}

	@Override
	protected void onStart() {
		Log.d("Vpai_MainActivity", "onStart");
		super.onStart();
		if (vPaiMainView != null) {
			vPaiMainView.onActivityStart();
		}
	}

	@Override
	protected void onStop() {
		Log.d("Vpai_MainActivity", "onStop");
		super.onStop();
		if (vPaiMainView != null) {
			vPaiMainView.onActivityStop();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		if (vPaiMainView != null) {
			vPaiMainView.onCreateOptionsMenu(getMenuInflater(), menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (vPaiMainView != null && vPaiMainView.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// Back is always consumed here; super is never called, so the view alone decides what back
		// does.
		if (vPaiMainView != null) {
			vPaiMainView.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (vPaiMainView != null) {
			vPaiMainView.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		Log.e("Vpai_MainActivity", "newIntent = " + intent);
		super.onNewIntent(intent);
		// Intents that arrive before the main view exists are ignored.
		if (vPaiMainView == null) {
			return;
		}

		// A USB device, when present, is read from the "device" extra.
		final UsbDevice usbDevice = intent.getParcelableExtra("device");
		Log.d("Vpai_MainActivity", "Start tryOpenOurUsbDevice usbDevice = "
				+ usbDevice);
		if (usbDevice != null) {
			ExitHelper.openUsbDevice(usbDevice);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Only the two volume keys are routed to the view, and its return value decides whether
		// the key is consumed; every other key takes the default handling.
		if (vPaiMainView != null
				&& (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			return vPaiMainView.onKeyDown(keyCode, event);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		if (vPaiMainView != null
				&& (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			return vPaiMainView.onKeyUp(keyCode, event);
		}

		return super.onKeyUp(keyCode, event);
	}

	private boolean supportsOpenGlEs2() {
		final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			final ConfigurationInfo configurationInfo = activityManager
					.getDeviceConfigurationInfo();
			if (configurationInfo != null) {
				Log.d("Vpai_MainActivity", "opengles version: "
						+ configurationInfo.reqGlEsVersion);
				// reqGlEsVersion keeps the major version in the upper 16 bits and the minor
				// version in the lower 16, so 0x20000 is 2.0; for example 0x30000 (3.0) passes and
				// 0x10001 (1.1) fails.
				return configurationInfo.reqGlEsVersion >= 0x20000;
			}
		}

		// A missing activity manager or configuration counts as unsupported.
		return false;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void EventOnPublicEvent(final PublicEvent publicEvent) {
		// Delivered on the main thread, so switching the current item touches views safely from
		// here.
		if (publicEvent != null) {
			vPaiMainView.setCurrentItem(publicEvent.position);
		}
	}

	/**
	 * When the old application directory exists it is renamed to the storage root; otherwise the
	 * storage root is created if it is missing. Any exception is logged, and startup continues.
	 */
	private void migrateHomeDirectory() {
		try {
			final File oldDir = new File(Config.appDirectory);
			final File newDir = new File(Config.storageRootDirectory);
			if (oldDir.exists()) {
				oldDir.renameTo(newDir);
			} else if (!newDir.exists()) {
				newDir.mkdirs();
			}
		} catch (final Exception ex) {
			Log.e("Vpai_MainActivity", "create vpai home dir fail: "
					+ ex.getMessage());
		}
	}

}

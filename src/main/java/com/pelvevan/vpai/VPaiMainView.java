/*
 * Hosts three pages (gallery, camera control, cloud) in a swipeable pager, with a bottom tab bar
 * and an action bar that follow whichever page is selected. initViews inflates the layout, creates
 * several manager singletons, builds the pages, wires the pager adapter and page-change listener,
 * then opens the camera page. The page-change listener keeps currentPage up to date; menu, back
 * and activity-result calls go to that page, pause/start/stop/destroy go to every page, and key,
 * screen and battery events go only to the camera page. onActivityDestroy tears the pages and
 * managers down once.
 */
package com.pelvevan.vpai;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cleanup.ExitCleaner;
import com.pelvevan.vpai.camera.CameraControlView;
import com.pelvevan.vpai.camera.RemoteCameraConnectManager;
import com.pelvevan.vpai.cloud.CloudView;
import com.pelvevan.vpai.gallery.GalleryContainer;
import com.pelvevan.vpai.update.UpdateManager;
import com.pelvevan.vpai.util.APPChannelManager;
import com.pelvevan.vpai.util.HttpDownloadManager;
import com.pelvevan.vpai.util.HttpRequestManager;
import com.pelvevan.vpai.util.NetworkListener;
import com.pelvevan.vpai.util.OTGSupportPhoneManager;
import com.pelvevan.vpai.util.OnlineUpgradeManager;
import com.pelvevan.vpai.widget.IPagerView;
import com.pelvevan.vpai.widget.TabPageView;
import com.pelvevan.vpai.widget.VPaiViewPager;

import java.util.ArrayList;
import java.util.List;

public class VPaiMainView extends IPagerView implements View.OnClickListener {
	private static final String TAG = "VPai_VPaiMainView";

	/**
	 * Order here fixes the pager positions: 0 gallery, 1 camera, 2 cloud. tabViews, tabTitleIds,
	 * onClick and onPageSelected all index by the same positions.
	 */
	private List<IPagerView> pages = new ArrayList<IPagerView>();
	private GalleryContainer galleryContainer;
	private CameraControlView cameraController;
	private CloudView cloudView;
	private VPaiViewPager viewPager;
	private PagerAdapter pagerAdapter;
	/**
	 * Stays null until the pager reports a selection; menu, back and result handling each fall
	 * back when it is null.
	 */
	private IPagerView currentPage;
	private TabPageView[] tabViews = new TabPageView[3];
	private int[] tabTitleIds = new int[3];
	private View naviBar;
	private View photoListTab;
	private RadioGroup tabRadioGroup;
	/**
	 * Makes onActivityDestroy run once, since both the quit button and the activity lifecycle can
	 * call it.
	 */
	private boolean destroyed = false;
	private AlertDialog quitDialog;
	public NetworkListener.ServerInfo mConnectedServerInfo;
	private MainActivity mainActivity;

	public VPaiMainView(Context context) {
		super(context);
		// The hosting context must be a MainActivity, or this cast throws ClassCastException.
		mainActivity = (MainActivity) context;
		initViews();
	}

	public VPaiMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mainActivity = (MainActivity) context;
		initViews();
	}

	public VPaiMainView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mainActivity = (MainActivity) context;
		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		// The activity's own inflater is used instead of the one passed in; with no page selected,
		// the camera_control_view menu is the default.
		if (currentPage != null) {
			currentPage.onCreateOptionsMenu(((Activity) getContext())
					.getMenuInflater(), menu);
		} else {
			((Activity) getContext()).getMenuInflater().inflate(
					R.menu.camera_control_view, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (currentPage != null) {
			return currentPage.onOptionsItemSelected(item);
		}
		return false;
	}

	@Override
	public void onActivate() {
	}

	@Override
	public void onDeactivate() {
	}

	@Override
	public void onActivityPause() {
		for (IPagerView page : pages) {
			page.onActivityPause();
		}
	}

	@Override
	public void onAcitvityResume() {
		int currentPos = viewPager.getCurrentItem();
		// Only the page at the pager's current position is resumed, unlike pause/start/stop, which
		// reach every page; this local shadows the field.
		IPagerView currentPage = pages.get(currentPos);
		if (currentPage != null) {
			currentPage.onAcitvityResume();
		}

	}

	@Override
	public void onActivityDestroy() {
		// After the first call this is a no-op, so the managers are not destroyed twice.
		if (!destroyed) {
			destroyed = true;
			for (IPagerView page : pages) {
				page.onActivityDestroy();
			}
			OnlineUpgradeManager.destory();
			HttpRequestManager.destory();
			HttpDownloadManager.destory();
			UpdateManager.destory();
			RemoteCameraConnectManager.destory();
		}
	}

	@Override
	public void onActivityStart() {
		for (IPagerView page : pages) {
			page.onActivityStart();
		}
	}

	@Override
	public void onActivityStop() {
		for (IPagerView page : pages) {
			page.onActivityStop();
		}
	}

	@Override
	public boolean onBackPressed() {
		// The selected page gets the first chance to consume back; if it declines, or none is
		// selected, the quit dialog is shown. The result is false either way.
		if (currentPage == null || !currentPage.onBackPressed()) {
			quitDialog.show();
		}
		return false;
	}

	@Override
	public void refresh() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (currentPage != null) {
			currentPage.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onClick(View view) {
		// Tab ids map to pager positions 0, 1, 2 with a smooth scroll; onPageSelected then updates
		// the tab highlight.
		switch (view.getId()) {
		case R.id.my_gallery:
			viewPager.setCurrentItem(0, true);
			break;
		case R.id.camera_preview:
			viewPager.setCurrentItem(1, true);
			break;
		case R.id.cloud:
			viewPager.setCurrentItem(2, true);
			break;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void setPaperViewEnable(boolean enable) {
		viewPager.setSlideEnable(enable);
	}

	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root makes the children reachable through findViewById
		// below.
		inflater.inflate(R.layout.main_view, this);
		// These managers and those created at the end are torn down in onActivityDestroy.
		HttpRequestManager.create();
		OnlineUpgradeManager.create(getContext());
		OTGSupportPhoneManager.create(getContext());
		findViewById(R.id.my_gallery).setOnClickListener(this);
		findViewById(R.id.camera_preview).setOnClickListener(this);
		findViewById(R.id.cloud).setOnClickListener(this);
		naviBar = findViewById(R.id.navi_bar);
		// Tab index must match the page position in pages, since onPageSelected highlights
		// tabViews[position].
		tabViews[0] = (TabPageView) findViewById(R.id.my_gallery);
		tabViews[1] = (TabPageView) findViewById(R.id.camera_preview);
		tabViews[2] = (TabPageView) findViewById(R.id.cloud);
		tabTitleIds[0] = R.string.tab_my_gallery;
		tabTitleIds[1] = R.string.tab_camera_preview;
		tabTitleIds[2] = R.string.tab_cloud;

		// Each page is created and initialised before it is added to pages, in position order.
		galleryContainer = new GalleryContainer(getContext());
		galleryContainer.initData();
		galleryContainer.setParentView(this);
		cameraController = new CameraControlView(getContext());
		cameraController.init(this, mainActivity);
		cloudView = new CloudView(getContext());
		cloudView.init(getContext());
		pages.add(galleryContainer);
		pages.add(cameraController);
		pages.add(cloudView);

		viewPager = (VPaiViewPager) findViewById(R.id.viewpager);
		pagerAdapter = new MainPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);

		ActionBar actionBar = ((Activity) getContext()).getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getContext().getResources()
					.getDrawable(R.drawable.action_bar));
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.show();
		}

		// Inflated without a parent because the action bar hosts it as the custom view while page
		// 0 is selected.
		photoListTab = inflater.inflate(R.layout.photo_list_tab, null);
		tabRadioGroup = (RadioGroup) photoListTab.findViewById(R.id.gallery_tab);
		tabRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.gallery_local:
					galleryContainer.showLocalGallery();
					break;
				case R.id.gallery_oss:
					galleryContainer.showOssGallery();
					break;
				}
			}
		});
		// Starts with the local gallery; the listener above fires if this changes the checked id.
		tabRadioGroup.check(R.id.gallery_local);

		// Opens on the camera page rather than the gallery.
		viewPager.setCurrentItem(1);
		// The dialog is built once here and shown on every unhandled back press.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),AlertDialog.THEME_HOLO_DARK);
		builder.setTitle(R.string.quit_title);
		builder.setMessage(R.string.quit_message);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The pages and managers are torn down before the activity finishes; then
						// the cleaner runs and the process is killed.
						onActivityDestroy();
						((MainActivity) getContext()).finish();
						ExitCleaner.cleanUp();
						// Kill the whole process so that all memory is released on quit.
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);
					}
				});
		builder.setNeutralButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		quitDialog = builder.create();
		// Needs cameraController, so it must come after the pages are built.
		RemoteCameraConnectManager.create(getContext(), cameraController);
		UpdateManager.create(getContext());
		HttpDownloadManager.create();
		// The online version check is skipped for the Google Play channel.
		if (!APPChannelManager.isGooglePlayChannel(getContext())) {
			OnlineUpgradeManager.instance().checkVersion(false, false);
		}
	}

	public void setNaviBarVisibility(int visible) {
		naviBar.setVisibility(visible);
	}

	/**
	 * Serves the prebuilt page views directly, so each page is itself the key returned by
	 * instantiateItem.
	 */
	private class MainPagerAdapter extends PagerAdapter {
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the same view it adds.
			return view == object;
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page leaves the container but stays in pages, so instantiateItem can add it back
			// later.
			container.removeView(pages.get(position));
		}

		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages.get(position));
			return pages.get(position);
		}

	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		public void onPageScrollStateChanged(int state) {

		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		// The previous page is deactivated before the new one is activated, so only one page is
		// active at a time.
		public void onPageSelected(int position) {
			if (currentPage != null) {
				currentPage.onDeactivate();
			}
			currentPage = pages.get(position);
			currentPage.onActivate();
			// Every tab is cleared first, leaving exactly one highlighted.
			for (TabPageView view : tabViews) {
				view.setTabSelect(false);
			}
			tabViews[position].setTabSelect(true);
			ActionBar actionBar = ((Activity) getContext()).getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowTitleEnabled(false);
				// The gallery page shows the local/cloud radio tabs; other pages get a new white,
				// centred title, e.g. position 2 shows tab_cloud.
				if (position != 0) {
					TextView titleView = new TextView(getContext());
					titleView.setText(tabTitleIds[position]);
					titleView.setTextColor(Color.WHITE);
					titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources().getDimension(R.dimen.title_size));
					actionBar.setCustomView(titleView,
							new ActionBar.LayoutParams(
									ActionBar.LayoutParams.WRAP_CONTENT,
									ActionBar.LayoutParams.WRAP_CONTENT,
									Gravity.CENTER));
					actionBar.setDisplayShowCustomEnabled(true);
				} else {
					actionBar.setCustomView(photoListTab,
							new ActionBar.LayoutParams(
									ActionBar.LayoutParams.WRAP_CONTENT,
									ActionBar.LayoutParams.WRAP_CONTENT,
									Gravity.CENTER));
					actionBar.setDisplayShowCustomEnabled(true);
				}

			}
			// Makes the activity rebuild its menu, so onCreateOptionsMenu runs again for the new
			// currentPage.
			if (Build.VERSION.SDK_INT >= 14) {
				((Activity) getContext()).invalidateOptionsMenu();
			}

		}

	};

	public void getGalleryLocationOnScreen(int[] location) {
		tabViews[0].getLocationOnScreen(location);
		// Turns the tab's top-left corner into its centre: a tab at (0, 1800) that is 360 by 120
		// gives (180, 1860).
		location[0] += tabViews[0].getWidth() / 2;
		location[1] += tabViews[0].getHeight() / 2;
		Log.d(TAG, "getGalleryLocationOnScreen() location[0]=" + location[0] + ",location[1]=" + location[1]);
	}

	public void onScreenEvent(boolean on) {
		if (cameraController != null) {
			cameraController.onScreenEvent(on);
		}
	}

	public void onBatteryLow(boolean low) {
		if (cameraController != null) {
			cameraController.onBatteryLow(low);
		}
	}

	/**
	 * Keys go to the camera page whichever page is showing; false if it is absent.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (cameraController != null) {
			return cameraController.onKeyDown(keyCode, event);
		}
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (cameraController != null) {
			return cameraController.onKeyUp(keyCode, event);
		}
		return false;
	}

}

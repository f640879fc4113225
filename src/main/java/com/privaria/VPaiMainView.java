/*
 * Builds the app's main screen: a swipeable pager of tab pages (camera, gallery, cloud and, when
 * enabled, community) with a tab bar below it. It also forwards activity lifecycle, menu, result
 * and key events to those pages. The constructor wires the tab bar and the camera page at once;
 * setupDelay must then be called to post building of the other pages, each of which joins the
 * pager through addPage. The pager's page-change listener tracks the current page, activates it,
 * highlights its tab and swaps the action bar title and background. Lifecycle, menu and result
 * events reach only pages whose mInitialized flag is set.
 */
package com.privaria;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.telsavik.ExitHelper;
import com.pelvevan.vpai.R;
import com.privaria.camera.CameraControlView;
import com.privaria.camera.RemoteCameraConnectManager;
import com.privaria.cloud.CloudView;
import com.privaria.community.views.CommunityView;
import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiDevice;
import com.privaria.gallery.GalleryContainer;
import com.privaria.gallery.JpgAndMp4DirScannerActivity;
import com.privaria.util.APPChannelManager;
import com.privaria.util.HttpDownloadManager;
import com.privaria.util.HttpRequestManager;
import com.privaria.util.OTGSupportPhoneManager;
import com.privaria.util.OnlineUpgradeManager;
import com.privaria.util.Util;
import com.privaria.widget.IPagerView;
import com.privaria.widget.TabPageView;
import com.privaria.widget.VPaiDialog;
import com.privaria.widget.VPaiViewPager;

public class VPaiMainView implements OnClickListener {
	/**
	 * These indices are static and initViews rewrites them when the community feature is off, so
	 * they follow the layout of the most recently built instance; they index pages, tabViews and
	 * tabTitleResIds alike.
	 */
	private static int TAB_COMMUNITY = 0;
	private static int TAB_CAMERA = 1;
	private static int TAB_GALLERY = 2;
	private static int TAB_CLOUD = 3;
	/**
	 * Size of the pages, tabViews and tabTitleResIds arrays; initViews lowers it to 3 when
	 * community is off.
	 */
	private static int tabCount = 4;

	private int[] tabTitleResIds;
	private TabPageView[] tabViews;
	private Activity activity;

	/**
	 * A slot stays null until its page is built: the camera slot is filled in the constructor, the
	 * rest by the delayed setup tasks.
	 */
	private IPagerView[] pages;
	private IPagerView currentPage;
	private int pageCount;
	private CameraControlView cameraControlView;
	private VPaiViewPager viewPager;
	private MainPagerAdapter pagerAdapter;
	public GalleryContainer mGallery;
	private View naviBarView;

	private View galleryTitleView;

	private View communityTitleView;

	private LayoutInflater inflater;

	/**
	 * Makes teardown run once, since the quit dialog calls onActivityDestroy before the activity's
	 * own destroy callback may call it again.
	 */
	private boolean destroyed = false;

	public VPaiMainView(Context context) {
		activity = (Activity) context;
		initViews();
	}

	/**
	 * Before any page has been selected, the camera menu is inflated directly; a selected but
	 * uninitialized page leaves the menu empty. Returning true keeps the menu shown.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		if (currentPage != null) {
			if (currentPage.mInitialized) {
				currentPage.onCreateOptionsMenu(activity.getMenuInflater(),
						menu);
			}
		} else {
			activity.getMenuInflater().inflate(R.menu.camera_control_view, menu);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return (currentPage != null && currentPage.mInitialized && currentPage
				.onOptionsItemSelected(item));
	}

	public void onActivityPause() {
		for (IPagerView page : pages) {
			if (page != null && page.mInitialized) {
				page.onActivityPause();
			}
		}
	}

	/**
	 * Only the page the pager is showing is resumed, whereas pause, start and stop reach every
	 * initialized page.
	 */
	public void onAcitvityResume() {
		int position = viewPager.getCurrentItem();
		IPagerView p = pages[position];
		if (p != null && p.mInitialized) {
			p.onAcitvityResume();
		}
	}

	public void onActivityDestroy() {
		if (!destroyed) {
			destroyed = true;
			for (IPagerView page : pages) {
				if (page != null && page.mInitialized) {
					page.onActivityDestroy();
				}
			}
			// After the pages, the shared managers created in initViews and its delayed task are
			// released.
			OnlineUpgradeManager.destory();
			HttpRequestManager.destory();
			HttpDownloadManager.destory();
			RemoteCameraConnectManager.destory();
		}
	}

	public void onActivityStart() {
		for (IPagerView page : pages) {
			if (page != null && page.mInitialized) {
				page.onActivityStart();
			}
		}
	}

	public void onActivityStop() {
		for (IPagerView page : pages) {
			if (page != null && page.mInitialized) {
				page.onActivityStop();
			}
		}
	}

	/**
	 * When the current page does not consume the key, a quit confirmation is shown instead. The
	 * method returns false in both cases.
	 */
	public boolean onBackPressed() {
		if (currentPage == null || !currentPage.onBackPressed()) {
			VPaiDialog.Builder builder = new VPaiDialog.Builder(activity);
			builder.setTitle(R.string.quit_title);
			builder.setMessage(activity.getResources().getString(
					R.string.quit_message,
					activity.getResources().getString(R.string.app_name)));
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The suspend request carries an empty callback and the process is killed
					// right after, so its result is never waited for.
					VPaiDevice device = CameraControlView.getDevice();
					if (device != null && device.isVTPDevice()) {
						device.setVtpSuspend(new DeviceMessage.DeviceMessageCallback() {
							@Override
							public void onMessageResult(String result) {
							}
						});
					}
					dialog.dismiss();
					onActivityDestroy();
					activity.finish();
					ExitHelper.release();
					Process.killProcess(Process.myPid());
					System.exit(0);
				}
			});
			builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (currentPage != null && currentPage.mInitialized) {
			currentPage.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		// Tab view ids map to the current tab indices, so clicks follow the remapped order when
		// community is off.
		switch (v.getId()) {
		case R.id.community:
			setCurrentItem(TAB_COMMUNITY);
			break;
		case R.id.camera_preview:
			setCurrentItem(TAB_CAMERA);
			break;
		case R.id.my_gallery:
			setCurrentItem(TAB_GALLERY);
			break;
		case R.id.cloud:
			setCurrentItem(TAB_CLOUD);
			break;
		default:
			break;
		}
	}

	/**
	 * Out-of-range indices and pages that are not yet built are ignored, so a tab tapped before
	 * its delayed setup has run does nothing.
	 */
	public void setCurrentItem(int index) {
		if (index >= 0 && index < pages.length) {
			if (pages[index] != null)
				viewPager.setCurrentItem(index, true);
		}
	}

	/**
	 * The count is fixed at tabCount from the start; slots without a page yield null from
	 * instantiateItem.
	 */
	private class MainPagerAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return pages.length;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pages[position]);
		}

		@Override
		public int getItemPosition(Object object) {
			// Slots that had no page when instantiated hold null, so POSITION_NONE makes
			// notifyDataSetChanged in addPage re-instantiate them with the new page; real pages
			// keep the default position.
			if (object == null) {
				return POSITION_NONE;
			} else {
				return super.getItemPosition(object);
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			if (pages[position] != null) {
				// The page is inserted at its position when the container already has that many
				// children, else appended; with only the camera page attached (one child),
				// position 2 is appended.
				if (position >= container.getChildCount()) {
					container.addView(pages[position]);
				} else {
					container.addView(pages[position], position);
				}
			}
			return pages[position];
		}

	}

	/**
	 * The page is stored before notifying the adapter so that re-instantiation finds it; the top
	 * padding of statusBarHeight pushes its content below the status bar.
	 */
	private void addPage(int index, IPagerView page) {
		pageCount++;
		pages[index] = page;
		pagerAdapter.notifyDataSetChanged();
		page.setPadding(page.getPaddingLeft(), VPaiApplication.statusBarHeight,
				page.getPaddingRight(), page.getPaddingBottom());
	}

	private void initViews() {
		// Without the community tab only three tabs remain, led by the gallery
		if (!FeatureFlags.communityEnabled) {
			// Here gallery=0, camera=1, cloud=2, and community=3 lies past the three slots, so
			// setCurrentItem rejects it and no array is indexed with it.
			TAB_GALLERY = 0;
			TAB_CAMERA = 1;
			TAB_CLOUD = 2;
			TAB_COMMUNITY = 3;
			tabCount = 3;
		}
		pages = new IPagerView[tabCount];
		tabViews = new TabPageView[tabCount];
		tabTitleResIds = new int[tabCount];
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		naviBarView = activity.findViewById(R.id.navi_bar);
		OTGSupportPhoneManager.create(activity);
		RemoteCameraConnectManager.create(activity);
		// The handler posts to the calling thread's looper; one second later the upgrade check
		// runs, except on the Google Play channel.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!APPChannelManager.isGooglePlayChannel(activity)) {
					OnlineUpgradeManager.create(activity);
					OnlineUpgradeManager.instance().checkVersion(false, false);
				}
			}
		}, 1000);

		tabViews[TAB_CAMERA] = (TabPageView) activity
				.findViewById(R.id.camera_preview);
		tabViews[TAB_GALLERY] = (TabPageView) activity
				.findViewById(R.id.my_gallery);
		tabViews[TAB_CLOUD] = (TabPageView) activity.findViewById(R.id.cloud);
		tabTitleResIds[TAB_CAMERA] = R.string.tab_camera_preview;
		tabTitleResIds[TAB_GALLERY] = R.string.tab_my_gallery;
		tabTitleResIds[TAB_CLOUD] = R.string.tab_cloud;

		if (FeatureFlags.communityEnabled) {
			tabViews[TAB_COMMUNITY] = (TabPageView) activity
					.findViewById(R.id.community);
			tabTitleResIds[TAB_COMMUNITY] = R.string.tab_community;

		}

		// Every slot is expected to hold a view here: with community off, the three views found
		// fill all three slots.
		for (TabPageView tabPageView : tabViews) {
			tabPageView.setOnClickListener(this);
		}
		cameraControlView = new CameraControlView(activity);
		cameraControlView.init(this, activity);
		// The camera page is offset with setY, while pages added later get top padding in addPage.
		cameraControlView.setY(VPaiApplication.statusBarHeight);

		// The camera page is stored directly, because the adapter is not attached yet and addPage
		// would notify it.
		pageCount++;
		pages[TAB_CAMERA] = cameraControlView;
		viewPager = (VPaiViewPager) activity.findViewById(R.id.viewpager);

		// Keeping tabCount - 1 pages offscreen keeps every page attached, so swiping never
		// destroys one.
		viewPager.setOffscreenPageLimit(tabCount - 1);
		pagerAdapter = new MainPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);
		// Camera is index 1 in both layouts, so the pager opens on the camera page.
		viewPager.setCurrentItem(TAB_CAMERA);

	}

	public void initNetworkListener() {
		cameraControlView.initNetworkListener();

	}

	private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {

		@Override
		public void onPageSelected(int index) {
			// A null slot means the page is not built yet; the selection then leaves currentPage
			// and the tab highlight unchanged.
			IPagerView page = pages[index];
			if (page != null) {
				if (currentPage != null && currentPage.mInitialized) {
					currentPage.onDeactivate();
				}
				currentPage = page;
				if (currentPage.mInitialized) {
					currentPage.onActivate();
				}
				for (int i = 0; i < tabViews.length; i++) {
					tabViews[i].setTabSelect(i == index);
				}
				ActionBar actionBar = activity.getActionBar();
				if (actionBar != null) {
					// The camera page keeps whatever custom view is set and only gets its own
					// background. Community uses its inflated title view, and gallery uses its tab
					// view when oss is on. Any other tab gets a plain white centered TextView with
					// the tab's title.
					if (index != TAB_CAMERA) {
						View actionBarView;
						if (index == TAB_COMMUNITY) {
							actionBarView = communityTitleView;
						} else if (index == TAB_GALLERY
								&& FeatureFlags.ossEnabled) {
							actionBarView = galleryTitleView;
						} else {
							TextView titleTextView = new TextView(activity);
							titleTextView.setText(tabTitleResIds[index]);
							titleTextView.setTextColor(0xFFFFFFFF);
							titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									activity.getResources().getDimension(
											R.dimen.title_size));
							titleTextView.setGravity(Gravity.CENTER);
							actionBarView = titleTextView;
						}
						actionBar
								.setCustomView(actionBarView,
										new ActionBar.LayoutParams(
												ActionBar.LayoutParams.MATCH_PARENT,
												ActionBar.LayoutParams.MATCH_PARENT,
												Gravity.CENTER));
						actionBar.setBackgroundDrawable(activity.getResources()
								.getDrawable(R.drawable.action_bar));
					} else {
						actionBar.setBackgroundDrawable(activity.getResources()
								.getDrawable(R.drawable.action_bar_preview));
					}
					// The options menu is rebuilt so that onCreateOptionsMenu reflects the newly
					// selected page.
					if (Build.VERSION.SDK_INT >= 14) {
						activity.invalidateOptionsMenu();
					}
				}
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	/**
	 * The delays are 10, 100 and 150 ms, so the cloud, gallery and community pages are built in
	 * that order on the handler's thread after this method returns.
	 */
	public void setupDelay() {
		cameraControlView.setupDelay();

		setupCloudView();
		setupGallery();
		if (FeatureFlags.communityEnabled)
			setupCommunity();
	}

	private void setupGallery() {

		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				Util.debugTimeUP("VPai_VPaiMainView", "##  setupGallery     ->");
				galleryTitleView = inflater.inflate(R.layout.photo_list_tab,
						null);
				// Without oss the cloud radio button is hidden, leaving only the local choice.
				if (!FeatureFlags.ossEnabled) {
					((RadioButton) galleryTitleView.findViewById(R.id.gallery_oss)).setVisibility(View.GONE);
					RadioButton localTab = (RadioButton) galleryTitleView
							.findViewById(R.id.gallery_local);
				}
				final RadioGroup group = (RadioGroup) galleryTitleView
						.findViewById(R.id.gallery_tab);
				ImageView galleryAlbum = (ImageView) galleryTitleView
						.findViewById(R.id.gallery_album);
				final TextView galleryChoose = (TextView) galleryTitleView
						.findViewById(R.id.gallery_choose);
				galleryAlbum.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(activity,
								JpgAndMp4DirScannerActivity.class);
						activity.startActivity(intent);
					}
				});
				galleryChoose.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (mGallery != null) {
							// Passing null toggles selection mode in the gallery; the returned
							// state picks the button label.
							boolean result = mGallery.onOptionsItemSelected(null);
							galleryChoose.setText(result ? R.string.menu_unselect : R.string.menu_select);
						}
					}
				});
				// Every touch is consumed, so the radio buttons never handle their own clicks. On
				// release, the half touched decides the tab: with a width of 200, x=100 picks
				// local and x=101 picks oss.
				group.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							if (event.getX() <= view.getWidth() / 2) {
								group.check(R.id.gallery_local);
							} else {
								group.check(R.id.gallery_oss);
							}						
						}
						return true;
					}
				});
				// The check below fires this listener while mGallery is still null or an older
				// instance, which is why showLocalGallery is called again after the gallery is
				// built.
				group.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						switch (checkedId) {
						case R.id.gallery_local:
							if (mGallery != null) {
								mGallery.showLocalGallery();
							}
							break;
						case R.id.gallery_oss:
							if (mGallery != null) {
								mGallery.showOssGallery();
							}
							break;
						default:
							break;
						}
						
					}
				});
				group.check(R.id.gallery_local);
				
				mGallery = new GalleryContainer(activity);
				mGallery.initView();
				mGallery.setParentView(VPaiMainView.this);
				mGallery.initData();
				mGallery.showLocalGallery();
				mGallery.setControlGalleryChooseUI(galleryChoose);

				// The page joins the pager only after it is fully initialized and its title view
				// exists.
				addPage(TAB_GALLERY, mGallery);
				Util.debugTimeUP("VPai_VPaiMainView", "##  setupGallery     <-");
			}
		}, 100);
	}

	private void setupCommunity() {
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				Util.debugTimeUP("VPai_VPaiMainView", "##  setupCommunity   ->");
				communityTitleView = inflater.inflate(
						R.layout.community_actionbar, null);

				CommunityView communityView = new CommunityView(activity);
				communityView.initView();
				// The title view is kept in communityTitleView so that the page-change listener
				// can put it in the action bar.
				communityView.setTitleView(communityTitleView);
				addPage(TAB_COMMUNITY, communityView);
				Util.debugTimeUP("VPai_VPaiMainView", "##  setupCommunity   <-");
			}
		}, 150);
	}

	private void setupCloudView() {
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				Util.debugTimeUP("VPai_VPaiMainView", "##  setupCloudView   ->");
				CloudView cloudView = new CloudView(activity);
				cloudView.initViews();
				cloudView.init(activity);
				// Like the other delayed pages, the cloud page becomes selectable only once this
				// runs.
				addPage(TAB_CLOUD, cloudView);
				Util.debugTimeUP("VPai_VPaiMainView", "##  setupCloudView   <-");
			}
		}, 10);
	}

	public void setNaviBarVisibility(int visible) {
		if (naviBarView != null) {
			naviBarView.setVisibility(visible);
		}
	}

	/**
	 * The tab's top-left screen position is turned into its center in the caller's array, which
	 * needs at least two elements: a tab at (300,1700) sized 120x96 gives (360,1748).
	 */
	public void getGalleryLocationOnScreen(int[] location) {
		TabPageView galleryView = tabViews[TAB_GALLERY];
		galleryView.getLocationOnScreen(location);
		location[0] += galleryView.getWidth() / 2;
		location[1] += galleryView.getHeight() / 2;
		Log.d("VPai_VPaiMainView", "getGalleryLocationOnScreen() "
				+ "location[0]=" + location[0] + ",location[1]=" + location[1]);
	}

	public void onScreenEvent(boolean screenOn) {
		if (cameraControlView != null) {
			cameraControlView.onScreenEvent(screenOn);
		}
	}
	
	/**
	 * Key events go only to the camera page, whichever tab is shown.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (cameraControlView != null) {
			return cameraControlView.onKeyDown(keyCode, event);
		} else {
			return false;
		}
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (cameraControlView != null) {
			return cameraControlView.onKeyUp(keyCode, event);
		} else {
			return false;
		}
	}
}

/*
 * Shows the files stored on a connected device in a RemoteGalleryView. The device comes from the
 * static sVPaiDevice, which must be set before launch. onCreate registers this activity for
 * connection changes and the view for device responses, and gives the view mGetFileList, which
 * forwards list and delete requests to the device only while its control connection is up. The
 * activity finishes when the connection drops or the device reports no info. Lifecycle, back and
 * menu events go to the view first.
 */
package com.privaria.gallery;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.pelvevan.vpai.R;
import com.privaria.Config;
import com.privaria.device.DeviceInfo;
import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiDevice;
import com.privaria.device.VPaiDeviceConnectionListener;

import java.util.List;

public class RemoteFileActivity extends Activity implements
		VPaiDeviceConnectionListener {
	private final static String TAG = "Vpai_RemoteFileActivity";

	/**
	 * Read once in onCreate; it must be non-null by then, because onCreate calls it straight away.
	 */
	public static VPaiDevice sVPaiDevice;

	private VPaiDevice mVPaiDevice;
	private RemoteGalleryView mRemoteGalleryView;

	private RemoteGalleryView.RemoteFileList mGetFileList = new RemoteGalleryView.RemoteFileList() {

		@Override
		public boolean requestRemoteFileList(boolean needTumb) {
			boolean ret = false;
			if (mVPaiDevice.isCtrlConnect()) {
				mVPaiDevice.requestGetFileList(null);
				ret = true;
			}
			return ret;
		}

		@Override
		public boolean deleteFile(List<FileInfo> selectedList,
				DeviceMessage.DeviceMessageCallback callback) {
			// The same rule applies: the delete request is sent only while connected, and the
			// callback receives the device's reply.
			boolean ret = false;
			if (mVPaiDevice.isCtrlConnect()) {
				mVPaiDevice.requestDeleteRemoteFiles(selectedList, callback);
				ret = true;
			}
			return ret;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVPaiDevice = sVPaiDevice;
		mVPaiDevice.registerConnCallback(this);
		setContentView(R.layout.activity_remotefiles);
		Config.getInstance().applyOrientation(this);

		mRemoteGalleryView = (RemoteGalleryView) findViewById(R.id.remote_files_view);
		mRemoteGalleryView.setFileListRetriever(mGetFileList);
		mRemoteGalleryView.setBottomBarShareMode(false);
		mRemoteGalleryView.setCloudGallery(false);
		// The gallery view gets device responses directly, including replies to the file list
		// request.
		mVPaiDevice.registerDeviceResponseCallback(mRemoteGalleryView);
		updateActionBar();
	}

	private void updateActionBar() {
		// Version checks use raw API levels: 14 for the action bar setup, 18 for the custom up
		// icon.
		if (Build.VERSION.SDK_INT >= 14) { // API_VERSION 14
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.action_bar));

				actionBar.setDisplayHomeAsUpEnabled(true);
				if (Build.VERSION.SDK_INT >= 18) { // API_VERSION 18
					actionBar
							.setHomeAsUpIndicator(R.drawable.btn_back);
				}

				actionBar.setTitle(null);

				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setDisplayShowHomeEnabled(false);

				TextView tv = new TextView(this);
				tv.setText(R.string.camera_gallery);
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
						.getDimension(R.dimen.title_size));
				actionBar.setCustomView(tv, new ActionBar.LayoutParams(
						ActionBar.LayoutParams.WRAP_CONTENT,
						ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				actionBar.setDisplayShowCustomEnabled(true);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mRemoteGalleryView.onResume();
	}

	@Override
	public void onDeviceConnectionChanged(VPaiDevice device, DeviceInfo devInfo) {
		// Closes when there is no device, when its control link is down, or when this same device
		// reports null info.
		if (mVPaiDevice == null || !mVPaiDevice.isCtrlConnect()
				|| (mVPaiDevice == device && devInfo == null)) {
			finish();
		}
	}

	@Override
	public void onDeviceInfoChanged(DeviceInfo devinfo) {

	}

	@Override
	public void onPause() {
		// The view is paused before super.onPause().
		mRemoteGalleryView.onActivityPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both registrations are removed only while the control connection is still up.
		if (mVPaiDevice.isCtrlConnect()) {
			mVPaiDevice.unregisterConnCallback(this);
			mVPaiDevice.unregisterDeviceResponseCallback(mRemoteGalleryView);
		}
	}

	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed()");
		// Back first leaves selection mode, and only a second back closes the screen.
		if (!mRemoteGalleryView.isInSelectionMode()) {
			finish();
		} else {
			mRemoteGalleryView.quitSelectionMode();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The view handles every item first; the home button still finishes the activity whatever
		// the view returns.
		boolean hasConsume = mRemoteGalleryView.onOptionsItemSelected(item);

		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}

		return hasConsume;
	}

}

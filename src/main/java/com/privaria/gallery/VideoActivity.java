package com.privaria.gallery;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.pelvevan.vpai.R;
import com.privaria.vpaiphoto.VPaiVideoView;

import java.io.File;

/**
 * Plays a 360 video: a local file, a camera file over HTTP or a cloud file. The screen's content is
 * a VPaiVideoView; callers put the video's Uri as data and its FileInfo under "fileinfo".
 */
public class VideoActivity extends Activity {
	private static final String TAG = "Vpai_VideoActivity";

	// Intent extra keys
	public static final String KEY_REMOTE = "key_remote";
	public static final String KEY_FILE_NAME = "key_file_name";
	public static final String KEY_FILE_TIME = "key_file_time";
	public static final String KEY_FILE_SIZE = "key_file_size";
	public static final String KEY_FILE_INFO = "fileinfo";
	public static final String KEY_CLOUD = "cloud_gallery_key";
	public static final String KEY_FROM_OTHER_PATH = "isFromOtherPath";

	private VPaiVideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_video);
		mVideoView = (VPaiVideoView) findViewById(R.id.video_view);
		mVideoView.setActivity(this);

		FileInfo info = handleIntent();
		if (info == null) {
			finish();
			return;
		}
		boolean remote = getIntent().getBooleanExtra(KEY_REMOTE, false);
		boolean cloud = getIntent().getBooleanExtra(KEY_CLOUD, false);
		Log.d(TAG, "onCreate remote=" + remote + ", cloud=" + cloud + ", info=" + info);
		// A camera file plays from its URL like a cloud file; a local file from its full path.
		mVideoView.setFileInfo(info, cloud, remote && !cloud);
	}

	/**
	 * The FileInfo the caller put, completed from the intent's data and extras; without one it is
	 * made from them.
	 */
	private FileInfo handleIntent() {
		Uri uri = getIntent().getData();
		FileInfo info = (FileInfo) getIntent().getSerializableExtra(KEY_FILE_INFO);
		if (info == null) {
			if (uri == null) {
				return null;
			}
			info = new FileInfo();
			info.fileType = 2;
			if ("file".equals(uri.getScheme())) {
				File file = new File(uri.getPath());
				info.path = file.getParent();
				info.name = file.getName();
			} else {
				info.name = getIntent().getStringExtra(KEY_FILE_NAME);
			}
		}
		if (uri != null && !"file".equals(uri.getScheme()) && info.url == null) {
			info.url = uri.toString();
		}
		info.isFromOtherPath = info.isFromOtherPath
				|| getIntent().getBooleanExtra(KEY_FROM_OTHER_PATH, false);
		if (info.lsize == 0) {
			info.lsize = getIntent().getLongExtra(KEY_FILE_SIZE, 0);
		}
		if (info.modifytime == 0) {
			info.modifytime = getIntent().getLongExtra(KEY_FILE_TIME, 0);
		}
		return info;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mVideoView.onResume2();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mVideoView.onPause2();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mVideoView.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back leaves VR first.
		if (mVideoView.vrMode) {
			mVideoView.exitVrMode();
		} else {
			finish();
		}
	}
}

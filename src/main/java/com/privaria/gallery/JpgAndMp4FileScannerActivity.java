/*
 * Shows the file paths passed in the launching intent's "fileList" extra as a list of file names,
 * and opens a tapped entry in a photo or video viewer. A tap builds a FileInfo from the path's
 * ending and the file on disk, then starts PhotoActivity for jpg/jpeg or VideoActivity for mp4 and
 * waits for a result. mFileList is the one list behind both the adapter's rows and the tap
 * positions. So when a viewer reports a deleted file, dropping that path and refreshing the
 * adapter keeps the two in step, and the activity's own result then tells its caller to rescan.
 */
package com.privaria.gallery;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.vpai.R;
import com.privaria.Config;
import com.privaria.common.util.FileMediaType;

import java.io.File;
import java.util.ArrayList;

public class JpgAndMp4FileScannerActivity extends Activity {
	private static final String TAG = "JpgAndMp4FileScannerActivity";
	/**
	 * Backing list for the adapter and the click handler; both index it by position, so every
	 * change must be followed by notifyDataSetChanged.
	 */
	private ArrayList<String> mFileList = new ArrayList<String>();
	private JpgAndMp4FileItemAdapter mJpgAndMp4FileItemAdapter;
	private ListView mListView;
	/**
	 * Starts false and is only ever set to true, in onActivityResult.
	 */
	private boolean mNeedReScanner = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jpg_mp4_scanner);
		Config.getInstance().applyOrientation(this);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			setActionBarMidtitleAndUpIndicator(getString(R.string.jpg_mp4_scaner), R.drawable.btn_back);
		}
		// getStringArrayListExtra returns null when the extra is absent, and addAll(null) throws a
		// NullPointerException, so the launcher must always supply "fileList".
		ArrayList<String> fileList = getIntent().getStringArrayListExtra("fileList");
		mFileList.addAll(fileList);
		
		mListView = (ListView) findViewById(R.id.jpg_mp4_scan_listview);
		mJpgAndMp4FileItemAdapter = new JpgAndMp4FileItemAdapter();
		mListView.setAdapter(mJpgAndMp4FileItemAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position maps straight to a path because the adapter's item ids are the
				// positions themselves.
				String filePath = mFileList.get(position);
				File srcFile = new File(filePath);
				FileInfo mFileInfo = new FileInfo();
				
				mFileInfo.name = srcFile.getName();
				mFileInfo.path = srcFile.getAbsolutePath();
				mFileInfo.isFromOtherPath = true;
				// The suffix test is case-sensitive and has no dot, so "a.JPG" and "a.jpeg" match
				// but "a.Jpg" matches neither branch and gets no fileType here.
				if(filePath.endsWith("jpg") ||filePath.endsWith("jpeg")
						||filePath.endsWith("JPG") ||filePath.endsWith("JPEG")) {
					// photo
					mFileInfo.fileType = 1;
					// Photos use their own file as the thumbnail; videos get no thumbnail path
					// here.
					mFileInfo.thumbnailPath = filePath;
				} else if(filePath.endsWith("mp4") || filePath.endsWith("MP4")) {
					// video
					mFileInfo.fileType = 2;
				}
				mFileInfo.downloaded = true;
				// The modify time is parsed from the file name by FileScanner.name2Date, not read
				// from the file system.
				mFileInfo.modifytime = FileScanner.name2Date(mFileInfo.name);
				// File.length() returns 0 for a file that does not exist.
				mFileInfo.lsize = srcFile.length();
				
				Intent intent = null;
				if (mFileInfo.fileType == 1) {
					intent = new Intent(JpgAndMp4FileScannerActivity.this, PhotoActivity.class);
					intent.putExtra("key_photo_path", filePath);
					intent.putExtra("key_photo_current", mFileInfo.name);
					intent.putExtra("isFromOtherPath", true);
					intent.setDataAndType(Uri.fromFile(srcFile),
							FileMediaType.getOpenMIMEType(mFileInfo.fileType));
					intent.putExtra("fileinfo", mFileInfo);
				} else if (mFileInfo.fileType == 2) {
					intent = new Intent(JpgAndMp4FileScannerActivity.this, VideoActivity.class);
					intent.setDataAndType(Uri.fromFile(srcFile),
							FileMediaType.getOpenMIMEType(mFileInfo.fileType));
					intent.putExtra("key_file_size", mFileInfo.lsize);
					intent.putExtra("isFromOtherPath", true);
					intent.putExtra("fileinfo", mFileInfo);
				}
				// onActivityResult does not check the request code, so the 0 only marks this
				// single kind of launch.
				startActivityForResult(intent, 0);
				
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The "delete_file" extra is read only on RESULT_OK. Its path is removed from the list,
		// and the rescan flag is raised and reported as the result right away, so it is in place
		// however the activity is left. Once raised, the flag is never cleared. The returned intent
		// is the launching intent, so its "fileList" extra goes back with the flag.
		if (resultCode == RESULT_OK) {
			FileInfo delFile = (FileInfo)data.getSerializableExtra("delete_file");
			// List.remove(Object) drops only the first equal entry, so a path listed twice still
			// leaves one row.
			if(mFileList.contains(delFile.path)) {
				mFileList.remove(delFile.path);
			}
			mJpgAndMp4FileItemAdapter.notifyDataSetChanged();
			mNeedReScanner = true;
			Intent intent = getIntent();
			intent.putExtra("NeedReScanner", mNeedReScanner);
			setResult(RESULT_OK, intent);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item is reported as handled by returning true, and only the home (up) button
		// acts, by going back.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	/**
	 * Replaces the action bar's text title with a centred white TextView sized from
	 * R.dimen.title_size; the custom up icon is applied only on API 18 (JELLY_BEAN_MR2) and later.
	 */
	private void setActionBarMidtitleAndUpIndicator(String title, int HomeUpIndicator) {
        ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				actionBar.setHomeAsUpIndicator(HomeUpIndicator);
			}
			actionBar.setTitle(null);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			TextView tv = new TextView(this);
			tv.setText(title);
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
			actionBar.setCustomView(tv, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
					ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			actionBar.setDisplayShowCustomEnabled(true);
		}
	}

	/**
	 * Inner adapter that reads mFileList directly, so it never holds its own copy.
	 */
	class JpgAndMp4FileItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mFileList.size();
		}

		@Override
		public Object getItem(int position) {
			// Null is returned only for an empty list; a position past the end of a non-empty list
			// still throws.
			if (mFileList.size() <= 0) {
				return null;
			}
			return new File(mFileList.get(position));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views are inflated once and reused, with their ViewHolder kept in the view's
			// tag.
			if (convertView == null) {
				convertView = View.inflate(JpgAndMp4FileScannerActivity.this, R.layout.jpg_mp4_file_item, null);
				holder = new ViewHolder();
				holder.fileNameView = (TextView) convertView.findViewById(R.id.file_item_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A guard so that a stale position after a removal leaves the recycled row unchanged
			// instead of throwing.
			if (position < mFileList.size()) {
				File file = new File(mFileList.get(position));
				String fileName = file.getName();

				holder.fileNameView.setText(fileName);
			}
			return convertView;
		}
	}

	private class ViewHolder {
		TextView fileNameView;
	}
}

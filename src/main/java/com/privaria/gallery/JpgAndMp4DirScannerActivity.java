/*
 * Lists the directories that hold media files found by MediaDirScanner, with a count of files for
 * each. Scanner events are posted to a Handler, which adds each reported path to mFileList,
 * records its directory in mFileDirList unless isSameDir matches one already listed, and shows or
 * hides a loading spinner. Tapping a row opens JpgAndMp4FileScannerActivity with the paths of
 * every file in that directory group. On return, both lists are cleared and the scan runs again.
 */
package com.privaria.gallery;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.vpai.R;
import com.pelvevan.vpailib.vpaiinterface.MediaDirScanner;
import com.privaria.Config;

import java.io.File;
import java.util.ArrayList;

public class JpgAndMp4DirScannerActivity extends Activity {
	private final static String TAG = "JpgAndMp4DirScannerActivity";
	/**
	 * Message codes posted by the scanner callback: one per new file path, plus scan start and
	 * scan finish.
	 */
	private final static int MSG_ADD_NEW_PATH = 1;
	private final static int MSG_START_LOADING = 2;
	private final static int MSG_STOP_LOADING = 3;
    private JpgAndMp4DirItemAdapter mJpgAndMp4DirItemAdapter;
    private ListView mListView;
    /**
     * Every reported path in arrival order; a path reported twice is stored twice.
     */
    private ArrayList<File> mFileList = new ArrayList<File>();
    /**
     * One entry per directory group under isSameDir; the first directory seen stands for the
     * group.
     */
    private ArrayList<File> mFileDirList = new ArrayList<File>();
    private MenuItem mProgressMenu = null;
    /**
     * Kept so onCreateOptionsMenu can apply the state when the menu is created after the scan has
     * started.
     */
    private boolean mMusicLoading = false;
    /**
     * Created without a Looper, so it runs on the thread that creates the activity; every change
     * to the lists and the adapter goes through it.
     */
    private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
    		switch(msg.what){
    			case MSG_STOP_LOADING:
    				JpgAndMp4DirScannerActivity.this.mMusicLoading = false;
    				JpgAndMp4DirScannerActivity.this.setLoadingState(mMusicLoading);
    			break;	
    			case MSG_START_LOADING:
    				JpgAndMp4DirScannerActivity.this.mMusicLoading = true;
    				JpgAndMp4DirScannerActivity.this.setLoadingState(mMusicLoading);
    			break;
                case MSG_ADD_NEW_PATH:
                	String str = (String) msg.obj;
                	File newFile = new File(str);
                	// Each file is added even when its directory is already listed, so the row
                	// counts include it.
                	mFileList.add(newFile);
                	boolean found = false;
               		File dirFile = newFile.getParentFile();	

                	for(File f : mFileDirList){
                		if(isSameDir(dirFile, f)){
                			found = true;
                			break;
                		}
                	}
                	
                	// A new directory is listed only when no existing entry matches it by its own
                	// name and its parent's name.
                	if(found == false){
                		mFileDirList.add(dirFile);
                	}
                	// The adapter is notified for every file, so the counts in rows already shown
                	// refresh too.
                	mJpgAndMp4DirItemAdapter.notifyDataSetChanged();
                break;
                
        	}
            
    	};
	};
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jpg_mp4_scanner);
        Config.getInstance().applyOrientation(this);
		ActionBar actionBar = getActionBar();
        if(actionBar != null){
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
        setActionBarMidtitleAndUpIndicator(getString(R.string.jpg_mp4_scaner),R.drawable.btn_back);
        }
        mListView = (ListView) findViewById(R.id.jpg_mp4_scan_listview);
        mJpgAndMp4DirItemAdapter = new JpgAndMp4DirItemAdapter();
        mListView.setAdapter(mJpgAndMp4DirItemAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The files of every directory merged into the tapped row are passed on.
				File file = (File) mJpgAndMp4DirItemAdapter.getItem(position);
				ArrayList<String> fileListThisPath = new ArrayList<String>();
				
				for(File f : mFileList){
					if(isSameDir(f.getParentFile(), file)){
						fileListThisPath.add(f.getAbsolutePath());
					}
				}
				Intent i = new Intent(JpgAndMp4DirScannerActivity.this,JpgAndMp4FileScannerActivity.class);
				i.putStringArrayListExtra("fileList", fileListThisPath);
				// Request code 0 is the only one this activity starts, and onActivityResult checks
				// for it.
				startActivityForResult(i, 0);
			}	
        });
        
        // Starts the scan with this activity's callback; onActivityResult makes the same call to
        // scan again.
        MediaDirScanner.startMediaDirScanReq(mMediaScannerCallback, 5);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Since only request code 0 is started here, this matches every return from the file
		// screen, whatever its result.
		if(requestCode == 0 || resultCode == RESULT_OK){
			// Both lists are emptied before the rescan so that files reported again are not
			// counted twice.
			mFileList.clear();
			mFileDirList.clear();
			mJpgAndMp4DirItemAdapter.notifyDataSetChanged();
			// scan the media folders again
		    MediaDirScanner.startMediaDirScanReq(mMediaScannerCallback, 5);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // The callback is removed before the scanner is shut down.
        MediaDirScanner.unregisterCallback(mMediaScannerCallback); 
        MediaDirScanner.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.music_scan, menu);
		// May be null if the menu lacks the item; setLoadingState then does nothing.
		mProgressMenu = menu.findItem(R.id.refresh_loading);
		setLoadingState(mMusicLoading);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// The home button acts as back, and every item is reported as handled.
		if (id == android.R.id.home) {
			onBackPressed();
		}

		return true;
	}
	
	private void setLoadingState(boolean loading){ 
		if(mProgressMenu != null){
            if(loading){
            		// While loading, the item shows an indeterminate progress view; when loading
            		// ends, it is hidden and that view removed.
            		mProgressMenu.setActionView(R.layout.actionbar_indeterminate_progress);  
            		mProgressMenu.setVisible(true);
            }
            else{
                	mProgressMenu.setVisible(false);
                	mProgressMenu.setActionView(null);
            }
        }
	}

    private void setActionBarMidtitleAndUpIndicator(String midtitle,int id){
        ActionBar actionBar = getActionBar();
        if(actionBar != null){
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	// setHomeAsUpIndicator exists only from API 18; older devices keep the default up
        	// icon.
        	if(Build.VERSION.SDK_INT >= 18){
        		actionBar.setHomeAsUpIndicator(id);
        	}
        	// The standard title is set to null and a white, centered TextView is shown as a
        	// custom view instead.
        	actionBar.setTitle(null);   		   	
        	actionBar.setDisplayShowTitleEnabled(true);
        	actionBar.setDisplayShowHomeEnabled(false);
        	TextView title = new TextView(this);
        	title.setText(midtitle);
        	title.setTextColor(Color.WHITE);
        	// getDimension returns pixels, so the size is applied in pixel units.
        	title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
        	ActionBar.LayoutParams params = new ActionBar.LayoutParams(
        			ActionBar.LayoutParams.WRAP_CONTENT,ActionBar.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
        	actionBar.setCustomView(title, params);
        	actionBar.setDisplayShowCustomEnabled(true);
        }
    } 
    // Two directories count as the same when their own names and their parents' names match,
    // e.g. /a/DCIM/Camera and /b/DCIM/Camera, so they show as one row.
    private static boolean isSameDir(File a, File b) {
        return a.getName().equals(b.getName()) && a.getParentFile().getName().equals(b.getParentFile().getName());
    }

    /**
     * One row per directory group; the item at each position is that group's first directory as a
     * File.
     */
    class JpgAndMp4DirItemAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mFileDirList.size();
		}

		@Override
		public Object getItem(int position) {
			return mFileDirList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if( convertView == null ){
                viewHolder = new ViewHolder();
                convertView = View.inflate(JpgAndMp4DirScannerActivity.this, R.layout.jpg_mp4_dir_item, null);
                viewHolder.dirNameView = (TextView) convertView.findViewById(R.id.dir_item_name);
                viewHolder.dirIncludeFilesNumView = (TextView) convertView.findViewById(R.id.dir_item_num);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }
               
           // Guards against a position beyond the current directory list.
           if( position < mFileDirList.size()){
        	   File dirFile = mFileDirList.get(position);
        	   String dirName = dirFile.getName();
        	   String andrioidFile = dirFile.getParentFile().getName();
        	   // Labelled with the parent and directory names, e.g. "/DCIM/Camera".
        	   viewHolder.dirNameView.setText("/" + andrioidFile + "/" + dirName);
        	   
        	   // Counted by walking all files each time a row is bound, using the same grouping
        	   // rule as the directory list.
        	   int filesNums = 0;
        	   for(File f : mFileList){
        		   if(isSameDir(f.getParentFile(), dirFile))
        			   filesNums++;
        	   }
        	   
        	viewHolder.dirIncludeFilesNumView.setText(""+filesNums);
           }
           return convertView;
		}
    }
    
    private class ViewHolder{
        TextView dirNameView;
        TextView dirIncludeFilesNumView;
    } 
    
	/**
	 * Runs on the scanner's side and posts each event to mHandler; new folder events are only
	 * logged.
	 */
	private MediaDirScanner.Callback mMediaScannerCallback = new MediaDirScanner.Callback(){

		@Override
		public void onNewMediaFolder() {
			Log.i(TAG,"onNewMediaFolder");
		}

		@Override
		public void onNewMediaFile(String str, int id) {
			Log.i(TAG,"onNewMediaFile:str = " + str + " ,id = " + id);
			// The file path travels as the message object.
			Message msg = mHandler.obtainMessage(MSG_ADD_NEW_PATH, str);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onScanFinished() {
			Log.i(TAG ,"onScanFinished");
			mHandler.sendEmptyMessage(MSG_STOP_LOADING);
		}

		@Override
		public void onScanStart() {
			Log.i(TAG ,"onScanStart");
			mHandler.sendEmptyMessage(MSG_START_LOADING);
		}	
	};
	

}

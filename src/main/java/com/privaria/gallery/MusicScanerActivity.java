/*
 * Lets the user pick one music file found by a media scan, previewing tracks by tapping them.
 * onCreate starts a MediaDirScanner scan whose callback only posts messages to mHandler. mHandler
 * runs on the main thread, adds each reported path to mMusicFileList (the adapter's own list) and
 * switches the loading spinner. A tap marks the row, stores it as the selection and plays or
 * pauses it through a single MediaPlayer. OK returns the selected file as a Uri result, while
 * cancel just finishes. The player is released in onPause, and the scan callback is unregistered
 * in onDestroy.
 */
package com.privaria.gallery;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.vpai.R;
import com.pelvevan.vpailib.vpaiinterface.MediaDirScanner;
import com.privaria.Config;
import com.privaria.VPaiApplication;

import java.io.IOException;
import java.util.ArrayList;

public class MusicScanerActivity extends Activity {
    private static final String TAG = "CarSvc_MusicScanerActivity";
    /**
     * Shared with mMusicItemAdaper by reference and added to only in mHandler.
     */
    private ArrayList<AudioFile> mMusicFileList = new ArrayList<AudioFile>();
    private ListView mListView;
    private MusicItemAdaper mMusicItemAdaper;
    /**
     * The file returned by OK; set on every tap and never cleared, so it stays set after a tap
     * that pauses playback.
     */
    private AudioFile mMixAudioFile = null;
    private MediaPlayer mMusicPlayer;
    /**
     * The file the player is actually playing; set when preparation finishes and cleared on pause,
     * completion or release, so a tap can tell "pause this" from "start something".
     */
    private AudioFile mCurrentPlayAudioFile = null;
    /**
     * Null until onCreateOptionsMenu runs; mMusicLoading keeps the latest scan state so it can be
     * applied once the menu exists.
     */
    private MenuItem mProgressMenu = null;
    private boolean mMusicLoading = false;
    private final static int MSG_ADD_NEW_PATH = 1;
    private final static int MSG_START_LOADING = 2;
    private final static int MSG_STOP_LOADING = 3;
    /**
     * Created on the main thread, so every message, and with it each list change and menu update,
     * runs there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Each path becomes one appended AudioFile, and the list is refreshed after each
            // single addition.
            case MSG_ADD_NEW_PATH: {
            	String fullPath = (String)msg.obj;
            	mMusicFileList.add(new AudioFile(fullPath));
            	mMusicItemAdaper.notifyDataSetChanged();
            }
                break;
            case MSG_START_LOADING: {
                mMusicLoading = true;
                setLoadingState(mMusicLoading);
            }
                break;
            case MSG_STOP_LOADING: {
                mMusicLoading = false;
                setLoadingState(mMusicLoading);
            }
                break;
            }
        };
    };
    /**
     * Scanner events are turned into messages so the list and menu are only touched from mHandler.
     */
    private MediaDirScanner.Callback mMediaScannerCallback = new MediaDirScanner.Callback() {
        
        @Override
        public void onScanStart() {
            Log.i(TAG, "onScanStart");
            mHandler.sendEmptyMessage(MSG_START_LOADING);
        }
        
        @Override
        public void onScanFinished() {
            Log.i(TAG, "onScanFinished");
            mHandler.sendEmptyMessage(MSG_STOP_LOADING);
        }
        
        @Override
        public void onNewMediaFolder() {
            Log.i(TAG, "onNewMediaFolder");
        }
        
        @Override
        public void onNewMediaFile(String path, int deleted) {
            Log.i(TAG, "onNewMediaFile:str = " + path + " ,id = " + deleted);
            Message msg = mHandler.obtainMessage(MSG_ADD_NEW_PATH, path);
            mHandler.sendMessage(msg);
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_scaner);
        Config.getInstance().applyOrientation(this);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            setActionBarMidtitleAndUpIndicator(getString(R.string.music_scaner), R.drawable.btn_back);
        }
        mListView = (ListView) findViewById(R.id.music_scan_listview);
        mMusicItemAdaper = new MusicItemAdaper(mMusicFileList, this);
        // An empty path matches no row, so nothing starts marked.
        mMusicItemAdaper.setCurrent("");
        mListView.setAdapter(mMusicItemAdaper);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AudioFile mf = (AudioFile) mMusicItemAdaper.getItem(position);
                mMusicItemAdaper.setCurrent(mf.getAbsolutePath());
                // The selection changes even when this tap pauses the track that is playing.
                mMixAudioFile = mf;
                playOrPauseMusic(mMixAudioFile);
            }
        });
        findViewById(R.id.music_scan_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set until a row has been tapped at least once.
                if (mMixAudioFile == null) {
                    VPaiApplication.showToast(R.string.no_select_music);
                } else {
                    Intent data = new Intent();
                    data.setData(Uri.fromFile(mMixAudioFile));
                    MusicScanerActivity.this.setResult(RESULT_OK, data);
                    MusicScanerActivity.this.finish();
                }
            }
        });
        findViewById(R.id.music_scan_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED.
                MusicScanerActivity.this.finish();
            }
        });
        // scan for music files
        MediaDirScanner.startMediaDirScanReq(mMediaScannerCallback, 2);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback is removed before the scanner is shut down, so no further messages are
        // posted for this activity.
        MediaDirScanner.unregisterCallback(mMediaScannerCallback);
        MediaDirScanner.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is released whenever the activity leaves the foreground, so the next tap
        // builds a new one.
        if (mMusicPlayer != null) {
            mMusicPlayer.stop();
            mMusicPlayer.release();
            mMusicPlayer = null;
            mCurrentPlayAudioFile = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.music_scan, menu);
        mProgressMenu = menu.findItem(R.id.refresh_loading);
        setLoadingState(mMusicLoading);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
    
    /**
     * Shows an indeterminate progress view in the refresh item while loading and hides it
     * otherwise; calls before the menu exists only rely on mMusicLoading.
     */
    private void setLoadingState(boolean loading) {
        if (mProgressMenu != null) {
            if (loading) {
                mProgressMenu.setActionView(R.layout.actionbar_indeterminate_progress);
                mProgressMenu.setVisible(true);
            } else {
                mProgressMenu.setVisible(false);
                mProgressMenu.setActionView(null);
            }

        }
    }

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
     * Toggles playback for one file. Trace: tap A creates the player and prepares A
     * asynchronously, then onPrepared starts it and records A; tap A again pauses and clears the
     * record; a third tap on A resets and prepares it from the start; tapping B while A plays
     * resets and prepares B.
     */
    private void playOrPauseMusic(AudioFile af) {
        if (af == null) {
            if (mMusicPlayer != null) {
                mMusicPlayer.pause();
                mCurrentPlayAudioFile = null;
            }
            return;
        }
        if (mMusicPlayer == null) {
            mMusicPlayer = new MediaPlayer();
            mMusicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mMusicPlayer.start();
                    // Records mMixAudioFile, the latest selection, rather than the argument,
                    // because this listener is set up only once per player.
                    mCurrentPlayAudioFile = mMixAudioFile;
                }
            });
            mMusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Clearing on completion makes the next tap on the same file play it again
                    // rather than pause.
                    mCurrentPlayAudioFile = null;
                }
            });
        } else {
            if (mCurrentPlayAudioFile != null && mCurrentPlayAudioFile.getAbsolutePath().equals(af.getAbsolutePath())) {
                mMusicPlayer.pause();
                mCurrentPlayAudioFile = null;
                return;
            }
            // MediaPlayer needs reset before a new setDataSource on a player that was already
            // used.
            mMusicPlayer.reset();
        }
        // Failures are only printed; no playback starts and mCurrentPlayAudioFile is not updated.
        try {
            mMusicPlayer.setDataSource(af.getAbsolutePath());
            mMusicPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

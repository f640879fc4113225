/*
 * Reads the video and its share target from the Intent, then lets the user trim the video on a
 * ClipAudioBar and pick music to trim on a ClipAudioView. The bar's range comes back through
 * onTimeChange into mStartTime and mEndTime. A music choice arrives through onActivityResult, and
 * next() packs the video, both ranges and the sound choice into extras for SendVideoActivity.
 * Music playback is stopped before leaving and on pause.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvevan.vpai.R;
import com.privaria.util.SocialShareUtil;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Edits a video before it is shared: the part of the video to keep, whether to keep its own sound,
 * and music picked with MusicScanerActivity and trimmed on ClipAudioView. "Next" hands all of it
 * to SendVideoActivity, which cuts and mixes the video and shares it.
 * <p>
 * Extras: "FileInfo" the video, Intent.EXTRA_STREAM its file Uri, "share_type" the target
 * (SocialShareUtil.SHARE_2_*).
 */
public class EditVideoActivity extends Activity implements ClipAudioBar.OnTimeChangeListener {
    private static final String TAG = "Vpai_EditVideoActivity";
    /**
     * Matched in onActivityResult to know that the result is a music pick.
     */
    static final int REQUEST_PICK_MUSIC = 1;

    private Uri mVideoUri;
    private FileInfo mFileInfo;
    private int mShareType;
    /**
     * The video's length in ms, or 0 when it could not be read.
     */
    private long mDuration;
    /**
     * Filled only by onTimeChange, so they follow the bar's range.
     */
    private long mStartTime, mEndTime;
    /**
     * Null until music is picked; it decides the keep-audio flag and whether the mix extras are
     * sent.
     */
    private File mMusicFile;

    private TextView mClipTimeText;
    private CheckBox mKeepAudio;
    private ClipAudioView mClipAudioView;
    private TextView mMusicName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_video);
        Intent intent = getIntent();
        mVideoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        mFileInfo = (FileInfo) intent.getSerializableExtra("FileInfo");
        // Without the extra the video goes to SHARE_2_VPAICLOUD.
        mShareType = intent.getIntExtra(SocialShareUtil.SHARE_TYPE, SocialShareUtil.SHARE_2_VPAICLOUD);
        if (mVideoUri == null) {
            Log.e(TAG, "no video, finish");
            finish();
            // Returning before the views are looked up leaves mClipAudioView null, which onPause
            // allows for.
            return;
        }

        mClipTimeText = (TextView) findViewById(R.id.edit_video_clip_time);
        mKeepAudio = (CheckBox) findViewById(R.id.edit_video_keep_audio);
        mClipAudioView = (ClipAudioView) findViewById(R.id.edit_video_clip_audio);
        mMusicName = (TextView) findViewById(R.id.edit_video_music_name);
        ClipAudioBar clipBar = (ClipAudioBar) findViewById(R.id.edit_video_clip_bar);
        // Set before setTimeLength, so the reset range reaches onTimeChange and fills mStartTime,
        // mEndTime and the time text at once.
        clipBar.setOnTimeChangeListener(this);
        // The Uri's path is read as a file path.
        mDuration = readDuration(mVideoUri.getPath());
        clipBar.setTimeLength(mDuration);

        findViewById(R.id.edit_video_add_music).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(EditVideoActivity.this, MusicScanerActivity.class),
                        REQUEST_PICK_MUSIC);
            }
        });
        findViewById(R.id.edit_video_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
    }

    private static long readDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata gives the length as a string of ms; a missing value gives 0, and a
            // value that is not a number throws NumberFormatException, which the catch below turns
            // into 0.
            return d == null ? 0 : Long.parseLong(d);
        } catch (RuntimeException e) {
            Log.w(TAG, "no duration for " + path, e);
            return 0;
        } finally {
            // The retriever is released on every path, and a failure to release is dropped so it
            // cannot replace the result.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onTimeChange(long starttime, long endtime) {
        mStartTime = starttime;
        mEndTime = endtime;
        DecimalFormat df = new DecimalFormat("0.0");
        // For example, 1500 and 12000 ms show as "1.5 - 12.0sec.".
        mClipTimeText.setText(df.format(starttime / 1000.0F) + " - " + df.format(endtime / 1000.0F) + "sec.");
    }

    @Override
    public void onBarLeftUp() {
    }

    @Override
    public void onBarRightUp() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a Uri keeps any music chosen before.
        if (requestCode == REQUEST_PICK_MUSIC && resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            // As with the video, the result's Uri path is used as a file path.
            mMusicFile = new File(data.getData().getPath());
            mMusicName.setText(mMusicFile.getName());
            // Music replaces the video's own sound unless the user ticks it back.
            mKeepAudio.setChecked(false);
            mClipAudioView.setVisibility(View.VISIBLE);
            mClipAudioView.setClipAudioFile(mMusicFile);
        }
    }

    /** Hands the video, the chosen part and the music to SendVideoActivity. */
    void next() {
        // Stops the music preview before SendVideoActivity takes the screen.
        mClipAudioView.stopMusic();
        Intent intent = new Intent(this, SendVideoActivity.class);
        intent.setData(mVideoUri);
        intent.putExtra("FileInfo", mFileInfo);
        intent.putExtra(SocialShareUtil.SHARE_TYPE, mShareType);
        // Without a FileInfo the shared name is the last part of the video's path.
        intent.putExtra(SendVideoActivity.SHARE_NAME_KEY, mFileInfo != null ? mFileInfo.name
                : new File(mVideoUri.getPath()).getName());
        intent.putExtra(SendVideoActivity.START_TIME, mStartTime);
        // END_TIME is sent only when the length is known; with length 0 the range would be 0 to 0.
        if (mDuration > 0) {
            intent.putExtra(SendVideoActivity.END_TIME, mEndTime);
        }
        // Without music the video's own sound is always kept; with music the check box decides.
        boolean keepAudio = mMusicFile == null || mKeepAudio.isChecked();
        intent.putExtra(SendVideoActivity.KEEP_AUDIO, keepAudio);
        if (mMusicFile != null) {
            intent.putExtra(SendVideoActivity.MIX_AUDIO, mMusicFile.getAbsolutePath());
            // The music's part comes from ClipAudioView, not from the video's bar.
            intent.putExtra(SendVideoActivity.MIX_AUDIO_START, mClipAudioView.getStartTime());
            intent.putExtra(SendVideoActivity.MIX_AUDIO_END, mClipAudioView.getEndTime());
        }
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null when onCreate finished early for lack of a video.
        if (mClipAudioView != null) {
            mClipAudioView.stopMusic();
        }
    }
}

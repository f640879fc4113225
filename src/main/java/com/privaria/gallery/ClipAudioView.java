/*
 * Plays an audio file in a loop limited to the clip range picked on a ClipAudioBar, and shows the
 * clip start and the total length in seconds. setClipAudioFile loads or reloads the player
 * asynchronously; once it is prepared, playback starts, the bar gets the duration, and a Handler
 * tick begins. Each second the tick pulls playback back to the clip start if it has left the
 * range, and moves the bar's progress marker. stopMusic releases the player and stops the tick; a
 * later setClipAudioFile builds a new player.
 */
package com.privaria.gallery;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevan.vpai.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class ClipAudioView extends RelativeLayout implements ClipAudioBar.OnTimeChangeListener {
    private MediaPlayer mMusicPlayer;
    private File mAudioFile;
    private ClipAudioBar mClipAudioBar;
    private TextView mClipAudioTime, mTotalTime;

    /**
     * All times are in milliseconds, matching MediaPlayer, and mTime is the full duration.
     * mEndTime stays 0 until the bar reports a range, which keeps the range check off.
     */
    private long mStartTime = 0,mEndTime = 0,mTime;//mStartTime,mEndTime为剪辑后开始时间和结束时间

    public ClipAudioView(Context context) {
        super(context);
        initView();
    }

    public ClipAudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ClipAudioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public void setClipAudioFile(File file) {
        mAudioFile = file;
        //如果为空，创建新的MediaPlayer，否则先重置MediaPlayer
        if (mMusicPlayer == null) {
            mMusicPlayer = new MediaPlayer();
            // Listeners are attached only when a new player is created.
            mMusicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mMusicPlayer.start();
                    // Any pending tick is dropped before one is sent, so only one tick loop runs.
                    mHandler.removeMessages(MSG_PROGRESS);
                    mHandler.sendEmptyMessage(MSG_PROGRESS);
                    //获得文件时间长度，设置剪辑栏和显示文件总时长
                    mTime = mMusicPlayer.getDuration();
                    mClipAudioBar.setTimeLength(mTime);
                    DecimalFormat df = new DecimalFormat();
                    String style = "0.0";
                    df.applyPattern(style);
                    // One decimal place: a duration of 12340 ms shows as 12.3sec.
                    mTotalTime.setText(df.format(mTime / 1000.0F) + "sec.");
                }
            });

            mMusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mMusicPlayer != null) {
                        //播放结束时回到起始片段
                        mMusicPlayer.seekTo((int) mStartTime);
                        mMusicPlayer.start();
                    }
                }
            });
        } else {
            // A reused player must be reset before setDataSource can be called again.
            mMusicPlayer.reset();
        }
        try {
            mMusicPlayer.setDataSource(mAudioFile.getAbsolutePath());
            // Preparation is asynchronous and playback begins in onPrepared; exceptions here are
            // only logged, which leaves the player unprepared.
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

    public void stopMusic() {
        if (mMusicPlayer != null) {
            mMusicPlayer.reset();
            // The player is released and set to null, which is why the bar callbacks and the tick
            // check it for null.
            mMusicPlayer.release();
            mMusicPlayer = null;
        }
        mHandler.removeMessages(MSG_PROGRESS);
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    @Override
    public void onTimeChange(long starttime, long endtime) {
        //记录剪辑开始和结束时间，并显示开始时间
        mStartTime = starttime;
        mEndTime = endtime;
        DecimalFormat df = new DecimalFormat();
        String style = "0.0";
        df.applyPattern(style);
        // Only the start time is shown; for example, 4500 ms shows as 4.5sec.
        mClipAudioTime.setText(df.format(starttime / 1000.0F) + "sec.");
    }

    @Override
    public void onBarLeftUp() {
        if (mMusicPlayer != null) {
            // Releasing the left handle jumps playback to the new start and moves the bar's marker
            // there.
            mMusicPlayer.seekTo((int) mStartTime);
            mClipAudioBar.setProgressTime(mStartTime);
        }
    }

    @Override
    public void onBarRightUp() {
        if (mMusicPlayer != null) {
            // Releasing the right handle seeks to the end, so playback runs past it until the next
            // tick loops back to the start.
            mMusicPlayer.seekTo((int) mEndTime);
            mClipAudioBar.setProgressTime(mEndTime);
        }
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.clip_audio_view, this);
        mClipAudioTime = (TextView) findViewById(R.id.clip_audio_time);
        mTotalTime = (TextView) findViewById(R.id.total_audio_time);
        mClipAudioBar = (ClipAudioBar) findViewById(R.id.clip_audio_bar);
        mClipAudioBar.setOnTimeChangeListener(this);
    }

    private static final int MSG_PROGRESS = 0x110;

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the view.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    // The range is enforced only while playing and after a range exists; with a
                    // 2000 to 5000 ms clip, a position of 5300 seeks back to 2000.
                    if (mMusicPlayer != null && mMusicPlayer.isPlaying() && mEndTime != 0) {
                        long pos = mMusicPlayer.getCurrentPosition();
                        //不在剪辑范围之内时回到剪辑开始处播放
                        if (pos < mStartTime) {
                            mMusicPlayer.seekTo((int) mStartTime);
                            pos = mStartTime;
                        }
                        if (pos > mEndTime) {
                            mMusicPlayer.seekTo((int) mStartTime);
                            pos = mStartTime;
                        }
                        mClipAudioBar.setProgressTime(pos);
                    }

                    // Reschedules itself every 1000 ms whether or not the checks ran, until
                    // stopMusic removes the message.
                    removeMessages(MSG_PROGRESS);
                    sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
                    break;
            }
        }
    };
}

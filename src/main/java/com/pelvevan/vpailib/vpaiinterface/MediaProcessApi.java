/*
 * Wraps a MediaProcess created from the constructor's message type and forwards each configuration
 * and control call to it, returning its int result unchanged. Events from MediaProcess come in
 * through the inner mListener, which reads the app's current listener under the instance lock and
 * hands type, progress and bitmap on to it. The app listener can be swapped or cleared from
 * another thread at any time.
 */
package com.pelvevan.vpailib.vpaiinterface;

import android.graphics.Bitmap;

import com.pelvevan.vpailib.mediarecorder.MediaProcess;

public class MediaProcessApi {

	private MediaProcess mMediaProcess = null;

	public static final int THUMBNAIL = 2;
	public static final int CONVERT = 1;

	public static final int MSG_CONVERT_PROGRESS = 1;
	public static final int MSG_THUMBNAIL = 2;

	/**
	 * Field initializers, mListener included, run before this body, so the listener passed to
	 * setListener is already built.
	 */
	public MediaProcessApi(int msgType) {
		mMediaProcess = new MediaProcess(msgType);
		mMediaProcess.setListener(mListener);
	}

	public interface MediaProcessApiListener {
		void onMediaProcessCallback(int type, int progress, Bitmap bitmap);
	}

	private MediaProcessApiListener mMediaProcessApiListener = null;

	public void setMediaProcessApiListener(MediaProcessApiListener listener) {
		synchronized (this) {
			mMediaProcessApiListener = listener;
		}
	}

	/**
	 * The field is copied inside the lock and called outside it, so a slow app listener never
	 * blocks setMediaProcessApiListener; while no listener is set, events are dropped.
	 */
	private MediaProcess.MediaProcessListener mListener = new MediaProcess.MediaProcessListener() {
		@Override
		public void MediaProcessCallback(int type, int progress, Bitmap bitmap) {
			final MediaProcessApiListener listener;
			synchronized (MediaProcessApi.this) {
				listener = mMediaProcessApiListener;
			}
			if (listener != null) {
				listener.onMediaProcessCallback(type, progress,
						bitmap);
			}
		}
	};

	public void create(int flag) {
		mMediaProcess.create(flag);
	}

	public void destroy() {
		mMediaProcess.destroy();
	}

	public int setInputFile(String inputPath) {
		return mMediaProcess.setInputFile(inputPath);
	}

	public int writeInput(byte[] data, int pos, int size) {
		return mMediaProcess.writeInput(data, pos, size);
	}

	public int setOutFile(String outPath) {
		return mMediaProcess.setOutFile(outPath);
	}

	public int setOutResolution(int nWidth, int nHeight) {
		return mMediaProcess.setOutResolution(nWidth, nHeight);
	}

	public int setOutAudio(boolean useOrigin, String audioPath, int nTrackNumber, int nBitRate){
		return mMediaProcess.setOutAudio(useOrigin, audioPath, nTrackNumber, nBitRate);
	}

	public int setOutClip(int nStartTime, int nEndTime) {
		return mMediaProcess.setOutClip(nStartTime, nEndTime);
	}

	public int setThumbnailInfo(int nCount, int nMilliSec) {
		return mMediaProcess.setThumbnailInfo(nCount, nMilliSec);
	}

	public int start() {
		return mMediaProcess.start();
	}

	public int stop() {
		return mMediaProcess.stop();
	}
}

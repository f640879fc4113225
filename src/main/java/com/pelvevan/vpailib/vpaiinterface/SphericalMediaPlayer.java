/*
 * A TextureView that hands all drawing to a RenderThread it creates and starts in its constructor.
 * Most setters store the choice in a field and post a Message whose what code picks the action, so
 * they return before the change takes effect; a few call RenderThread methods directly. Touch
 * events go to the render thread's scale and gesture detectors, and in motion modes
 * rotation-vector sensor events go to handleSensorEvent. The host calls surfaceAvailable once the
 * texture exists, onResume and onPause with its lifecycle, and releaseResources and onDestroy at
 * teardown.
 */
package com.pelvevan.vpailib.vpaiinterface;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.pelvevan.vpailib.render2.RenderThread;

public class SphericalMediaPlayer extends TextureView {
	private static final String TAG = "Vpai_"+ SphericalMediaPlayer.class.getSimpleName();
	private static final boolean DEBUG_ORIENTATION = true;
	private static final String RENDER_THREAD_NAME = "360RenderThread";

	/**
	 * Projection values 0, 1 and 2 travel as arg1 of the messages posted by setProjectionMode and
	 * initProjectionMode.
	 */
	public static final int MODE_PANORAMA = 0;
	public static final int MODE_PLANET = MODE_PANORAMA + 1;
	public static final int MODE_FISHEYE = MODE_PLANET + 1;

    /**
     * Values 1, 2 and 3; only 1 and 3 register the rotation sensor.
     */
    public static final int INTERACTIVE_MODE_MOTION = 1; // 使用手機轉動來改變
    public static final int INTERACTIVE_MODE_TOUCH = INTERACTIVE_MODE_MOTION + 1; // 使用手指觸碰來改變
    public static final int INTERACTIVE_MODE_MOTION_WITH_TOUCH = INTERACTIVE_MODE_MOTION + 2; // 兩種同時支援
    
  	/**
  	 * setDisplayMode posts one of these as arg1, and only when it differs from the current mode.
  	 */
  	public static final int	DISPLAY_MODE_NORMAL   =   101;    ///< normal mode
	public static final int	DISPLAY_MODE_VR       =   102;    ///< vr mode
	public static final int	DISPLAY_MODE_VR180    =   103;    ///< vr180 mode
  	
  	
	public static final int BEAUTY_LEVEL_ONE = 0;
	public static final int BEAUTY_LEVEL_TWO = BEAUTY_LEVEL_ONE + 1;
	public static final int BEAUTY_LEVEL_THREE = BEAUTY_LEVEL_TWO + 1;
	public static final int BEAUTY_LEVEL_FOUR = BEAUTY_LEVEL_THREE + 1;
	public static final int BEAUTY_LEVEL_FIVE = BEAUTY_LEVEL_FOUR + 1;
	
	public static final int FILTER_ORIGINAL = 0;
	public static final int FILTER_FACE_BEAUTY = FILTER_ORIGINAL + 1;
	public static final int FILTER_SKETCH = FILTER_FACE_BEAUTY + 1;

	public static final int FILTER_BILAT = FILTER_SKETCH + 1;
	public static final int FILTER_INKWELL = FILTER_BILAT + 1;
	public static final int FILTER_HEFE = FILTER_INKWELL + 1;
	public static final int FILTER_HUDSON = FILTER_HEFE + 1;
	public static final int FILTER_RISE = FILTER_HUDSON + 1;
	public static final int FILTER_SIERRA = FILTER_RISE + 1;
	public static final int FILTER_SUTRO = FILTER_SIERRA + 1;
	public static final int FILTER_WALDEN = FILTER_SUTRO + 1;
	public static final int FILTER_XPROLL = FILTER_WALDEN + 1;
	
	/**
	 * Values are -1, 0 and 1; mMediaType stays -1 until surfaceAvailable or asVideo sets it.
	 */
	public static final int MEDIA_TYPE_UNKNOWN = -1;
	public static final int MEDIA_TYPE_VIDEO = MEDIA_TYPE_UNKNOWN + 1;
	public static final int MEDIA_TYPE_PHOTO = MEDIA_TYPE_UNKNOWN + 2;
	
	/**
	 * Bundle keys under which asPhoto, setVideoMode, setLogoMode and save put their arguments.
	 */
	public static final String FILE_PATH = "filePath";
	public static final String FILTER_FOLD = "filterFold";
	public static final String DATA_BASE_PATH = "data_base_path";
	public static final String FILE_FILTER_MODE = "filterMode";
	public static final String BEAUTY_LEVEL = "beautyLevel";

	private RenderThread renderThread;
	private int mProjectionMode = MODE_PANORAMA;//哪种模式平面，小球，鱼眼
    private int mDisplayMode =   DISPLAY_MODE_NORMAL;//哪种显示效果
	private int mInteractiveMode = INTERACTIVE_MODE_MOTION_WITH_TOUCH;

	private int mMediaType = MEDIA_TYPE_UNKNOWN;
	private Activity mActivity;
	private boolean readyToPlay;
	/**
	 * Keeps registerSensor and unregisterSensor from registering or unregistering twice, and tells
	 * onDestroy whether a listener is still attached.
	 */
	private boolean mSensorRegistered = false;

	public SphericalMediaPlayer(Context context) {
		this(context, null);
	}

	public SphericalMediaPlayer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The context is cast to Activity, so any other context throws ClassCastException. The current
	 * display rotation and gesture mode are set before start so the thread begins with them. The
	 * scale detector sees every touch, but whether the view consumes the event depends only on the
	 * gesture detector's result.
	 */
	public SphericalMediaPlayer(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		Activity activity = (Activity) context;
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();

		renderThread = new RenderThread(RENDER_THREAD_NAME, this);
		renderThread.setOrientationMode(rotation);
		renderThread.setGestureMode(mInteractiveMode);
		renderThread.start();

		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				renderThread.getScaleGestureDetector().onTouchEvent(event);

				return renderThread.getGestureDetector().onTouchEvent(event);
			}
		});
	}

	/**
	 * The media type is set on the render thread directly, before the surface message is queued;
	 * width and height ride in arg1 and arg2.
	 */
	public void surfaceAvailable(SurfaceTexture surface, int width, int height,
			int mediaType) {

		Log.d(TAG, "surfaceAvailable()");
		
		if (renderThread == null) {
			Log.d(TAG, "surfaceAvailable() renderThread == null return");
			return ;
		}

		mMediaType = mediaType;
		renderThread.setMediaType(mMediaType);

		Message message = Message.obtain();
		message.what = 1; // surface texture available
		message.obj = surface;
		message.arg1 = width;
		message.arg2 = height;
		renderThread.sendMessage(message);
	}

	/**
	 * Rotation is read again on each size change, so after the device turns, for example to
	 * landscape, the render thread gets both the new orientation and the new size.
	 */
	public void updatePending(int width, int height) {
		Activity activity = (Activity) getContext();
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		renderThread.setOrientationMode(rotation);
		
		if (renderThread != null) {
			Message msg = Message.obtain();
			msg.what = 17; // surface size changed
			msg.arg1 = width;
			msg.arg2 = height;
			renderThread.sendMessage(msg);
		}
	}
	
	public void setActivity(Activity act) {
		mActivity = act;
	}
	
	public void setLogoEnabled(boolean enable) {
		if (renderThread != null) {
			Message msg = Message.obtain();
			msg.what = 19; // logo visibility
			msg.arg1 = enable ? 1 : 0;
			renderThread.sendMessage(msg);
		}
	}
	
	/**
	 * A null bitmap is ignored and nothing is posted.
	 */
	public void asPhoto(Bitmap bitmap) {
		if (renderThread == null || bitmap == null) {
			return ;
		}
		Log.d(TAG, "asPhoto() ");
		Message msg = Message.obtain();
		msg.what = 18; // show bitmap as photo
		msg.obj = bitmap;
		renderThread.sendMessage(msg);
	}
	
	/**
	 * Path, filter mode and beauty level travel together in the message's Bundle rather than in
	 * arg1 and arg2.
	 */
	public void asPhoto(String path, int filterMode, int beautyLevel) {
		if (renderThread == null || path == null) {
			return ;
		}
		Log.d(TAG, "asPhoto() ___");
		Message msg = Message.obtain();
		Bundle data = new Bundle();
		data.putString(FILE_PATH, path);
		data.putInt(FILE_FILTER_MODE, filterMode);
		data.putInt(BEAUTY_LEVEL, beautyLevel);
		msg.setData(data);
		msg.what = 25; // load photo from file
		renderThread.sendMessage(msg);
	}

	/**
	 * Unlike surfaceAvailable, no message is posted; only the media type on the render thread
	 * changes.
	 */
	public void asVideo() {
		mMediaType = MEDIA_TYPE_VIDEO;
		renderThread.setMediaType(mMediaType);
	}
	
	public int getMediaType() {
		return mMediaType; 
	}

	/**
	 * Without a render thread the mode is not stored either. Switching from 3 to 2 unregisters the
	 * sensor, so device rotation stops moving the view.
	 */
	public void setInteractiveMode(int mode) {
		if(renderThread != null) {
			mInteractiveMode = mode;
			renderThread.setGestureMode(mode);
			
			if (mInteractiveMode == INTERACTIVE_MODE_MOTION_WITH_TOUCH || mInteractiveMode == INTERACTIVE_MODE_MOTION) {
				registerSensor();
			} else {
				unregisterSensor();
			}
		}
	}
	
	public int getInteractiveMode() {
		return this.mInteractiveMode;
	}
	
	public int getDisplayMode(){
		
		return this.mDisplayMode;
	}
	
	public int getProjectionMode(){
		
		return this.mProjectionMode;
	}
	
	/**
	 * Calling again with the current mode posts nothing.
	 */
	public void setDisplayMode(int nVrMode){
		if(renderThread != null && mDisplayMode != nVrMode){
			mDisplayMode = nVrMode;

			Message msg = Message.obtain();
			msg.what = 9; // display mode
			msg.arg1 = mDisplayMode;
			renderThread.sendMessage(msg);
		}
		
	}

	public void setProjectionMode(int mode) {
		if (renderThread != null) {
			mProjectionMode = mode;

			Message msg = Message.obtain();
			msg.what = 16; // projection mode
			msg.arg1 = mProjectionMode;
			renderThread.sendMessage(msg);
		}
	}
	
	/**
	 * Stores the mode like setProjectionMode but posts a different what code.
	 */
	public void initProjectionMode(int mode) {
		if (renderThread != null) {
			mProjectionMode = mode;

			Message msg = Message.obtain();
			msg.what = 32; // initial projection mode
			msg.arg1 = mProjectionMode;
			renderThread.sendMessage(msg);
		}
	}
	
	public void setVideoMode(int filterMode, int beautyLevel) {
		if (renderThread != null) {
	        Message msg = Message.obtain();
	        msg.what = 22; // video filter mode
			Bundle data = new Bundle();
			data.putInt(FILE_FILTER_MODE, filterMode);
			data.putInt(BEAUTY_LEVEL, beautyLevel);
			msg.setData(data);
	        renderThread.sendMessage(msg);
		}
	}
	
	public void setVideoSize(int w, int h) {
		if(renderThread!=null){
			renderThread.setVideoSize(w,h);
		}
	}
	
	public void setLogoMode(int filterMode, int beautyLevel) {
		if (renderThread != null) {
	        Message msg = Message.obtain();
	        msg.what = 33; // logo mode
			Bundle data = new Bundle();
			data.putInt(FILE_FILTER_MODE, filterMode);
			data.putInt(BEAUTY_LEVEL, beautyLevel);
			msg.setData(data);
	        renderThread.sendMessage(msg);
		}
	}
	
    public void setRenderOffset(int offsetX, int offsetY) {
    	if (renderThread == null ) {
    		return;
    	}
    	
    	renderThread.setSurfaceSize(offsetX, offsetY);
    }

	/**
	 * Returns the render thread's decode Surface, or null when there is no render thread.
	 */
	public Surface getVideoDecodeSurface() {
		if (renderThread == null) return null;
		return renderThread.getVideoDecodeSurface2();
	}

	public void playWhenReady() {
		readyToPlay = true;
	}

	/**
	 * This and the following listener setters go straight to the render thread with no null check.
	 */
	public void setOnPrepareMediaCallback(IOnPrepareMediaCallback callback) {
		renderThread.setPrepareMediaCallback(callback);
	}

	public void setOnGestureListener(IGestureListener listener) {
		renderThread.setGestureListener(listener);
	}
	
	public void setSaveFileListener(ISaveFileListener listener) {
		renderThread.setSaveFileListener(listener);
	}
	
	public void setImageListener(ILoadImageListener listener){
		renderThread.setLoadImageListener(listener);
	}
	
	/**
	 * Re-registers the sensor only in motion modes, matching the condition under which onPause
	 * unregistered it; touch-only mode never registers.
	 */
	public void onResume(){
		
		Message msg = Message.obtain();
		msg.what = 3; // resume rendering
		renderThread.sendMessage(msg);

		if ((mInteractiveMode == INTERACTIVE_MODE_MOTION_WITH_TOUCH) || (mInteractiveMode == INTERACTIVE_MODE_MOTION)) {
			registerSensor();
		}
	}
	
	public void onPause(){
		
		Message msg = Message.obtain();
		msg.what = 21; // pause rendering
		renderThread.sendMessage(msg);
		
		if ((mInteractiveMode == INTERACTIVE_MODE_MOTION_WITH_TOUCH) || (mInteractiveMode == INTERACTIVE_MODE_MOTION)) {
			unregisterSensor();
		}
	}
	
	/**
	 * The texture is marked destroyed before anything else. Choreographer.getInstance returns the
	 * calling thread's Choreographer, so the frame callback is removed only if it was posted on
	 * this thread. The release message is queued last.
	 */
	public void releaseResources() {
		renderThread.setTextureDestroyed(true);
		Choreographer.getInstance().removeFrameCallback(
				renderThread.frameCallback);
		renderThread.sendEmptyMessage(4); // release
	}
	
	/**
	 * If the device lacks a rotation-vector sensor, the flag stays false and later calls try
	 * again. Events arrive at game rate, and the render thread is told through message 8 with arg1
	 * 1, or -1 on unregister.
	 */
	public void registerSensor() {
		if ((mSensorRegistered == false) && (renderThread != null)) {
			SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			if (sensor == null) {
				Log.e(TAG, "TYPE_ROTATION_VECTOR sensor not support!");
			} else {
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
				Message msg = Message.obtain();
				msg.what = 8; // switch rotation sensor
				msg.arg1 = 1;	// flag
				renderThread.sendMessage(msg);
				mSensorRegistered = true;
			}
		}
	}
	
	public void unregisterSensor() {
		if ((mSensorRegistered == true) && (renderThread != null)) {
			SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
			sensorManager.unregisterListener(sensorListener);
			Message msg = Message.obtain();
			msg.what = 8; // switch rotation sensor
			msg.arg1 = -1;	// flag
			renderThread.sendMessage(msg);
			mSensorRegistered = false;
		}
	}
	
	/**
	 * Detaches the sensor listener directly, without posting message 8 or clearing
	 * mSensorRegistered.
	 */
	public void onDestroy() {
		if (mSensorRegistered == true) {
			SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
			sensorManager.unregisterListener(sensorListener);
		}
	}

	private SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (renderThread != null) {
				renderThread.handleSensorEvent(event);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	/**
	 * Looks up a resource id by name, with className as the resource type, in the app's own
	 * package; getIdentifier returns 0 when nothing matches.
	 */
	public static int getIdByName(Context context, String className, String resName) {
		String packageName = context.getPackageName();
		Resources resources = context.getResources();
		int id = resources.getIdentifier(resName, className, packageName);
		Log.d(TAG, "packageName="+packageName+",className="+className+",resName="+resName+",id="+id);
		return id;
	}
	
	
	/**
	 * Output path, filter folder and base path go in the Bundle; without a render thread nothing
	 * is saved.
	 */
	public void save(String path,String fiterFold,String basePath){
		if(renderThread == null)
			return;
		
		Message msg = Message.obtain();
		msg.what = 24; // save
		
		Bundle data = new Bundle();
		data.putString(FILE_PATH, path);
		data.putString(FILTER_FOLD, fiterFold);
		data.putString(DATA_BASE_PATH, basePath);
		msg.setData(data);

		renderThread.sendMessage(msg);
	}
}

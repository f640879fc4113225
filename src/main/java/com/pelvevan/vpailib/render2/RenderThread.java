/*
 * Renders spherical photos and video into a TextureView on a dedicated HandlerThread that owns the
 * EGL context. Other threads, such as the UI thread, the sensor callback and the gesture
 * detectors, never touch GL directly. They post MESSAGE_* codes to renderHandler, which start()
 * creates, and the switch in start() dispatches each message to a private method on this thread. A
 * Choreographer frame callback posts MESSAGE_RENDER_FRAME on each vsync, and drawFrame() then
 * advances the animation, fling and camera before drawing one viewport, or two in stereo. State
 * such as the yaw, roll and sensor angles, the texture ids and the hasNewFrame/needsRedraw flags
 * is shared between these paths. start() must run before any message can be sent, and
 * MESSAGE_SURFACE_AVAILABLE must be handled before the texture-creating paths, which check
 * eglCore.hasContext().
 */
package com.pelvevan.vpailib.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.pelvevan.gpuimage.GPUImageIFHefeFilter;
import com.pelvevan.gpuimage.GPUImageIFHudsonFilter;
import com.pelvevan.gpuimage.GPUImageIFInkwellFilter;
import com.pelvevan.gpuimage.GPUImageIFRiseFilter;
import com.pelvevan.gpuimage.GPUImageIFSierraFilter;
import com.pelvevan.gpuimage.GPUImageIFSutroFilter;
import com.pelvevan.gpuimage.GPUImageIFWaldenFilter;
import com.pelvevan.gpuimage.GPUImageIFXproIIFilter;
import com.pelvevan.gpuimage.GPUImageTexture;
import com.pelvevan.gpuimage.GPUTexture;
import com.pelvevan.gpuimage.GPUVideoTexture;
import com.pelvevan.vpailib.render.EglCore;
import com.pelvevan.vpailib.render.GlUtil;
import com.pelvevan.vpailib.render.SphereRenderer;
import com.pelvevan.vpailib.database.FilterData;
import com.pelvevan.vpailib.mediarecorder.JpegInsertTag;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.ILoadImageListener;
import com.pelvevan.vpailib.vpaiinterface.IOnPrepareMediaCallback;
import com.pelvevan.vpailib.vpaiinterface.ISaveFileListener;
import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;
import com.pelvevan.vpailib.vpaiinterface.Utils;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBilateralBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class RenderThread extends HandlerThread {

	private static final String TAG = "Vpai_RenderThread";

	/**
	 * Codes dispatched by the handler built in start(). Surface-available carries the
	 * SurfaceTexture in obj and width/height in arg1/arg2. Load, setup and filter messages carry
	 * their values in a Bundle under fixed keys.
	 */
	private static final int MESSAGE_SURFACE_AVAILABLE = 1;
	private static final int MESSAGE_RENDER_FRAME = 2;
	private static final int MESSAGE_NEW_FRAME_AVAILABLE = 3;
	private static final int MESSAGE_ON_DESTROY = 4;
	private static final int MESSAGE_SCROLL = 5;
	private static final int MESSAGE_ZOOM = 6;
	private static final int MESSAGE_TOGGLE_PROJECT_MODE = 7;
	private static final int MESSAGE_UPDATE_SENSOR = 8;
	private static final int MESSAGE_STEREO_MODE_CHANGE = 9;
	private static final int MESSAGE_UPDATE_PROJECT_MODE_ANIMATED = 16;
	private static final int MESSAGE_ON_SURFACE_SIZE_CHANGED = 17;
	private static final int MESSAGE_UPDATE_VIDEO_TEXTURE = 18;
	private static final int MESSAGE_SHOW_LOGO = 19;
	private static final int MESSAGE_FLING = 20;
	private static final int MESSAGE_READY_UPDATE_IMAGE_TEXTURE = 21;
	private static final int MESSAGE_APPLY_FILTER_MODE = 22;
	private static final int MESSAGE_SETUP = 24;
	private static final int MESSAGE_LOAD_IMAGE = 25;
	private static final int MESSAGE_UPDATE_PROJECT_MODE_IMMEDIATE = 32;
	private static final int MESSAGE_SET_FILTER = 33;

	/**
	 * Compared against getMediaType(). The initial value -1 is neither, and applyVideoFilter
	 * treats anything other than MEDIA_PHOTO as video.
	 */
	private static final int MEDIA_VIDEO = 0;
	private static final int MEDIA_PHOTO = 1;

	/**
	 * Projection modes. toggleProjectMode cycles them modulo 3, and computeFov and
	 * animateToProjectMode pick field of view, zoom limits and angles per mode.
	 */
	private static final int PROJECT_SPHERE = 0;
	private static final int PROJECT_LITTLE_PLANET = 1;
	private static final int PROJECT_SPHERE_ANGLE = 2;

	/**
	 * arg1 values for MESSAGE_STEREO_MODE_CHANGE. Any other value makes setStereoMode return to a
	 * single mono view.
	 */
	private static final int STEREO_SIDE_SIDE = 102;
	private static final int STEREO_OVER_BEHIND = 103;

	/**
	 * When gestureMode equals this value, scroll, fling and pinch gestures post nothing and return
	 * false. The default gestureMode of 3 lets them through.
	 */
	private static final int GESTURE_STABILIZED = 1;

	/**
	 * Selects the GPU filter in applyFilterToTexture. NONE still installs a strong bilateral blur
	 * there, while ORIGINAL has no case and installs nothing.
	 */
	private static final int FILTER_MODE_NONE = 0;
	private static final int FILTER_MODE_ORIGINAL = 1;
	private static final int FILTER_MODE_SKETCH = 2;
	private static final int FILTER_MODE_BEAUTY = 3;
	private static final int FILTER_MODE_INKWELL = 4;
	private static final int FILTER_MODE_HEFE = 5;
	private static final int FILTER_MODE_HUDSON = 6;
	private static final int FILTER_MODE_RISE = 7;
	private static final int FILTER_MODE_SIERRA = 8;
	private static final int FILTER_MODE_SUTRO = 9;
	private static final int FILTER_MODE_WALDEN = 10;
	private static final int FILTER_MODE_XPROII = 11;

	private final float initialZoom = 1.5f;
	/**
	 * Per-eye azimuths in degrees fed to updateCamera. Stereo modes set the left eye to -1.5
	 * against the right eye's 1.5, giving two views 3 degrees apart.
	 */
	private float leftEyeAzimuth = 0;
	private float cameraPitch = 0;
	private float rightEyeAzimuth = 1.5f;
	private float initialYawOffset = 0;
	/**
	 * Multiplier from radians to degrees (180/π), applied to the sensor angles, which arrive in
	 * radians.
	 */
	private final float radToDeg = 57.29578f;

	/**
	 * Set by updateSensorTracking(1) and consumed by the next mode-0 sensor update, which shifts
	 * yaw and roll once by the reading at that moment.
	 */
	private boolean pendingSensorSync = false;
	private Context context;
	private TextureView textureView;
	private float maxZoom = 1.5f;
	private float minZoom = 0.1f;
	private SphereRenderer renderer;
	/**
	 * Texture sampled for the sphere: either the raw videoTextureId or the id returned by a
	 * filter's applyFilter(). imageTextureId holds the logo, and filterTextureId is the logo after
	 * filtering, drawn as the overlay.
	 */
	private int mediaTextureId = -1;
	private int imageTextureId = -1;
	private int filterTextureId = -1;
	private int videoTextureId = -1;
	/**
	 * Per-eye textures used only in over-under mode, filled each new frame by copyStereoTextures.
	 */
	private int leftTextureId = -1;
	private int rightTextureId=-1;
	private float aspectRatio;
	private float fov = 100.0f;
	private float yaw;
	private float roll;
	private float sensorYaw;
	private float sensorRoll;
	private float sensorPitch;
	private EglCore eglCore;
	/**
	 * drawFrame renders only when one of these is set. hasNewFrame clears after each drawn frame,
	 * and needsRedraw clears only once no animation, resize or fling is running.
	 */
	private boolean hasNewFrame;
	private boolean needsRedraw;
	/**
	 * Scales the eye orbit radius of 500 in updateCamera, and applyZoom clamps it to [minZoom,
	 * maxZoom].
	 */
	private float cameraDistance=0.95f;
	private float[] mMVPLogoMatrix=new float[16];
	/**
	 * Overwritten with the SurfaceTexture transform whenever a video frame is latched. Otherwise
	 * it keeps the vertical flip set in onSurfaceAvailable.
	 */
	private float[] mTexMatrix = new float[16];
	private float[] mModelMatrix = new float[16];
	private float[] mViewMatrix =new float[16];
	private float[] mViewMatrix2 =new float[16];
	private float[] mProjectMatrix = new float[16];
	private float[] eyePosition = new float[3];
	private SurfaceTexture surfaceTexture;
	/**
	 * Fling state captured by startFling and consumed by updateFling. flingFinished true means no
	 * inertial motion is applied.
	 */
	private float yawAtFling;
	private float rollAtFling;
	private float flingSpeed;
	private long flingStartTime;
	private float flingDuration;
	private float flingDirX;
	private float flingDirY;
	private boolean flingFinished = true;
	public Choreographer.FrameCallback frameCallback = new VsyncCallback();
	private boolean scaling;
	private int surfaceWidth;
	private int surfaceHeight;
	private Handler renderHandler;
	private boolean isSideBySide = false;//是否是sidebyside 模式
	private  boolean isOverUnder=false;// 模式标志
	private float scaleBase = 1.0f;
	private boolean sizeChanging;
	/**
	 * Static, so every RenderThread instance shares this scratch matrix. sensorMatrix and
	 * orientationAngles are per instance.
	 */
	private static float[] rotationMatrix=new float[16];
	private float[] sensorMatrix=new float[16];
	private float[] orientationAngles=new float[3];
	private int mediaType = -1;
	private IOnPrepareMediaCallback prepareMediaCallback;
	private int projectMode = 0;
	/**
	 * Static and chosen through setOrientationMode. The values 0, 1 and 2, and any other value,
	 * each select a different axis remap in handleSensorEvent.
	 */
	private static int orientationMode;
	/**
	 * 1 for mono and 2 for stereo. It divides the surface width both for the aspect ratio and for
	 * each eye's viewport.
	 */
	private int viewCount = 1;
	private int videoWidth = 2048;
	private int videoHeight = 1024;
	private int mediaWidth;
	private int mediaHeight;
	/**
	 * Fling deceleration in pixels per second squared, scaled by screen density. At density 2 it
	 * is 2 × 160 × 386.0878 × 0.15 ≈ 18532.
	 */
	private final float flingDeceleration;
	private float yawStart, yawEnd;
	private float rollStart, rollEnd;
	private float fovStart, fovEnd;
	private float zoomStart, zoomEnd;
	/**
	 * Pixels by which drawFrame lifts the viewport (it uses half of this value). It is non-zero
	 * only in the PROJECT_SPHERE_ANGLE mode, where it is set to surfaceHeight.
	 */
	private float verticalOffsetStart, verticalOffset, verticalOffsetEnd;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleGestureDetector;
	private int gestureMode = 3;
	private Interpolator interpolator = new AccelerateDecelerateInterpolator();
	private boolean animating = false;
	private boolean animatingPitch = false;
	private long animStartTime;
	private float pitchStart,pitchEnd;
	/**
	 * When true, both gesture listeners rotate scroll and fling vectors by the device pitch so
	 * that dragging follows the rotated screen.
	 */
	private boolean sensorRotatesGestures;
	public boolean logoEnabled = true;
	/**
	 * Created with no Looper argument, so it binds to the thread that constructs this object, and
	 * toggleProjectMode delivers its listener callback there.
	 */
	private Handler mainHandler = new Handler();
	private int filterMode = 0;
	private int beautyLevel = 0;
	private String savePath;
	private String filterFolder;
	private String databasePath;
	private String imagePath;
	private int imageWidth = 1;
	private int imageHeight = 1;
	/**
	 * Set from outside, and also reset by onSurfaceAvailable. While it is true, drawFrame returns
	 * without drawing or requesting another vsync.
	 */
	private boolean textureDestroyed;
	/**
	 * Filter wrappers created lazily by applyVideoFilter, applyImageFilter and
	 * getVideoDecodeSurface2, and released by releaseTextures.
	 */
	private GPUTexture videoTexture;
	private GPUTexture imageTexture;
	private ILoadImageListener loadImageListener;
	private ISaveFileListener saveFileListener;
	private IGestureListener gestureListener ;

	/**
	 * Stores the view's context and builds the EGL wrapper and gesture detectors. No GL call is
	 * made here, because the context is created only once the surface is available.
	 */
	public RenderThread(String threadName, TextureView textureView) {
		super(threadName);
		context = textureView.getContext();
		this.textureView = textureView;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Example: at density 3, 3 × 160 × 386.0878 × 0.15 ≈ 27798 px/s², so a fling at 2780 px/s
		// stops after about 100 ms.
		flingDeceleration = metrics.density * 160f * 386.0878f * (float)0.15;
		eglCore = new EglCore();
		gestureDetector = new GestureDetector(context, gestureDetectorListener);
		scaleGestureDetector = new ScaleGestureDetector(context, scaleListener);
	}

	public void handleSensorEvent(SensorEvent event) {
		// Events that arrive before start() has created the handler, or that carry unreliable
		// accuracy, are dropped.
		if (null == renderHandler || event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) { return; }
		switch (event.sensor.getType()) {
			case Sensor.TYPE_ROTATION_VECTOR: {
				// The rotation matrix is remapped per orientationMode: 0 uses (-Y, X), 2 uses (Y,
				// -X), 1 keeps device axes, and any other value uses (-X, -Y).
				if (orientationMode == 0) {
					SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, sensorMatrix);
				} else if (orientationMode == 2) {
					SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, sensorMatrix);
				}else if (orientationMode == 1) {
					SensorManager.getRotationMatrixFromVector(sensorMatrix, event.values);
				}else{
					SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y,sensorMatrix);
				}
				// Fills orientationAngles on the sensor thread with azimuth, pitch and roll in
				// radians. The render thread reads the array only when it handles the message, so
				// it uses whatever the latest event wrote.
				SensorManager.getOrientation(sensorMatrix, orientationAngles);
				Message message = Message.obtain();
				message.what = MESSAGE_UPDATE_SENSOR;
				// arg1 0 makes updateSensorTracking copy these angles into sensorYaw, sensorPitch
				// and sensorRoll.
				message.arg1 = 0;
				renderHandler.sendMessage(message);
				break;
			}
		}
	}
	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}

	public ScaleGestureDetector getScaleGestureDetector() {
		return scaleGestureDetector;
	}
	public  void setPrepareMediaCallback(IOnPrepareMediaCallback callback) {
		prepareMediaCallback = callback;
	}
	/**
	 * Writes the static field, so it changes the remap for every instance.
	 */
	public void setOrientationMode(int orientation){
		orientationMode = orientation;
	}
	/**
	 * Only stores the size. It is read as the vertical offset of the PROJECT_SPHERE_ANGLE mode and
	 * does not touch the GL viewport.
	 */
	public void setSurfaceSize(int w, int h) {
		surfaceWidth = w;
		surfaceHeight = h;
	}
	public  void setGestureListener(IGestureListener listener) {
		gestureListener = listener;
	}
	public void setGestureMode(int mode) {
		gestureMode = mode;
	}

	public void setTextureDestroyed(boolean textureDestroyed) {
		this.textureDestroyed = textureDestroyed;
	}
	public int getMediaType() {
		return mediaType;
	}
	public void setMediaType(int type) {
		mediaType = type;
	}

	public void setSaveFileListener(ISaveFileListener saveFileListener) {
		this.saveFileListener = saveFileListener;
	}

	public void setLoadImageListener(ILoadImageListener listener) {
		loadImageListener = listener;
	}

	/**
	 * Returns false without queuing anything until start() has created renderHandler.
	 */
	public boolean sendMessage(Message msg) {
		if (null != renderHandler) {
			return renderHandler.sendMessage(msg);
		}
		return false;
	}

	public boolean sendEmptyMessage(int what) {
		if (null != renderHandler) {
			return renderHandler.sendEmptyMessage(what);
		}
		return false;
	}

	@Override
	public synchronized void start() {
		super.start();
		// Built after super.start() because getLooper() waits for the new thread's looper. From
		// here on, every handled message runs on the render thread.
		renderHandler = new Handler(getLooper()) {// 在该线程中处理更新请求 所有的更新请求由此线程处理
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_SURFACE_AVAILABLE:
					onSurfaceAvailable((SurfaceTexture) msg.obj, msg.arg1, msg.arg2);
					break;
				case MESSAGE_RENDER_FRAME:
					drawFrame();
					break;
				case MESSAGE_NEW_FRAME_AVAILABLE:
					markFrameAvailable();
					break;
				case MESSAGE_ON_DESTROY:
					onSurfaceDestroyed2();
					break;
				case MESSAGE_UPDATE_PROJECT_MODE_IMMEDIATE:
					setProjectModeImmediate(msg.arg1);//设置投影类型
					break;
				case MESSAGE_SCROLL:
					applyScroll((Offset) msg.obj);
					break;
				case MESSAGE_FLING:
					startFling((Offset) msg.obj);
					break;
				case MESSAGE_ON_SURFACE_SIZE_CHANGED:
					onSurfaceSizeChanged(msg.arg1, msg.arg2);
					break;
				case MESSAGE_ZOOM:
					applyZoom((Float) msg.obj);
					break;
				case MESSAGE_TOGGLE_PROJECT_MODE:
					toggleProjectMode();
					break;
				case MESSAGE_STEREO_MODE_CHANGE:
					setStereoMode(msg.arg1);//根据newMode 设置 sidebyside
					break;
				case MESSAGE_UPDATE_SENSOR:
					updateSensorTracking(msg.arg1);
					break;
				case MESSAGE_UPDATE_PROJECT_MODE_ANIMATED:
					animateToProjectMode(msg.arg1);
					break;
				case MESSAGE_SHOW_LOGO:
					setLogoEnabled(msg.arg1);
					break;
				// Expects the keys "filePath", "filterMode" and "beautyLevel". A missing int key
				// yields 0, which is FILTER_MODE_NONE.
				case MESSAGE_LOAD_IMAGE:
					Bundle data = msg.getData();
					String filePath = data.getString("filePath");
					int loadFilterMode = data.getInt("filterMode");
					int loadBeautyLevel = data.getInt("beautyLevel");
					loadImage2(filePath, loadFilterMode, loadBeautyLevel);
					break;
				// A non-null "filePath" makes setPaths save the current media texture to that path
				// at once.
				case MESSAGE_SETUP:
					String rawFilePath = msg.getData().getString("filePath");
					String filterFold = msg.getData().getString("filterFold");
					String dbPath = msg.getData().getString("data_base_path");
					setPaths(rawFilePath, filterFold, dbPath);
					break;
				case MESSAGE_APPLY_FILTER_MODE: {
					Bundle filterData = msg.getData();
					int newFilterMode = filterData.getInt("filterMode");
					int newBeautyLevel = filterData.getInt("beautyLevel");
					applyFilterMode(newFilterMode, newBeautyLevel);
					break;
				}
				// Re-filters only the logo overlay. MESSAGE_APPLY_FILTER_MODE also re-filters the
				// media texture.
				case MESSAGE_SET_FILTER:
					Bundle data2 = msg.getData();
					filterMode = data2.getInt("filterMode");
					beautyLevel = data2.getInt("beautyLevel");
					filterTextureId = applyImageFilter();
					break;
				case MESSAGE_UPDATE_VIDEO_TEXTURE:
					Bitmap bitmap = (Bitmap) msg.obj;
					uploadImageTexture(bitmap);
					// The bitmap is recycled right after upload, so the sender must not use it
					// again.
					bitmap.recycle();
					break;
				case MESSAGE_READY_UPDATE_IMAGE_TEXTURE:
					// Drops a pending frame flag so the next vsync redraws only if needsRedraw is
					// set.
					hasNewFrame = false;
					break;
				}
			}
		};
	}

	/**
	 * Size used for video filtering and for stereo texture allocation, and also by
	 * copyStereoTextures. If either value is 0, applyVideoFilter falls back to 2048x1024.
	 */
	public void setVideoSize(int width, int height) {
		videoWidth = width;
		videoHeight = height;
		Log.d(TAG, "setVideoSize w: " + width + " h: " + height);
	}

	private void setPaths(String rawFilePath, String filterPath, String dbPath) {
		savePath = rawFilePath;
		filterFolder = filterPath;
		databasePath = dbPath;
		// Saving reads from whatever mediaTextureId holds now, filtered or not.
		if (savePath != null) {
			saveFrameToFile(mediaTextureId);
		}
	}

	private void applyFilterMode(int mFilterMode, int mBeautyLevel) {
		filterMode = mFilterMode;
		beautyLevel = mBeautyLevel;
		// The logo is filtered first, then the media. Stereo textures are allocated afterwards
		// because their size comes from mediaWidth/mediaHeight or from the video size.
		filterTextureId = applyImageFilter();//生成滤镜纹理
		mediaTextureId = applyVideoFilter();//应用滤镜到视频纹理
		if (isOverUnder) {
			ensureStereoTextures();
		}
	}

	/**
	 * 生成水印贴图
	 */
	private void createLogoTexture(Bitmap bitmap) {
		// Throws rather than logs, unlike uploadImageTexture, so a missing GL context at logo time
		// surfaces as an exception.
		if (!eglCore.hasContext()) {
			throw new IllegalStateException("Cannot get logo texture without GL context");
		}
		imageTextureId = GlUtil.createTexture2D();
		Log.d(TAG, "generateTexture mLogoTextureId = " + imageTextureId);
		// texImage2D targets the texture currently bound to GL_TEXTURE_2D, so it relies on
		// createTexture2D leaving the new id bound.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap, GLES20.GL_UNSIGNED_BYTE, 0);
		GlUtil.checkGlError("glTexImage2D");
	}

	private void uploadImageTexture(Bitmap bitmap) {
		if (!eglCore.hasContext()) {
			Log.d(TAG, "Cannot get video decode surface without GL context");
			return;
		}
		Log.d(TAG, "getImageTexture()");
		// Deletes the previous image texture first, so repeated loads do not accumulate GL
		// textures.
		if(videoTextureId!=-1){
			GLES20.glDeleteTextures(1, new int[] {videoTextureId}, 0);
			videoTextureId = -1;
		}
		videoTextureId = GlUtil.createTexture2D();
		// Points the sphere at the raw texture and the overlay at the unfiltered logo. Any earlier
		// filter output stays unused until a filter path runs again.
		mediaTextureId = videoTextureId;
		filterTextureId = imageTextureId;

		// These dimensions later size saveFrameToFile's readback and, for photos, the stereo
		// textures.
		mediaWidth = bitmap.getWidth();
		mediaHeight = bitmap.getHeight();
		Log.d(TAG, "generateTexture mMediaTextureId = " + mediaTextureId);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap, GLES20.GL_UNSIGNED_BYTE, 0);
		GlUtil.checkGlError("glTexImage2D");
		// Marks a new frame so the next vsync draws the freshly uploaded image.
		renderHandler.sendEmptyMessage(MESSAGE_NEW_FRAME_AVAILABLE);
	}

	private void ensureStereoTextures() {
		// Photos use the last uploaded bitmap size and video uses setVideoSize's values. Each eye
		// texture is allocated at the full source size.
		int width = mediaWidth;
		int height = mediaHeight;
		if (getMediaType() == MEDIA_VIDEO) {
			width = videoWidth;
			height = videoHeight;
		}
		// Allocated once. Later changes in media size do not reallocate, and a zero size skips
		// allocation.
		if (leftTextureId == -1 && width > 0 && height > 0) {
			leftTextureId = GlUtil.createTexture2D();
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), GLES20.GL_UNSIGNED_BYTE, 0);//初始内容都是空的
		}
		if (rightTextureId == -1 && width > 0 && height > 0) {
			rightTextureId = GlUtil.createTexture2D();
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), GLES20.GL_UNSIGNED_BYTE, 0);//初始内容都是空的
		}
		// Requests a frame only when both exist, since copyStereoTextures runs only on frames
		// where hasNewFrame is set.
		if (leftTextureId != -1 && rightTextureId != -1) {
			renderHandler.sendEmptyMessage(MESSAGE_NEW_FRAME_AVAILABLE);
		}
	}

	private void releaseTextures() {
		if (videoTexture != null) {
			videoTexture.releaseGL();
			videoTexture = null;
		}
		if (imageTexture != null) {
			imageTexture.releaseGL();
			imageTexture = null;
		}
	}

	/**
	 * A null path returns null, and the caller then skips the upload.
	 */
	private Bitmap loadBitmap(String imagePath) {
		Bitmap sourceBitmap = null;
		if (imagePath != null) {
			Log.d(TAG, "--------loadImage() mFilePath=" + imagePath);
			sourceBitmap = Utils.makeBitmap(-1, Integer.MAX_VALUE, imagePath);
		}
		return sourceBitmap;
	}

	private void loadImage2(String imagePath, int mFilterMode, int mBeautyLevel) {
		// Both listener calls are made unconditionally, so a load listener must be set before
		// MESSAGE_LOAD_IMAGE is sent.
		loadImageListener.startLoadImage();
		this.imagePath = imagePath;
		filterMode = mFilterMode;
		beautyLevel = mBeautyLevel;
		Bitmap sourceBitmap = loadBitmap(imagePath);
		// If decoding fails, the previous textures stay in place and the filter branch below runs
		// on them.
		if (sourceBitmap != null) {
			uploadImageTexture(sourceBitmap);//mediaTextureId 赋值
			sourceBitmap.recycle();
		}
		// Here NONE and ORIGINAL both show the unfiltered textures, whereas applyFilterMode sends
		// NONE through applyFilterToTexture and its blur.
		if (mFilterMode == FILTER_MODE_NONE || mFilterMode == FILTER_MODE_ORIGINAL) {
			mediaTextureId = videoTextureId;
			filterTextureId = imageTextureId;
		} else {
			mediaTextureId = applyVideoFilter();//应用滤镜到视频纹理 改变mediaTextureId
			filterTextureId = applyImageFilter();
		}
		if (isOverUnder) {
			ensureStereoTextures();
		}
		loadImageListener.endLoadImage();
	}

	/**
	 * Runs the current filterMode over the logo texture at the logo's size (1x1 until loadLogo
	 * succeeds) and returns the id of the result.
	 */
	private int applyImageFilter() {
		if (imageTexture == null) {
			imageTexture = new GPUImageTexture();
		}
		imageTexture.setMediaTexture(imageTextureId);
		imageTexture.setMediaTextureSize(imageWidth, imageHeight);
		applyFilterToTexture(imageTexture);//指定滤镜类型
		return imageTexture.applyFilter();//返回新的纹理id 
	}

	/**
	 * The wrapper class is fixed when it is first created, so if the media type changes later the
	 * existing wrapper is reused with only its size and source texture updated.
	 */
	private int applyVideoFilter() {
		if (getMediaType() == MEDIA_PHOTO) {
			if (videoTexture == null) {
				videoTexture = new GPUImageTexture();
			}
			videoTexture.setMediaTextureSize(mediaWidth, mediaHeight);
		} else {
			if (videoTexture == null) {
				videoTexture = new GPUVideoTexture();
			}
			// Video falls back to 2048x1024 when either stored dimension is zero. For photos the
			// size follows the most recently uploaded image.
			if (videoWidth != 0 && videoHeight != 0) {
				videoTexture.setMediaTextureSize(videoWidth, videoHeight);
			} else {
				videoTexture.setMediaTextureSize(2048, 1024);
			}
		}
		// The source is always the raw videoTextureId, so filters never stack on a previous
		// filter's output.
		videoTexture.setMediaTexture(videoTextureId);
		applyFilterToTexture(videoTexture);
		return videoTexture.applyFilter();//返回一个新的纹理id
	}

	/**
	 * Public, but it creates GL objects, so it must run where the EGL context is current. It
	 * returns a Surface that a decoder can render frames into.
	 */
	public Surface getVideoDecodeSurface2() {
		if (!eglCore.hasContext()) {
			throw new IllegalStateException("Cannot get video decode surface without GL context");
		}
		Log.d(TAG, "getVideoDecodeSurface()");
		videoTextureId = GlUtil.createExternalTexture();
		mediaTextureId = videoTextureId;
		filterTextureId = imageTextureId;
		Log.d(TAG, "generateTexture mMediaTextureId = " + mediaTextureId);
		// The SurfaceTexture wraps the external OES texture. Each frame it receives sets
		// hasNewFrame through the listener below, and drawFrame then latches it with
		// updateTexImage.
		surfaceTexture = new SurfaceTexture(mediaTextureId);
		// Posts one frame request at once, before any decoded frame arrives.
		renderHandler.sendEmptyMessage(MESSAGE_NEW_FRAME_AVAILABLE);
		surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
			@Override
			public void onFrameAvailable(SurfaceTexture surfaceTexture) {
				renderHandler.sendEmptyMessage(MESSAGE_NEW_FRAME_AVAILABLE);
			}
		});
		// Size and source are set only when this method creates the wrapper. An existing wrapper
		// keeps its previous values until applyVideoFilter runs.
		if (videoTexture == null) {
			videoTexture = new GPUVideoTexture();
			videoTexture.setMediaTexture(mediaTextureId);
			videoTexture.setMediaTextureSize(videoWidth, videoHeight);
		}
		return new Surface(surfaceTexture);
	}

	private void onSurfaceAvailable(SurfaceTexture surface, int w, int h) {
		Log.d(TAG, "onSurfaceAvailable w: " + w + " h: " + h);
		// The EGL surface must exist before any GL call below, so this comes first.
		eglCore.createSurface(surface);
		textureDestroyed = false;
		// Starts the vsync loop. Each drawFrame re-posts the callback, so one post keeps frames
		// coming until drawFrame bails out.
		Choreographer.getInstance().postFrameCallback(frameCallback);
		GLES20.glClearColor(0.09411765f, 0.09411765f, 0.09411765f, 1);
		GLES20.glViewport(0, 0, w, h);
		GlUtil.checkGlError("glViewport");
		// Example: 1080x1920 with one view gives 0.5625, below 0.833, so computeFov returns 100 in
		// sphere mode.
		aspectRatio = w * 1.0f / viewCount / h;
		fov = computeFov(w, h);
		Matrix.perspectiveM(mProjectMatrix, 0, fov, aspectRatio, 1, 2000);
		Matrix.setIdentityM(mViewMatrix, 0);
		Matrix.setIdentityM(mViewMatrix2, 0);
		// With element 5 = -1 and translation 13 = 1, texture v maps to 1 - v, flipping images
		// vertically. Video frames later replace this with the SurfaceTexture's own matrix.
		mTexMatrix[0]=1;
		mTexMatrix[5]=-1;
		mTexMatrix[10]=1;
		mTexMatrix[13]=1;
		mTexMatrix[15]=1;
		Matrix.setIdentityM(mMVPLogoMatrix, 0);
		// The renderer takes the media type at this moment, so setMediaType must be called before
		// the surface becomes available.
		renderer = new SphereRenderer(context, getMediaType());
		loadLogo();
		// Fires after the context, renderer and logo exist, so the callback can create media
		// textures.
		if (prepareMediaCallback!=null) {
			prepareMediaCallback.onPrepareMedia();
		}
	}
	/**
	 * 加载水印贴图
	 */
	private void loadLogo() {
		// The logo drawable is looked up by resource name. Its size is stored for applyImageFilter
		// before the bitmap is recycled.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),SphericalMediaPlayer.getIdByName(context, "drawable", "vpai_logo_polar"));
		if (bitmap != null) {
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
			createLogoTexture(bitmap);
			bitmap.recycle();
		}
	}

	private void onSurfaceSizeChanged(int w, int h) {
		Log.d(TAG, "onSurfaceSizeChanged w: " + w + " h: " + h);
		GLES20.glViewport(0, 0, w, h);
		GlUtil.checkGlError("glViewport");
		aspectRatio = w * 1.0f / viewCount / h;
		fov = computeFov(w, h);
		Matrix.perspectiveM(mProjectMatrix, 0, fov, aspectRatio, 1, 2000);
		// sizeChanging keeps needsRedraw from clearing for one second, so frames keep drawing
		// while the view settles.
		needsRedraw = true;
		sizeChanging = true;
		if (projectMode == PROJECT_SPHERE_ANGLE) {
			// Uses the stored surfaceHeight rather than the new h, so setSurfaceSize must be
			// called for the offset to follow the new size.
			verticalOffset = surfaceHeight;
		}
		renderHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sizeChanging = false;
			}
		}, 1000);
	}

	private void setLogoEnabled(int enabled) {
		Log.d(TAG, "onLogoChanged enabled: " + enabled);
		// Any non-zero arg1 enables the logo. drawFrame additionally requires Utils.mLogoEnabled.
		logoEnabled = (enabled != 0);
		needsRedraw = true;
	}

	// The VSync callback, where we draw a frame.
	private class VsyncCallback implements Choreographer.FrameCallback {
		@Override
		public void doFrame(long frameTimeNanos) {
			renderHandler.sendEmptyMessage(MESSAGE_RENDER_FRAME);
		}
	}

	private synchronized void drawFrame() {
		// Returning here skips the re-post below, which ends the vsync loop until
		// onSurfaceAvailable posts again.
		if (!eglCore.hasContext() || renderer == null || textureDestroyed) {
			Log.d("Vpai_RenderThread", "onVSync() :  mRenderer == null mTextureDestroyed=" + textureDestroyed);
			return;
		}
		// Re-posted on every vsync even when nothing is drawn, so flags set later are picked up at
		// the next frame.
		Choreographer.getInstance().postFrameCallback(frameCallback);// 请求下一次 VSync 回调
		if (hasNewFrame || needsRedraw) {
			eglCore.makeCurrent();
			// Filter passes run first, then the newest decoded frame is latched and its texture
			// transform copied into mTexMatrix.
			if (surfaceTexture != null && hasNewFrame) {
				if (videoTexture != null){
					mediaTextureId = videoTexture.applyFilter();
				}
				if (imageTexture != null) {
					filterTextureId = imageTexture.applyFilter();
				}
				surfaceTexture.updateTexImage();//用来将被用作GL_TEXTURE_EXTERNAL_OES纹理的内容更新为最近的帧 
				surfaceTexture.getTransformMatrix(mTexMatrix);// 纹理坐标的变换矩阵
			}
			// Order matters: the animation and fling write yaw, roll, fov and distance, and
			// updateCamera turns them into the matrices used below.
			updateAnimation();
			updateFling();
			updateCamera();
			copyStereoTextures();
			GLES20.glClearColor(0.09411765f, 0.09411765f, 0.09411765f, 1);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			// Example: a 1920-wide view in stereo gives viewWidth 960, with the right eye drawn at
			// x = 960. Each viewport is lifted by half of verticalOffset.
			int viewWidth = (int) (textureView.getWidth() * 1.0f / viewCount);
			int h = textureView.getHeight();
			// render each view

			for (int i = 0; i < viewCount; ++i) {//按顺序从左到右，设置视口的尺寸，大小.
				GLES20.glViewport(viewWidth * i, (int) (verticalOffset * 0.5), viewWidth, h);
				// The scissor keeps the clear-free per-eye draw from spilling into the other eye's
				// half.
				GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
				GLES20.glScissor(viewWidth * i, (int) (verticalOffset * 0.5), viewWidth, h);
				// Over-under draws the pre-split eye textures. Side-by-side and mono sample the
				// same media texture and differ only in view matrix.
				if (isOverUnder) {
					if (i == 1) {
						renderer.draw(rightTextureId, mTexMatrix, mModelMatrix, mViewMatrix2, mProjectMatrix);
					} else {
						renderer.draw(leftTextureId, mTexMatrix, mModelMatrix, mViewMatrix, mProjectMatrix);
					}
				} else {
					if (i == 1) { // right eye
						renderer.draw(mediaTextureId, mTexMatrix, mModelMatrix, mViewMatrix2, mProjectMatrix);
					} else { // left or mono
						renderer.draw(mediaTextureId, mTexMatrix, mModelMatrix, mViewMatrix, mProjectMatrix);
					}
				}
				
				renderer.drawOverlay(Utils.mLogoEnabled && logoEnabled, filterTextureId, mMVPLogoMatrix);
				GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
			}
			eglCore.swapBuffers();
			if (hasNewFrame) {
				hasNewFrame = false;
			}
			// Clears only when no animation, resize or fling is running, so those keep drawing
			// continuously.
			if (needsRedraw && !animating && !sizeChanging && flingFinished) {
				needsRedraw = false;
			}
		}
	}

	private void copyStereoTextures() {
		// Runs only in over-under mode, and only on frames with a new image.
		if (!isOverUnder || !hasNewFrame) { return; }
		int w = mediaWidth;
		int h = mediaHeight;
		if (getMediaType() == MEDIA_VIDEO) {
			w = videoWidth;
			h = videoHeight;
		}
		int[] fbo = new int[1];
		GLES20.glGenFramebuffers(1, fbo, 0);
		int framebuffer = fbo[0];
		// A direct buffer is zero-filled. Example: 2048x1024 gives 1024 × 1024 × 4 = 4,194,304
		// zero bytes for one half-width strip.
		ByteBuffer bb = ByteBuffer.allocateDirect(w / 2 * h * 4);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
		// Attaches the media texture to a temporary framebuffer so glCopyTexSubImage2D can read
		// from it.
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mediaTextureId, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rightTextureId);
		// The right-eye texture receives the source region starting at x = w/2 at its origin, and
		// its right half is then overwritten with zeros.
		GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, w / 2, 0, w, h);
		GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, w / 2, 0, w / 2, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, leftTextureId);
		// The left-eye texture receives the source from x = 0, and its right half is zeroed the
		// same way, leaving only the left half of the image.
		GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);
		GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, w / 2, 0, w / 2, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		// The framebuffer is created and deleted on every new frame.
		GLES20.glDeleteFramebuffers(1, fbo, 0);
	}

	private void saveBitmap(Bitmap bitmap) {
		// The listener is called unconditionally, so it must be set before a save path is sent.
		saveFileListener.startSave();
		File f;
		f = new File(savePath);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			// JPEG at quality 80. A write failure is only logged, and the database update and
			// tagging below still run.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);// 照片压缩质量 最大：100
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "savebitmap: " + e.getMessage());
		} finally {
			closeQuietly(out);
		}
		updateFilterDatabase();
		Log.e("file", "" + f);
		JpegInsertTag jpegInsertTag = new JpegInsertTag();
		// Adds a panorama tag to the written file using the saved bitmap's dimensions.
		jpegInsertTag.addPanoTag(savePath, bitmap.getWidth(), bitmap.getHeight());
		saveFileListener.endSave(bitmap.getWidth(), bitmap.getHeight());
	}

	private void updateFilterDatabase() {
		// The record key is the playable path plus ".original", the same name backupOriginalFile
		// uses for the backup copy.
		String filterPath = toPlayablePath(savePath) + ".original";
		FilterData data = FilterData.getInstance(context, databasePath);
		List<Integer> types = data.query(filterPath);
		// An existing row is deleted only if its first stored type is not -1.
		if (types.size() > 0 && types.get(0) != -1) {
			data.delete(filterPath);
		}
		// The beauty level is stored only for BEAUTY and ORIGINAL. Every other mode stores -1.
		if (filterMode == FILTER_MODE_BEAUTY || filterMode == FILTER_MODE_ORIGINAL) {
			data.insert(filterPath, filterMode, beautyLevel);
		} else {
			data.insert(filterPath, filterMode, -1);
		}
	}

	@NonNull
	private String toPlayablePath(String mSaveFile) {
		// When "_V3D" appears, the last 8 characters are replaced with an extension. Example:
		// "a_V3D.jpg" becomes "a.jpg", and the video form "a_V3D.mp4" becomes "a.mp4".
		if (mSaveFile.contains("_V3D")) {
			if (getMediaType() == MEDIA_PHOTO) {
				mSaveFile = mSaveFile.substring(0, mSaveFile.length() - 8) + ".jpg";
			} else {
				mSaveFile = mSaveFile.substring(0, mSaveFile.length() - 8) + ".mp4";
			}
		}
		return mSaveFile;
	}

	/**
	 * Reads the texture back through a temporary framebuffer, backs up the existing file, then
	 * overwrites savePath with the frame as a JPEG.
	 */
	private void saveFrameToFile(int textureId) {
		int[] fbo = new int[1];
		GLES20.glGenFramebuffers(1, fbo, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
		// glReadPixels 只能从 framebuffer 中读取图象数据。
		// 因此我们前面才做了以上准备拿到这个纹理上的 frameBuffer的。
		ByteBuffer buffer = ByteBuffer.allocateDirect(mediaWidth * mediaHeight * 4);
		buffer.order(ByteOrder.nativeOrder());
		// Reads mediaWidth × mediaHeight pixels. Example: 4096x2048 needs 33,554,432 bytes, and
		// sizes stay at 0 until an image has been uploaded.
		GLES20.glReadPixels(0, 0, mediaWidth, mediaHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
		Bitmap bitmap = Bitmap.createBitmap(mediaWidth, mediaHeight, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(buffer);
		// The backup must be taken before saveBitmap overwrites savePath.
		backupOriginalFile();
		saveBitmap(bitmap);
		bitmap.recycle();
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glDeleteFramebuffers(1, fbo, 0);
	}

	private void backupOriginalFile() {
		File originalFile = new File(toPlayablePath(savePath) + ".original");
		File targetFile = new File(savePath);
		// An existing backup is kept, so repeated saves preserve the first version of the file.
		if (originalFile.exists()) { return; }
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(targetFile);
			// If savePath does not exist, FileNotFoundException is caught above this stream and no
			// backup is written.
			out = new FileOutputStream(originalFile);
			int bytetoread = 0;
			byte[] buf = new byte[1024];
			while ((bytetoread = in.read(buf)) != -1) {
				out.write(buf, 0, bytetoread);
				out.flush();
			}
			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}

	}

	/**
	 * Ignores null and logs close failures, so it is safe to call after a stream was already
	 * closed in a try block.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) { return; }
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void applyFilterToTexture(GPUTexture texture) {
		switch (filterMode) {
			case FILTER_MODE_BEAUTY:
				float beautyLevelFactor = 0.6f;
				float bilateralLevel = 0;
				// Levels 0 through 4 give 4.4, 3.8, 3.2, 2.6 and 2.0, so higher levels pass a
				// smaller value. Any other level leaves 0.
				switch (beautyLevel) {
					case 0:
						bilateralLevel = 5.0f - 1 * beautyLevelFactor;
						break;
					case 1:
						bilateralLevel = 5.0f - 2 * beautyLevelFactor;
						break;
					case 2:
						bilateralLevel = 5.0f - 3 * beautyLevelFactor;
						break;
					case 3:
						bilateralLevel = 5.0f - 4 * beautyLevelFactor;
						break;
					case 4:
						bilateralLevel = 5.0f - 5 * beautyLevelFactor;
						break;
				}
				Log.d(TAG, "setImageFilter: " + bilateralLevel);
				texture.setFilter(new GPUImageBilateralBlurFilter(bilateralLevel));
				break;
			case FILTER_MODE_NONE:
				// NONE installs a heavy blur with a value of 30. ORIGINAL and unknown modes fall
				// through without calling setFilter at all.
				texture.setFilter(new GPUImageBilateralBlurFilter(30f));
				break;
			case FILTER_MODE_SKETCH://素描
				texture.setFilter(new GPUImageSketchFilter());
				break;
			case FILTER_MODE_INKWELL:
				texture.setFilter(new GPUImageIFInkwellFilter(context));
				break;
			case FILTER_MODE_HEFE:
				texture.setFilter(new GPUImageIFHefeFilter(context));
				break;
			case FILTER_MODE_HUDSON:
				texture.setFilter(new GPUImageIFHudsonFilter(context));
				break;
			case FILTER_MODE_RISE:
				texture.setFilter(new GPUImageIFRiseFilter(context));
				break;
			case FILTER_MODE_SIERRA:
				texture.setFilter(new GPUImageIFSierraFilter(context));
				break;
			case FILTER_MODE_SUTRO:
				texture.setFilter(new GPUImageIFSutroFilter(context));
				break;
			case FILTER_MODE_WALDEN:
				texture.setFilter(new GPUImageIFWaldenFilter(context));
				break;
			case FILTER_MODE_XPROII:
				texture.setFilter(new GPUImageIFXproIIFilter(context));
				break;
			default:
		}
	}

	private void updateCamera() {
		// Pitch is clamped to ±85 degrees so the look-at vector never lines up with the up vector
		// (0, 1, 0).
		cameraPitch = Math.max(-85, Math.min(85f, cameraPitch));// 俯仰角限制在 ±85 度
		float prad = (float) Math.toRadians(90 - cameraPitch);
		float rad = (float) Math.toRadians(leftEyeAzimuth);
		// Eye on a sphere of radius 500 × cameraDistance around the origin. Example: pitch 0,
		// azimuth 0 and distance 0.95 give (475, 0, 0).
		eyePosition[0] = (float) (500 * cameraDistance * Math.sin(prad) * Math.cos(rad));
		eyePosition[1] = (float) (500 * cameraDistance * Math.cos(prad));
		eyePosition[2] = (float) (500 * cameraDistance * Math.sin(prad) * Math.sin(rad));
		Matrix.setLookAtM(mViewMatrix, 0, eyePosition[0], eyePosition[1], eyePosition[2], 0, 0, 0, 0, 1, 0);
		// The second view matrix is rebuilt only in stereo. Mono leaves mViewMatrix2 at its last
		// value.
		if (isSideBySide || isOverUnder) {
			rad = (float) Math.toRadians(rightEyeAzimuth);
			eyePosition[0] = (float) (500 * cameraDistance * Math.sin(prad) * Math.cos(rad));
			eyePosition[1] = (float) (500 * cameraDistance * Math.cos(prad));
			eyePosition[2] = (float) (500 * cameraDistance * Math.sin(prad) * Math.sin(rad));
			Matrix.setLookAtM(mViewMatrix2, 0, eyePosition[0], eyePosition[1], eyePosition[2], 0, 0, 0, 0, 1, 0);//目的就是用来生产观察矩阵
		}
		Matrix.setIdentityM(mModelMatrix, 0);
		// rotateM post-multiplies, so vertices are rotated by yaw about Y first, then by roll
		// about -Z, then by pitch about X. Gesture angles and sensor angles are summed per axis.
		Matrix.rotateM(mModelMatrix, 0, 180 + sensorPitch * radToDeg, 1, 0, 0);// 注意旋转矩阵的顺序
		Matrix.rotateM(mModelMatrix, 0, 180 + roll + sensorRoll * radToDeg, 0, 0, -1);
		Matrix.rotateM(mModelMatrix, 0, 180 + yaw + sensorYaw * radToDeg, 0, 1, 0);
		// Rebuilt every frame so animated fov changes take effect.
		Matrix.perspectiveM(mProjectMatrix, 0, fov, aspectRatio, 1, 2000);
	}

	private void updateAnimation() {
		if (!animating) { return; }
		// Progress runs over 800 ms. Example: at 400 ms, t = 0.5, which the accelerate-decelerate
		// curve keeps at 0.5, so fov sits halfway between start and end.
		long elapsedMillis = (int) (AnimationUtils.currentAnimationTimeMillis() - animStartTime);
		int totalMillis = 800;
		float t = elapsedMillis / (float) totalMillis;// 开始到现在时间的进度
		t = interpolator.getInterpolation(t);
		fov = fovStart + (fovEnd - fovStart) * t;
		cameraDistance = zoomStart + (zoomEnd - zoomStart) * t;
		// The sensor terms are added back here because animateToProjectMode removed them from the
		// start values.
		yaw = (yawStart + (yawEnd - yawStart) * t) + sensorYaw * radToDeg;
		roll = (rollStart + (rollEnd - rollStart) * t) - sensorRoll * radToDeg;
		verticalOffset = verticalOffsetStart + (verticalOffsetEnd - verticalOffsetStart) * t;
		// Only the free-look transition in updateSensorTracking sets this, easing sensorPitch back
		// toward 0.
		if(animatingPitch){
			sensorPitch = pitchStart+(pitchEnd-pitchStart)*t;
		}
		if (elapsedMillis >= totalMillis) {
			animating = false;
			animatingPitch = false;
		}
	}

	private void updateFling() {
		if (flingFinished) { return; }
		float flingTime = AnimationUtils.currentAnimationTimeMillis() - flingStartTime;
		float timeInSeconds = flingTime / 1000;//时间
		// Distance = v·t − a·t²/2. With duration v/a, the motion stops at its peak. Example: v =
		// 2000 and a ≈ 9266 give about 216 ms and 216 px, which turns into 32 degrees.
		float distance = flingSpeed * timeInSeconds - timeInSeconds * (flingDeceleration * timeInSeconds) / 2;
		yaw = yawAtFling + flingDirX * distance * (float)0.15;
		roll = rollAtFling + flingDirY * distance * (float)0.15;
		if (flingTime >= flingDuration) {
			flingFinished = true;
		}
	}

	private void markFrameAvailable() {
		hasNewFrame = true;
	}

	/**
	 * Deletes the GL textures while the context still exists, then releases EGL and the renderer.
	 * A null renderer then makes drawFrame stop the vsync loop.
	 */
	private synchronized void onSurfaceDestroyed2() {
		Log.d(TAG, "onSurfaceDestroyed()");
		if (videoTextureId != -1) {
			GLES20.glDeleteTextures(1, new int[] {videoTextureId}, 0);
			videoTextureId = -1;
		}
		if (imageTextureId != -1) {
			GLES20.glDeleteTextures(1, new int[] {imageTextureId}, 0);
			imageTextureId = -1;
		}
		if (leftTextureId != -1) {
			GLES20.glDeleteTextures(1, new int[] {leftTextureId}, 0);
			leftTextureId = -1;
		}
		if (rightTextureId != -1) {
			GLES20.glDeleteTextures(1, new int[] {rightTextureId}, 0);
			rightTextureId = -1;
		}
		if (surfaceTexture != null) {
			surfaceTexture.release();
			surfaceTexture = null;
			hasNewFrame = false;
		}
		releaseTextures();
		needsRedraw = false;
		eglCore.release();
		if (renderer != null) {
			renderer.release();
		}
		renderer = null;
	}
	private void applyScroll(Offset offset) {
		// 0.15 degrees per pixel: a 100-pixel horizontal drag turns the view 15 degrees. Any fling
		// in progress is cancelled.
		yaw += offset.deltaX * (float)0.15;
		roll += offset.deltaY * (float)0.15;
		needsRedraw = true;
		flingFinished = true;
	}
	private void startFling(Offset offset) {
		float dx = offset.deltaX;
		float dy = offset.deltaY;
		// Velocities come from GestureDetector in pixels per second. A zero velocity gives a 0 ms
		// duration, so the fling ends on the first frame.
		float distance = (float) Math.hypot(dx, dy);
		flingSpeed = distance;// 初速度大小
		flingDuration = (1000 * (distance / flingDeceleration));
		flingStartTime = AnimationUtils.currentAnimationTimeMillis();
		yawAtFling = yaw;
		rollAtFling = roll;
		flingDirX = distance == 0 ? 1 : dx / distance;
		flingDirY = distance == 0 ? 1 : dy / distance;
		needsRedraw = true;
		flingFinished = false;
	}
	private void applyZoom(Float zoom) {
		// The pinch factor divides the distance once, and twice in sphere mode. Example: 0.95 with
		// factor 1.1 in sphere mode gives about 0.785, which is then clamped to [0.1, 1.5].
		cameraDistance *= 1.0f / zoom;
		if(projectMode==PROJECT_SPHERE){
			cameraDistance *= 1.0f / zoom;
		}
		cameraDistance = Math.min(cameraDistance, maxZoom);
		cameraDistance = Math.max(cameraDistance, minZoom);
		needsRedraw = true;
		flingFinished = true;
	}
	private void setStereoMode(int newMode) {
		if (newMode == STEREO_SIDE_SIDE) {
			isSideBySide = true;
			isOverUnder = false;
			viewCount = 2;
			leftEyeAzimuth = -1.5f;
		} else if (newMode == STEREO_OVER_BEHIND) {
			isSideBySide = false;
			isOverUnder = true;
			viewCount = 2;
			leftEyeAzimuth = -1.5f;
			// Over-under also needs the split eye textures, allocated here if they are missing.
			ensureStereoTextures();
		} else {
			isSideBySide = false;
			isOverUnder = false;
			viewCount = 1;
			leftEyeAzimuth = 0f;
		}
		// Example: a 1920x1080 view in stereo gives 960/1080 ≈ 0.889. updateCamera applies it to
		// the projection on the next frame.
		aspectRatio = textureView.getWidth() * 1.0f / viewCount / textureView.getHeight();
		needsRedraw = true;
	}

	private void toggleProjectMode() {
		// Cycles 0 → 1 → 2 → 0. In over-under mode animateToProjectMode resets projectMode to
		// sphere, so toggling never leaves it.
		projectMode += 1;
		projectMode %= 3;
		if (isOverUnder) {
			animateToProjectMode(PROJECT_SPHERE);
		} else {
			animateToProjectMode(projectMode);
		}

		// The runnable reads projectMode when it runs on the main handler's thread, not when it
		// was posted.
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				// 回调在主线程中执行
				public void run() {
					if (gestureListener != null) {
						gestureListener.onProjectModeChange(projectMode);
					}
				}
			});
		}
	}

	private void animateToProjectMode(int newMode) {
		// projectMode is set first because computeFov reads it to pick the target field of view.
		projectMode = newMode;
		fovEnd = computeFov(textureView.getWidth(), textureView.getHeight());
		if (projectMode == PROJECT_SPHERE) {
			zoomEnd = 0.95f;
			yawEnd = 0;
			rollEnd = 0;
			maxZoom = 1.5f;
			minZoom = 0.1f;
			verticalOffsetEnd = 0;
		} else if (newMode == PROJECT_LITTLE_PLANET) {
			zoomEnd = 1;
			yawEnd = 0;
			rollEnd = 85;
			maxZoom = 1;
			minZoom = 0.1f;
			verticalOffsetEnd = 0;
		} else {
			zoomEnd = 2;
			yawEnd = 0;
			rollEnd = 0;
			maxZoom = 3;
			minZoom = 1.75f;
			verticalOffsetEnd = surfaceHeight;
		}
		// Wrapping into (-360, 360) before capturing the start values keeps the animation from
		// spinning through extra turns.
		yaw = yaw % 360.0f;// 角度对 360 取模
		roll = roll % 360;
		animating = true;
		fovStart = fov;
		zoomStart = cameraDistance;
		// Start angles have the current sensor contribution removed, and updateAnimation adds it
		// back each frame.
		yawStart = yaw - sensorYaw * radToDeg;
		rollStart = roll + sensorRoll * radToDeg;
		verticalOffsetStart = verticalOffset;
		animStartTime = AnimationUtils.currentAnimationTimeMillis();
		needsRedraw = true;
		flingFinished = true;
	}

	/**
	 * Applies the same per-mode targets as animateToProjectMode, without animation.
	 */
	private void setProjectModeImmediate(int newMode) {
		projectMode = newMode;
		fov = computeFov(textureView.getWidth(), textureView.getHeight());
		if (projectMode == PROJECT_SPHERE) {
			cameraDistance = 0.95f;
			yaw = 0;
			roll = 0;
			maxZoom = 1.5f;
			minZoom = 0.1f;
			verticalOffset = 0;
		} else if (newMode == PROJECT_LITTLE_PLANET) {
			cameraDistance = 1;
			yaw = 0;
			roll = 85;
			maxZoom = 1;
			minZoom = 0.1f;
			verticalOffset = 0;
		} else {
			cameraDistance = 2;
			yaw = 0;
			roll = 0;
			maxZoom = 3;
			minZoom = 1.75f;
			verticalOffset = surfaceHeight;
		}
	}

	/**
	 * Thresholds of 1.2 and 0.833 split landscape, near-square and portrait. Example: 1080x1920
	 * (0.5625) gives 100 for sphere, 145 for little planet and 90 for the angled mode.
	 */
	private float computeFov(int w, int h) {
		float aspectRatio = w * 1.0f / h;
		if (projectMode == PROJECT_SPHERE) {
			if (aspectRatio > 1.2f) {
				return 70;
			} else if (aspectRatio < .833f) {
				return 100;
			} else { return 85; }
		} else if (projectMode == PROJECT_LITTLE_PLANET) {
			if (aspectRatio > 1.2f) {
				return 120;
			} else if (aspectRatio < .833f) {
				return 145;
			} else { return 130; }
		} else {
			if (aspectRatio > 1.2f) {
				return 60;
			} else if (aspectRatio < .833f) {
				return 90;
			} else { return 70; }
		}
	}

	private void updateSensorTracking(int mode) {
		// Mode 1 turns sensor tracking on, mode 0 applies the latest reading, and any other value
		// leaves sensor control.
		if (mode == 1) {
			pendingSensorSync = true;
		    sensorRotatesGestures = true;
		} else if (mode == 0) {
			sensorYaw = orientationAngles[0];
			sensorRoll = orientationAngles[2];
			sensorPitch = orientationAngles[1];
			if (pendingSensorSync) {
				pendingSensorSync = false;
				roll -= sensorRoll * radToDeg;// 修改 roll 和 yaw 抵消 sensor 变化的效果, 避免画面跳变
				yaw +=  sensorYaw * radToDeg;
			}
		} else { // free look
			// Folds the current sensor yaw and roll into the gesture angles, zeroes the sensor
			// terms, then starts an 800 ms animation in which only pitch changes, from its sensor
			// value to 0.
			roll += sensorRoll * radToDeg;
			yaw -= sensorYaw * radToDeg;
			sensorRoll = 0;
			sensorYaw = 0;
			fovStart=fovEnd=fov;
			zoomStart=zoomEnd=cameraDistance;
			yawStart=yawEnd=yaw;
			rollStart=rollEnd=roll;
			verticalOffsetStart=verticalOffsetEnd=verticalOffset;
			pitchEnd = 0;
			pitchStart = sensorPitch;
			animating = true;
			animatingPitch = true;
			animStartTime=AnimationUtils.currentAnimationTimeMillis();
			sensorRotatesGestures = false;
		}
		needsRedraw = true;
	}

	/**
	 * Runs on the thread that feeds touch events to the detectors and communicates with the render
	 * thread only through messages, apart from the flingFinished write in onDown.
	 */
	final private GestureDetector.SimpleOnGestureListener gestureDetectorListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
			if (renderHandler != null && gestureMode != GESTURE_STABILIZED) {
				Message message = Message.obtain();
				message.what = MESSAGE_FLING;
				if (sensorRotatesGestures) {// 手势是否随着手机转动
					// Rotates (v, v1) by the device pitch θ: x' = v·cosθ + v1·sinθ and y' =
					// v1·cosθ − v·sinθ. Example: at θ = 90°, x' = v1 and y' = −v.
					double roll = Math.sin(orientationAngles[1]);// pitch[1]
					double yaw = Math.cos(orientationAngles[1]);
					float newx = (float) (v * yaw + v1 * roll);
					float newy = (float) (yaw * v1 - roll * v);
					v = newx;
					v1 = newy;
				}
				// Velocities are negated because scroll distances run opposite to finger motion,
				// so the fling continues the way scrolling moved.
				message.obj = new Offset(-v, -v1);
				renderHandler.sendMessage(message);
				return true;
			} else { return false; }
		}

		@Override
		public boolean onDown(MotionEvent motionEvent) {
			// Returning true keeps the detector tracking the gesture so that scroll, fling and tap
			// callbacks follow.
			flingFinished = true;// 手指落下时停止惯性滚动
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {// v：上一个点的x值-当前点的x值
			if (renderHandler != null && gestureMode != GESTURE_STABILIZED) {
				Message message = Message.obtain();
				message.what = MESSAGE_SCROLL;
				if (sensorRotatesGestures) {
					double roll = Math.sin(orientationAngles[1]);
					double yaw = Math.cos(orientationAngles[1]);
					float newx = (float) (v * yaw + v1 * roll);// 按手机转角旋转滑动向量
					float newy = (float) (yaw * v1 - roll * v);
					v = newx;
					v1 = newy;
				}
				message.obj = new Offset(v, v1);
				renderHandler.sendMessage(message);
				return true;
			} else { return false; }
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (gestureListener != null) {
				gestureListener.onClick(e);
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// A double tap requests the next projection mode on the render thread.
			if (renderHandler == null) { return false; } else {
				Message message = Message.obtain();
				message.what = MESSAGE_TOGGLE_PROJECT_MODE;
				renderHandler.sendMessage(message);
				return true;
			}

		}

		@Override
		public void onLongPress(MotionEvent e) {}
	};

	/**
	 * Carries scroll distances or fling velocities from the gesture thread to the render thread.
	 */
	private class Offset {
		float deltaX;
		float deltaY;

		Offset(float x, float y) {
			deltaX = x;
			deltaY = y;
		}
	}

	final private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {// 双指放大缩小手势
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			scaling = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			scaling = false;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (renderHandler == null || gestureMode==GESTURE_STABILIZED) { return false; } else {
				// The factor is rounded to two decimals. Example: 1.0347 × 1.0 becomes 1.03, which
				// applyZoom then divides into the distance.
				float rate = (float)(Math.round(detector.getScaleFactor()*scaleBase*100)/100.0);
				Message message = Message.obtain();
				message.what = MESSAGE_ZOOM;
				message.obj = rate;
				renderHandler.sendMessage(message);
				return true;
			}
		}
	};
}

/*
 * Routes gallery files to sharing destinations: the Facebook share dialog, the app's own send and
 * edit screens, and other apps through the system chooser. Most list-based methods first classify
 * the list with getMediaListType and turn each FileInfo into a Uri, taken from its url or from its
 * full path. They then pick a target screen and attach extras according to that classification.
 * The Facebook paths check that the Facebook app is installed and register the caller's
 * FacebookCallback on the caller's CallbackManager, so results arrive wherever that manager is
 * wired in. The only shared state is the lazily created singleton.
 */
package com.privaria.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer.Result;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.pelvevan.vpai.R;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.VPaiApplication;
import com.privaria.cloud.CloudConfig;
import com.privaria.common.util.FileMediaType;
import com.privaria.gallery.EditVideoActivity;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.SendActivity;
import com.privaria.gallery.SendPhotoActivity;
import com.privaria.gallery.SendVideoActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialShareUtil {
	/**
	 * Log tag used by every Log call in this class.
	 */
	private static final String TAG = "VPAI_SocialShareUtil";
    /**
     * Created by the first instance() call and returned by every later call; the class holds no
     * other instance state.
     */
    private static SocialShareUtil mInstance = null;
    public static final String SHARE_TYPE="share_type";
    /**
     * Destination codes stored under SHARE_TYPE for the receiving screen; within this class only
     * SHARE_2_VPAICLOUD and SHARE_2_WEIXIN are written, by share2VPaiCloud's video branch.
     */
    public static final int SHARE_2_UNKNOWN = 0;
    public static final int SHARE_2_FACEBOOK = 1;
    public static final int SHARE_2_YOUTUBE = 2;
    public static final int SHARE_2_VPAICLOUD = 3;
    public static final int SHARE_2_OTHERS = 4;
    public static final int SHARE_2_WEIXIN = 5;

    /**
     * Negative codes handed to OnFacebookUploadCallback.onFailure; uploadPhoto2Facebook reports a
     * missing app as the literal -1 (equal to SHARE_ERROR_NOAPP), a dialog error as
     * SHARE_ERROR_NETWORK and unreadable or unencodable content as SHARE_ERROR_CONTENT.
     */
    public static final int SHARE_ERROR_NOAPP = -1;
    public static final int SHARE_ERROR_NOLOGIN = -2;
    public static final int SHARE_ERROR_NOPERMISSION = -3;
    public static final int SHARE_ERROR_NETWORK = -4;
    public static final int SHARE_ERROR_CONTENT = -5;

    private SocialShareUtil(){
    }

    public static SocialShareUtil instance(){
        if (mInstance==null){
            mInstance = new SocialShareUtil();
        }
        return mInstance;
    }

    /**
     * True only when the share dialog can show both video and photo content, so one false type
     * makes the whole answer false.
     */
    public boolean canFacebookShowDialog(){
        return ShareDialog.canShow(ShareVideoContent.class) && ShareDialog.canShow(SharePhotoContent.class);
    }

    /**
     * Detects the Facebook app by asking PackageManager for package info of com.facebook.katana; a
     * NameNotFoundException means the package is absent and yields false.
     */
    private static boolean isFacebookInstalled(Activity activity){
        boolean installed = false;
        PackageManager packageManager = activity.getPackageManager();
        try {
            packageManager.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Starts a Facebook login that asks for the publish_video permission; the outcome comes back
     * through the Facebook SDK login flow, not through a return value.
     */
    public static void requestFacebookPublishPermission(Activity activity){
        LoginManager.getInstance().logInWithPublishPermissions(
                activity,
                Arrays.asList("publish_video"));
    }

    /**
     * Hands the photo share to SendPhotoActivity with the share_facebook_key flag instead of
     * opening a Facebook dialog directly; files must be non-empty because the first Uri and first
     * FileInfo are read unconditionally.
     */
    public void sharePhoto2Facebook(final Activity activity, List<FileInfo> files){
        int fileType = getMediaListType(files);
        List<Uri> uris = new ArrayList<Uri>();
        for (FileInfo file : files) {
       		android.util.Log.v(TAG, "sharePhoto2Facebook " + file.name + ", url " + file.url);
        	uris.add(file.url!=null ? Uri.parse(file.url) : Uri.fromFile( new File(file.getFullPath()) ));
        }

        Intent intent = new Intent();
        intent.setClass(activity, SendPhotoActivity.class);
        intent.setType(FileMediaType.getOpenMIMEType(1));
        intent.putExtra("share_facebook_key", true);

        intent.setAction(Intent.ACTION_SEND);
        // Only the first item is forwarded, even when the list holds several photos.
        intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        intent.putExtra("FileInfo",files.get(0));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the native Facebook dialog for one to six photos; a null activity, a null or empty
     * list or more than six Uris returns silently, e.g. seven Uris produce no dialog and no toast.
     */
    public void shareMultiplyPhoto2Facebook(final Activity activity, List<Uri> uris, CallbackManager callbackManager,
            FacebookCallback<Result> callback, MyFacebookShareCallback myCallback){
        if (activity==null || uris==null || uris.size()==0 || uris.size()>6) {
            return;
        }

        if (!isFacebookInstalled(activity)){
            VPaiApplication.showToast(R.string.not_install_facebook);
            return;
        }

        List<SharePhoto> photos=new ArrayList<SharePhoto>();
        for (Uri uri : uris) {
            // Each photo is referenced by its Uri through setImageUrl, so no bitmap is loaded
            // here.
            photos.add(new SharePhoto.Builder().setImageUrl(uri).build());
        }
        SharePhotoContent sharePhotoContent=new SharePhotoContent.Builder().addPhotos(photos).build();
        ShareDialog shareDialog=new ShareDialog(activity);
        // Registering on the caller's CallbackManager means the success, cancel and error events
        // reach the supplied callback only when that manager receives the activity result.
        shareDialog.registerCallback(callbackManager, callback);
        Log.d(TAG, "shareDialog.canShow(SharePhotoContent)="+shareDialog.canShow(sharePhotoContent));
        // NATIVE mode needs the Facebook app, so if it cannot show, the user gets the
        // not-installed toast posted to the UI thread rather than a web fallback.
        if(shareDialog.canShow(sharePhotoContent, ShareDialog.Mode.NATIVE)){
            shareDialog.show(sharePhotoContent, ShareDialog.Mode.NATIVE);
        }else {
        	activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
		            VPaiApplication.showToast(R.string.not_install_facebook);
				}
			});
        }
    }

    public void shareVideo2Facebook(final Activity activity, String path, CallbackManager callbackManager,
            FacebookCallback<Result> callback, MyFacebookShareCallback myCallback){
        Uri videoFileUri = Uri.fromFile(new File(path));
        shareVideo2Facebook(activity, videoFileUri, callbackManager, callback, myCallback);
    }
    
    /**
     * Shares one local video through the native Facebook dialog, with the same installed check,
     * callback registration and toast fallback as the photo path.
     */
    public void shareVideo2Facebook(final Activity activity, Uri videoFileUri, CallbackManager callbackManager,
                                    FacebookCallback<Result> callback, MyFacebookShareCallback myCallback){
        if (!isFacebookInstalled(activity)){
            VPaiApplication.showToast(R.string.not_install_facebook);
            return;
        }

        // setLocalUrl marks the video as a local file to be uploaded by the Facebook app, not a
        // remote link.
        ShareVideo shareVideo = new ShareVideo.Builder()
                .setLocalUrl(videoFileUri)
                .build();
        ShareVideoContent content = new ShareVideoContent.Builder()
                .setVideo(shareVideo).build();

        ShareDialog shareDialog=new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, callback);
        Log.d(TAG, "shareDialog.canShow(content)="+shareDialog.canShow(content));
        if(shareDialog.canShow(content, ShareDialog.Mode.NATIVE)){
            shareDialog.show(content, ShareDialog.Mode.NATIVE);
        }else {
        	activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
		            VPaiApplication.showToast(R.string.not_install_facebook);
				}
			});
        }
    }

    // 0: mixed or empty, 1: photos only, 2: videos only
    public static int getMediaListType(List<FileInfo> files){
        if (files==null || files.size()==0){
            return 0;
        }
        // Counts only fileType 1 and 2; any other value is ignored, so [photo, other] still yields
        // 1, while [other] alone yields 0.
        int photoCount=0, videoCount=0;
        for (FileInfo file : files) {
            if (file.fileType == 1){
                photoCount++;
            } else if (file.fileType == 2){
                videoCount++;
            }
        }

        // A mix of both kinds falls through to 0, e.g. two photos and one video returns 0.
        if (photoCount==0 && videoCount>=1){
            return 2;
        } else if (videoCount==0 && photoCount>=1){
            return 1;
        } else {
            return 0;
        }
    }

    public void share2Facebook(final Activity activity, final List<FileInfo> files, CallbackManager callbackManager,
            FacebookCallback<Result> callback, MyFacebookShareCallback myCallback) {
        if (files==null || files.size()==0)
            return;

        int mediaType = getMediaListType(files);
        List<Uri> uris = new ArrayList<Uri>();
        for (FileInfo file : files) {
        	uris.add(Uri.fromFile( new File(file.getFullPath()) ));
        }

        if (mediaType==1){
            shareMultiplyPhoto2Facebook(activity, uris, callbackManager, callback, myCallback);
        }
    }

    /**
     * Opens the app's own send or edit screen for the list, choosing the screen by media type,
     * bShareOnly and bShareWeixin; a mixed or empty classification leaves the intent without a
     * target class.
     */
    public void share2VPaiCloud(Activity activity, List<FileInfo> files, boolean bShareOnly, boolean bShareWeixin){
        int mediaType = getMediaListType(files);
        List<Uri> uris = new ArrayList<Uri>();
        for (FileInfo file : files) {
       		android.util.Log.v(TAG, "share2VPaiCloud " + file.name + ", url " + file.url);
        	uris.add( file.url!=null ? Uri.parse(file.url) :Uri.fromFile( new File(file.getFullPath()) ));
        }

        Intent intent = new Intent();
        // Video branch: only the first file is passed, as both EXTRA_STREAM and the FileInfo
        // extra.
        if (mediaType==2) {
            intent.setType(FileMediaType.getOpenMIMEType(2));
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            intent.putExtra("FileInfo",files.get(0));

            // The receiving screen learns the destination from SHARE_TYPE: 5 for Weixin, otherwise
            // 3 for the cloud.
            if(bShareWeixin){
                intent.putExtra(SocialShareUtil.SHARE_TYPE,SocialShareUtil.SHARE_2_WEIXIN);
            }else{
                intent.putExtra(SocialShareUtil.SHARE_TYPE,SocialShareUtil.SHARE_2_VPAICLOUD);
            }

            // Share-only sends the video straight to SendVideoActivity with its Uri as data and
            // its name; otherwise the user goes to EditVideoActivity first.
            if (bShareOnly){
                intent.setData(uris.get(0));
                intent.putExtra("share_file_name_key",files.get(0).name);
                intent.putExtra("share_only_key",bShareOnly);
                intent.setClass(activity, SendVideoActivity.class);
            } else {
                intent.setClass(activity, EditVideoActivity.class);
            }
        } else if (mediaType==1){
            intent.setClass(activity, SendPhotoActivity.class);
            intent.setType(FileMediaType.getOpenMIMEType(1));
            // Photo branch passes both flags as extras instead of choosing a different screen.
            intent.putExtra("share_only_key",bShareOnly);
            intent.putExtra("share_weixin_key",bShareWeixin);
            intent.putExtra("FileInfo",files.get(0));
            // One photo uses ACTION_SEND with a single stream; two or more use
            // ACTION_SEND_MULTIPLE with the whole list.
            if (uris.size()==1) {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                // The cast holds because uris was created as an ArrayList a few lines above.
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) uris);
            }
        }
        // A failure to start the screen is only printed, so the caller gets no signal that nothing
        // opened.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like share2VPaiCloud but always targets SendActivity (or EditVideoActivity for a
     * non-share-only video) and also passes the whole FileInfo list plus fixed Type, ShareMsg,
     * ShareOnly and ShareFromOss extras.
     */
    public void share2VPaiActivity(Activity activity, ArrayList<FileInfo> files, boolean bShareOnly){
        int mediaType = getMediaListType(files);
        List<Uri> uris = new ArrayList<Uri>();
        for (FileInfo file : files) {
       		android.util.Log.v(TAG, "share2VPaiActivity " + file.name + ", url " + file.url);
        	uris.add( file.url!=null ? Uri.parse(file.url) :Uri.fromFile( new File(file.getFullPath()) ));
        }

        Intent intent = new Intent();
        if (mediaType==2) {
            intent.setType(FileMediaType.getOpenMIMEType(2));
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            intent.putExtra("FileInfo",files.get(0));

            if (bShareOnly){
                intent.setData(uris.get(0));
                intent.putExtra("share_file_name_key",files.get(0).name);
                intent.putExtra("share_only_key",bShareOnly);
                intent.setClass(activity, SendActivity.class);
                
                // Type is 1 in this video branch and 0 in the photo branch below; ShareFromOss is
                // always true here.
                intent.putExtra("Type", 1);
                intent.putExtra("ShareMsg", "");
                intent.putExtra("ShareOnly", bShareOnly);
                intent.putExtra("ShareFromOss", true);
                intent.putExtra("FileList", files);
            } else {
                intent.setClass(activity, EditVideoActivity.class);
            }
        } else if (mediaType==1){
            intent.setClass(activity, SendActivity.class);
            intent.setType(FileMediaType.getOpenMIMEType(1));
            intent.putExtra("FileInfo",files.get(0));
            if (uris.size()==1) {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) uris);
            }
            
            // The photo branch always lands on SendActivity regardless of bShareOnly, which
            // travels only as the ShareOnly extra.
            intent.putExtra("Type", 0);
            intent.putExtra("ShareMsg", "");
            intent.putExtra("ShareOnly", bShareOnly);
            intent.putExtra("ShareFromOss", true);
            intent.putExtra("FileList", files);
        }
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the YouTube login through YouTubeApi and returns true whether or not anything is
     * later shared.
     */
    public boolean share2Youtube(Activity activity, List<FileInfo> fileInfo){
      YouTubeApi.loginYouTube(activity);
      return true;
    }

    public void share2Others(Activity activity, List<FileInfo> files){
        int mediaType = getMediaListType(files);
        List<Uri> uris = new ArrayList<Uri>();
        for (FileInfo file : files) {
        	uris.add(Uri.fromFile( new File(file.getFullPath()) ));
        }
        Intent intent = new Intent();
        if (mediaType==2){
            intent.setType(FileMediaType.getOpenMIMEType(2));
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else if (mediaType==1){
            intent.setType(FileMediaType.getOpenMIMEType(1));
            if (uris.size()==1) {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) uris);
            }
        }

        try {
            // The chooser title comes from others_share_tips; a mixed list reaches the chooser
            // with no action or type set.
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.others_share_tips)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the files' share-page links as plain text; nothing happens unless the current cloud
     * user is logged in.
     */
    public void shareLink2Others(Activity activity, List<FileInfo> files) {
    	if (!CloudConfig.curUser().isCloudLogin()) {
    		return;
    	}
    	
    	Intent shareIntent = new Intent();
    	shareIntent.setAction(Intent.ACTION_SEND);
    	String urlText = "";
    	for (FileInfo file : files) {
        	// Each link is prefixed by a space, e.g. two files give " urlA urlB", so the text
        	// always starts with a space when the list is non-empty; an empty list sends the empty
        	// string.
        	urlText = urlText + " " + file.getSharePageUrl();
        }
    	shareIntent.putExtra(Intent.EXTRA_TEXT, urlText);
    	shareIntent.setType("text/plain");
    	
    	try {
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_to)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Shares one ready-made URL string as plain text through a chooser, with no login check.
     */
    public void shareLink2Others(Activity activity, String url) {
    	Intent shareIntent = new Intent();
    	shareIntent.setAction(Intent.ACTION_SEND);
    	shareIntent.putExtra(Intent.EXTRA_TEXT, url);
    	shareIntent.setType("text/plain");
    	
    	try {
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_to)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the given Uri as a stream exactly as passed, with no type and no conversion to a
     * content Uri.
     */
    public void shareFile2Others(Activity activity, Uri file){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, file);
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_to)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sharePhoto2Others(Activity activity, Uri file) throws URISyntaxException {
        Intent intent = new Intent();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File F = new File(new URI(file.toString()));
            Log.d(TAG, "F = "+F);
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // the provider is configured for.
            Uri contentUri = FileProvider.getUriForFile(activity, "com.pelvevan.vpai.provider", F);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            intent.setAction(Intent.ACTION_SEND);
            intent.setType(FileMediaType.getOpenMIMEType(1));
            // The read grant lets the receiving app open the content Uri without holding storage
            // permission.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        }else{
            intent.setAction(Intent.ACTION_SEND);
            intent.setType(FileMediaType.getOpenMIMEType(1));
            intent.putExtra(Intent.EXTRA_STREAM, file);
        }
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_to)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Video counterpart of sharePhoto2Others with the same Uri rules and exceptions, differing
     * only in the MIME type it requests.
     */
    public void shareVideo2Others(Activity activity, Uri file) throws URISyntaxException {
        Intent intent = new Intent();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File F = new File(new URI(file.toString()));
            Log.d(TAG, "F = "+F);
            Uri contentUri = FileProvider.getUriForFile(activity, "com.pelvevan.vpai.provider", F);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            intent.setAction(Intent.ACTION_SEND);
            intent.setType(FileMediaType.getOpenMIMEType(2));
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        }else{
            intent.setAction(Intent.ACTION_SEND);
            intent.setType(FileMediaType.getOpenMIMEType(2));
            intent.putExtra(Intent.EXTRA_STREAM, file);
        }
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_to)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Chooses between sharing share-page links (which needs cloud login) and sending the files
     * themselves.
     */
    public void share2Others(Activity activity, List<FileInfo> file, boolean shareLink){
    	if (shareLink)
    		shareLink2Others(activity, file);
    	else
    		share2Others(activity, file);
    }

    public interface MyFacebookShareCallback{
        public void onNeedPublishPermission();
    }

    /**
     * Shares one item as a Facebook link post, using info.url by default and its share-page URL
     * when shareLink is set and the cloud user is logged in.
     */
    public void shareLink2Facebook(Activity activity, FileInfo info, boolean shareLink) {
    	if (!isFacebookInstalled(activity)){
            VPaiApplication.showToast(R.string.not_install_facebook);
            return;
        }
    	String contentURL = info.url;
    	if (shareLink && CloudConfig.curUser().isCloudLogin()) 
    		contentURL = info.getSharePageUrl();
    
    	// The thumbnail url becomes the link preview image; the name becomes the title and a
    	// single space is the description.
    	String imageURL = info.thumbnailUrl;
    	Log.d(TAG, "shareLink2Facebook:contentURL" + contentURL + "...imageURL:" + imageURL);
    	shareLink2Facebook(activity, contentURL, info.name, imageURL, " ");
    }
    
    /**
     * Builds a link share and shows it with the static ShareDialog.show, which registers no
     * callback, so the result is not reported back.
     */
    public void shareLink2Facebook(Activity activity, String contentURL, String title, String imageURL, String comment) {
    	ShareLinkContent content = new ShareLinkContent.Builder()
    			.setContentUrl(Uri.parse(contentURL))
    			.setContentTitle(title)
    			.setImageUrl(Uri.parse(imageURL))
    			.setContentDescription(comment)
    			.build();
    	
    	ShareDialog.show(activity, content);
    }
    
    /**
     * Receives the outcome of uploadPhoto2Facebook; onFailure carries one of the negative codes
     * above and a message that may be empty.
     */
    public interface OnFacebookUploadCallback {
        void onSuccess();
        void onFailure(int error, String msg);
        void onProgress(long current, long total);
    }
    /**
     * Opens the native Facebook dialog for one photo and reports the result to callback, then
     * reads the image size to build spherical photo metadata.
     */
    public static void uploadPhoto2Facebook(Uri contentUrl, String name, final Activity activity, CallbackManager callbackManager, final OnFacebookUploadCallback callback) {
        // errorCode stays 0 unless the installed check fails, in which case it becomes -1 and the
        // failure is reported.
        int errorCode = 0;

        if (!isFacebookInstalled(activity)) {
            VPaiApplication.showToast(R.string.not_install_facebook);
            errorCode = -1;
        }

        if (errorCode < 0) {
            final int err = errorCode;
            // The failure is posted to the UI thread so callback.onFailure runs there, and the
            // method returns before building any content.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFailure(err, "");
                    }
                }
            });
            return;
        }

        try {
            if (!isFacebookInstalled(activity)) {
                VPaiApplication.showToast(R.string.not_install_facebook);
                return;
            }

            List<SharePhoto> photos = new ArrayList<SharePhoto>();
            photos.add(new SharePhoto.Builder().setImageUrl(contentUrl).build());
            SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder().addPhotos(photos).build();

            ShareDialog shareDialog = new ShareDialog(activity);
            // Adapts Facebook results: success calls callback.onSuccess, an error maps to
            // SHARE_ERROR_NETWORK with an empty message, and cancel is only logged.
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Result>() {
                @Override
                public void onSuccess(Result result) {
                    Log.d(TAG, "facebook onSuccess");
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "facebook onCancel");
                }

                @Override
                public void onError(FacebookException e) {
                    Log.d(TAG, "facebook onError: " + e.toString());
                    if (callback != null) {
                        callback.onFailure(SHARE_ERROR_NETWORK, "");
                    }
                }
            });
            Log.d(TAG, "shareDialog.canShow(SharePhotoContent)=" + shareDialog.canShow(sharePhotoContent));
            // If NATIVE mode is unavailable, a toast is shown but execution continues into the
            // size reading below.
            if (shareDialog.canShow(sharePhotoContent, ShareDialog.Mode.NATIVE)) {
                shareDialog.show(sharePhotoContent, ShareDialog.Mode.NATIVE);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VPaiApplication.showToast(R.string.not_install_facebook);
                    }
                });
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds makes the decode fill only outWidth and outHeight without
            // allocating pixels; an undecodable stream leaves them at -1.
            options.inJustDecodeBounds = true;
            // Opening the Uri through the ContentResolver works for content and file Uris alike; a
            // missing file throws FileNotFoundException, which is reported as SHARE_ERROR_CONTENT.
            ParcelFileDescriptor parcelFileDescriptor =
                    activity.getContentResolver().openFileDescriptor(
                            contentUrl, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            BitmapFactory.decodeFileDescriptor(
                    fileDescriptor, null, options);
            try {
                parcelFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Worked example: a 4000 by 2000 image gives 4000 and 2000 here.
            int nImageWidth = options.outWidth;
            int nImageHeight = options.outHeight;

            final Bundle params = new Bundle();

            // The metadata declares the whole image an uncropped equirectangular panorama: cropped
            // and full sizes are both the image size and both offsets are 0, e.g. 4000 by 2000
            // cropped inside 4000 by 2000 at (0, 0).
            JSONObject sphericalJSON = new JSONObject();
            sphericalJSON.put("ProjectionType", "equirectangular");
            sphericalJSON.put("CroppedAreaImageWidthPixels", nImageWidth);
            sphericalJSON.put("CroppedAreaImageHeightPixels", nImageHeight);
            sphericalJSON.put("FullPanoWidthPixels", nImageWidth);
            sphericalJSON.put("FullPanoHeightPixels", nImageHeight);
            sphericalJSON.put("CroppedAreaLeftPixels", 0);
            sphericalJSON.put("CroppedAreaTopPixels", 0);

            final String sSphericalJSON= sphericalJSON.toString();
            Log.d(TAG, "spherical_metadata: "+sSphericalJSON);
            params.putString("spherical_metadata", sSphericalJSON);
            params.putBoolean("allow_spherical_photo",true);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(SHARE_ERROR_CONTENT, "FileNotFoundException: " + e.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(SHARE_ERROR_CONTENT, "JSONException: " + e.getMessage());
            }
        }
    }
}

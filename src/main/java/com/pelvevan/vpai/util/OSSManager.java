/*
 * Wraps an Alibaba OSS client bound to one bucket: it builds object keys, download and share URLs
 * and randomized file names, and runs asynchronous upload, list, delete and download requests.
 * Requests are signed by passing the content to be signed to a remote signing endpoint through
 * HttpRequestManager.httpGet and using the signature it returns. Each SDK completion or progress
 * callback logs what it got and then posts the caller's callback through the Handler given to the
 * constructor, so caller code runs on that Handler's thread rather than the SDK's. The static
 * helpers only build strings and need no instance.
 */
package com.pelvevan.vpai.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class OSSManager {

    private static final String ENDPOINT = "https://share.vendor.example";
    /**
     * getDownloadUrl and urlToShareUrl repeat this host as literals instead of reading this
     * constant, so changing the host here alone does not change them.
     */
    public static final String DOWN_URL = "http://share.vendor.example";
    private static final String BUCKET_NAME = "share-vendor-example";
    private static final String SHARE_DIR = "media";
    private static final String TAG = "OSSManager";

    /**
     * Built once in the constructor with ENDPOINT and mProvider; every request method in this
     * class goes through it.
     */
    private OSS mOss;
    private OSSCustomSignerCredentialProvider mProvider;
    /**
     * Every result, failure and progress report is posted through this Handler, so it must be
     * non-null before any request method is called.
     */
    private Handler mUIHandler;

    /**
     * getSharedUrl and urlToShareUrl spell out this same prefix as literals.
     */
    public static final String SHARE_URL = "http://share.vendor.example/share.html?url=";
    private static final String SIGN_URL = "https://api.vendor.example/upgrade/sign?content=";

    /**
     * Returns the signature only when the server reply's "ret" is "0"; any other ret, malformed
     * JSON or network exception yields null after logging or printing the trace. It runs a
     * blocking HTTP GET inside the OSS signing step, so each signed request waits on this round
     * trip.
     */
    private String getSignature(String httpRequestBody) {
        String signature = null;
        try {
            // URL-encoding as UTF-8 lets the whole content, including newlines and '&', travel as
            // the single content query parameter.
            String signServerResponse = HttpRequestManager.httpGet(SIGN_URL + URLEncoder.encode(httpRequestBody, "utf-8"));
            JSONObject jspns_obj = new JSONObject(signServerResponse);
            String ret = jspns_obj.getString("ret");
            // Android's JSONObject.getString coerces a numeric value to text, so both a numeric 0
            // and the string "0" pass this check.
            if ("0".equals(ret)) {
                signature = jspns_obj.getString("signature");
            } else {
                Log.e(TAG, "check vpai server return " + ret);
            }
        } catch (JSONException json_ex) {
            json_ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return signature;
    }

    /**
     * The provider forwards every signContent call to getSignature. The Handler is kept for
     * posting results back to callers.
     */
    public OSSManager(Context context, Handler h) {
        mProvider = new OSSCustomSignerCredentialProvider() {
            @Override
            public String signContent(String content) {
                return getSignature(content);
            }
        };
        mOss = new OSSClient(context, ENDPOINT, mProvider);
        mUIHandler = h;
    }

    /**
     * 共享文件夹内，根据id获得该媒体目录
     * @param id
     * @return
     */
    public static String getServerShareDir(String id){
        // For id "42" this gives "media/42/"; the trailing slash makes it a folder prefix suitable
        // for listFile.
        return SHARE_DIR + "/" + id + "/";
    }

    /**
     * 共享文件夹内，根据id\文件名获得该媒体的路径
     */
    public static String getServerSharePath(String id, String name){
        // For id "42" and name "a.jpg" this gives the object key "media/42/a.jpg", the form
        // uploadFile, deleteFileAsync and downloadFile take.
        return SHARE_DIR + "/" + id + "/" + name;
    }

    public static String getDownloadUrl(String id, String name) {
        return "http://share.vendor.example/"+ SHARE_DIR + "/" + id + "/" + name;
    }

    public static String getSharedUrl(String id, String name) {
        return "http://share.vendor.example/share.html?url=" + "/" + SHARE_DIR + "/" + id + "/" + name;
    }

    public static String urlToShareUrl(String url) {
        // String.replace rewrites every occurrence of the host, so a download URL such as
        // ".../media/42/a.jpg" becomes ".../share.html?url=/media/42/a.jpg", the same result
        // getSharedUrl builds.
        String sharedUrl = url.replace("http://share.vendor.example", "http://share.vendor.example/share.html?url=");
        Log.v(TAG, "replace '" + url + "' to " + sharedUrl);
        return sharedUrl;
    }


    /**
     * 根据文件名，生成一个和更新文件名
     * @param name
     * @return
     */
    public static String newRandNameRoot(String name) {
        // Long.toOctalString prints a negative long as unsigned, so the suffix holds only digits
        // 0-7 (up to 22 of them) and never a '-', which lets stripNameRootRand cut it off at the
        // last dash.
        Random rand = new Random();
        String randstr = Long.toOctalString(rand.nextLong());
        name += "-";
        name += randstr;
        return name;
    }

    /**
     * 获得root文件名
     * @param name
     * @return
     */
    public static String stripNameRootRand(String name) {
        // Cuts at the last '-' whatever follows it, e.g. "clip-1234567" gives "clip". A name with
        // no dash, or whose only dash is at index 0, comes back unchanged.
        int pos = name.lastIndexOf('-');
        if (pos > 0) {
            name = name.substring(0, pos);
        }
        return name;
    }

    public static String newRandFileName(String name) {
        // split name root and extension
        String[] spline = name.split("\\.(?=[^.]*$)");
        if (spline.length >= 2) {
            StringBuilder result = new StringBuilder();

            // generate rand string
            Random rand = new Random();
            String randstr = Long.toOctalString(rand.nextLong());

            // joint rand string into name root
            result.append(spline[0]);
            result.append("-");
            result.append(randstr);

            // joint extension
            result.append(".");
            // "a.b.jpg" thus becomes "a.b-<octal digits>.jpg", with the random part placed before
            // the extension.
            result.append(spline[1]);
            name = result.toString();
        }
        return name;
    }
    /**
     * Date and random suffix make collisions unlikely but not impossible; SimpleDateFormat uses
     * the device's default time zone and locale.
     */
    public static String newRandFileName4Photo() {
        Random rand = new Random();
        Date curDate = new Date();
        String formatter = "yyyy_MM_dd_HH_mm_ss";
        SimpleDateFormat sdf = new SimpleDateFormat(formatter);
        String strRet = "P" + sdf.format(curDate) + "-"; // P2016_08_31_10_04_48-
        String randstr = Long.toOctalString(rand.nextLong()); //随机字符串
        strRet += randstr;
        strRet += ".jpg";
        return strRet;
    }
    /**
     * Same scheme as the photo name, with prefix "V" and extension ".mp4".
     */
    public static String newRandFileName4Video() {
        Random rand = new Random();
        Date curDate = new Date();
        String formatter = "yyyy_MM_dd_HH_mm_ss";
        SimpleDateFormat sdf = new SimpleDateFormat(formatter);
        String strRet = "V" + sdf.format(curDate) + "-"; // V2016_08_31_10_04_48-
        String randstr = Long.toOctalString(rand.nextLong()); //随机字符串
        strRet += randstr;
        strRet += ".mp4";
        return strRet;
    }
    /**
     * Same scheme again, with prefix "E" to tell edited videos apart from recorded ones.
     */
    public static String newRandFileName4EditVideo() {
        Random rand = new Random();
        Date curDate = new Date();
        String formatter = "yyyy_MM_dd_HH_mm_ss";
        SimpleDateFormat sdf = new SimpleDateFormat(formatter);
        String strRet = "E" + sdf.format(curDate) + "-"; // E2016_08_31_10_04_48-
        String randstr = Long.toOctalString(rand.nextLong()); //随机字符串
        strRet += randstr;
        strRet += ".mp4";
        return strRet;
    }


    /**
     * fileName is the object key in the bucket (e.g. from getServerSharePath) and uploadFilePath
     * is the local file to send. The method returns at once; exactly one of onSuccess or onFailure
     * arrives later on the Handler's thread.
     */
    public void uploadFile(String fileName, String uploadFilePath, final UploadCallback callback) {
        PutObjectRequest put = new PutObjectRequest(BUCKET_NAME, fileName, uploadFilePath);
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, final long currentSize, final long totalSize) {
                Log.d(TAG, "currentSize: " + currentSize + " totalSize: " + totalSize);
                // Each SDK progress report queues one Runnable, so fast reports can pile up on the
                // Handler's queue.
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onProgress(currentSize, totalSize);
                    }
                });
            }
        });
        mOss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, final PutObjectResult result) {
                Log.d(TAG, "UploadSuccess");
                Log.d(TAG, "ETAG:" + result.getETag());
                Log.d(TAG, "RequestID:"+result.getRequestId());
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(result);
                    }
                });
            }

            @Override
            public void onFailure(PutObjectRequest request, final ClientException clientException,
                                  final ServiceException serviceException) {
                // Either exception may be null; both are passed through to the caller exactly as
                // received, after logging.
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e(TAG, "ErrorCode: " + serviceException.getErrorCode());
                    Log.e(TAG, "RequestId:" + serviceException.getRequestId());
                    Log.e(TAG, "HostId" + serviceException.getHostId());
                    Log.e(TAG, "RawMessage" + serviceException.getRawMessage());
                }
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(clientException, serviceException);
                    }
                });
            }
        });
    }

    /**
     * All three methods are invoked on the thread of the Handler given to the constructor.
     */
    public interface UploadCallback {
        void onSuccess(PutObjectResult result);
        void onFailure(ClientException clientExcepion, ServiceException serviceException);
        void onProgress(long currentSize, long totalSize);
    }

    /**
     * List请求时，由prefix开始向后遍历。如名称前缀匹配prefix，则返回。
     */

    public void listFile(String folder, final ListFilesCallback callback) {
        // folder is used as a plain key prefix, so "media/42" would also match "media/420/...";
        // passing getServerShareDir output, which ends in '/', limits the match to that folder. No
        // marker or max-keys is set, so the service's defaults apply.
        ListObjectsRequest listObjects = new ListObjectsRequest(BUCKET_NAME);
        listObjects.setPrefix(folder);

        mOss.asyncListObjects(listObjects, new OSSCompletedCallback<ListObjectsRequest, ListObjectsResult>() {
            @Override
            public void onSuccess(final ListObjectsRequest request, final ListObjectsResult result) {
                Log.d(TAG, "Success!");
                // Debug output only; the caller receives the unchanged result below.
                for (int i = 0; i < result.getObjectSummaries().size(); i++) {
                    Log.d(TAG, "object: " + result.getObjectSummaries().get(i).getKey() + " "
                            + result.getObjectSummaries().get(i).getETag() + " "
                            + result.getObjectSummaries().get(i).getLastModified());
                }
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(request, result);
                    }
                });
            }

            @Override
            public void onFailure(final ListObjectsRequest request, final ClientException clientException,
                                  final ServiceException serviceException) {
                /* 本地异常如网络异常等 */
                if (clientException != null)  clientException.printStackTrace();
                /* 服务异常 */
                if (serviceException != null){
                    Log.e(TAG, "ErrorCode: " + serviceException.getErrorCode());
                    Log.e(TAG, "RequestId:" + serviceException.getRequestId());
                    Log.e(TAG, "HostId" + serviceException.getHostId());
                    Log.e(TAG, "RawMessage" + serviceException.getRawMessage());
                }
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(request, clientException, serviceException);
                    }
                });
            }
        });
    }

    public interface ListFilesCallback {
        void onSuccess(ListObjectsRequest request, ListObjectsResult result);
        void onFailure(ListObjectsRequest request, ClientException clientException, ServiceException serviceException);
    }

    /**
     * object is the full key, e.g. "media/42/a.jpg". The caller's callbacks carry no detail; the
     * reason for a failure is only written to the log.
     */
    public void deleteFileAsync(String object, final DeleteFileCallback callback) {
        // 创建删除请求
        DeleteObjectRequest deleteRequest = new DeleteObjectRequest(BUCKET_NAME, object);
        mOss.asyncDeleteObject(deleteRequest, new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
            @Override
            public void onSuccess(DeleteObjectRequest request, DeleteObjectResult result) {
                Log.d(TAG, "delete success!");
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onFailure(DeleteObjectRequest request, ClientException clientException, ServiceException serviceException) {
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e(TAG, "ErrorCode: " + serviceException.getErrorCode());
                    Log.e(TAG, "RequestId:" + serviceException.getRequestId());
                    Log.e(TAG, "HostId" + serviceException.getHostId());
                    Log.e(TAG, "RawMessage" + serviceException.getRawMessage());
                }
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure();
                    }
                });
            }
        });
    }

    public interface DeleteFileCallback {
        void onSuccess();
        void onFailure();
    }

    public void downloadFile(String object, final DownloadFileCallback callback) {
        // 构造下载文件请求
        GetObjectRequest get = new GetObjectRequest(BUCKET_NAME, object);

        // The content is not read here; the open stream is handed to the caller.
        mOss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                // The stream is obtained on the SDK's thread but consumed on the Handler's thread;
                // the caller owns it and has to read and close it.
                final InputStream inputStream = result.getObjectContent();
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(inputStream);
                    }
                });
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientexcption, ServiceException serviceException) {
                if (clientexcption != null) {
                    // 本地异常如网络异常、客户端异常等
                    clientexcption.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e(TAG, "ErrorCode: " + serviceException.getErrorCode());
                    Log.e(TAG, "RequestId:" + serviceException.getRequestId());
                    Log.e(TAG, "HostId" + serviceException.getHostId());
                    Log.e(TAG, "RawMessage" + serviceException.getRawMessage());
                }
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure();
                    }
                });
            }
        });
    }

    /**
     * Both methods run on the Handler's thread; onFailure carries no reason, which only the log
     * records.
     */
    public interface DownloadFileCallback {
        void onSuccess(InputStream inputStream);
        void onFailure();
    }
}

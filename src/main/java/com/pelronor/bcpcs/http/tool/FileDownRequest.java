/*
 * Downloads a response body to a file, or returns the body as text when the server sends data
 * instead of a stream. parseNetworkResponse takes the text path when the response's data array is
 * non-empty, optionally checking the signature and decrypting it when isCa is set. Otherwise it
 * calls readStream, which copies the HTTP entity to saveFile and posts progress to the main thread
 * through the handler. stopDown may be called from another thread to end the copy loop early.
 * Every outcome, including failures, is delivered as a successful Response carrying a
 * crateErrorInfo string, so mListener receives errors as well as results.
 */
package com.pelronor.bcpcs.http.tool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pelronor.bcpcs.http.AuthFailureError;
import com.pelronor.bcpcs.http.NetworkResponse;
import com.pelronor.bcpcs.http.Request;
import com.pelronor.bcpcs.http.RequestParam;
import com.pelronor.bcpcs.http.Response;
import com.pelronor.bcpcs.util.SharedPreferenceUtil;
import com.pelronor.bcpcs.util.UIHelper;
import com.pelronor.si.cd.ca.IkeyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public class FileDownRequest extends Request<String> {

    private Context context;
    private Response.Listener<String> mListener;
    private File saveFile;
    private Response.ProgressListener progressListener;
    /**
     * Volatile because stopDown runs on a thread other than the one running readStream, and the
     * loop must see the change.
     */
    private volatile boolean stop;
    /**
     * Only takes effect in the text branch of parseNetworkResponse; a streamed file is never
     * verified or decrypted.
     */
    private boolean isCa;

    /**
     * Bound to the main looper, so onProgress runs on the UI thread, with arg1 as bytes written so
     * far and arg2 as the content length.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (progressListener != null) {
                progressListener.onProgress(msg.arg1, msg.arg2);
            }
        }
    };

    /**
     * Builds the URL from the stored base address and the request parameters; requires a non-null
     * context, because getBaseUrl reads preferences through it.
     */
    public FileDownRequest(Context context, final String methodName, File saveFile, RequestParam requestParam,
                           Response.ProgressListener progressListener, Response.Listener<String> listenter, Response.ErrorListener listener) {
        super(listener);
        this.context = context;
        String baseUrl = getBaseUrl(methodName);
        this.setUrl(baseUrl);
        this.setRequestParam(requestParam);
        this.progressListener = progressListener;
        this.saveFile = saveFile;
        this.mListener = listenter;
        this.setHasInputStream(true);
        setShouldCache(false);
    }

    /**
     * Uses the given URL as is with method code 0; context and requestParam stay null here.
     */
    public FileDownRequest(String baseUrl, File saveFile,
                           Response.ProgressListener progressListener, Response.Listener<String> listenter,
                           Response.ErrorListener listener) {
        super(0, baseUrl, listener);
        this.progressListener = progressListener;
        this.saveFile = saveFile;
        this.mListener = listenter;
        this.setHasInputStream(true);
        setShouldCache(false);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Relies on requestParam being set, which only the first constructor does.
        return this.getRequestParam().getReqStringParams();
    }

    /**
     * Every "?" in the stored URL is replaced, so a stored URL ending "/?" with methodName "login"
     * ends "/login"; a null or empty methodName leaves the URL unchanged.
     */
    private String getBaseUrl(String methodName) {
        String temUrl = SharedPreferenceUtil.getURL(context);
        if (!TextUtils.isEmpty(methodName))
            temUrl = temUrl.replace("?", methodName);
        return temUrl;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Response<String> result;
        // Non-empty data means the body was already read into memory, so it is treated as a text
        // reply instead of a file.
        if (response.data.length != 0) {
            String out = "";
            try {
                out = new String(response.data, "utf-8");
                if (isCa) {
                    JSONObject json = new JSONObject(out);
                    IkeyManager ikm = IkeyManager.getInstance(context);
                    // 将返回的加密数据转成解密数据
                    String sign = json.optString("sign", "");
                    String encrypData = json.optString("encrypt", "");
                    // A result of 0 counts as a valid signature; any other value returns the last
                    // error text instead of decrypted data.
                    if (ikm.validateSignData(encrypData, sign) == 0)
                        out = ikm.decryptData(encrypData);
                    else
                        out = UIHelper.crateErrorInfo(-1, "验签出错："
                                + ikm.getLastErrorInfo());
                }
            } catch (Exception e) {
                e.printStackTrace();
                out = UIHelper.crateErrorInfo(-1, "数据服务端数据错处");
            }
            result = Response.success(out,
                    HttpHeaderParser.parseCacheHeaders(response));
        } else {
            try {
                // A false result (unknown length or stopped) still yields a success response, only
                // with code -1 in the message.
                boolean rs = readStream(response.httpEntity, saveFile);
                if (rs)
                    result = Response.success(UIHelper.crateErrorInfo(1, "文件下载成功"),
                            HttpHeaderParser.parseCacheHeaders(response));
                else
                    result = Response.success(UIHelper.crateErrorInfo(-1, "文件下载失败"),
                            HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e)
            {
                // Also removes a partial file when the exception came from before readStream's own
                // cleanup, such as the parent-directory step.
                if (saveFile != null && saveFile.exists())
                    saveFile.delete();
                e.printStackTrace();
                result = Response.success(UIHelper.crateErrorInfo(-1, "文件下载失败"),
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        }
        return result;
    }

    @Override
    protected void deliverResponse(String response) {
        // Receives both the success and the failure strings built in parseNetworkResponse.
        mListener.onResponse(response);
    }

    /**
     * 下载文件，进度通过主线程回调
     *
     * @param httpEnt 响应实体
     * @param savePath 要保存的目标文件 (包括路径)
     * @return 返回下载结果，长度未知或被停止时为 false
     */
    public boolean readStream(HttpEntity httpEnt, File savePath)
            throws Exception {
        // Creates missing parent directories so the FileOutputStream below can open the target.
        if (!savePath.getParentFile().exists()) {
            savePath.getParentFile().mkdirs();
        }
        // A length of -1 means the length is unknown, so the download is refused before any file
        // is touched.
        int total = (int) httpEnt.getContentLength();
        if (total == -1)
            return false;
        InputStream is = null;
        FileOutputStream fos = null;
        int curTotal = 0;
        try {
            is = httpEnt.getContent();
            int count = 0;
            byte[] buf = new byte[5196];
            // 判断文件是否存在，如果存在就删除
            if (savePath.exists()) {
                savePath.delete();
            }
            fos = new FileOutputStream(savePath);
            // 开始下载，实时实现进度回调
            while (((count = is.read(buf)) != -1) && !stop) {
                fos.write(buf, 0, count);
                curTotal += count;
                // One message per read, so a 10000-byte body read in full chunks posts (5196,
                // 10000) and then (10000, 10000).
                Message msg = Message.obtain();
                msg.arg1 = curTotal;
                msg.arg2 = total;
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            // The half-written file is removed before the exception is rethrown to
            // parseNetworkResponse.
            savePath.delete();
            throw e;
        } finally {
            try {
                // The file is closed first, so a failure to release the entity leaves it closed;
                // errors while releasing or closing are ignored.
                if (fos != null)
                    fos.close();
                httpEnt.consumeContent();
                if (is != null)
                    is.close();
            } catch (Exception e) {
            }
        }
        // A stopped download returns false even though the bytes read so far stay in the file.
        return !stop;
    }

    public void stopDown() {
        // Takes effect at the next read, so at most one more buffer may be written.
        this.stop = true;
    }

    public boolean isCa() {
        return isCa;
    }

    public void setCa(boolean isCa) {
        // Must be set before the response is parsed to affect it.
        this.isCa = isCa;
    }


}

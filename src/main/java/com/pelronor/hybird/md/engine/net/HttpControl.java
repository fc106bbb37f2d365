/*
 * Singleton front end over the Networking request builder that issues GET, POST and file download
 * requests and reports results through IHttpCallback. Each request carries a tag, either the one
 * given or the current time in milliseconds, and cannelTask hands that tag to Networking.cancel.
 * For GET and POST a success copies the response headers into a map and passes it with the body to
 * callbackSuccess, then calls callProcess(100, 100). Any failure calls callbackFaild with the
 * ANError code and message. Downloads report byte progress instead and finish with
 * callbackSuccess(null, null).
 */
package com.pelronor.hybird.md.engine.net;

import android.text.TextUtils;

import com.pelronor.hybird.md.engine.net.okhttp.common.ANRequest;
import com.pelronor.hybird.md.engine.net.okhttp.common.Priority;
import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;
import com.pelronor.hybird.md.engine.net.okhttp.interfaces.DownloadListener;
import com.pelronor.hybird.md.engine.net.okhttp.interfaces.DownloadProgressListener;
import com.pelronor.hybird.md.engine.net.okhttp.interfaces.OkHttpResponseAndStringRequestListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Headers;
import okhttp3.Response;

/**
 *  @作用
 *     网络请求控制类
 *
 */
public class HttpControl {
    static HttpControl httpControl;

    /**
     * A cached pool creates threads as needed and reuses idle ones, so concurrent POSTs are not
     * queued behind each other by this class.
     */
    private final Executor postExecutor = Executors.newCachedThreadPool();

    /**
     * Lazily creates the shared instance; the lock and second null check keep two first callers
     * from each building one.
     */
    public static HttpControl getHttpControl(){
        if(httpControl == null){
            synchronized(HttpControl.class){
                if(httpControl == null){
                    httpControl = new HttpControl();
                }
            }
        }
        return httpControl;
    }

    /**
     * These short overloads use the URL as the tag, so cannelTask(url) reaches them; they pass
     * isForce as false.
     */
    public void get(String url,IHttpCallback callback){
        get(url,null,null,url,60*100,false,callback);
    }

    public void get(String url,Map<String, String> queryParameter,Map<String, String> header,IHttpCallback callback){
        get(url,queryParameter,header,url,60*100,false,callback);
    }

    public void get(String url,Map<String, String> queryParameter,Map<String, String> header,String tag,IHttpCallback callback){
        get(url,queryParameter,header,tag,60*100,false,callback);
    }
    public void get(String url,Map<String, String> queryParameter,Map<String, String> headers,String tag, final long timeOut, boolean isForce, final IHttpCallback iNetCallback){

        // A replacement tag is unknown to the caller, and two requests started in the same
        // millisecond share it, so cancelling one cancels both.
        if(TextUtils.isEmpty(tag)){
            tag = String.valueOf(System.currentTimeMillis());
        }
        // Null maps become empty ones so the builder always receives a map.
        if(queryParameter == null){
            queryParameter = new HashMap<>();
        }

        if(headers == null){
            headers = new HashMap<>();
        }


        Networking.get(url)
                .setTag(tag) // 给这个请求添加标签，可用于取消请求
                .addQueryParameter(queryParameter) // 地址参数
                .addHeaders(headers) // 设置消息头（可选）
                .build()
                .getAsOkHttpResponseAndString(new OkHttpResponseAndStringRequestListener() {
                    @Override
                    public void onResponse(Response okHttpResponse, String response) {
                        //回调数据
                        Headers rssponseHearders =  okHttpResponse.headers();
                        // Headers.get keeps the last value for a name, so a header sent several
                        // times appears once in the map, with its last value.
                        Set<String> hs = rssponseHearders.names();
                        HashMap<String,String> rssponseHeader = new HashMap<String, String>();
                        for (String key : hs) {
                            rssponseHeader.put(key, rssponseHearders.get(key));
                        }
                        if(iNetCallback!=null){
                            iNetCallback.callbackSuccess(rssponseHeader, response);
                            // Progress is reported as complete only after callbackSuccess returns.
                            iNetCallback.callProcess(100, 100);
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        if(iNetCallback!=null) {
                            // No progress call follows a failure.
                            iNetCallback.callbackFaild(anError.getErrorCode(), anError.getMessage());
                        }
                    }
                });

    }

    public void post(String url,Map<String,String> queryParameter,Map<String,String> header, String content,String tag,long timeOut,boolean isForce,final IHttpCallback iNetCallback){

        if(TextUtils.isEmpty(tag)){
            tag = String.valueOf(System.currentTimeMillis());
        }

        // The Content-Type entry, if present, is read so it can also be applied to the string body
        // below; with no header map, type stays null and setContentType is not called.
        String type = null;
        if(header == null){
            header = new HashMap<String,String>();
        }else{
            type = header.get("Content-Type");
        }
        // A null body is sent as an empty string.
        if(content == null){
            content = "";
        }
        if(queryParameter == null){
            queryParameter = new HashMap<String,String>();
        }

        // Each POST runs at low priority on a thread of the executor that all POSTs share.
        ANRequest.PostRequestBuilder postBuilder = Networking.post(url)
                .setTag(tag) // 给这个请求添加标签，可用于取消请求
                .addQueryParameter(queryParameter) // 地址参数
                .addHeaders(header) // 设置消息头（可选）
                .addStringBody(content)
                .setPriority(Priority.LOW)
                .setExecutor(postExecutor);

        // For example a header map holding Content-Type "application/json" makes the body go out
        // with that type; an empty value is skipped.
        if(!TextUtils.isEmpty(type)){
            postBuilder.setContentType(type);
        }

        postBuilder.build()
                .getAsOkHttpResponseAndString(new OkHttpResponseAndStringRequestListener() {
                    @Override
                    public void onResponse(Response okHttpResponse, String response) {
                        //处理回调头部
                        Headers rssponseHearders =  okHttpResponse.headers();
                        Set<String> hs = rssponseHearders.names();
                        HashMap<String,String> rssponseHeader = new HashMap<String, String>();
                        for (String key : hs) {
                            rssponseHeader.put(key, rssponseHearders.get(key));
                        }
                        if(iNetCallback!=null){
                            iNetCallback.callbackSuccess(rssponseHeader, response);
                            iNetCallback.callProcess(100, 100);
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        if(iNetCallback!=null) {
                            iNetCallback.callbackFaild(anError.getErrorCode(), anError.getMessage());
                        }
                    }
                });
    }

    /**
     * 文件下载
     * 默认名称路径
     */
    public void download(String url,String filePath, final IHttpCallback iNetCallback){
        File file = new File(filePath);
        // getParentFile returns null for a bare name with no directory part, so filePath must
        // include a directory or this line throws.
        if(!file.getParentFile().exists()){
            file.getParentFile().mkdirs();
        }
        download(url,file,iNetCallback);
    }

    /**
     * 文件下载
     * 默认名称
     */
    public void download(String url,File file,final IHttpCallback iNetCallback){

        if(!file.getParentFile().exists()){
            file.getParentFile().mkdirs();
        }
        // The File is split back into directory and name for the main overload, and the URL
        // becomes the tag, so cannelTask(url) reaches this download.
        download(url,file.getParentFile().getAbsolutePath(),file.getName(),url,iNetCallback);
    }
    /**
     * 文件下载
     */
    public void download(String url,String dir,String fileName,String tag, final IHttpCallback iNetCallback){

        if(TextUtils.isEmpty(tag)){
            tag = String.valueOf(System.currentTimeMillis());
        }
        // Downloads run at medium priority with the cancelling threshold of 50 passed to the
        // builder as given.
        Networking.download(url, dir, fileName)
                .setTag(tag)
                .setPriority(Priority.MEDIUM)
                .setPercentageThresholdForCancelling(50)
                .build().setDownloadProgressListener(new DownloadProgressListener() {
            @Override
            public void onProgress(long bytesDone, long bytesTotal) {
                if(iNetCallback!=null){
                    // Byte counts are passed on unchanged, unlike get and post, which only ever
                    // report 100 of 100.
                    iNetCallback.callProcess(bytesDone, bytesTotal);
                }
            }
        }).startDownload(new DownloadListener() {
            @Override
            public void onDownloadComplete() {
                if(iNetCallback!=null){
                    // Both arguments are null because the result is the file on disk; callers must
                    // not read headers or body here.
                    iNetCallback.callbackSuccess(null, null);
                }
            }

            @Override
            public void onError(ANError error) {
                if(iNetCallback!=null){
                    iNetCallback.callbackFaild(error.getErrorCode(), error.getMessage());
                }

            }
        });
    }

    public void cannelTask(String tag)
    {
        // Requests started with the same tag, for example the URL used by the short overloads, are
        // matched by this call.
        Networking.cancel(tag);
    }
}

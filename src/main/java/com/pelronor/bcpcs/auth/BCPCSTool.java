/*
 * Builds business requests from a caller's JSON string and sends them either through
 * CdSi.callBusiness (the CA paths) or as HTTP POSTs signed with a per-app key. createContent
 * parses the JSON and stamps it with a random id, a millisecond timestamp and the stored app key,
 * then callBusiness picks a route. While Constance.PERCON_CERT is empty, applayCert first fetches
 * a key from "cdsiService/requestKey" and stores it in that shared static field, and only then
 * calls performRequest, so the first call costs one extra round trip. performRequest chooses
 * upload, download or a plain invoke, and every route reports through the Callback, guarded
 * against a null listener. init saves the service URL and the app key that createContent and
 * applayCert later read back from shared preferences.
 */
package com.pelronor.bcpcs.auth;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelronor.bcpcs.http.RequestParam;
import com.pelronor.bcpcs.http.Response;
import com.pelronor.bcpcs.http.VolleyError;
import com.pelronor.bcpcs.http.tool.FileDownRequest;
import com.pelronor.bcpcs.http.tool.HttpService;
import com.pelronor.bcpcs.http.tool.StringRequest;
import com.pelronor.bcpcs.util.AppInfoUtil;
import com.pelronor.bcpcs.util.Base64;
import com.pelronor.bcpcs.util.Constance;
import com.pelronor.bcpcs.util.RSATool;
import com.pelronor.bcpcs.util.SharedPreferenceUtil;
import com.pelronor.bcpcs.util.UIHelper;
import com.pelronor.si.cd.ui.SiLogin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理业务工具类
 * 
 */
public class BCPCSTool {

    /**
     * 通过CA认证的方式进行交易（可弹出登录界面）
     * @param obj
     * @param listener
     * @param isDownload 默认填充false
     */
    public static void handleBusByCaWithUI(final Context context, final String obj, final Callback listener, boolean isDownload) {
        // createContent returns null for malformed JSON, so optBoolean throws here; a missing
        // "yad906" object fails the same way below, and the catch turns both into one format-error
        // callback.
        try {
            JSONObject content = createContent(obj, context);
            // When "showCDSILogin" is true nothing is sent: the whole stamped content goes to
            // SiLogin as the "loginData" extra, and listener is never called on this path.
            boolean showLogin = content.optBoolean("showCDSILogin");
            if (showLogin) {
                Intent intent = new Intent(context, SiLogin.class);
                intent.putExtra("loginData", content.toString());
                context.startActivity(intent);
            } else {
                if (isDownload)
                    content.put("download", true);
                JSONObject bcInfo = content.optJSONObject("yad906");
                // Prefers the caller's "loginId" and falls back to the saved user name, so
                // currentUser is filled even when the caller gave no login id.
                String us = getUserId(context, bcInfo);
                bcInfo.put("currentUser", us);
                CdSi.callBusiness(context, content, listener);
            }
        } catch (Exception e) {
            if (listener != null)
                listener.onError(UIHelper.crateErrorInfo(-1, "输入的参数格式有误"));
        }
    }

    /**
     * Returns the "loginId" string of bcInfo when it is non-empty, otherwise the user name saved
     * in shared preferences; for example {"loginId":""} yields the saved name. A null bcInfo
     * throws here, and the caller catches that.
     */
    private static String getUserId(Context context, JSONObject bcInfo) {
        String curentUser = SharedPreferenceUtil.getUserName(context);
        String userId = bcInfo.optString("loginId", "");
        if (TextUtils.isEmpty(userId))
            userId = curentUser;
        return userId;
    }

    /**
     * 通过CA认证的方式进行交易
     * @param obj
     * @param listener
     * @param isDownload 默认填充false
     */
    public static void handleBusByCa(final Context context, final String obj, final Callback listener, boolean isDownload) {
        // Unlike the UI variant, this never opens a login screen and never falls back to the saved
        // user, so currentUser is "loginId" or an empty string.
        try {
            JSONObject content = createContent(obj, context);
            if (isDownload)
                content.put("download", true);
            JSONObject bcInfo = content.optJSONObject("yad906");
            bcInfo.put("currentUser", bcInfo.optString("loginId",""));
            CdSi.callBusiness(context, content,listener);
        } catch (Exception e) {
            if (listener != null)
                listener.onError(UIHelper.crateErrorInfo(-1, "输入的参数格式有误"));
        }
    }


    /**
     * 通过自定义证书的方式进行交易
     * @param obj
     * @param listener
     * @param isDownload 默认填充false
     */
    public static void handleBusByCusRsa(final Context context, final String obj, final Callback listener, boolean isDownload) {
        // Skips CdSi and goes through the locally signed route: key request if needed, then
        // upload, download or invoke.
        callBusiness(context, obj, listener, isDownload);
    }

    /**
     * 保存服务地址与应用key
     * @param context
     * @param url
     * @param appKey
     */
    public static void init(Context context, String url, String appKey) {
        // Both values are persisted, so one call survives restarts; the app key is read back on
        // every createContent and applayCert call.
        SharedPreferenceUtil.saveURL(url, context);
        SharedPreferenceUtil.saveAPPKEY(appKey, context);
    }

    /**
     * The download flag is only put when parsing succeeded, so the put never runs on null; the
     * null check after it then reports the format error and stops.
     */
    private static void callBusiness(Context context, String obj, Callback listener, boolean isDownload) {
        JSONObject content = createContent(obj, context);
        if (isDownload && content != null) {
            try {
                content.put("download", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (content == null) {
            if (listener != null)
                listener.onError(UIHelper.crateErrorInfo(-1, "输入的参数格式有误"));
          return;
        }
        // An empty PERCON_CERT means no signing key has been obtained yet; the content goes over
        // as a string and applayCert re-parses it once the key arrives.
        if (TextUtils.isEmpty(Constance.PERCON_CERT)) {
            applayCert(context, content.toString(), listener);
            return;
        }
        performRequest(context, content, listener);
    }

    private static void performRequest(Context context, JSONObject content, final Callback listener) {
        // "files" is checked first, so a request that has both files and a true "download" flag is
        // sent as an upload.
        if (content.has("files")) {
            upload(context, content, listener);
        } else if (content.optBoolean("download")) {
            download(context, content, listener);
        } else {
            comonRequest(context, content, listener);
        }
    }

    /**
     * Posts to "cdsiService/invoke" and passes the raw response string to onSucess without parsing
     * it.
     */
    private static void comonRequest(final Context context, JSONObject content, final Callback callback) {
        RequestParam requestParam = getCommonRequestParam(context, content);
        StringRequest mRequest = new StringRequest(context, "cdsiService/invoke", requestParam, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (callback != null)
                    callback.onSucess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null)
                    callback.onError(UIHelper.decodeErrorInfo(error));
            }
        });
        HttpService.getInstance(context).doPostRequest(mRequest);
    }

    /**
     * 获得一个通用的请求参数
     * 
     * @param content
     * @return
     */
    private static RequestParam getCommonRequestParam(Context context, JSONObject content) {
        // The signature is computed over exactly this string, which is also the "bizcontent" value
        // sent, using the key in PERCON_CERT.
        String contentStr = content.toString();
        RequestParam requestParam = new RequestParam();
        requestParam.addStringParam("bizcontent", contentStr);
        String interSign = RSATool.sign(contentStr, Constance.PERCON_CERT);// 用于检测传输内容是否被篡改
        requestParam.addStringParam("sign", interSign);
        return requestParam;
    }

    /**
     * Starts from the signed common parameters, so the "files" object also travels inside the
     * signed bizcontent. Each key of "files" becomes a form field name: an array of paths is sent
     * as several files under that one name, and any other value as a single file.
     */
    private static RequestParam createRequestParam(Context context, JSONObject content) {
        RequestParam requestParam = getCommonRequestParam(context, content);
        JSONObject files = content.optJSONObject("files");// 文件上传时必须的请求参数
        if (files == null)
            return requestParam;
        Iterator<String> keys = files.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object tem = files.opt(key);
            if (tem instanceof JSONArray) {
                JSONArray array = (JSONArray) tem;
                int size = array.length();
                // The paths go into a HashSet, so duplicates collapse; for example
                // ["a.jpg","a.jpg"] sends one file.
                HashMap<String, Set<String>> sameParams = new HashMap<>();
                Set<String> filePaths = new HashSet<>();
                for (int i = 0; i < size; i++) {
                    filePaths.add(array.optString(i));
                }
                sameParams.put(key, filePaths);
                requestParam.setReqFileSameName(sameParams);// 参数相同的多个文件时用该方法
            } else {// 单个文件时
                // A non-array value such as a plain path string is sent through its toString form.
                requestParam.addFileParam(key, tem.toString());
            }
        }
        return requestParam;
    }

    /**
     * 下载文件
     * 
     * @param context
     * @param content
     * @param listener
     */
    public static void download(Context context, JSONObject content, final Callback listener) {
        // The response body is written to the file named by the content's "savePath", and the
        // success callback receives a string rather than file data.
        RequestParam requestParam = getCommonRequestParam(context, content);
        String savePath = content.optString("savePath");
        File saveFile = new File(savePath);
        // The progress listener is a no-op, so callers get no progress updates.
        FileDownRequest mRequest = new FileDownRequest(context, "cdsiService/download", saveFile, requestParam, new Response.ProgressListener() {
            @Override
            public void onProgress(int total, int bytesLoaded) {
            }
        },new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (listener!=null)
                    listener.onSucess(response);
            }
        } , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null)
                    listener.onError(UIHelper.decodeErrorInfo(error));
            }
        });
        HttpService.getInstance(context).doPostRequest(mRequest);
    }

    private static void upload(Context context, JSONObject obj, final Callback listener) {
        RequestParam param = createRequestParam(context, obj);
        // Posts the multipart request to "cdsiService/upload"; the empty progress listener below
        // discards progress events.
        StringRequest mRequest = new StringRequest(context, "cdsiService/upload", param, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (listener != null)
                    listener.onSucess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null)
                    listener.onError(UIHelper.decodeErrorInfo(error));
            }
        });
        mRequest.setmProgressListerner(new Response.ProgressListener() {
            @Override
            public void onProgress(int total, int bytesLoaded) {
            }
        });
        HttpService.getInstance(context).doPostRequest(mRequest);
    }

    /**
     * Overwrites any caller values under "yad901", "yad904" and "yad900", so every send carries a
     * fresh id and timestamp. It returns null instead of throwing on a parse error, and callers
     * either check for null or rely on their catch.
     */
    private static JSONObject createContent(String bizContent, Context context) {
        try {
            JSONObject obj = new JSONObject(bizContent);
            obj.put("yad901", getUUID());
            obj.put("yad904", String.valueOf(System.currentTimeMillis()));
            // 系统接入编号
            obj.put("yad900", SharedPreferenceUtil.getAPPKEY(context));
            return obj;
        } catch (JSONException e) {
            return null;
        }
    }

    private static String getUUID() {
        // Strips the dashes, so the id is 32 hex characters instead of 36.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Asks the server for the signing key by signing a fresh random UUID with Constance.SYS_CERT
     * and sending an appKey of the form "android#" + stored app key + "#" + app authority.
     */
    private static void applayCert(final Context context, final String obj, final Callback listener) {
        RequestParam requestParam = new RequestParam();
        String temUUID = getUUID();
        requestParam.addStringParam("source", temUUID);
        String temsign = RSATool.sign(temUUID, Constance.SYS_CERT);
        requestParam.addStringParam("sign", temsign);
        String anSign = AppInfoUtil.getAppAuthority(context);
        String appKey = "android#" + SharedPreferenceUtil.getAPPKEY(context) + "#" + anSign;
        requestParam.addStringParam("appKey", appKey);
        StringRequest mRequest = new StringRequest(context, "cdsiService/requestKey", requestParam, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject resObj = new JSONObject(response);
                    // Only a "yad907" of 1 means success; a missing field defaults to -1 and, like
                    // any other value, reports the server's "yad908" text.
                    if (resObj.optInt("yad907", -1) == 1) {
                        String key = resObj.optString("yad909");
                        // "yad909" holds a Base64 key that is decoded and parsed into the static
                        // PERCON_CERT, so later calls in this process skip the key request.
                        Constance.PERCON_CERT = RSATool.readFileKey(new ByteArrayInputStream(Base64.decode(key)));
                        // The original request is re-parsed from its string and keeps any download
                        // flag that callBusiness set before serialising it.
                        performRequest(context, new JSONObject(obj), listener);
                    } else {
                        if (listener != null)
                            listener.onError(UIHelper.crateErrorInfo(-1, "证书申请出错：" + resObj.optString("yad908")));
                    }
                } catch (Exception e) {
                    // Any decode, key-read or re-parse failure ends up here and is reported with
                    // the exception message.
                    e.printStackTrace();
                    if (listener != null)
                        listener.onError(UIHelper.crateErrorInfo(-1, "证书申请出错：" + e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null)
                    listener.onError(UIHelper.decodeErrorInfo(error));
            }
        });
        HttpService.getInstance(context).doPostRequest(mRequest);
    }
}

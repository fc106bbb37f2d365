/*
 * Runs business calls to a remote service only after making sure a valid personal CA certificate
 * is on the device. callBusiness validates the CA setup for the user named in the "yad906" object,
 * then either sends the request straight away or first obtains a certificate. Getting a
 * certificate takes a CSR built on a background thread, a "requestKey" post and an import of the
 * returned certificate, after which the original request is sent. Every request body is encrypted
 * and signed by the IkeyManager instance, and each outcome ends in exactly one call to the
 * Callback: onSucess with the raw response text, or onError with an error string.
 */
package com.pelronor.bcpcs.auth;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelronor.bcpcs.http.RequestParam;
import com.pelronor.bcpcs.http.Response;
import com.pelronor.bcpcs.http.VolleyError;
import com.pelronor.bcpcs.http.tool.FileDownRequest;
import com.pelronor.bcpcs.http.tool.HttpService;
import com.pelronor.bcpcs.http.tool.StringRequest;
import com.pelronor.bcpcs.util.AppInfoUtil;
import com.pelronor.bcpcs.util.SharedPreferenceUtil;
import com.pelronor.bcpcs.util.UIHelper;
import com.pelronor.si.cd.ca.IKeyException;
import com.pelronor.si.cd.ca.IkeyManager;
import com.pelronor.si.cd.ui.SiLogin;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CdSi {
    /**
     * Error code and flag reported together when an expired personal certificate has been deleted.
     */
    private static final int CODE_CA_Expire = 10001;
    private static final String Flag_CA_Expire = "expire";

    /**
     * Chooses the endpoint by the params: any "files" key wins and means upload, otherwise
     * "download": true means a file download, and anything else goes to the generic invoke
     * endpoint.
     */
    private static void performRequest(Context context, JSONObject jsonParams, final Callback listener) {
        if (jsonParams.has("files")) {
            upload(context, jsonParams, listener);
        } else if (jsonParams.optBoolean("download")) {//下载文件
            download(context, jsonParams, listener);
        } else {
            comonRequest(context, jsonParams, listener);
        }
    }

    /**
     * createRequestParam finds no "files" key on this path, so it returns only the encrypted
     * "bizcontent" and "sign" params.
     */
    private static void comonRequest(Context context, JSONObject jsonParams, final Callback listener) {
        RequestParam param = createRequestParam(context, jsonParams);
        StringRequest request = new StringRequest(true, context, "cdsiService/ca/invoke", param, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (listener != null) {
                    listener.onSucess(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onError(UIHelper.decodeErrorInfo(error));
                }
            }
        });
        HttpService.getInstance(context).doPostRequest(request);
    }

    /**
     * Files listed under "files" are attached by createRequestParam, while the whole JSON, paths
     * included, is also encrypted into "bizcontent".
     */
    private static void upload(Context context, JSONObject jsonParams, final Callback listener) {
        RequestParam param = createRequestParam(context, jsonParams);
        StringRequest request =
                new StringRequest(true, context, "cdsiService/ca/upload", param,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (listener != null) {
                                    listener.onSucess(response);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onError(UIHelper.decodeErrorInfo(error));
                        }
                    }
                });
        request.setmProgressListerner(new Response.ProgressListener() {
            @Override
            public void onProgress(int total, int progress) {
            }
        });

        HttpService.getInstance(context).doPostRequest(request);
    }

    /**
     * Saves the response body to the file at "savePath" and hands the listener the response string
     * once the download finishes.
     */
    public static void download(Context context, JSONObject jsonObject, final Callback listener) {
        RequestParam requestParam = getCommonRequestParam(context, jsonObject);
        // A missing "savePath" yields an empty string here, so the File is built from an empty
        // path.
        String path = jsonObject.optString("savePath");
        File file = new File(path);
        FileDownRequest downRequest =
                new FileDownRequest(context, "cdsiService/ca/download", file, requestParam, new Response.ProgressListener() {
                    @Override
                    public void onProgress(int total, int progress) {
                    }
                }, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (listener != null) {
                            listener.onSucess(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onError(UIHelper.decodeErrorInfo(error));
                        }
                    }
                });
         downRequest.setCa(true);
        HttpService.getInstance(context).doPostRequest(downRequest);
    }

    /**
     * Encrypts the whole params JSON and signs the encrypted text, so the server gets both the
     * ciphertext and a signature over that same ciphertext.
     */
    private static RequestParam getCommonRequestParam(Context context, JSONObject jsonParams) {
        RequestParam requestParam = new RequestParam();
        IkeyManager manager = IkeyManager.getInstance(context);
        String bizcontent = manager.encrytData(jsonParams.toString());
        // CRLF pairs are removed before signing, so the signature covers exactly the string sent
        // as "bizcontent".
        bizcontent = bizcontent.replaceAll("\r\n", "");
        String sign = manager.signData(bizcontent);
        // An empty or null signature skips the stripping and is added as it is.
        if (!TextUtils.isEmpty(sign)) {
            sign = sign.replaceAll("\r\n", "");
        }
        requestParam.addStringParam("bizcontent", bizcontent);
        requestParam.addStringParam("sign", sign);
        return requestParam;
    }

    private static RequestParam createRequestParam(Context context, JSONObject jsonParams) {
        RequestParam requestParam = getCommonRequestParam(context, jsonParams);

        // Only a JSON object under "files" is read; any other value type there makes this return
        // the common params only.
        JSONObject files = jsonParams.optJSONObject("files");
        if (files == null) {
            return requestParam;
        }

        Iterator<String> keys = files.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object tem = files.opt(key);
            // An array value means several files under one field name; they are gathered into a
            // set, so duplicate paths are sent once, and each such key is passed in its own
            // single-entry map.
            if (tem instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) tem;
                int size = jsonArray.length();
                HashMap<String, Set<String>> map = new HashMap<>();
                Set<String> filePaths = new HashSet<>();
                for (int i = 0; i < size; i++) {
                    filePaths.add(jsonArray.optString(i));
                }
                map.put(key, filePaths);
                requestParam.setReqFileSameName(map);
            } else {
                // Any non-array value is turned into a string with toString and used as a single
                // file path for that field.
                requestParam.addFileParam(key, tem.toString());
            }
        }

        return requestParam;
    }

    public static final int REQUESTCODE_SI_LOGIN = 101;

    public static final String CDSILOGIN_ACTION = "com.si.cd.login";

    public static void login(Context context) {
        login(context, null);
    }

    /**
     * Opens the SiLogin activity and passes along any extras in the bundle.
     */
    public static void login(Context context, Bundle bundle) {
        Intent siIntent = new Intent(context, SiLogin.class);
        if (bundle != null) siIntent.putExtras(bundle);
        context.startActivity(siIntent);
    }

    /**
     * Logging out only stores an empty token; the result reports whether that save worked.
     */
    public static boolean logout(Context context) {
        return SharedPreferenceUtil.saveSiToken("", context);
    }

    /**
     * Every business call goes through certificate validation first; the request itself is sent
     * from handlePersonCer or after a certificate import.
     */
    public static void callBusiness(Context context, JSONObject jsonObject, final Callback listener) {
        //认证处理
        valiteCert(context, jsonObject, listener);
    }

    private static void addRequest(String jybh, StringRequest stringRequest) {
        requestList.put(jybh, stringRequest);
    }

    /**
     * Cancels the pending request stored under this key and drops it from the table; an unknown
     * key does nothing.
     */
    public static void cacelRequest(String jybh) {
        if (requestList.containsKey(jybh)) {
            requestList.get(jybh).cancel();
            removeRequest(jybh);
        }
    }

    private static void removeRequest(String jybh) {
        requestList.remove(jybh);
    }

    /**
     * Generates the certificate signing request away from the main thread, then on the main thread
     * makes sure the server public key is present before asking for a certificate.
     */
    private static class GenCsrTask extends AsyncTask<Void, Void, String> {

        private Context context;
        private JSONObject jsonParams;
        private Callback listener;

        public GenCsrTask(Context context, JSONObject jsonObject, Callback listener) {
            this.context = context;
            jsonParams = jsonObject;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... params) {
            String CSR = null;
            try {
                // The subject values passed to genCSR are fixed literals, not taken from the
                // user's data.
                CSR = IkeyManager.getInstance(context).genCSR("test",
                        "test@test.com", "test", "test");
            } catch (IKeyException e) {
                // A failure leaves CSR null, which onPostExecute treats the same as an empty CSR.
                e.printStackTrace();
            }

            return CSR;
        }

        @Override
        protected void onPostExecute(String csr) {
            IkeyManager iManager = IkeyManager.getInstance(context);
            if (TextUtils.isEmpty(csr)) {
                handleErrorLisener(listener,
                        getAppkeyError("CA生成个人证书异常：" + iManager.getLastErrorInfo()));
            } else {
                // The public key is imported only when absent; if the import fails, no certificate
                // request is made and the error goes to the listener.
                if (!iManager.hasPublicKey()) {
                    if (iManager.imporotPublicKey()) {
                        applayServerCer(csr, context, jsonParams, listener);
                    } else {
                        handleErrorLisener(listener,
                                getAppkeyError("CA证书异常：" + iManager.getLastErrorInfo()));
                    }
                } else {
                    applayServerCer(csr, context, jsonParams, listener);
                }
            }
        }
    }

    /**
     * Pending requests keyed by the same key used in cacelRequest; the Hashtable serialises access
     * to the map.
     */
    private static Hashtable<String, StringRequest> requestList = new Hashtable<>();

    private static void valiteCert(Context context,
                                   JSONObject jsonParams, final Callback listener) {
        //初始化CA
        JSONObject user = jsonParams.optJSONObject("yad906");
        // With no "yad906" object or no "currentUser", an empty login id is passed to
        // getCaSaveDir.
        String loginId = user == null ? "" : user.optString("currentUser", "");
        IkeyManager manager = IkeyManager.getInstance(context);
        loginId = manager.getCaSaveDir(loginId);
        try {
            // setCaBaseInfo is called with this user's directory before any certificate check runs
            // in handlePersonCer.
            if (manager.setCaBaseInfo(loginId)) {
                handlePersonCer(manager, context, jsonParams, listener);
            } else {
                handleErrorLisener(listener, getAppkeyError("CA异常："
                        + manager.getLastErrorInfo()));
            }
        } catch (IKeyException e) {
            handleErrorLisener(listener, getAppkeyError("CA异常：" + e.getErrMsg()));
        }
    }

    /**
     * Decides what to do with the personal certificate: use it if valid, delete it if expired, or
     * start getting a new one if none exists.
     */
    private static void handlePersonCer(IkeyManager iMannager, Context mContext,
                                        JSONObject jsonObject, final Callback listener) {
        if (iMannager.hasPersonCert()) {
            if (iMannager.isPersonCertExpire()) {
                // After an expired certificate is deleted, the call fails with the expire code; a
                // later call finds no certificate and takes the CSR path.
                if (iMannager.deletePersonCer()) {
                    handleErrorLisener(
                            listener,
                            UIHelper.crateErrorInfo(Flag_CA_Expire, CODE_CA_Expire,
                                    "CA异常：" + iMannager.getLastErrorInfo()));
                } else {
                    // This error text is passed raw, not wrapped by crateErrorInfo like the other
                    // errors.
                    handleErrorLisener(listener, "CA证书异常，删除证书出错:"
                            + iMannager.getLastErrorInfo());
                }
            } else {
                performRequest(mContext, jsonObject, listener);
            }
        } else {
            JSONObject obj = jsonObject.optJSONObject("yad906");
            if (obj != null) {
                String username = obj.optString("currentUser");
                String password = obj.optString("queryPass");
                // A new certificate is requested only when both "currentUser" and "queryPass" are
                // non-empty; otherwise the caller gets CODE_NO_CA and must log in first.
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                    new GenCsrTask(mContext, jsonObject, listener).execute();
                } else {
                    handleErrorLisener(listener,
                            UIHelper.crateErrorInfo(UIHelper.CODE_NO_CA, "请登录下载证书后再使用"));
                }
            } else {
                handleErrorLisener(listener,
                        UIHelper.crateErrorInfo(UIHelper.CODE_NO_CA, "请登录下载证书后再使用"));
            }
        }
    }

    /**
     * Sends the encrypted app key and the encrypted user data plus CSR to "requestKey"; on success
     * it imports the returned certificate and then sends the original request with the same
     * params.
     */
    private static void applayServerCer(String csr, final Context mContext,
                                        final JSONObject jsonParams, final Callback listener) {
        String appKey = AppInfoUtil.getApkInfo(mContext);
        JSONObject obj = new JSONObject();
        try {
            // This is reached only from GenCsrTask, which is started only when "yad906" exists, so
            // jsonObject is non-null here.
            JSONObject jsonObject = jsonParams.optJSONObject("yad906");
            obj.put("caToken",
                    jsonObject.optString("caToken", ""));
            obj.put("queryPass",
                    jsonObject.optString("queryPass", ""));
            // The "loginId" field is read from the params as given, separate from the
            // "currentUser" value used to pick the CA directory.
            obj.put("loginId",
                    jsonObject.optString("loginId", ""));
            obj.put("csr", csr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestParam requestParam = new RequestParam();
        requestParam.addStringParam("appKey",
                IkeyManager.getInstance(mContext).encrytData(appKey));
        requestParam.addStringParam("source",
                IkeyManager.getInstance(mContext).encrytData(obj.toString()));
        StringRequest stringRequest =
                new StringRequest(mContext, "cdsiService/ca/requestKey", requestParam, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        IkeyManager mManager = IkeyManager.getInstance(mContext);
                        JSONObject object;
                        try {
                            object = new JSONObject(response);
                            // Success means "yad907" equals 1; a missing field defaults to -1 and
                            // takes the error branch, whose message is the "yad908" text, or an
                            // empty string if that is missing.
                            if (object.optInt("yad907", -1) == 1) {
                                String content = object.optString("yad909", null);
                                if (TextUtils.isEmpty(content)) {
                                    handleErrorLisener(listener,
                                            getAppkeyError("服务端返回证书信息为空"));
                                } else {
                                    try {
                                        // The business request is sent only after the certificate
                                        // import succeeds, so performRequest always signs with the
                                        // new certificate.
                                        if (mManager.importPersonCert(content)) {
                                            performRequest(mContext, jsonParams, listener);
                                        } else {
                                            handleErrorLisener(listener,
                                                    getAppkeyError("CA异常："
                                                            + mManager.getLastErrorInfo()));
                                        }
                                    } catch (IKeyException e) {
                                        handleErrorLisener(listener,
                                                getAppkeyError("CA异常：" + e.getErrMsg()));
                                    }
                                }
                            } else {
                                handleErrorLisener(listener,
                                        getAppkeyError(object.optString("yad908")));
                            }
                        } catch (JSONException e1) {
                            // A response that is not valid JSON ends here and is reported as a
                            // certificate download error.
                            e1.printStackTrace();
                            handleErrorLisener(listener,
                                    getAppkeyError("CA异常：下载个人证书出错"));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onError(UIHelper.decodeErrorInfo(error));
                        }
                    }
                });
        HttpService.getInstance(mContext).doPostRequest(stringRequest);
    }

    /**
     * Wraps a message as an error string with code -1.
     */
    private static String getAppkeyError(String error) {
        return UIHelper.crateErrorInfo(-1, error);
    }

    /**
     * Sends the error to the listener when there is one; with a null listener the error is
     * dropped.
     */
    private static void handleErrorLisener(final Callback listener,
                                           final String data) {
        if (listener != null) {
            listener.onError(data);
        }
    }

}

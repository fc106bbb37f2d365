/*
 * Sends a request and delivers the reply body as a UTF-8 string. The URL comes either from the
 * stored base address with "?" replaced by a method name, or from an explicit URL. Headers and
 * form parameters are taken from the RequestParam. With isCA set, the reply is read as JSON with
 * "sign" and "encrypt" fields, verified, and decrypted. Failures are turned into crateErrorInfo
 * strings and still delivered through the success listener.
 */
package com.pelronor.bcpcs.http.tool;

import android.content.Context;
import android.text.TextUtils;

import com.pelronor.bcpcs.http.AuthFailureError;
import com.pelronor.bcpcs.http.NetworkResponse;
import com.pelronor.bcpcs.http.Request;
import com.pelronor.bcpcs.http.RequestParam;
import com.pelronor.bcpcs.http.Response;
import com.pelronor.bcpcs.util.SharedPreferenceUtil;
import com.pelronor.bcpcs.util.UIHelper;
import com.pelronor.si.cd.ca.IkeyManager;

import java.util.Map;

import org.json.JSONObject;

public class StringRequest extends Request<String> {
	private Context context;
	private final Response.Listener<String> mListener;
	/**
	 * Decides in parseNetworkResponse whether the reply is verified and decrypted.
	 */
	private boolean isCA = false;

	public StringRequest(boolean isCA, Context context, final String methodName,
			RequestParam requestParam, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		// Requires a context because the URL is read from shared preferences.
		super(errorListener);
		this.context = context;
		String baseUrl = getBaseUrl(methodName);
		this.setUrl(baseUrl);
		this.setRequestParam(requestParam);
		mListener = listener;
		this.isCA = isCA;
	}

	public StringRequest(Context context, final String methodName,
			RequestParam requestParam, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		// Same as the full constructor with isCA false.
		this(false, context, methodName, requestParam, listener, errorListener);
	}

	/**
	 * 获得接口地址
	 * 
	 * @param methodName
	 *            替换地址中 "?" 的接口名
	 */
	private String getBaseUrl(String methodName) {
		// An empty or null methodName keeps the stored URL as is; otherwise every "?" in it is
		// replaced.
		String temUrl = SharedPreferenceUtil.getURL(context);
		if (!TextUtils.isEmpty(methodName))
			temUrl = temUrl.replace("?", methodName);
		return temUrl;
	}

	public StringRequest(int method, String url,
			Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		// This path leaves context and requestParam unset, so the isCA path and getParams depend
		// on them being supplied some other way.
		super(method, url, errorListener);
		mListener = listener;
	}

	public StringRequest(String url, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		// Delegates with method code 0.
		this(0, url, listener, errorListener);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Request-specific headers replace the superclass headers completely rather than being
		// merged with them.
		if (this.getRequestParam() != null
				&& this.getRequestParam().getReqHeaders() != null)
			return this.getRequestParam().getReqHeaders();
		return super.getHeaders();
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Form fields come only from the RequestParam.
		return this.getRequestParam().getReqStringParams();
	}

	@Override
	protected void deliverResponse(String response) {
		mListener.onResponse(response);
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String out = "";
		try {
			out = new String(response.data, "utf-8");
			// Without isCA the reply text is returned as it came; with isCA a non-JSON reply
			// becomes the parse error string.
			if (isCA) {
				JSONObject json = new JSONObject(out);
				IkeyManager ikm = IkeyManager.getInstance(context);
				// 将返回的加密数据转成解密数据
				String sign = json.optString("sign", "");
				String encrypData = json.optString("encrypt", "");
				// Only a result of 0 leads to decryption; otherwise the reply becomes an error
				// string with the last error info.
				if (ikm.validateSignData(encrypData, sign) == 0)
					out = ikm.decryptData(encrypData);
				else
					out = UIHelper.crateErrorInfo(-1, "验签出错："
							+ ikm.getLastErrorInfo());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Covers bad encoding, invalid JSON and exceptions from the IkeyManager calls alike.
			out = UIHelper.crateErrorInfo(-1, "解析服务端数据出错");
		}
		// Always a success response, so the error listener is never reached from parsing.
		return Response.success(out, HttpHeaderParser.parseCacheHeaders(response));
	}
	
	public boolean isCa() {
		return isCA;
	}

	public void setCa(boolean isCA) {
		this.isCA = isCA;
	}
}

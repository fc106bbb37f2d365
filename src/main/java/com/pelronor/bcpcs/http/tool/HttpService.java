/*
 * Sends each Request as a POST over HttpURLConnection on a cached thread pool and posts the
 * outcome back through a main-looper Handler. perform checks connectivity, then execute opens the
 * connection, writes either a URL-encoded form or a multipart body, and turns the reply into a
 * NetworkResponse or a VolleyError subtype. The request's own parse runs on that same worker
 * thread, and deliver runs on the main thread. Upload progress is posted to the main thread after
 * each buffer written. One instance, holding the application context, serves the whole process.
 */
package com.pelronor.bcpcs.http.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.pelronor.bcpcs.http.NetworkError;
import com.pelronor.bcpcs.http.NetworkResponse;
import com.pelronor.bcpcs.http.NoConnectionError;
import com.pelronor.bcpcs.http.NoNetConnectionError;
import com.pelronor.bcpcs.http.Request;
import com.pelronor.bcpcs.http.RequestParam;
import com.pelronor.bcpcs.http.Response;
import com.pelronor.bcpcs.http.ServerError;
import com.pelronor.bcpcs.http.TimeoutError;
import com.pelronor.bcpcs.http.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.entity.BasicHttpEntity;

/**
 * Sends requests off the main thread and delivers their results on it.
 */
public class HttpService {
	/**
	 * Applies both to connecting and to each read, so a reply that stalls for 10 seconds between
	 * bytes fails with TimeoutError.
	 */
	private static final int TIMEOUT_MS = 10000;
	private static HttpService instance;

	private final Context context;
	/**
	 * A cached pool starts a thread for each concurrent request and reuses idle ones, so there is
	 * no limit on parallel sends.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private HttpService(Context context) {
		// Keeping the application context means the process-wide singleton never holds an Activity
		// that happened to create it.
		this.context = context.getApplicationContext();
	}

	public static synchronized HttpService getInstance(Context context) {
		if (instance == null) {
			instance = new HttpService(context);
		}
		return instance;
	}

	/**
	 * POSTs the request's params to its URL: as a form, or as multipart when it has files.
	 */
	public <T> void doPostRequest(final Request<T> request) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Runs on a pool thread; nothing in perform may touch views.
				perform(request);
			}
		});
	}

	private <T> void perform(final Request<T> request) {
		Response<T> response;
		try {
			// When offline, no connection is attempted and the request gets NoNetConnectionError
			// at once.
			if (!isNetworkConnected()) {
				throw new NoNetConnectionError();
			}
			// parse runs here on the worker, so heavy parsing and reading a streamed entity stay
			// off the main thread.
			response = request.parse(execute(request));
		} catch (VolleyError error) {
			// Every VolleyError from the connectivity check, execute or parse becomes an error
			// response, so deliver always receives a value.
			response = Response.error(error);
		}
		final Response<T> result = response;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				request.deliver(result);
			}
		});
	}

	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private NetworkResponse execute(Request<?> request) throws VolleyError {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Headers must be set before the body is written; HttpURLConnection refuses request
			// properties once it has connected.
			for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			RequestParam param = request.getRequestParam();
			// Any file, whether single or grouped under a name, switches the whole body to
			// multipart; otherwise the params go as a form.
			if (param != null && (!param.getReqFileParams().isEmpty() || !param.getReqFileSameName().isEmpty())) {
				writeMultipart(conn, request, param);
			} else {
				writeForm(conn, request.getPostParams());
			}
			// getResponseCode sends the request if needed and blocks until the status line is
			// read.
			int status = conn.getResponseCode();
			Map<String, String> headers = new HashMap<>();
			for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
				// HttpURLConnection reports the status line under a null key, which is skipped;
				// only the first value of a repeated header is kept.
				if (h.getKey() != null && !h.getValue().isEmpty())
					headers.put(h.getKey(), h.getValue().get(0));
			}
			if (status >= 400) {
				// A 4xx or 5xx status becomes ServerError carrying the error body, or an empty
				// body when there is no error stream.
				throw new ServerError(new NetworkResponse(status, readAll(conn.getErrorStream()), headers, null));
			}
			// Lowercased so matching ignores case; an absent type becomes empty and so counts as
			// neither text nor JSON.
			String type = conn.getContentType() == null ? "" : conn.getContentType().toLowerCase();
			// Example: with hasInputStream set, "image/png" is streamed while "application/json;
			// charset=utf-8" and "text/html" are read into bytes.
			if (request.hasInputStream() && !type.startsWith("text/") && !type.contains("json")) {
				BasicHttpEntity entity = new BasicHttpEntity();
				entity.setContent(conn.getInputStream());
				// -1 when the server sends no length.
				entity.setContentLength(conn.getContentLengthLong());
				entity.setContentType(conn.getContentType());
				// the request reads the stream in parseNetworkResponse, on this thread
				return new NetworkResponse(status, new byte[0], headers, entity);
			}
			NetworkResponse response = new NetworkResponse(status, readAll(conn.getInputStream()), headers, null);
			// Disconnect only after the body has been fully read into memory.
			conn.disconnect();
			return response;
		} catch (SocketTimeoutException e) {
			throw new TimeoutError();
		} catch (ConnectException e) {
			throw new NoConnectionError(e);
		} catch (IOException e) {
			throw new NetworkError(e);
		}
	}

	/**
	 * Example: params {a="x y", b=null} give the body "a=x+y&b=", because URLEncoder turns a space
	 * into '+' and a null value is sent as empty.
	 */
	private void writeForm(HttpURLConnection conn, Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> p : params.entrySet()) {
				if (body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
		}
		byte[] bytes = body.toString().getBytes("UTF-8");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// The length is taken from the encoded bytes, not the characters, since fixed-length
		// streaming expects exactly that many bytes.
		conn.setFixedLengthStreamingMode(bytes.length);
		OutputStream out = conn.getOutputStream();
		out.write(bytes);
		out.close();
	}

	/** Files go under their names; progress counts the bytes written of the whole body. */
	private void writeMultipart(HttpURLConnection conn, Request<?> request, RequestParam param)
			throws IOException, VolleyError {
		// A random UUID string as the boundary is unlikely to occur inside any part's content.
		String boundary = UUID.randomUUID().toString();
		List<byte[]> heads = new ArrayList<>();
		List<File> files = new ArrayList<>();
		// Files and their part headers are kept in parallel lists; index i of heads always belongs
		// to index i of files.
		for (Map.Entry<String, String> f : param.getReqFileParams().entrySet()) {
			File file = new File(f.getValue());
			files.add(file);
			heads.add(partHead(boundary, f.getKey(), file.getName()));
		}
		for (Map.Entry<String, java.util.Set<String>> f : param.getReqFileSameName().entrySet()) {
			for (String path : f.getValue()) {
				File file = new File(path);
				files.add(file);
				heads.add(partHead(boundary, f.getKey(), file.getName()));
			}
		}
		// All text parts are built in memory first, so their exact size is known before any file
		// is read.
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		Map<String, String> params = request.getPostParams();
		if (params != null) {
			for (Map.Entry<String, String> p : params.entrySet()) {
				text.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey()
						+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
				text.write((p.getValue() == null ? "" : p.getValue()).getBytes("UTF-8"));
				text.write("\r\n".getBytes("UTF-8"));
			}
		}
		byte[] tail = ("--" + boundary + "--\r\n").getBytes("UTF-8");
		// The declared length must equal what is written: text, tail, and for each file its
		// header, its length and a 2-byte CRLF. Example: 100 bytes of text, a 42-byte tail
		// (36-character UUID plus dashes and CRLF), one 150-byte header and a 1000-byte file give
		// 100 + 42 + 150 + 1000 + 2 = 1294.
		long total = text.size() + tail.length;
		for (int i = 0; i < files.size(); i++) {
			total += heads.get(i).length + files.get(i).length() + 2;
		}
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.setFixedLengthStreamingMode(total);
		OutputStream out = conn.getOutputStream();
		// Progress starts from the text already counted, since the text goes out in one write.
		long written = text.size();
		out.write(text.toByteArray());
		byte[] buf = new byte[8192];
		for (int i = 0; i < files.size(); i++) {
			out.write(heads.get(i));
			written += heads.get(i).length;
			// A missing file fails here with FileNotFoundException, which execute reports as
			// NetworkError.
			InputStream in = new FileInputStream(files.get(i));
			try {
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					written += n;
					// One progress message is posted per buffer read, so a 1 MB file posts about
					// 128 messages at 8 KB each.
					postProgress(request, written, total);
				}
			} finally {
				in.close();
			}
			out.write("\r\n".getBytes("UTF-8"));
			written += 2;
		}
		out.write(tail);
		out.close();
		// Reports completion once the tail is out, even when no progress was posted during the
		// files.
		postProgress(request, total, total);
	}

	private byte[] partHead(String boundary, String name, String fileName) throws IOException {
		// Only the file's own name is sent, never its directory, and every file is typed
		// application/octet-stream.
		return ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
				+ fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
	}

	private void postProgress(Request<?> request, final long done, final long total) {
		final Response.ProgressListener listener = request.getmProgressListerner();
		// Without a listener, nothing is posted to the main thread.
		if (listener == null)
			return;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The counts are cast to int for the listener.
				listener.onProgress((int) done, (int) total);
			}
		});
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The error stream can be null, for example when the error reply has no body, so null
		// yields an empty array.
		if (in == null)
			return out.toByteArray();
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}

/*
 * Runs asynchronous HTTP requests for Lua code and reports each outcome back as a JSON message
 * through CommonInterfaces.sendMessageToLua, either as an in-memory text body or as a file written
 * to disk. The two public entry points parse a JSON parameter string, keep the first Context they
 * get and hand off to a worker that builds the request. The worker then enqueues it on one of two
 * lazily built, shared OkHttp clients. Callbacks send throttled progress messages, then one
 * success or failure message. A failure whose cause chain ends in a certificate path error sets a
 * persisted flag, and clients built after that get the custom TLS trust manager and host name
 * verifier.
 */
package org.cocos2dx.lib.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every caller shares the same two clients, TLS objects, context and flag.
 */
public class HttpDownloadTool {

	/**
	 * Built on the first data request and reused, so the timeout of that first request applies to
	 * all later ones.
	 */
	private static OkHttpClient downloadDataClient;
	private static OkHttpClient downloadFileClient;

	/**
	 * Created once and cached; stay null if creation failed, in which case the default TLS setup
	 * is kept.
	 */
	private static SSLSocketFactory commonSSLSocketFactory;
	private static HostnameVerifier commomHostnameVerifier;
	private static Context mContext;
	/**
	 * Null until first read from SharedPreferences; then caches the stored flag so preferences are
	 * read only once.
	 */
	private static Boolean noCertificationVerify;
	private static final String SP_NAME = "HTTP_TOOL";
	private static final String SP_FLAG = "NO_CERTIFICATION_VERIFY";

	/**
	 * 发送http回调消息到lua
	 * @param tag
	 * @param code 1为成功消息，-1为失败消息
	 * @param cbJson
	 * @param cbMsg
	 */
	private static void sendMessageToLua(String tag,int code,String cbJson,String cbMsg){
		CommonInterfaces.sendMessageToLua(tag,code,cbJson,cbMsg);
	}

	/**
	 * Builds the request from params, enqueues it and returns true once it is queued; the body is
	 * delivered later through the callback. Exceptions thrown before enqueueing go to the caller,
	 * which reports them to Lua.
	 */
	private static boolean httpDownloadDataSafe(final String tag,JSONObject params) throws Exception{

		final String url = params.optString("url","");
		final String method = params.optString("method","get").toUpperCase();
		final String params_s = params.optString("params","");
		final String header_s = params.optString("header","");

		// step is the minimum percentage gain and millisecStep the minimum gap in milliseconds
		// between two progress messages; both must be met.
		final int step = params.optInt("step",1);
		final int millisecStep = params.optInt("millisecStep",100);

		Request.Builder builder = new Request.Builder();

		// callbacks report the original url, the request may carry appended query params
		String requestUrl = url;
		// For POST, params is sent as a JSON body if it parses as a JSON object, and as plain text
		// otherwise.
		if(method.equalsIgnoreCase("post")) {
			RequestBody body = null;
			try {
				JSONObject json = new JSONObject(params_s);
				body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),json.toString());
			} catch (Exception e) {
				body = RequestBody.create(MediaType.parse("text/plain;charset=utf-8"),params_s);
			}
			builder.post(body);
		} else {
			try {
				JSONObject json = new JSONObject(params_s);
				Iterator<String> it = json.keys();
				String key = null;
				while (it.hasNext()) {
					key = it.next();
					if(requestUrl.contains("?")){
						requestUrl = requestUrl + "&" + key + "=" + URLEncoder.encode(json.optString(key,""), "UTF-8");
					}else{
						requestUrl = requestUrl + "?" + key + "=" + URLEncoder.encode(json.optString(key,""), "UTF-8");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			builder.get();
		}
		builder.url(requestUrl);

		// Headers come from a JSON object of name to value; invalid JSON just means no extra
		// headers.
		try {
			JSONObject json = new JSONObject(header_s);
			Iterator<String> it = json.keys();
			String key = null;
			while (it.hasNext()) {
				key = it.next();
				builder.addHeader(key, json.optString(key, ""));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		final Request request = builder.build();

		if (downloadDataClient == null) {
			OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

			okHttpClientBuilder.connectTimeout(params.optInt("timeout",30), TimeUnit.SECONDS);
			okHttpClientBuilder.readTimeout(params.optInt("timeout",30), TimeUnit.SECONDS);

			// Keeps at most 5 idle connections, each evicted after 1 second idle.
			ConnectionPool pool = new ConnectionPool(5, 1, TimeUnit.SECONDS);
			okHttpClientBuilder.connectionPool(pool);

			// Must run before build() so the TLS choice is fixed into the client; mContext is
			// already set by the public entry point.
			handleSSLVerification(okHttpClientBuilder);

			downloadDataClient = okHttpClientBuilder.build();
		}
		downloadDataClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				// A transport failure may turn on the custom TLS setup for clients built
				// afterwards; the current clients are not rebuilt.
				setSSLVerification(e);
				try {
					JSONObject callbackMsgJson = new JSONObject();
					callbackMsgJson.put("url", url);
					callbackMsgJson.put("funcName", "failure");
					callbackMsgJson.put("msg", "ok http callback on failure");
					sendMessageToLua(tag, -1, callbackMsgJson.toString(), "");
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {

				StringBuilder stringBuilder = null;
				InputStream is = null;
				InputStreamReader reader = null;
				try{

					// Non-2xx responses and missing bodies go to the catch below and reach Lua as
					// failure messages.
					if (!response.isSuccessful()) {
						throw new Exception("HTTP REQUEST IS NOT SUCCESSFUL");
					}

					if (response.body() == null) {
						throw new Exception("response body is empty");
					}
					is = response.body().byteStream();
					reader = new InputStreamReader(is, "UTF-8");

					char[] buf = new char[4096];
					int len;
					stringBuilder = new StringBuilder();
					long totalSize = response.body().contentLength();
					long currentSize = 0;
					long cbTime = 0;
					int cbProgress = 0;
					while ((len = reader.read(buf, 0, buf.length)) != -1) {
						stringBuilder.append(buf, 0, len);
						currentSize += len;
						// Percentage from bytes read, e.g. 512000 of 2048000 gives 25; if the last
						// message was at 20 with step 1 and over 100 ms have passed, a message is
						// sent and 25 becomes the new baseline.
						int progress = (int) (1.0f * currentSize / totalSize * 100.0f);
						long curTime = System.currentTimeMillis();
						if (progress - cbProgress >= step && curTime - cbTime > millisecStep) {
							cbTime = curTime;
							cbProgress = progress;
							JSONObject callbackMsgJson = new JSONObject();
							callbackMsgJson.put("url",url);
							callbackMsgJson.put("funcName", "progress");
							callbackMsgJson.put("msg", "progress");
							callbackMsgJson.put("total", totalSize);
							callbackMsgJson.put("current", currentSize);
							sendMessageToLua(tag, 1, callbackMsgJson.toString(), "");
						}
					}

					// The whole decoded body travels as the last argument of the success message.
					JSONObject callbackMsgJson = new JSONObject();
					callbackMsgJson.put("url",url);
					callbackMsgJson.put("funcName", "success");
					callbackMsgJson.put("msg", "success");
					sendMessageToLua(tag, 1, callbackMsgJson.toString(), stringBuilder.toString() + "");
				}catch (Exception e){
					e.printStackTrace();
					try {
						JSONObject callbackMsgJson = new JSONObject();
						callbackMsgJson.put("url",url);
						callbackMsgJson.put("funcName", "failure");
						StringWriter errors = new StringWriter();
						e.printStackTrace(new PrintWriter(errors));
						callbackMsgJson.put("msg",errors.toString().substring(0, 100)+"");
						sendMessageToLua(tag, -1, callbackMsgJson.toString(), "failure");
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}catch (Error e){
					e.printStackTrace();
					try {
						JSONObject callbackMsgJson = new JSONObject();
						callbackMsgJson.put("url",url);
						callbackMsgJson.put("funcName", "failure");
						StringWriter errors = new StringWriter();
						e.printStackTrace(new PrintWriter(errors));
						callbackMsgJson.put("msg",errors.toString().substring(0, 100)+"");
						sendMessageToLua(tag, -1, callbackMsgJson.toString(), "failure");
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}finally {
					response.close();
					if(is != null){
						is.close();
					}
					if(reader != null){
						reader.close();
					}
				}

			}


		});
		return true;
	}
	/**
	 * Returns true when the request was queued and false otherwise. A missing tag or unparseable
	 * params produces no Lua message, since there is no tag to address it to.
	 */
	public static boolean httpDownloadData(String params,Context context){
		if(mContext==null){
			mContext = context;
		}
		try {
			JSONObject jsonParams = new JSONObject(params);
			// The null fallback lets a missing tag be detected; url is read here only so that
			// setup failures can report it.
			final String tag = jsonParams.optString("tag",null);
			final String url = jsonParams.optString("url",null);
			if(tag == null){
				throw new Exception("tag is empty in http download data request");
			}
			try{
				return httpDownloadDataSafe(tag,jsonParams);
			}catch (Exception e){
				e.printStackTrace();
				try {
					JSONObject callbackMsgJson = new JSONObject();
					callbackMsgJson.put("funcName", "failure");
					StringWriter errors = new StringWriter();
					e.printStackTrace(new PrintWriter(errors));
					callbackMsgJson.put("msg",errors.toString().substring(0, 100)+"");
					if(url != null){
						callbackMsgJson.put("url", url);
					}
					sendMessageToLua(tag, -1, callbackMsgJson.toString(), "");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Streams the response to path plus ".temp" and renames it to path once the whole body is
	 * read, so path holds a file only after a full download. Throws before enqueueing if the
	 * folder cannot be created.
	 */
	private static boolean httpDownloadFileSafe(final String tag,JSONObject params) throws Exception{
		final String url = params.optString("url","");

		final String path = params.optString("path","");

		final int step = params.optInt("step",1);
		final int millisecStep = params.optInt("millisecStep",100);


		Request.Builder builder = new Request.Builder();
		builder.url(url);

		final Request request = builder.build();

		final File pathTemp = new File(path + ".temp");
		final File pathFile = new File(path);

		// Removes earlier copies first, so a failed download leaves neither the old file nor a
		// stale temp file.
		if (pathTemp.isFile())
			pathTemp.delete();
		if (pathFile.isFile())
			pathFile.delete();

		File folder = pathFile.getParentFile();
		if(!folder.isDirectory()){
			if(!folder.mkdirs()){
				throw new Exception("creating folder failed");
			}
		}

		// Only the connect timeout is set here; the read timeout stays at the OkHttp default. As
		// with the data client, the first request's settings are kept.
		if (downloadFileClient == null) {
			OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
			okHttpClientBuilder.connectTimeout(params.optInt("timeout",30), TimeUnit.SECONDS);

			ConnectionPool pool = new ConnectionPool(5, 1, TimeUnit.SECONDS);
			okHttpClientBuilder.connectionPool(pool);

			handleSSLVerification(okHttpClientBuilder);

			downloadFileClient = okHttpClientBuilder.build();
		}

		downloadFileClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				setSSLVerification(e);
				try {
					JSONObject callbackMsgJson = new JSONObject();
					callbackMsgJson.put("url", url);
					callbackMsgJson.put("funcName", "failure");
					callbackMsgJson.put("msg", "ok http callback on failure");
					sendMessageToLua(tag, -1, callbackMsgJson.toString(), "");
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				InputStream is = null;
				byte[] buf = new byte[8192];
				int len = 0;
				RandomAccessFile savedFile = null;
				try {
					if (!response.isSuccessful()) {
						throw new Exception("HTTP REQUEST IS NOT SUCCESSFUL");
					}

					is = response.body().byteStream();

					long totalSize = response.body().contentLength();
					long currentSize = 0;

					// Opened on the freshly deleted temp file, so writing starts at offset 0 into
					// an empty file.
					savedFile = new RandomAccessFile(pathTemp, "rw");

					long cbTime = 0;
					int cbProgress = 0;
					while ((len = is.read(buf)) != -1) {
						savedFile.write(buf, 0, len);

						currentSize += len;
						int progress = (int) (1.0f * currentSize / totalSize * 100.0f);
						long curTime = System.currentTimeMillis();
						if (progress - cbProgress >= step && curTime - cbTime > millisecStep) {
							cbTime = curTime;
							cbProgress = progress;
							JSONObject callbackMsgJson = new JSONObject();
							callbackMsgJson.put("url", url);
							callbackMsgJson.put("funcName", "progress");
							callbackMsgJson.put("msg", "progress");
							callbackMsgJson.put("total", totalSize);
							callbackMsgJson.put("current", currentSize);
							sendMessageToLua(tag, 1, callbackMsgJson.toString(), "");
						}
					}
					// The rename happens only after the read loop ends normally; an exception
					// while reading skips it and the temp file stays.
					pathTemp.renameTo(pathFile);

					JSONObject callbackMsgJson = new JSONObject();
					callbackMsgJson.put("url", url);
					callbackMsgJson.put("funcName", "success");
					callbackMsgJson.put("msg", "success");
					// The success message carries the absolute path of the saved file, not the
					// content.
					sendMessageToLua(tag, 1, callbackMsgJson.toString(), pathFile.getAbsolutePath() + "");
				} catch (Exception e) {
					e.printStackTrace();
					try {
						JSONObject callbackMsgJson = new JSONObject();
						callbackMsgJson.put("url", url);
						callbackMsgJson.put("funcName", "failure");
						callbackMsgJson.put("msg", e.toString());
						sendMessageToLua(tag, -1, callbackMsgJson.toString(), "");
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				} finally {
					response.close();
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (savedFile != null) {
						try {
							savedFile.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// Runs on every path, success or failure, and starts the chmod process without
					// waiting for it to finish.
					try {
						String[] args1 = { "chmod", "666", pathFile.getPath() };
						ProcessBuilder processBuilder = new ProcessBuilder(args1);
						processBuilder.start();
					} catch (IOException e) {
					}
				}
			}


		});
		return true;
	}

	/**
	 * Same flow and return rules as httpDownloadData, but hands off to the file worker.
	 */
	public static boolean httpDownloadFile(String params,Context context){
		if(mContext==null){
			mContext = context;
		}
		try {
			JSONObject jsonParams = new JSONObject(params);
			final String tag = jsonParams.optString("tag",null);
			final String url = jsonParams.optString("url",null);
			if(tag == null){
				throw new Exception("tag is empty in http download data request");
			}
			try{
				return httpDownloadFileSafe(tag,jsonParams);
			}catch (Exception e){
				e.printStackTrace();
				try {
					JSONObject callbackMsgJson = new JSONObject();
					callbackMsgJson.put("funcName", "failure");
					StringWriter errors = new StringWriter();
					e.printStackTrace(new PrintWriter(errors));
					callbackMsgJson.put("msg",errors.toString().substring(0, 100)+"");
					if(url != null){
						callbackMsgJson.put("url", url);
					}
					sendMessageToLua(tag, -1, callbackMsgJson.toString(), "");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Once a certificate path failure has been seen, clients are built with the app's own trust
	 * manager and host name verifier, which check as the system's do.
	 */
	private static void handleSSLVerification(OkHttpClient.Builder builder) {
		// Needs mContext to be set; both public entry points do so before any client is built.
		if(noCertificationVerify==null) {
			noCertificationVerify = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean(SP_FLAG, false);
		}
		// Without the stored flag, the builder keeps OkHttp's default TLS settings.
		if(!noCertificationVerify){
			return;
		}
		SSLSocketFactory sslSocketFactory = createSSLSocketFactory();
		HostnameVerifier hostnameVerifier = createHostnameVerifier();

		// Both objects must exist; if the socket factory failed to initialize, the default setup
		// is kept.
		if (sslSocketFactory != null && hostnameVerifier != null) {
			builder.sslSocketFactory(sslSocketFactory);
			builder.hostnameVerifier(hostnameVerifier);
		}
	}

	/**
	 * Sets and persists the flag only when the second-level cause is a CertPathValidatorException.
	 * If either cause is missing, the resulting exception is caught and nothing changes.
	 */
	private static void setSSLVerification(IOException e){
		if(e == null || mContext == null){
			return;
		}
		try{
			Throwable throwable = e.getCause().getCause();
			if(throwable instanceof CertPathValidatorException){
				SharedPreferences sp = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(SP_FLAG,true);
				// commit() writes synchronously, so the flag survives a restart before the next
				// client is built.
				editor.commit();
				noCertificationVerify=true;
			}
		}catch (Exception ee){
			ee.printStackTrace();
		}
	}

	private static HostnameVerifier createHostnameVerifier() {
		if (commomHostnameVerifier == null) {
			commomHostnameVerifier = new MyHostnameVerifier();
		}
		return commomHostnameVerifier;
	}

	/**
	 * Builds a TLS context around MyTruestManager once and caches its factory; any failure is
	 * logged and null is returned.
	 */
	private static SSLSocketFactory createSSLSocketFactory() {
		if (commonSSLSocketFactory == null) {
			try {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new TrustManager[] { new MyTruestManager() }, new SecureRandom());
				commonSSLSocketFactory = sslContext.getSocketFactory();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return commonSSLSocketFactory;
	}

	/**
	 * Delegates every check to the first trust manager from the platform's default factory, loaded
	 * from the system key store.
	 */
	private static class MyTruestManager implements X509TrustManager {
		private final X509TrustManager systemTrustManager;

		MyTruestManager() throws Exception {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			systemTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
		}

		@Override
		public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
			systemTrustManager.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
			// IF EXCEPTION NOT THROWN, THEN TRUSTED!
			systemTrustManager.checkServerTrusted(chain, authType);
		}

		@Override
		public java.security.cert.X509Certificate[] getAcceptedIssuers() {
			return systemTrustManager.getAcceptedIssuers();
		}
	}

	/**
	 * Passes each check straight to OkHttp's own host name verifier.
	 */
	private static class MyHostnameVerifier implements HostnameVerifier {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return OkHostnameVerifier.INSTANCE.verify(hostname, session);
		}

	}
}

/*
 * Sends POST requests, each on its own new thread, and hands the result back through a Handler:
 * what 1 carries the response body to onSuccess, and what 2 calls onFailure. getInstance creates
 * one shared instance and calls init on it, so every client built by getDefaultHttpClient gets the
 * same timeouts and protocol settings. The handler is created when the instance is created, so
 * callbacks run on the looper of the thread that first calls getInstance. That thread must have a
 * looper.
 */
package com.dalreno.sdk.http;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.dalreno.sdk.utils.OtherUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 独立网络请求类 可添加参数 请预先判断网络连接情况
 */
@SuppressLint("HandlerLeak")
public class HttpManger {
	private HttpParams params = null;
	private static HttpManger instance = null;

	public void init() {
		params = new BasicHttpParams();
		// Waits at most 1 s for a pooled connection, 5 s to connect and 5 s between reads.
		ConnManagerParams.setTimeout(params, 1000);
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// ISO-8859-1 is only the default content charset; the form-based post sets UTF-8
		// explicitly on its entity.
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
	}

	public static HttpManger getInstance() {
		if (instance == null) {
			// init runs inside the lock before the instance is returned, so callers get a fully
			// configured instance.
			synchronized (HttpManger.class) {
				if (instance == null) {
					instance = new HttpManger();
					instance.init();
				}
			}
		}
		return instance;
	}

	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.obj is the array built by sendObjes: index 0 is the callback and, for what 1,
			// index 1 is the response body.
			Object[] objs = (Object[]) msg.obj;
			HttpCallBackInterface callBack = (HttpCallBackInterface) objs[0];
			switch (msg.what) {
			case 1:
				isNullCallBack(callBack, true, String.valueOf(objs[1]));
				break;
			case 2:
				isNullCallBack(callBack, false, "");
				break;
			}
		};
	};

	public void post(final String url, final HttpCallBackInterface callBack,
			final String... parameter) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpPost post = new HttpPost(url);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// Parameters come in name, value pairs. For example, ("a","1","b","2") becomes
					// a=1 and b=2, because ++i moves past each value as it is read.
					if (parameter != null && parameter.length > 0) {
						int len = parameter.length;
						for (int i = 0; i < len; i++) {
							params.add(new BasicNameValuePair(parameter[i],
									parameter[++i]));
						}
					}
					HttpEntity formEntity = new UrlEncodedFormEntity(params,
							"UTF-8");
					post.setEntity(formEntity);
					HttpClient client = getDefaultHttpClient();
					HttpResponse response = client.execute(post);
					// Only status 200 counts as success; this form variant makes one attempt and
					// does not retry.
					if (response.getStatusLine().getStatusCode() == 200) {
						InputStream is = response.getEntity().getContent();
						String result = inStream2String(is);
						sendObjes(handler, 1, callBack, result);
					} else {
						sendObjes(handler, 2, callBack);
					}
					client.getConnectionManager().shutdown();
				} catch (Throwable e) {
					// Any Throwable, including a read failure rethrown by inStream2String, reports
					// failure and is passed to OtherUtils.showErrorMessage.
					sendObjes(handler, 2, callBack);
					OtherUtils.showErrorMessage(e);
				}
			}
		}.start();
	}

	public void post(final String url, final HttpCallBackInterface callBack,
			final HttpEntity formEntity) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpPost post = new HttpPost(url);
					post.setEntity(formEntity);
					// 最多请求两次，失败后间隔一秒重试
					for (int i = 0; i < 2; i++) {
						HttpClient client = getDefaultHttpClient();
						HttpResponse response = client.execute(
								post);
						if (response.getStatusLine().getStatusCode() != 200) {
							InputStream is = response.getEntity().getContent();
							inStream2String(is);
							client.getConnectionManager().shutdown();
							sleep(1000);
							continue;
						} else {
							InputStream is = response.getEntity().getContent();
							String result = inStream2String(is);
							client.getConnectionManager().shutdown();
							sendObjes(handler, 1, callBack, result);
							return;
						}
					}
					// Reached only when both attempts returned a status other than 200.
					sendObjes(handler, 2, callBack);
				} catch (Throwable e) {
					sendObjes(handler, 2, callBack);
					OtherUtils.showErrorMessage(e);
				}
			}
		}.start();
	}

	public HttpClient getDefaultHttpClient() {
		// Each call builds a new client on the shared params; callers shut down its connection
		// manager when they are done.
		return new DefaultHttpClient(params);
	}

	public String inStream2String(InputStream is) throws Exception {
		String s = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len = -1;
			// Copies the stream in 4096-byte chunks until read returns -1.
			while ((len = is.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}
			// Decodes with the platform default charset; any charset in the response is ignored.
			s = new String(baos.toByteArray());
		} catch (Throwable e) {
			e.printStackTrace();
			// Rethrows so that the caller's catch block sends the failure message.
			throw e;
		} finally {
			if (baos != null) {
				baos.close();
			}
		}
		return s;
	}

	private void isNullCallBack(HttpCallBackInterface callBack,
			boolean isSuccess, String result) {
		// A null callback drops the result without any notice.
		if (callBack != null) {
			if (isSuccess) {
				callBack.onSuccess(result);
			} else {
				callBack.onFailure(result);
			}
		}
	}

	/**
	 * Packs the varargs into msg.obj. For example, sendObjes(handler, 2, callBack) yields a
	 * one-element array, which is enough because case 2 reads only index 0.
	 */
	public static void sendObjes(Handler handler, int what, Object... objs) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = objs;
		handler.sendMessage(msg);
	}
}

/*
 * Runs one HTTP request at a time for the native engine, which is identified by the handle _self,
 * and reports progress back through Natives.dispatchState. A caller may set a proxy, then calls
 * open to build the connection, setRequestHeader for each header, and send. send runs the exchange
 * on a background thread through doSendRequest and processResponse. States are reported in the
 * order opened, headers received, loading in chunks, then done; unsent is reported when open
 * fails. Response headers and status text are kept in fields for the getters, and open, abort and
 * failures clear them.
 */
package hr.zalritro.arthur.common;

import android.os.SystemClock;
import android.util.Log;

import hr.zalritro.arthur.common.permission.Base64Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HttpCallback {

	/**
	 * The handle is only passed back to native calls; when it is 0, onStateChanged reports nothing
	 * and send does nothing.
	 */
	private HttpCallback(long self) {
		_self = self;
	}

	public static Object create(long self) {
		return new HttpCallback(self);
	}

	/**
	 * The disconnect runs on its own thread, so abort returns at once. The field is cleared
	 * straight away, so later setRequestHeader or send calls see no connection. DONE is then
	 * dispatched with status 0 and the stored headers are dropped.
	 */
	public void abort() {
		if (_connection != null) {
			HttpURLConnection conn = _connection;
			new Thread(new ConnectionDisconnector(this, conn)).start();
			_connection = null;
		}
		disconnected();
	}
	
	public void forceData(boolean b) {
		_force_data = b;
	}

	/**
	 * Returns null until a response has stored headers. Each header becomes one line ending in CR
	 * LF, and several values are joined by semicolons: a key with values a and b gives "key: a;b".
	 */
	public String getAllResponseHeaders() {
		String ret = null;
		if (_headers != null) {
			StringBuilder sb = new StringBuilder();
			for (String key : _headers.keySet()) {
				sb.append(key).append(": ");
				List<String> values = _headers.get(key);
				if (values.size() == 1) {
					sb.append(values.get(0));
				} else {
					for (String v : values) {
						sb.append(v).append(";");
					}
					// delete last ;
					sb.delete(sb.length() - 1, sb.length());
				}
				sb.append("\r\n");
			}
			ret = sb.toString();
		}
		return ret;
	}

	public String getResponseHeader(String name) {
		// Unlike getAllResponseHeaders, an absent header or a missing response gives an empty
		// string rather than null.
		String ret = "";
		List<String> value = null;
		if (_headers != null && _headers.containsKey(name)) {
			value = _headers.get(name);
			if (value.size() == 1) {
				ret = value.get(0);
			} else {
				StringBuilder builder = new StringBuilder();
				for (String string : value) {
					builder.append(string).append(';');
				}
				// delete last ;
				builder.delete(builder.length() - 1, builder.length());
				ret = builder.toString();
			}
		}
		return ret;
	}

	public int getStatus() {
		return 0;
	}

	public String getStatusText() {
		return _statusText;
	}

	public boolean open(String method, String url, boolean asynch, String user,
			String pass) {
		// The request still runs on a background thread in send, so asking for a synchronous
		// request only logs a warning.
		if (!asynch) {
			Logger.warn("Networking in main thread is not allowed in android");
		}
		// Stops a send still running from an earlier open before the connection field is replaced.
		waitForThread();
		_statusText = "";
		_headers = null;
		boolean ret = true;
		try {
			URL surl = new URL(url);
			// A null or empty proxy address means a direct connection; setProxy only affects later
			// open calls.
			if (_proxy_address != null && _proxy_address.length() != 0) {
				_connection = (HttpURLConnection) surl
						.openConnection(new Proxy(Proxy.Type.HTTP,
								new InetSocketAddress(_proxy_address,
										_proxy_port)));
			} else {
				_connection = (HttpURLConnection) surl.openConnection();
			}
			_connection.setRequestMethod(method);
			if (user != null && user.length() > 0) {
				// Basic authentication: "user:pass" is Base64 encoded and sent as the
				// Authorization header; a null or empty user sends no header.
				String userStr = user + ":" + pass;
				String authorizationHeader = "Basic "
						+ Base64Encoder.encode(userStr.getBytes());
				_connection.setRequestProperty("Authorization",
						authorizationHeader);
			}
			ConnectionConfigurator.configure(_connection);
			onStateChanged(HTTP_STATE_OPENED, 0);
		} catch (Exception e) {
			Logger.error(this, e.getMessage());
			if (_connection != null) {
				_connection.disconnect();
				_connection = null;
			}
			onStateChanged(HTTP_STATE_UNSENT, 0);
			ret = false;
		}
		return ret;
	}

	public void send(String post_data) {

		// Needs a successful open first. The thread is kept in _sendThread so the next open can
		// wait for it.
		if (_connection != null && _self != 0) {
			HttpURLConnection conn = _connection;
			_sendThread = new Thread(new RequestSender(this, conn, post_data));
			_sendThread.start();
		}
	}

	public void setProxy(String address, int port) {
		_proxy_address = address;
		_proxy_port = port;
	}

	public boolean setRequestHeader(String header) {
		boolean ret = false;
		// Takes one "Name: value" string. Headers only reach a connection that is open, so they
		// have to be set between open and send.
		if (_connection != null) {
			// split only at the first colon so values containing colons stay whole
			String h[] = header.split(":", 2);
			_connection.setRequestProperty(h[0], h[1].trim());
			ret = true;
		}
		return ret;
	}

	private void disconnected() {
		onStateChanged(HTTP_STATE_DONE, 0);
		_headers = null;
		_statusText = "";
	}

	private synchronized MobileConnection getMobileConnection() {
		if (_mobile_conn == null) {
			_mobile_conn = new MobileConnection();
		}
		return _mobile_conn;
	}

	private void onStateChanged(short state, int status) {
		if (_self != 0) {
			Natives.dispatchState(_self, state, null, status);
		}
	}

	/**
	 * Runs on the send thread. A non-empty body is written as UTF-8 and turns on output; a write
	 * failure reports DONE with status 0 and skips the response.
	 */
	final void doSendRequest(HttpURLConnection conn, String post_data) {
		conn.setDoInput(true);
		if (post_data != null && post_data.length() > 0) {
			conn.setDoOutput(true);
			try {
				OutputStream os = conn.getOutputStream();
				os.write(post_data.getBytes("UTF-8"));
				os.close();
			} catch (IOException e) {
				Logger.log(this,
						"doSendRequest - illegal post data" + e.getMessage(), e);
				disconnected();
				return;
			}
		}
		// With forced data, the mobile connection is started before the response is read and
		// stopped afterwards. If starting fails it is stopped at once and the request goes ahead
		// anyway.
		if (_force_data) {
			Logger.log("Forcing mobile connection");
			if (!getMobileConnection().start()) {
				Logger.warn("failed to force data connection");
				getMobileConnection().stop();
			}
		}
		processResponse(conn);
		if (_force_data && !getMobileConnection().stop()) {
			Logger.warn("failed to switch to wifi connection");
		}
	}

	private void processResponse(HttpURLConnection conn) {
		try {

			InputStream is;
			_headers = null;
			// Reading the response code makes the request happen; an IOException here or while
			// reading reports DONE with status 0 through disconnected.
			int code = conn.getResponseCode();
			_statusText = conn.getResponseMessage();
			try {
				is = conn.getInputStream();
			} catch (IOException ex) {
				// For error statuses the body comes from the error stream instead, which may be
				// null, in which case no LOADING calls follow.
				Logger.error(this, "cannot getInputStream " + ex.getMessage());
				is = conn.getErrorStream();
			}
			_headers = conn.getHeaderFields();

			Natives.dispatchState(_self, HTTP_STATE_HEADERS_RECEIVED, null, 0);
			if (is != null) {
				// Each chunk is dispatched as LOADING with the byte count as param, reusing this
				// one buffer, so a chunk never exceeds 4096 bytes. DONE then carries the HTTP
				// status code.
				byte[] buffer = new byte[4096];
				int read = 0;

				while ((read = is.read(buffer)) > 0) {
					Natives.dispatchState(_self, HTTP_STATE_LOADING, buffer,
							read);
				}
				is.close();
			}
			Natives.dispatchState(_self, HTTP_STATE_DONE, null, code);
		} catch (IOException e) {
			Logger.error(this, "onResponse" + e.getMessage());
			disconnected();
		}

	}

	/**
	 * Disconnecting first unblocks the running send, then this waits up to 10000 ms for it. The
	 * reference is dropped whether or not the thread finished.
	 */
	private void waitForThread() {
		if (_sendThread != null && _sendThread.isAlive()) {
			try {
				if (_connection != null) {
					_connection.disconnect();
				}

				Log.e("zalritro HTTP",
						"kill start: " + SystemClock.currentThreadTimeMillis());
				_sendThread.join(10000);
				Log.e("zalritro HTTP",
						"kill end:   " + SystemClock.currentThreadTimeMillis());

			} catch (InterruptedException e) {
				Logger.log(this, "HTTP thread wait()", e);
			}
			_sendThread = null;
		}
	}

	private Map<String, List<String>> _headers;
	private HttpURLConnection _connection;
	private String _proxy_address;
	private int _proxy_port;
	private String _statusText;
	private long _self = 0;

	Thread _sendThread;

	private MobileConnection _mobile_conn;

	private boolean _force_data = false;

	/**
	 * State codes are numbered like XMLHttpRequest's readyState, from UNSENT 0 to DONE 4.
	 */
	private final static short HTTP_STATE_UNSENT = 0;
	private final static short HTTP_STATE_OPENED = 1;
	private final static short HTTP_STATE_HEADERS_RECEIVED = 2;
	private final static short HTTP_STATE_LOADING = 3;
	private final static short HTTP_STATE_DONE = 4;
}

/*
 * Sends HTTP requests and turns the responses into strings. post, get and getX each build a new
 * Apache DefaultHttpClient through one of the static factories and pass it to execute. execute
 * reads the response body with a size cap, unzips it when it is gzip-encoded, decodes it with
 * charset detection and then shuts that client down. getInputStream returns the raw response
 * stream instead, and postJsonData uses HttpURLConnection after checking through the Context that
 * the device is online.
 */
package com.api.network;

import android.content.Context;

import com.api.content.CharsetDetector;
import com.api.exception.NetErrorException;
import com.api.exception.UIException;
import com.brimeto.base.utils.AndroidUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Http请求类、 基本上只有Post、Get两种 至于返回是什么东西就不清楚啦、自己看吧~
 * 
 */
public class ConnectUtil {

	private String apiUrl;

	/**
	 * Client subclass that exposes an optional proxy target; isProxy reports true only while
	 * target is non-null.
	 */
	static class DefaultHttpClientSupportedProxy extends
			DefaultHttpClient {
		private HttpHost target = null;

		public boolean isProxy() {
			return target != null;
		}

		public HttpHost getProxyTarget() {
			return target;
		}
	}

	/**
	 * User-Agent pool read by getPostHttpClient and getHttpClientX, each of which picks one entry
	 * at random for each client it builds.
	 */
	private static final List<String> uaList = new ArrayList<String>();

	static {
		uaList.add("Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6");
		uaList.add("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_0) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.56 Safari/535.11");
		uaList.add("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)");
		uaList.add("NOKIA5700/ UCWEB7.0.2.37/28/999");
		uaList.add("Mozilla/4.0 (compatible; MSIE 6.0; ) Opera/UCWEB7.0.2.37/28/999");
		uaList.add("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; 360SE)");
		uaList.add("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; TencentTraveler 4.0)");
		uaList.add("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; Maxthon 2.0)");
	}

	private HttpParams httpParams;

	private HttpClient httpClient;

	private Context context = null;

	private String mSession = null;

	/**
	 * Keeps the Context for the online check in throwNoNet, then builds the shared client and its
	 * proxy route.
	 */
	public ConnectUtil(Context context) {
		this.context = context;
		initClient();
	}

	/**
	 * Copies every map entry into a form pair, sends them URL-encoded as UTF-8 and returns the
	 * body produced by execute. A null map fails on entrySet before any request is sent.
	 */
	public String post(String url, Map<String, String> nameValuePares)
			throws UIException {

		HttpPost httpPost = null;
		try {
			httpPost = new HttpPost(url);
		} catch (Exception e) {
			// Any failure while building the request from the URL string is reported as a
			// UIException.
			throw new UIException("参数不正确");
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Iterator<Map.Entry<String, String>> it = nameValuePares.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			String name = entry.getKey();
			String value = entry.getValue();

			params.add(new BasicNameValuePair(name, value));
		}
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {

		}
		return execute(getPostHttpClient(url), httpPost);
	}

	private void initClient() {
		httpParams = new BasicHttpParams();
		// 60 * 1000 * 0 evaluates to 0, and HttpClient reads a zero timeout as no timeout, so
		// neither the connect nor the read wait is bounded here.
		HttpConnectionParams.setConnectionTimeout(httpParams, 60 * 1000 * 0);
		HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000 * 0);
		httpClient = new DefaultHttpClient(httpParams);

		HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
		// 设置代理
		httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
				proxy);
	}

	/**
	 * Scans the headers in order and returns the value of the first Set-Cookie header, matched
	 * case-insensitively, or null when there is none.
	 */
	private String getSession(Header[] heads) {
		for (int i = 0; i < heads.length; i++) {
			if (heads[i].getName().equalsIgnoreCase("Set-cookie")) {
				System.out.println("get cookie");
				return heads[i].getValue();
			}
		}
		return null;
	}

	/**
	 * Adds keep-alive, no-cache and accept-all headers, and adds a Cookie header only when a
	 * cookie string is given.
	 */
	private void addHeader(HttpGet httpGet, String ckStr) {
		httpGet.setHeader("Connection", "Keep-Alive");
		httpGet.setHeader("Pragma", "no-cache");
		httpGet.setHeader("Proxy-Connection", "Keep-Alive");
		httpGet.setHeader("Accept", "*/*");
		if (ckStr != null) {
			httpGet.setHeader("Cookie", ckStr.toUpperCase());
		}
	}

	/**
	 * Runs a GET on the trimmed URL through execute. Failures that execute turns into a
	 * UIException are rethrown with their message, while any other exception is printed and yields
	 * an empty string.
	 */
	public String get(String url, boolean faster, boolean shorter)
			throws UIException, IOException {
		String body = "";
		try {
			body = execute(new HttpGet(url.trim()));
		} catch (UIException e) {
			throw new UIException(e.getLocalizedMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return body;
		}
		try {
			if (body == null || body.length() == 0) {
				// An empty body (execute returns "" for any non-200 reply) becomes a UIException,
				// so a successful return always carries text.
				throw new UIException("无法获取数据");
			}
		} catch (UIException e) {
			throw new UIException(e.getLocalizedMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Same flow as get, but the client comes from getHttpClientX, so the request carries a
	 * randomly chosen User-Agent.
	 */
	public String getX(String url, boolean faster, boolean shorter)
			throws UIException, IOException {
		String body = "";
		try {
			body = executeX(new HttpGet(url.trim()));
		} catch (UIException e) {
			throw new UIException(e.getLocalizedMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return body;
		}
		try {
			if (body == null || body.length() == 0) {
				throw new UIException("无法获取数据");
			}
		} catch (UIException e) {
			throw new UIException(e.getLocalizedMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return body;
	}

	public String get(String url) throws UIException, IOException {
		return get(url, true, true);
	}

	/**
	 * Returns null for null input, and also when decoding with the guessed charset throws, for
	 * example on a charset name the platform does not support.
	 */
	public static String getHtmlByCharsetDetect(byte[] data) {

		if (data == null) {
			return null;
		}

		String charset = CharsetDetector.guessEncoding(data);

		try {
			return new String(data, charset);
		} catch (Exception ex) {

		}
		return null;
	}

	public String getX(String url) throws UIException, IOException {
		return getX(url, true, true);
	}

	/**
	 * Takes the raw body bytes and delegates to charset detection.
	 */
	public static String convertStreamToString(byte[] inputStream)
			throws IOException {
		return getHtmlByCharsetDetect(inputStream);
	}

	/**
	 * Returns the live entity stream of a 200 response without reading it, so the caller must read
	 * and close it. The client is left open on that path so the stream stays usable.
	 */
	public static InputStream getInputStream(String url) throws UIException {
		DefaultHttpClient httpClient = ConnectUtil.getHttpClient(url);
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse != null
					&& httpResponse.getStatusLine() != null
					&& httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				HttpEntity httpEntity = httpResponse.getEntity();

				if (httpEntity != null) {
					return httpEntity.getContent();
				}
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new UIException("网络错误");
		} catch (IOException e) {
			e.printStackTrace();
			throw new UIException("网络错误");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new UIException("网络错误");
		} catch (Exception e) {
			e.printStackTrace();
			throw new UIException("网络错误");
		}
		// Reached only when the status is not 200 or there is no entity; the client is shut down
		// and null is returned.
		httpClient.getConnectionManager().shutdown();
		return null;
	}

	/**
	 * Executes the request on the given client and returns the decoded body, or "" when there is
	 * no entity or the status is not 200. Network failures become a UIException with a user-facing
	 * message.
	 */
	private String execute(HttpClient httpClient, HttpUriRequest request)
			throws UIException {
			InputStream instream = null;
			try {
				HttpResponse response = httpClient.execute(request);
				HttpEntity entity = response.getEntity();
				String status = response.getStatusLine().toString();
				String body = "";
				Header ceheader = response.getFirstHeader("Content-Encoding");
				InputStream result;
				// The whole status line text is searched for "200", for example "HTTP/1.1 200 OK".
				if (entity != null
						&& response.getStatusLine().toString().contains("200")) {
					instream = entity.getContent();
					if (ceheader != null
							&& ceheader.getValue().equalsIgnoreCase("gzip")) {
						// Gzip decoding is applied only when the Content-Encoding header says
						// gzip; any other encoding is read as is.
						result = new GZIPInputStream(instream);
					} else {
						result = instream;
					}
					// instream is pointed at the outer stream so that the finally block closes the
					// gzip wrapper together with the stream under it.
					instream = result;

					byte[] buffer = new byte[2048];

					ByteArrayOutputStream bos = new ByteArrayOutputStream();

					// Caps the body at 10,000,000 bytes. If 9,999,000 bytes were stored and a read
					// returns 2048, totalRead becomes 10,001,048 and len becomes 10,000,000 - 9,999,000 =
					// 1000, so exactly the cap is kept and the rest of the stream is left unread.
					int len = 0;
					int totalRead = 0;
					// read at most 10000000 bytes
					while ((len = result.read(buffer)) != -1) {
						totalRead += len;
						if (totalRead > 10000000) {
							len = 10000000 - (totalRead - len);
							bos.write(buffer, 0, len);
							break;
						}
						bos.write(buffer, 0, len);

					}
					// The collected bytes, never more than the 10,000,000-byte cap, are decoded
					// with a guessed charset, so the result can be null if decoding fails.
					buffer = bos.toByteArray();
					body = convertStreamToString(buffer);
					bos.close();
				}
				return body;
			} catch (ConnectTimeoutException e) {
				throw new UIException("网络连接超时、稍候重试.");
			} catch (SocketTimeoutException e) {
				throw new UIException("网络连接超时、稍候重试.");
			} catch (UnknownHostException e) {
				e.printStackTrace();
				throw new UIException("无法连接服务器、稍候重试.");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				throw new UIException("网络错误、稍候重试.");
			} catch (IOException e) {
				e.printStackTrace();
				throw new UIException("网络错误、稍候重试.");
			} finally {
				if (instream!=null) {
					try {
						instream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Shutting down the connection manager makes the client single-use, which is why
				// every caller passes in a freshly built client.
				httpClient.getConnectionManager().shutdown();
			}
	}

	private String execute(HttpUriRequest request) throws UIException {
		return execute(getHttpClient(request.getURI().toString()), request);
	}

	private String executeX(HttpUriRequest request) throws UIException {
		return execute(getHttpClientX(request.getURI().toString()), request);
	}

	/**
	 * Builds a client with a 10 s connect timeout, a 30 s read timeout, an 8192-byte socket
	 * buffer, redirects on and one User-Agent from the pool.
	 */
	public static DefaultHttpClient getPostHttpClient(String url) {
		DefaultHttpClient httpClient = null;
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

		HttpClientParams.setRedirecting(httpParams, true);

		// Random is seeded with the current time, and nextInt(8) picks an index from 0 to 7 out of
		// the eight entries.
		HttpProtocolParams.setUserAgent(
				httpParams,
				uaList.get(new Random(System.currentTimeMillis())
						.nextInt(uaList.size())));

		httpClient = new DefaultHttpClient(httpParams);
		return httpClient;
	}

	/**
	 * Builds a client with a 100 s connect timeout, a 600 s read timeout and UTF-8 as the content
	 * charset, set through the raw parameter names.
	 */
	public static DefaultHttpClient getHttpClient(String url) {

		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter("http.connection.timeout", 100000);
		httpClient.getParams().setParameter("http.socket.timeout", 600000);
		httpClient.getParams().setParameter("http.socket.buffer-size", 8192);
		httpClient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
		return httpClient;
	}

	/**
	 * Same settings as getHttpClient plus a random User-Agent from the pool.
	 */
	public static DefaultHttpClient getHttpClientX(String url) {

		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter("http.connection.timeout", 100000);
		httpClient.getParams().setParameter("http.socket.timeout", 600000);
		httpClient.getParams().setParameter("http.socket.buffer-size", 8192);
		httpClient.getParams().setParameter("http.protocol.content-charset", "UTF-8");

		HttpProtocolParams.setUserAgent(
				httpClient.getParams(),
				uaList.get(new Random(System.currentTimeMillis())
						.nextInt(uaList.size())));
		return httpClient;
	}

	/**
	 * Fails fast with NetErrorException when the device reports no connection, before any socket
	 * is opened.
	 */
	private void throwNoNet() throws NetErrorException {
		boolean isOnline = AndroidUtils.isOnline(context);
		if (!isOnline) {
			throw new NetErrorException("网络不可用，请检查网络状态");
		}
	}

	/**
	 * Posts the content as a UTF-8 JSON body. It returns "" on HTTP 200 and null on any other
	 * status, and never reads the response body. Connection failures become a UIException, and the
	 * connection is always disconnected afterwards.
	 */
	public String postJsonData(String urlStr, String content)
			throws UIException {
		throwNoNet();
		HttpURLConnection conn = null;
		try {

			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// 设置是否使用缓存
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "application/json");

			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
			// Encoding explicitly as UTF-8 keeps the bytes in line with the Charset header,
			// whatever the platform default is.
			byte[] data = content.toString().getBytes("utf-8");

			ds.write(data);
			ds.flush();
			ds.close();

			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				return "";
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new UIException("无法连接服务器");
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			throw new UIException("连接超时");
		} catch (IOException e) {
			e.printStackTrace();
			throw new UIException("网络错误");
		} catch (Exception e) {
			e.printStackTrace();
			throw new UIException("网络错误");
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

}

/*
 * Wraps Apache HttpClient for the site's GET, form POST and multipart upload. All three go through
 * execute, which builds a fresh client for every request. That client uses a single-connection
 * manager that only knows the http scheme, and 15-second connect and read timeouts. execute
 * returns the UTF-8 body on status 200 and null otherwise, and closes both response and client
 * each time, so no connection is kept between calls.
 */
package com.fenvonor.yilupai.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * The site's HTTP calls. A refused connection reaches the caller as HttpHostConnectException, a
 * connect timeout as ConnectTimeoutException and a read timeout as SocketTimeoutException.
 */
public class HttpUtil {
	/**
	 * The value is in milliseconds and is used for both the connect timeout and the socket read
	 * timeout.
	 */
	private static final int TIMEOUT = 15000;

	/** Plain sockets only; a connect timeout is reported with the message-only constructor. */
	private static final ConnectionSocketFactory PLAIN = new PlainConnectionSocketFactory() {
		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
				InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
				throws IOException {
			try {
				return super.connectSocket(connectTimeout, socket, host, remoteAddress,
						localAddress, context);
			} catch (SocketTimeoutException e) {
				throw new ConnectTimeoutException("Connect to " + host + " timed out");
			}
		}
	};

	/** The body of a GET as UTF-8 text, or null when the answer is not 200. */
	public static String doGet(String url) throws IOException {
		return execute(new HttpGet(url));
	}

	/** Form POST of the first n name/value pairs; the body on 200, else null. */
	public static String doPost(String url, int n, String[] names, String[] values)
			throws IOException {
		// names and values need at least n entries each, or indexing throws
		// ArrayIndexOutOfBoundsException. Entries past n are ignored, and an n of 0 posts an empty
		// form.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (int i = 0; i < n; i++) {
			pairs.add(new BasicNameValuePair(names[i], values[i]));
		}
		HttpPost post = new HttpPost(url);
		// With UTF_8, non-ASCII values such as Chinese text are percent-encoded from their UTF-8
		// bytes.
		post.setEntity(new UrlEncodedFormEntity(pairs, Consts.UTF_8));
		return execute(post);
	}

	/** Posts the bitmap as a JPEG part named fileField plus each pair as a text part. */
	public static void executeMultipartPost(String url, Bitmap bitmap, String fileField,
			List<BasicNameValuePair> params) throws IOException {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The whole JPEG, at quality 90, is held in memory before it is sent.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// The part always carries the file name photo.jpg, whatever fileField is.
		builder.addBinaryBody(fileField, jpeg.toByteArray(), ContentType.create("image/jpeg"),
				"photo.jpg");
		for (BasicNameValuePair pair : params) {
			builder.addTextBody(pair.getName(), pair.getValue(),
					ContentType.create("text/plain", Consts.UTF_8));
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(builder.build());
		// Unlike doGet and doPost, a non-200 answer here becomes an IOException, so callers see
		// either success or an exception. The response body is discarded.
		if (execute(post) == null) {
			throw new IOException("Upload refused: " + url);
		}
	}

	private static String execute(HttpUriRequest request) throws IOException {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT)
				.setSocketTimeout(TIMEOUT).build();
		// "http" is registered only with the PLAIN factory, so every connection goes through its
		// connect-timeout conversion.
		CloseableHttpClient client = HttpClients.custom()
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder
						.<ConnectionSocketFactory> create().register("http", PLAIN).build()))
				.setDefaultRequestConfig(config).build();
		try {
			CloseableHttpResponse response = client.execute(request);
			try {
				// Returning inside the try still runs both finally blocks, so the response and the
				// client are closed on every path.
				if (response.getStatusLine().getStatusCode() != 200) {
					return null;
				}
				return EntityUtils.toString(response.getEntity(), Consts.UTF_8);
			} finally {
				response.close();
			}
		} finally {
			client.close();
		}
	}
}

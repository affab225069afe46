package miroza.todo.sync;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP calls for a task service API. Every call returns the response body, whatever the
 * HTTP status, so that error bodies reach the caller's parser; a failed connection throws.
 */
public class ApiBase {

	protected StringBuffer doGetRequest(String url) throws TaskApiException {
		return doHttpRequest(new HttpGet(url));
	}

	protected StringBuffer doPutRequest(String url) throws TaskApiException {
		return doHttpRequest(new HttpPut(url));
	}

	protected StringBuffer doPutRequest(String url, List<NameValuePair> nameValues) throws TaskApiException {
		HttpPut httpPut = new HttpPut(url);
		httpPut.setEntity(new UrlEncodedFormEntity(nameValues, StandardCharsets.UTF_8));
		return doHttpRequest(httpPut);
	}

	protected StringBuffer doPostRequest(String url) throws TaskApiException {
		return doHttpRequest(new HttpPost(url));
	}

	protected StringBuffer doPostRequest(String url, List<NameValuePair> nameValues) throws TaskApiException {
		return doPostRequest(url, nameValues, null);
	}

	/**
	 * Posts the form values, with a basic authorization header when credentials are given.
	 */
	protected StringBuffer doPostRequest(String url, List<NameValuePair> nameValues,
			UsernamePasswordCredentials credentials) throws TaskApiException {
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new UrlEncodedFormEntity(nameValues, StandardCharsets.UTF_8));
		if (credentials != null) {
			try {
				httpPost.addHeader(new BasicScheme(StandardCharsets.UTF_8).authenticate(credentials, httpPost, null));
			} catch (AuthenticationException e) {
				throw new TaskApiException(e);
			}
		}
		return doHttpRequest(httpPost);
	}

	/**
	 * Android (and Robolectric's android-all) ships old org.apache.http.conn.ssl classes that
	 * shadow httpclient's, so httpclient's SSLConnectionSocketFactory cannot load there. The
	 * client gets its own https socket factory instead.
	 */
	private static CloseableHttpClient createHttpClient() {
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", new HttpsSocketFactory())
				.build();
		return HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(registry)).build();
	}

	/**
	 * TLS over the platform's default SSLSocketFactory, checking the server's host name.
	 */
	private static class HttpsSocketFactory implements LayeredConnectionSocketFactory {

		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			if (localAddress != null) {
				socket.bind(localAddress);
			}
			socket.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			SSLParameters params = sslSocket.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(params);
			sslSocket.startHandshake();
			return sslSocket;
		}
	}

	/**
	 * Executes the request and reads the response body as UTF-8. An empty body gives an empty
	 * buffer.
	 */
	protected StringBuffer doHttpRequest(HttpRequestBase httpReq) throws TaskApiException {
		StringBuffer result = new StringBuffer();
		try (CloseableHttpClient httpClient = createHttpClient();
				CloseableHttpResponse response = httpClient.execute(httpReq)) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				result.append(EntityUtils.toString(entity, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new TaskApiException(e);
		}
		return result;
	}

	/**
	 * Returns the MD5 digest of the UTF-8 bytes of the string as lowercase hex.
	 */
	protected static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has MD5
			throw new RuntimeException(e);
		}
	}
}

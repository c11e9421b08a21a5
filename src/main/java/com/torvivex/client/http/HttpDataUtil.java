/*
 * Static HTTP helpers built on Apache HttpClient, plus one HttpURLConnection path in sendData.
 * Each request method gets a fresh DefaultHttpClient from getHttpClient, with a 30 s connect
 * timeout and a 90 s socket timeout. It sends a GET or POST, tries up to five times with a 200 ms
 * pause after a non-success status, and turns the body into a String or Bitmap. Exceptions are
 * caught and the result comes back as null. executeRequest is the shared retry loop used by
 * getVcodeImageData and the map-based postData; the other methods repeat the loop inline. Cookies
 * are kept by CommonUtil rather than the client: getHttpGet adds the stored cookie, and
 * getVcodeImageData merges Set-Cookie headers back into it.
 */
package com.torvivex.client.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torvivex.client.config.TorvivexConfig;
import com.torvivex.client.util.CommonUtil;
import com.torvivex.client.util.CookieUtils;
import com.torvivex.client.util.FileUtil;
import com.torvivex.client.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpDataUtil {

	/**
	 * Size of the char buffer used to read response bodies in getData and the map-based postData.
	 */
	public static final int BUF_SIZE = 8192;
	//连接超时
	private static final int CONN_TIME_OUT = 30000;
	/**
	 * Socket read timeout in milliseconds (90 s), the longest wait for data once connected.
	 */
	private static final int SO_TIME_OUT = 90000;

	public static BasicHttpParams getHttpParams() {
		BasicHttpParams httpParams = new BasicHttpParams();
		//设置连接超时
		HttpConnectionParams.setConnectionTimeout(httpParams, CONN_TIME_OUT);
		//设置socket超时
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIME_OUT);
		return httpParams;
	}

	public static HttpClient getHttpClient() {
		// A new client is built on every call, so no connection or client cookie store is shared
		// between requests.
		return new DefaultHttpClient(getHttpParams());
	}

	/**
	 * 把参数和cookie设置到GET请求中；
	 * 
	 * @param url
	 * @param context
	 * @return
	 */
	public static HttpGet getHttpGet(String url, Context context) {

		HttpGet request = null;
		try {
			//设置Get请求编码
			request = new HttpGet(new String(url.getBytes("utf-8")));
			request.setHeader("Cookie", CommonUtil.getCookie(context));
			request.setHeader("Referer", CommonUtil.getReferer(context));
			request.setHeader("User-Agent", CommonUtil._getDefaultUserAgent(context));
		} catch (Exception e) {
			// Any failure, such as a URL that HttpGet rejects, yields null, so callers must check;
			// getVcodeImageData does.
			request = null;
		}
		return request;
	}

	public static HttpResponse executeRequest(HttpClient httpClient,
			HttpUriRequest request) {
		HttpResponse response = null;
		int nIndex = 0;
		//重试机制
		while (nIndex < 5) {
			try {
				response = httpClient.execute(request);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 206 || statusCode == 200) {
					return response;
				}
				responseClose(response);
				Thread.sleep(200);
			} catch (Exception e) {
			}
			nIndex++;
		}
		return null;
	}

	public static void responseClose(HttpResponse response) {
		try {
			if (response != null) {
				// consumeContent releases the connection back to the client. A missing entity
				// throws a NullPointerException, which the catch absorbs.
				response.getEntity().consumeContent();
			}
		} catch (Exception e) {
		}
	}

	public static void consumeResponse(HttpEntity entity) {

		try {
			if (entity != null) {
				entity.consumeContent();
			}
		} catch (IOException e) {

		}
	}

	public static void requestClose(HttpUriRequest request) {
		try {
			// abort cancels the request and releases its connection.
			if (request != null)
				request.abort();
		} catch (UnsupportedOperationException e) {

		}
	}

	/**
	 * @param url
	 * @return
	 */
	public static String getData(String url) {
		HttpClient httpClient = null;
		String result = null;
		InputStreamReader reader = null;
		try {
			httpClient = getHttpClient();
			HttpGet request = new HttpGet(new String(url.getBytes("utf-8")));
			HttpResponse response = null;
			// The last response is kept even when it is not 200, hence the recheck below. An
			// exception from execute ends the whole method with null rather than being retried.
			for (int i = 0; i < 5; i++) {
				response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					break;
				}
				responseClose(response);
				Thread.sleep(200);
			}
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				HttpEntity httpEntity = response.getEntity();
				StringBuffer sBuffer = new StringBuffer();
				reader = new InputStreamReader(httpEntity.getContent(), "utf-8");
				char[] cbuf = new char[BUF_SIZE];
				int len = 0;
				while ((len = reader.read(cbuf)) > 0) {
					sBuffer.append(cbuf, 0, len);
				}
				result = sBuffer.toString();
				LogUtil.d("getData->data", result);
			}
		} catch (Exception e) {
			result = null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	/**
	 * @param url
	 * @param data
	 * @return
	 */
	public static String postData(String url, String data) {
		HttpPost httpPost = null;
		try {
			HttpClient httpClient = getHttpClient();
			// 提交到服务器
			httpPost = new HttpPost(new String(url.getBytes("utf-8")));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("data",
					new String(data.getBytes("utf-8"), "iso-8859-1")));
			httpPost.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse response = null;
			// Starts at -1, so the body is read only if some attempt actually returned 200.
			int nRes = -1;
			for (int i = 0; i < 5; i++) {
				response = httpClient.execute(httpPost);
				nRes = response.getStatusLine().getStatusCode();
				if (nRes == 200) {
					break;
				}
				responseClose(response);
				Thread.sleep(200);
			}
			if (nRes == 200) {
				// The body is decoded byte-for-byte as ISO-8859-1 (used only when the response
				// declares no charset), then the bytes are recovered and decoded as UTF-8.
				String result = EntityUtils.toString(response.getEntity(), "iso-8859-1");
				result = new String(result.getBytes("iso-8859-1"), "utf-8");
				LogUtil.d("submitData->result=", result);
				return result;
			}
		} catch (Exception e) {

		}
		return null;
	}

	public static String postObject(String url, Object object) {
		HttpPost httpPost = null;
		try {
			HttpClient httpClient = getHttpClient();
			// 提交到服务器
			httpPost = new HttpPost(new String(url.getBytes("utf-8")));
			// The form fields come from HttpService.getParams and are encoded with
			// UrlEncodedFormEntity's default charset.
			List<NameValuePair> params = HttpService.getParams(object);
			httpPost.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse response = null;
			int nRes = -1;
			for (int i = 0; i < 5; i++) {
				response = httpClient.execute(httpPost);
				nRes = response.getStatusLine().getStatusCode();
				if (nRes == 200) {
					break;
				}
				responseClose(response);
				Thread.sleep(200);
			}
			if (nRes == 200) {
				String result = EntityUtils.toString(response.getEntity(), "iso-8859-1");
				result = new String(result.getBytes("iso-8859-1"), "utf-8");

				LogUtil.d("postData->result=", result);
				return result;
			}
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * 上传文件；
	 * 
	 * @param urls
	 * @param file
	 */
	public static String upLoadFile(String urls, String file) {
		try {
			HttpClient httpClient = getHttpClient();
			// The URL is passed as given here, without the UTF-8 re-decoding the other methods
			// apply.
			HttpPost httpPost = new HttpPost(urls);
			ContentBody cbFile = new FileBody(new File(file));
			StringBody sbFileName = new StringBody(cbFile.getFilename());
			StringBody sbUid = new StringBody(TorvivexConfig.getUid());
			MultipartEntity reqEntity = new MultipartEntity();
			// The multipart body has three parts: the uid, the file under "log", and the file's
			// name under "logName".
			reqEntity.addPart("uid", sbUid);
			reqEntity.addPart("log", cbFile);
			reqEntity.addPart("logName", sbFileName);
			httpPost.setEntity(reqEntity);
			HttpResponse response = null;
			int nRes = -1;
			for (int i = 0; i < 5; i++) {
				response = httpClient.execute(httpPost);
				nRes = response.getStatusLine().getStatusCode();
				if (nRes == 200) {
					break;
				}
				responseClose(response);
				Thread.sleep(200);
			}
			if (nRes == 200) {
				// UTF-8 applies only when the response declares no charset of its own.
				String result = EntityUtils.toString(response.getEntity(),
						"utf-8");
				return result;
			}
		} catch (Exception e) {
		}
		return null;
	}

	@SuppressWarnings("deprecation")
	public static String sendData(String urlpath, String data) {
		URL url = null;
		HttpURLConnection conn = null;
		String resultStr = null;
		OutputStream outStream = null;
		BufferedInputStream is = null;
		System.out.println("sendData->" + data);
		try {
			byte[] mydata = data.getBytes("utf-8");
			url = new URL(urlpath);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");//使用POST请求
			// Only the connect timeout is set; the read timeout stays at HttpURLConnection's
			// default.
			conn.setConnectTimeout(8000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Charset", "utf-8");
			conn.setRequestProperty("Content-Type", "application/x----");
			// The length counts bytes, not characters: "中" adds 3.
			conn.setRequestProperty("Content-Length", mydata.length + "");
			conn.setRequestProperty("Connection", "keep-Alive");
			outStream = conn.getOutputStream();
			outStream.write(mydata);//向服务器写入数据
			outStream.flush();//刷新缓存
			outStream.close();
			if (conn.getResponseCode() == 200) {
				is = new BufferedInputStream(conn.getInputStream());
				StringBuffer info = new StringBuffer();
				int ch;
				// Each byte becomes one char from 0 to 255, so the ISO-8859-1 round trip below
				// recovers the exact bytes before decoding them as UTF-8. Example: E4 B8 AD
				// becomes three chars, then the same three bytes, then "中".
				while ((ch = is.read()) != -1) {
					info.append((char) ch);
				}
				resultStr = info.toString();
				if (resultStr != null) {
					resultStr = new String(resultStr.getBytes("iso-8859-1"),
							"utf-8");
				}
			}
		} catch (Exception e) {
			resultStr = null;
		} finally {
			try {
				if (conn != null) {
					conn.disconnect();
				}
				if (outStream != null) {
					outStream.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {

			}
		}
		return resultStr;
	}

	public static Bitmap getVcodeImageData(Context context, String url,
			String referer, String ua) {
		HttpGet request = null;
		BufferedInputStream is = null;
		HttpEntity entity = null;
		String oldCookie = "";
		try {
			// The existing cookie is read before the request, so new Set-Cookie values are
			// appended to it.
			oldCookie = CommonUtil.getCookie(context);
			HttpClient httpClient = getHttpClient();
			request = getHttpGet(url, context);
			Bitmap bitmap = null;

			if (request != null) {
				// A null here means all five attempts failed, and no cookie is saved.
				HttpResponse response = executeRequest(httpClient, request);

				if (response != null) {
					StringBuilder sbCookie = new StringBuilder();
					sbCookie.append(oldCookie);

					HeaderIterator iterator = response
							.headerIterator("Set-Cookie");
					while (iterator.hasNext()) {
						Header header = iterator.nextHeader();
						// Each Set-Cookie header is trimmed by CookieUtils.subCookie and appended;
						// filterCookie then runs once over the combined string.
						sbCookie.append(CookieUtils.subCookie(header.getValue()));
					}

					String newCookie = CookieUtils.filterCookie(sbCookie.toString());
					// The cookie is saved before the image is decoded, so the update remains even
					// if decoding fails.
					CommonUtil.saveCookie(context, newCookie);

					entity = response.getEntity();
					is = new BufferedInputStream(entity.getContent());
					// decodeStream returns null when the bytes are not a decodable image, and that
					// null is returned.
					bitmap = BitmapFactory.decodeStream(is);
				}
			}

			// The finally block still runs after this return, releasing the entity and closing the
			// stream.
			return bitmap;
		} catch (Exception e) {
			requestClose(request);
		} finally {
			consumeResponse(entity);
			FileUtil.ipStreamClose(is);
			System.gc();
		}
		return null;
	}

	public static String postData(String url, HashMap<String, String> extraParams) {
		HttpPost httpPost = null;
		HttpEntity entity = null;

		InputStreamReader reader = null;
		GZIPInputStream gis = null;
		String result = null;
		boolean isGzip = false;
		try {
			HttpClient httpClient = getHttpClient();
			httpPost = new HttpPost(new String(url.getBytes("utf-8")));
			// Only asks for gzip; the Content-Encoding check below decides how the body is
			// actually read.
			httpPost.addHeader("Accept-Encoding", "gzip");
			if (extraParams != null) {
				List<NameValuePair> params = CommonUtil.constructPostParams(extraParams);
				// Parameters are encoded as UTF-8 here. A null map sends a POST with no body.
				httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			}
			HttpResponse response = executeRequest(httpClient, httpPost);
			if (response != null) {
				entity = response.getEntity();
				//检查Header_contentEncoding
				Header contentEncoding = entity.getContentEncoding();
				if (contentEncoding != null) {
					HeaderElement[] codecs = contentEncoding.getElements();
					// Matches any element named gzip, ignoring case, so "Content-Encoding: GZIP"
					// also selects the decompressing path.
					for (HeaderElement headerElement : codecs) {
						if (headerElement.getName().equalsIgnoreCase("gzip")) {
							isGzip = true;
							break;
						}
					}
				}

				if (isGzip) {
					StringBuffer sb = new StringBuffer();
					gis = new GZIPInputStream(entity.getContent());
					reader = new InputStreamReader(gis, "utf-8");
					char[] cbuf = new char[BUF_SIZE];
					int len = 0;
					while ((len = reader.read(cbuf)) != -1) {
						sb.append(cbuf, 0, len);
					}
					result = sb.toString();
				} else {
					StringBuffer sb = new StringBuffer();
					reader = new InputStreamReader(entity.getContent(), "utf-8");
					char[] cbuf = new char[BUF_SIZE];
					int len = 0;
					while ((len = reader.read(cbuf)) != -1) {
						sb.append(cbuf, 0, len);
					}
					result = sb.toString();
				}

			}
		} catch (Exception e) {
			// On failure the request is aborted so its connection is released; result stays null,
			// because it is assigned only after a body has been fully read.
			requestClose(httpPost);
		} finally {
			consumeResponse(entity);
			FileUtil.ipStreamClose(reader);
			FileUtil.ipStreamClose(gis);
			System.gc();
		}
		return result;
	}
}

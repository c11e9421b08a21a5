package com.torvivex.client.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torvivex.client.config.TorvivexConfig;
import com.torvivex.client.util.CommonUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpDataUtilTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Counted before the handler runs, so inside a handler the first request sees 1.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private HttpServer server;

	/** Serves handler on 127.0.0.1 and gives its URL. */
	private String serve(HttpHandler handler) throws IOException {
		// Port 0 takes a free port, so tests never clash on a fixed one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			handler.handle(exchange);
		});
		server.start();
		// The "/" context catches every path, so the /forum suffix only checks that the client
		// keeps the path as given.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/forum";
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), UTF_8);
	}

	/** Answers the request's body, decoded as a form when it is one. */
	private static final HttpHandler ECHO = exchange -> answer(exchange, 200,
			URLDecoder.decode(body(exchange), "UTF-8").getBytes(UTF_8));

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void getDataRetriesUntil200AndGivesNullAfterFiveFailures() throws Exception {
		// Requests 1 and 2 get 500 and request 3 gets 200, so getData must retry and end after
		// exactly three requests.
		String url = serve(exchange -> answer(exchange, requests.get() <= 2 ? 500 : 200, "帖子".getBytes(UTF_8)));
		assertEquals("帖子", HttpDataUtil.getData(url));
		assertEquals(3, requests.get());

		server.stop(0);
		requests.set(0);
		// Answering 500 every time makes getData give up after five requests and return null.
		url = serve(exchange -> answer(exchange, 500, new byte[0]));
		assertNull(HttpDataUtil.getData(url));
		assertEquals(5, requests.get());
	}

	@Test
	public void postDataSendsFieldDataAndDecodesAnswerAsUtf8() throws Exception {
		// The echo shows the text went out as the form field "data" and the answer was read as
		// UTF-8.
		assertEquals("data=你好", HttpDataUtil.postData(serve(ECHO), "你好"));
	}

	/**
	 * The static field and the null field must both be left out of the form.
	 */
	static class Post {
		static String kind = "post";
		String title = "hello";
		Integer floor = 3;
		String author = null;
	}

	@Test
	public void postObjectSendsNonNullFieldsAsForm() throws Exception {
		assertEquals("title=hello&floor=3", HttpDataUtil.postObject(serve(ECHO), new Post()));
	}

	@Test
	public void upLoadFileSendsUidLogAndLogName() throws Exception {
		File log = File.createTempFile("crash", ".log");
		Files.write(log.toPath(), "stack trace".getBytes());
		// The handler echoes the raw multipart body, so the assertions see the parts exactly as
		// sent.
		String sent = HttpDataUtil.upLoadFile(serve(exchange -> answer(exchange, 200,
				exchange.getRequestBody().readAllBytes())), log.getPath());
		log.delete();
		// (?s) lets "." span line breaks. The blank CRLF line separates a part's headers from its
		// value, here the guest uid.
		assertTrue(sent, sent.matches("(?s).*name=\"uid\".*\r\n\r\n" + TorvivexConfig.getUid() + "\r\n.*"));
		assertTrue(sent, sent.contains("name=\"log\"; filename=\"" + log.getName() + "\""));
		assertTrue(sent, sent.contains("stack trace"));
		assertTrue(sent, sent.matches("(?s).*name=\"logName\".*\r\n\r\n" + log.getName() + "\r\n.*"));
	}

	@Test
	public void sendDataPostsRawTextAndGivesNullUnless200() throws Exception {
		assertEquals("{\"帖\":1}", HttpDataUtil.sendData(serve(ECHO), "{\"帖\":1}"));
		server.stop(0);
		// 302 is not 200, so sendData must give null.
		assertNull(HttpDataUtil.sendData(serve(exchange -> answer(exchange, 302, new byte[0])), "x"));
	}

	@Test
	public void executeRequestSendsCookieRefererAndAgentAndRetriesUntil206() throws Exception {
		// The saved cookie must come back unchanged in the Cookie header.
		CommonUtil.saveCookie(context, "sid=1;");
		HashMap<String, String> headers = new HashMap<String, String>();
		String url = serve(exchange -> {
			headers.put("Cookie", exchange.getRequestHeaders().getFirst("Cookie"));
			headers.put("Referer", exchange.getRequestHeaders().getFirst("Referer"));
			headers.put("User-Agent", exchange.getRequestHeaders().getFirst("User-Agent"));
			// Request 1 gets 503 and request 2 gets 206. Two requests show 503 is retried and 206
			// is accepted.
			answer(exchange, requests.get() == 1 ? 503 : 206, "part".getBytes());
		});
		HttpGet request = HttpDataUtil.getHttpGet(url, context);
		HttpResponse response = HttpDataUtil.executeRequest(HttpDataUtil.getHttpClient(), request);
		assertEquals(206, response.getStatusLine().getStatusCode());
		assertEquals(2, requests.get());
		assertEquals("sid=1;", headers.get("Cookie"));
		// The referer is the configured server URL, which CommonUtil.getReferer returns.
		assertEquals(TorvivexConfig.SERVER_URL, headers.get("Referer"));
		assertEquals(CommonUtil._getDefaultUserAgent(context), headers.get("User-Agent"));
	}

	@Test
	public void getVcodeImageDataDecodesImageAndMergesCookies() throws Exception {
		CommonUtil.saveCookie(context, "sid=old;uid=7;");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 60x20 PNG, so the decoded bitmap's size can be checked.
		ImageIO.write(new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		String url = serve(exchange -> {
			exchange.getResponseHeaders().add("Set-Cookie", "sid=new; Path=/");
			exchange.getResponseHeaders().add("Set-Cookie", "vcode=abc; HttpOnly");
			answer(exchange, 200, png.toByteArray());
		});
		Bitmap bitmap = HttpDataUtil.getVcodeImageData(context, url, null, null);
		assertEquals(60, bitmap.getWidth());
		assertEquals(20, bitmap.getHeight());
		// This is what CookieUtils.filterCookie gives for "sid=old;uid=7;sid=new;vcode=abc;". The
		// stored cookie has each Set-Cookie's leading pair appended, the later sid replaces the
		// first one in place, and Path and HttpOnly are dropped.
		assertEquals("sid=new;uid=7;vcode=abc;", CommonUtil.getCookie(context));
	}

	@Test
	public void postDataMapSendsUtf8FormAndReadsGzipAndPlainAnswers() throws Exception {
		String url = serve(exchange -> {
			byte[] text = ("回复:" + URLDecoder.decode(body(exchange), "UTF-8")).getBytes(UTF_8);
			// The first answer is gzipped with a Content-Encoding header and the second is plain.
			// Both calls must give the same decoded text.
			if (requests.get() == 1) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
					gzip.write(text);
				}
				exchange.getResponseHeaders().add("Content-Encoding", "gzip");
				text = zipped.toByteArray();
			}
			answer(exchange, 200, text);
		});
		HashMap<String, String> form = new HashMap<String, String>();
		// The Chinese text checks that the form is sent as UTF-8 and read back intact.
		form.put("content", "楼主好");
		assertEquals("回复:content=楼主好", HttpDataUtil.postData(url, form));
		assertEquals("回复:content=楼主好", HttpDataUtil.postData(url, form));
	}
}

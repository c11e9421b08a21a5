package com.torvivex.server;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the forum's server, which can't be had. It serves a folder on 127.0.0.1 at a free
 * port: GET answers the file at that path (404 when absent); POST keeps the request body as a new
 * file under the folder's uploads/ and answers "ok".
 */
public class ForumServer implements Closeable {
	private final HttpServer server;

	public ForumServer(File root) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			int status = 200;
			byte[] body = "ok".getBytes();
			if ("POST".equals(exchange.getRequestMethod())) {
				File uploads = new File(root, "uploads");
				uploads.mkdirs();
				Files.copy(exchange.getRequestBody(), File.createTempFile("upload", "", uploads).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			} else {
				File file = new File(root, exchange.getRequestURI().getPath());
				body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
				status = file.isFile() ? 200 : 404;
			}
			exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}

// Stand-in for the whitelist's https server and the info file's http server, which can't be had
// here: serves the files of a folder over https on 127.0.0.1:443 (the self-signed certificate in
// localhost.p12 names the list's host) and over http on 127.0.0.1:8888. A folder's path serves
// its index.html; a missing file is a 404. Run by hand: java FileServer.java <folder>
package com.norvinex.chinatunnel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FileServer implements Closeable {
	private static final char[] PASSWORD = "changeit".toCharArray();
	private final Path root;
	private final HttpServer http;
	private final HttpsServer https;

	public FileServer(Path root, Path keystore) throws Exception {
		this.root = root.toAbsolutePath().normalize();
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(loopback, 8888), 0);
		http.createContext("/", this::serve);
		https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
		https.createContext("/", this::serve);
		http.start();
		https.start();
	}

	private static SSLContext sslContext(Path keystore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore.toFile())) {
			ks.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void serve(HttpExchange exchange) throws IOException {
		Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (Files.isDirectory(file))
			file = file.resolve("index.html");
		if (!file.startsWith(root) || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		http.stop(0);
		https.stop(0);
	}

	public static void main(String[] args) throws Exception {
		new FileServer(Paths.get(args[0]), Paths.get("stubs/server/localhost.p12"));
	}
}

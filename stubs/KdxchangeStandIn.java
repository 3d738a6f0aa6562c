/*
 * KdxchangeStandIn: a plain stand-in for the desktop exchange program ("kdxchange"), which is not
 * part of this project. It listens on the exchange port (default 11424, the
 * Kds2xServer_v1.DEFAULT_KDXCHANGE_PORT), prints every request it receives, and answers the two
 * requests a device sends to the exchange program with 200:
 *   /connect?version=..&serial=..&name=..&size=..[&opname=..]  announces the device
 *   /start?port=..&fromWhere=..                                  says the device's server is up
 * Any other path gets 404. It never calls the device itself; use curl for that.
 *
 * JDK only, one file:  java stubs/KdxchangeStandIn.java [port]
 * Stop it with Ctrl-C.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;

public class KdxchangeStandIn {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 11424;

		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", KdxchangeStandIn::handle);
		server.start();
		System.out.println("kdxchange stand-in listening on port " + port);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();

		System.out.println(LocalTime.now().withNano(0) + " " + exchange.getRequestMethod() + " " + path
				+ " from " + exchange.getRemoteAddress().getAddress().getHostAddress());
		if (query != null) {
			for (String param : query.split("&")) {
				System.out.println("    " + URLDecoder.decode(param, StandardCharsets.UTF_8));
			}
		}

		int status;
		String body;
		if ("/connect".equals(path) || "/start".equals(path)) {
			status = 200;
			body = "OK";
		}
		else {
			status = 404;
			body = "Not handled by the stand-in: " + path;
		}
		System.out.println("    -> " + status);

		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}

/*
 * Stand-in for the SmartAd ad server (an outside ad service, not rebuilt here). It serves the
 * SDK's requests on 127.0.0.1 only; the SDK's URLs reach it through the JVM's proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), and it routes by path:
 *   adMobileReq.do          the next ad of the catalogue in turn, as JSON (a, b, c, d, e, f)
 *   adMobileExposure.do,
 *   adMobileExposure2.do    takes the report and prints it
 *   adMobileClick.do        prints the click, redirects to its target c (each ^ back to &)
 *   product/images/<id>/<page>.html   the page file <catalogue folder>/<id>/<page>.html
 * The catalogue is read at each ad request; one ad a line, fields split by blanks:
 *   id  exposure-seconds  portrait-heights  landscape-heights  [message]
 * Run: java stubs/AdServerStub.java <port> <catalogue>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServerStub {

	private static Path catalogue;
	private static int nextAd = 0;

	public static void main(String[] args) throws IOException {
		catalogue = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", AdServerStub::handle);
		server.start();
		System.out.println("listening on 127.0.0.1:" + args[0] + ", catalogue " + catalogue);
	}

	private static synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = parse("POST".equals(ex.getRequestMethod()) ? body : ex.getRequestURI().getRawQuery());
		System.out.println(ex.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body));

		if (path.endsWith("/adMobileReq.do")) {
			send(ex, 200, nextAd(), null);
		} else if (path.endsWith("/adMobileExposure.do") || path.endsWith("/adMobileExposure2.do")) {
			System.out.println("  report ad=" + form.get("b") + " publisher=" + form.get("a") + " device=" + form.get("c"));
			send(ex, 200, "", null);
		} else if (path.endsWith("/adMobileClick.do") && form.get("c") != null) {
			String target = form.get("c").replace('^', '&');
			System.out.println("  click ad=" + form.get("b") + " target=" + target + " publisher=" + form.get("a") + " device=" + form.get("d"));
			send(ex, 302, "", target);
		} else if (path.startsWith("/product/images/") && !path.contains("..")
				&& Files.isRegularFile(page(path))) {
			send(ex, 200, Files.readString(page(path)), null);
		} else {
			send(ex, 404, "not found", null);
		}
	}

	private static Path page(String path) {
		return catalogue.resolveSibling(path.substring("/product/images/".length()));
	}

	// the next line of the catalogue, in turn, as the JSON that the SDK reads
	private static String nextAd() throws IOException {
		List<String[]> ads = new ArrayList<String[]>();
		for (String line : Files.readAllLines(catalogue)) {
			if (!line.isBlank() && !line.startsWith("#")) ads.add(line.trim().split("\\s+"));
		}
		if (ads.isEmpty()) return "";
		String[] ad = ads.get(nextAd++ % ads.size());
		int lastScreen = ad[2].split(",").length - 1;
		return "{\"a\":\"" + ad[0] + "\",\"b\":" + ad[1] + ",\"c\":" + lastScreen + ",\"d\":\"" + ad[2]
				+ "\",\"e\":\"" + ad[3] + "\",\"f\":\"" + (ad.length > 4 ? ad[4] : "") + "\"}";
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> map = new HashMap<String, String>();
		if (form == null || form.isEmpty()) return map;
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return map;
	}

	private static void send(HttpExchange ex, int status, String text, String location) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		if (location != null) ex.getResponseHeaders().set("Location", location);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}

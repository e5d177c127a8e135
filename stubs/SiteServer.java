/*
 * Stand-in for the app's site server at wp.truckstop.example, on the JDK's HTTP server.
 * GET /rss/sites.php?minlat&maxlat&minlng&maxlng (microdegrees) answers the JSON array of the
 * sites in stubs/sites.tsv that lie inside that box. POST /rss/locreport.php appends the report
 * form's fields, one report a line, to truckstop-reports.txt in the temporary folder and answers
 * SUCCESS.
 * Run from the project's root: java stubs/SiteServer.java [port, 80 unless given]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SiteServer {
	private static final String[] FIELDS = { "id", "lat", "lng", "name", "addr", "phone", "cmt", "description" };

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		List<String[]> sites = new ArrayList<>();
		for (String line : Files.readAllLines(Path.of("stubs/sites.tsv"))) {
			if (!line.startsWith("#") && !line.isBlank()) {
				sites.add(line.split("\t", -1));
			}
		}
		Path reports = Path.of(System.getProperty("java.io.tmpdir"), "truckstop-reports.txt");
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/rss/sites.php", exchange -> {
			Map<String, String> box = form(exchange.getRequestURI().getRawQuery());
			StringBuilder json = new StringBuilder("[");
			for (String[] site : sites) {
				double lat = Double.parseDouble(site[1]) * 1e6;
				double lng = Double.parseDouble(site[2]) * 1e6;
				if (lat >= Long.parseLong(box.get("minlat")) && lat <= Long.parseLong(box.get("maxlat"))
						&& lng >= Long.parseLong(box.get("minlng")) && lng <= Long.parseLong(box.get("maxlng"))) {
					json.append(json.length() > 1 ? "," : "").append("{");
					for (int i = 0; i < FIELDS.length; i++) {
						String value = i < 3 ? site[i] : "\"" + site[i].replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
						json.append(i > 0 ? "," : "").append("\"").append(FIELDS[i]).append("\":").append(value);
					}
					json.append("}");
				}
			}
			reply(exchange, json.append("]").toString());
		});
		server.createContext("/rss/locreport.php", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Files.writeString(reports, form(body) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			reply(exchange, "SUCCESS");
		});
		server.start();
		System.out.println("Site server on port " + port + ", reports in " + reports);
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return fields;
	}

	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}

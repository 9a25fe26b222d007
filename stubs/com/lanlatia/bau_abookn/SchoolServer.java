package com.lanlatia.bau_abookn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the school's attendance server, which can't be had here. It listens on this
 * machine, takes the form fields the screens post, decrypts them with the app's own kisa, keeps
 * its records in memory and answers from them, kisa-encrypted, with its own clock in sTime.
 * One line a request is printed: path, decrypted fields, Cookie header and answer.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.lanlatia.bau_abookn.SchoolServer
 */
public class SchoolServer {
	/** The last attendance kind recorded, by student id and week info num. */
	final Map<String, String> kinds = new ConcurrentHashMap<>();
	/** The survey uploads as sent: nos_param1, nos_param2. */
	final List<String[]> research = Collections.synchronizedList(new ArrayList<>());
	/** The printed lines. */
	final List<String> log = Collections.synchronizedList(new ArrayList<>());
	/** The server's clock, sent as sTime. */
	volatile Clock clock = Clock.systemDefaultZone();

	private final kisa shinc = new kisa();
	private HttpServer http;

	public static void main(String[] args) throws IOException {
		new SchoolServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
	}

	void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", this::handle);
		http.start();
		System.out.println("SchoolServer listening on localhost:" + port);
	}

	void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		String fields;
		JSONObject reply;
		try {
			switch (path) {
			case "/nos/absentstudentcheck": {
				JSONObject key = decrypted(form.get("key"));
				fields = key.toString();
				String student = key.optString("duser_id");
				reply = answer(student.isEmpty() ? "NoLogin" : "Ok");
				if (!student.isEmpty()) {
					String kind = kinds.getOrDefault(student + "/" + key.optString("drno"), "NONE");
					reply.put("rollbooksang", new JSONObject().put("sugang_attend_kind", kind));
				}
				break;
			}
			case "/stuchk": {
				JSONObject chk = decrypted(form.get("stuchk"));
				fields = chk.toString();
				String student = chk.optString("sugang_student_id");
				JSONArray list = chk.optJSONArray("attendResultList");
				if (student.isEmpty()) {
					reply = answer("NoLogin");
				} else if (list == null || list.length() == 0) {
					reply = answer("NoResult");
				} else {
					for (int i = 0; i < list.length(); i++) {
						JSONObject entry = list.getJSONObject(i);
						kinds.put(student + "/" + entry.getString("sugang_week_info_num"), entry.getString("sugang_attend_kind"));
					}
					reply = answer("Ok");
				}
				break;
			}
			case "/nos/saveresearchresult":
				fields = form.toString();
				research.add(new String[] { form.get("nos_param1"), form.get("nos_param2") });
				reply = answer("Ok");
				break;
			default:
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] body = shinc.sencrypt(reply.toString()).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		String line = path + " " + fields + " Cookie: " + exchange.getRequestHeaders().getFirst("Cookie") + " -> " + reply;
		log.add(line);
		System.out.println(line);
	}

	/** A field's JSON text; one that is missing or does not decrypt gives an empty object. */
	private JSONObject decrypted(String field) throws IOException {
		try {
			return new JSONObject(field == null ? "" : shinc.sdecrypt(field));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private JSONObject answer(String xmsg) throws JSONException {
		return new JSONObject()
				.put("sTime", LocalDateTime.now(clock).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")))
				.put("xidedu", new JSONObject().put("xmsg", xmsg));
	}
}

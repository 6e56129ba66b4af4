// A stand-in for the game server, which is not part of this project: it answers the requests
// that Main, RummyClient, Logger, NewLogReader and Connect send, and keeps everything in memory.
// Start it with `java stubs/GameServer.java PORT` and point the programs' http.proxyHost and
// http.proxyPort at it; it routes by path, whatever host a request names.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServer {

	final Map<String, List<String>> games = new HashMap<>();
	final Map<String, StringBuilder> logs = new HashMap<>();
	final Map<String, StringBuilder> players = new HashMap<>();
	final Map<String, StringBuilder> messages = new HashMap<>();
	int lastGame = 0, lastPlayer = 0;
	HttpServer server;

	public static void main(String[] args) throws IOException {
		new GameServer(Integer.parseInt(args[0]));
	}

	public GameServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(in);
		Map<String, String> form = new HashMap<>();
		for (String pair : in.toString(StandardCharsets.ISO_8859_1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0)
				continue;
			form.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		String answer = null;
		if (path.endsWith("/cgi-bin/gamesend.pl")) {
			String number = "" + (++lastGame);
			List<String> lines = numbered(form, "");
			lines.add(0, form.get("type"));
			games.put(number, lines);
			answer = number + "\n";
		} else if (path.matches(".*/gamedata/\\w+data\\.txt")) {
			String number = path.substring(path.lastIndexOf('/') + 1, path.length() - "data.txt".length());
			if (games.containsKey(number))
				answer = String.join("\n", games.get(number)) + "\n";
		} else if (path.endsWith("/cgi-bin/gamelog.pl")) {
			append(logs, form.get("file"), List.of(form.get("data")));
			answer = "OK\n";
		} else if (path.endsWith("/php-bin/readlog.php")) {
			answer = from(logs, form.get("file"), form.get("pos"));
		} else if (path.endsWith("/cgi-bin/getport.pl")) {
			answer = (++lastPlayer) + "\n";
		} else if (path.endsWith("/cgi-bin/addcomm.pl")) {
			append(players, form.get("data"), List.of(form.get("data1")));
			answer = "OK\n";
		} else if (path.endsWith("/php-bin/readcomminc.php")) {
			answer = from(players, form.get("data"), form.get("data1"));
		} else if (path.endsWith("/php-bin/sendplayer.php")) {
			append(messages, form.get("data"), numbered(form, "data"));
			answer = "OK\n";
		} else if (path.endsWith("/php-bin/readplayer.php")) {
			answer = from(messages, form.get("data"), form.get("data1"));
		}
		byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.ISO_8859_1);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(out);
		}
	}

	// the values of prefix1, prefix2 ... in order
	static List<String> numbered(Map<String, String> form, String prefix) {
		List<String> values = new ArrayList<>();
		for (int i = 1; form.containsKey(prefix + i); i++)
			values.add(form.get(prefix + i));
		return values;
	}

	static void append(Map<String, StringBuilder> texts, String key, List<String> lines) {
		StringBuilder text = texts.computeIfAbsent(key, k -> new StringBuilder());
		for (String line : lines)
			text.append(line).append('\n');
	}

	static String from(Map<String, StringBuilder> texts, String key, String pos) {
		StringBuilder text = texts.getOrDefault(key, new StringBuilder());
		return text.substring(Math.min(Integer.parseInt(pos), text.length()));
	}
}

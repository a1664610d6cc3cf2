// Stand-in for the game's server, in memory, for runs and tests on this machine: the leaderboard
// (/sample-userapi.php) and the remote config (/sample-game-api-v2-dyn.php). The app's URLs name
// server.example; the JVM's http.proxyHost and http.proxyPort point them here, on loopback.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
	static final int PAGE_SIZE = 10;

	static class Player {
		String nick;
		double best;
		String date = "";
	}

	/** Game id to user id to player. */
	private final Map<String, Map<String, Player>> boards = new HashMap<String, Map<String, Player>>();
	private final File configDir;

	private GameServer(File configDir) {
		this.configDir = configDir;
	}

	/** Starts a server on the loopback port (0: any free one); config files are named by game id. */
	public static HttpServer start(int port, File configDir) throws IOException {
		final GameServer game = new GameServer(configDir);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", exchange -> {
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String path = exchange.getRequestURI().getPath();
			String answer = "";
			if (path.equals("/sample-userapi.php")) {
				answer = game.leaderboard(query);
			} else if (path.equals("/sample-game-api-v2-dyn.php")) {
				answer = game.config(query);
			}
			reply(exchange, path.endsWith(".php") ? 200 : 404, answer);
		});
		http.start();
		return http;
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private static void reply(HttpExchange exchange, int status, String answer) throws IOException {
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String config(Map<String, String> query) throws IOException {
		String gameId = query.get("gameid");
		File file = new File(configDir, gameId == null ? "" : gameId);
		if (!"geturl".equals(query.get("action")) || gameId == null || gameId.contains("/") || !file.isFile()) {
			return "";
		}
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private synchronized String leaderboard(Map<String, String> query) {
		String userId = query.get("i");
		if (userId == null) {
			return "";
		}
		Map<String, Player> board = boards.computeIfAbsent(String.valueOf(query.get("gi")), k -> new HashMap<String, Player>());
		Player me = board.computeIfAbsent(userId, k -> new Player());
		if (me.nick == null) {
			me.nick = "player" + Math.abs(userId.hashCode() % 10000);
		}
		if ("setNick".equals(query.get("a")) && query.get("n") != null) {
			me.nick = query.get("n");
			return "ok\n";
		}
		if (!"getScore".equals(query.get("a"))) {
			return "";
		}
		try {
			double score = Double.parseDouble(query.get("s"));
			if (score > me.best) {
				me.best = score;
				me.date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			}
		} catch (RuntimeException e) {
			// no score sent: the board is read only
		}
		List<Player> page = new ArrayList<Player>();
		for (Player player : board.values()) {
			if (player.best > 0) {
				page.add(player);
			}
		}
		page.sort((p, q) -> Double.compare(q.best, p.best));
		page = page.subList(0, Math.min(PAGE_SIZE, page.size()));
		StringBuilder out = new StringBuilder();
		out.append(escape(me.nick)).append('\n').append(me.best).append('\n')
				.append(page.contains(me) ? 1 : 0).append('\n')
				.append(page.size() == PAGE_SIZE ? page.get(PAGE_SIZE - 1).best : 0).append("\nstart\n");
		for (int rank = 1; rank <= page.size(); rank++) {
			Player player = page.get(rank - 1);
			out.append(rank).append('\t').append(escape(player.nick)).append('\t').append(player.best)
					.append('\t').append(player.date).append('\n');
		}
		return out.toString();
	}

	private static String escape(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}

package zuma.zumagame.frog;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import server.GameServer;

/** Test helpers: the stand-in server behind the JVM's proxy, and waiting for the app's threads. */
class StandIn {
	static HttpServer start(File configDir) throws Exception {
		HttpServer server = GameServer.start(0, configDir);
		// From here on, every http URL the app opens goes to this port, and the server still sees
		// the full path.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	/** Runs the main looper until the condition holds, for 5 seconds at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Lets the app's threads finish what they were doing, when nothing shows that they have. */
	static void settle() throws InterruptedException {
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	/** A leaderboard request as another player's phone sends it. */
	static void postScore(String userId, int score) throws Exception {
		try (InputStream in = new URL(MainActivity.mLeaderBoardServer + "?a=getScore&i=" + userId
				+ "&gi=lostfrog&s=" + score + "&tz=0&e=").openStream()) {
			// Reading the whole answer means the server has stored the score before the next call
			// is made.
			in.readAllBytes();
		}
	}
}

/*
 * Runs the app's launcher activity end to end and saves a picture of its screen. A local HTTP
 * server started on a free port is set as the JVM's HTTP proxy, so the app's network requests
 * reach it. The activity is found through the launch intent, and the main looper is advanced by
 * eight seconds of game time. The decor view is then drawn into a bitmap and written as a PNG.
 */
package zuma.zumagame.frog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import server.GameServer;

/**
 * Starts the game as the phone would: the stand-in server behind the proxy, the manifest's launcher
 * activity, a few seconds of the game's clock; then writes the screen to target/frog.png.
 * Run with: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Launcher {
	@Test
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; the real one is read back from the server's
		// address.
		HttpServer server = GameServer.start(0, new File("target/config"));
		// HttpURLConnection honours these properties, so plain-http requests go to the local
		// server whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			// The class comes from the manifest's launch intent, so the test follows whichever
			// activity the manifest declares.
			Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(main, launch).setup().get();
			// Eight seconds is 200 frames of the game clock.
			ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS);
			View screen = activity.getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			// The NATIVE graphics mode makes this draw produce real pixels.
			screen.draw(new Canvas(picture));
			try (FileOutputStream out = new FileOutputStream("target/frog.png")) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} finally {
			// Stopped in finally, so the port is freed even when the test fails.
			server.stop(0);
		}
	}
}

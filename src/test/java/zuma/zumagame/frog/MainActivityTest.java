/*
 * Checks MainActivity's menu, its remote configuration and the dialogs it shows on opening. Each
 * test gets a fresh config folder served by a local HTTP server. Tests write config text into the
 * folder and open new activities one after another to count opens. They then read shared
 * preferences, the latest dialog or the started intent to see what happened.
 */
package zuma.zumagame.frog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** MainActivity's menu, remote config and dialogs, with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder configDir = new TemporaryFolder();
	HttpServer server;
	/**
	 * The preferences file named after the package, the same one the activity and GamePlayer use.
	 */
	SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("zuma.zumagame.frog", Context.MODE_PRIVATE);

	@Before
	public void startServer() throws Exception {
		server = StandIn.start(configDir.getRoot());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	static MainActivity open() {
		// Cleared first, so dialogTitle reports only dialogs from this opening.
		ShadowAlertDialog.reset();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// null when no dialog has been shown since the last reset.
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	/** Clicks the latest dialog's button and gives the activity it started. */
	static Intent click(MainActivity game, int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs the tasks the click posted before the started intent is read.
		idle(0);
		return shadowOf(game).getNextStartedActivity();
	}

	void config(String text) throws Exception {
		// Rewriting the file changes what the next fetch returns.
		Files.write(new File(configDir.getRoot(), "lostfrog").toPath(), text.getBytes());
	}

	static void installMarket() {
		PackageInfo market = new PackageInfo();
		market.packageName = "com.android.vending";
		// The rate test shows that the rate dialog appears only once this package is installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(market);
	}

	static void idle(int millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Feedback opens a mail with the app name, version, model and SDK in the subject. Submit
	 * passes the stored high score to Ranking. Featured apps open AppsList, whose WebView hands
	 * market links to ACTION_VIEW. The back dialog's positive button also opens AppsList, and quit
	 * kills the process.
	 */
	@Test
	public void menuSendsFeedbackOpensTheBoardAndFeaturedAppsAsDoesTheBackDialogAndQuits() {
		MainActivity game = open();
		shadowOf(game).clickMenuItem(MainActivity.MENU_ID_FEEDBACK);
		Intent mail = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@mail.example", mail.getDataString());
		assertEquals("Lost Frog+1.0+" + Build.MODEL + "+" + Build.VERSION.SDK_INT, mail.getStringExtra(Intent.EXTRA_SUBJECT));

		prefs.edit().putString("highScore", "120").commit();
		shadowOf(game).clickMenuItem(MainActivity.MENU_ID_SUBMIT);
		Intent board = shadowOf(game).getNextStartedActivity();
		assertEquals(Ranking.class.getName(), board.getComponent().getClassName());
		assertEquals("120", board.getStringExtra("mThisGameHighScore"));

		shadowOf(game).clickMenuItem(MainActivity.MENU_ID_FEATURED);
		Intent featured = shadowOf(game).getNextStartedActivity();
		assertEquals(AppsList.class.getName(), featured.getComponent().getClassName());
		String url = featured.getStringExtra("url");
		assertEquals("http://server.example/featured-app-list.php?gameid=lostfrog&i=" + MainActivity.mUserID
				+ "&model=" + Build.MODEL + "&l=USA", url);
		// Opening featured apps records that they were shown.
		assertTrue(prefs.getBoolean("HadShowedFeatured", false));

		AppsList apps = Robolectric.buildActivity(AppsList.class, featured).setup().get();
		WebView web = (WebView) apps.findViewById(R.id.webView);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=a.game"));
		assertEquals("market://details?id=a.game", shadowOf(apps).getNextStartedActivity().getDataString());

		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(AppsList.class.getName(), click(game, AlertDialog.BUTTON_POSITIVE).getComponent().getClassName());

		shadowOf(game).clickMenuItem(MainActivity.MENU_ID_QUIT);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/**
	 * Config lines are saved to preferences under keys that end in a colon.
	 */
	@Test
	public void configIsSavedAndNotFetchedAgainWithinItsTimeoutAndAnotherPackageAsksForAnUpdate() throws Exception {
		config("0 zuma.zumagame.frog\nadflag:1\ntimeout:3600000\nshowafteropens:4");
		open();
		StandIn.waitFor(() -> prefs.getLong("timeout:", 0) == 3600000);
		assertEquals(1, prefs.getInt("adflag:", 0));
		assertEquals(4, prefs.getInt("showafteropens:", 0));

		// Within the saved timeout the changed config is not fetched, so no dialog appears.
		config("2 com.other.game");
		open();
		StandIn.settle();
		assertNull(dialogTitle());

		// Forgetting the last check time makes the next open fetch again and see the new config.
		prefs.edit().remove("LastCheckConfigTime").commit();
		MainActivity game = open();
		StandIn.waitFor(() -> "Update Available".equals(dialogTitle()));
		assertEquals("market://details?id=com.other.game", click(game, AlertDialog.BUTTON_POSITIVE).getDataString());
	}

	/**
	 * With localopentime preset to 2, the first open here shows nothing and the second shows the
	 * config's dialog. Each dialog appears only once. A dialog with an id opens the market page,
	 * while one with a url opens AppsList.
	 */
	@Test
	public void afterThreeOpensTheConfigsDialogsShowOnceEach() throws Exception {
		installMarket();
		prefs.edit().putInt("localopentime", 2).putBoolean("localshowedratedialog", true).commit();
		config("4 zuma.zumagame.frog\ntitle:New game\ndesc:Try it\nid:com.other.game");
		open();
		StandIn.settle();
		assertNull(dialogTitle());
		MainActivity game = open();
		StandIn.waitFor(() -> "New game".equals(dialogTitle()));
		assertEquals("market://details?id=com.other.game", click(game, AlertDialog.BUTTON_POSITIVE).getDataString());
		open();
		StandIn.settle();
		assertNull(dialogTitle());

		config("8 zuma.zumagame.frog\ntitle:Apps\ndesc:See them\nurl:http://server.example/apps");
		game = open();
		StandIn.waitFor(() -> "Apps".equals(dialogTitle()));
		assertEquals("http://server.example/apps", click(game, AlertDialog.BUTTON_POSITIVE).getStringExtra("url"));
		open();
		StandIn.settle();
		assertNull(dialogTitle());

		config("16 zuma.zumagame.frog");
		open();
		StandIn.waitFor(() -> "More Free Games".equals(dialogTitle()));
		open();
		StandIn.settle();
		assertNull(dialogTitle());
	}

	/**
	 * Without the market package no rate dialog appears. Once it is installed the rate dialog
	 * shows, and 2.5 seconds after its positive button a More Free Games dialog follows. Neither
	 * shows again on the next open.
	 */
	@Test
	public void rateAndMoreGamesDialogsShowOnceWhenTheirConditionsHold() {
		prefs.edit().putInt("localopentime", 5).putInt("adflag:", 8).commit();
		open();
		idle(1000);
		assertNull(dialogTitle());

		installMarket();
		MainActivity game = open();
		idle(1000);
		assertEquals("Do you like this game?", dialogTitle());
		assertEquals("market://details?id=zuma.zumagame.frog", click(game, AlertDialog.BUTTON_POSITIVE).getDataString());
		idle(2500);
		assertEquals("More Free Games", dialogTitle());
		assertEquals(AppsList.class.getName(), click(game, AlertDialog.BUTTON_POSITIVE).getComponent().getClassName());

		open();
		idle(4000);
		assertNull(dialogTitle());
	}

	@Test
	public void malformedLevelDataMakesTheGameFinish() {
		// Created but not started, so the data can be replaced before start reads it.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		controller.get().gameData = new byte[0];
		// Only two values follow the keyword, too few for parseLevel.
		controller.get().gameDataBuffer = ByteBuffer.wrap("level 4 2".getBytes());
		controller.start();
		assertTrue(controller.get().isFinishing());
	}
}

/*
 * Drives the game through a real MainActivity under Robolectric in a landscape 800 by 480
 * configuration. The main looper is advanced by hand, so frames of the game clock run only when a
 * test asks. Each test starts from setup() with an accelerometer registered. It then sets
 * GamePlayer's package-visible fields, such as the chain and the score, before touching, idling or
 * calling join directly.
 */
package zuma.zumagame.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import zuma.zumagame.frog.MainActivity;

/** The game as MainActivity runs it, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GamePlayerTest {
	/** Two short levels on a straight path across the screen, aimed by tilt; the first is fast. */
	static final String LEVELS = "tilt 1\nlevel 4 2 20 0.5 0.8 0 0.2 1 0.2\nlevel 5 3 1 0.5 0.8 0 0.2 1 0.2\n";

	ActivityController<MainActivity> controller;
	MainActivity activity;
	GamePlayer player;
	SensorManager sensors;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class);
		sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before setup, so the activity can find it when it registers
		// for tilt.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		activity = controller.setup().get();
		// The player that the activity created and loaded its own levels into.
		player = MainActivity.mPlayer;
	}

	static void idle(int millis) {
		// Runs every task due within the given time, so 1000 ms is 25 frames.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	int load(String levels) {
		// The length is passed in characters, which equals the byte count only for ASCII text such
		// as these levels.
		return player.a(ByteBuffer.wrap(levels.getBytes()), levels.length());
	}

	void setChain(int... colours) {
		player.chain.clear();
		for (int colour : colours) {
			player.chain.add(colour);
		}
	}

	void touch(int action, float x, float y) {
		activity.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * Two balls of colour 0, with a held 0 fired at the head: the shot joins them, the run of
	 * three scores 30, and the emptied chain loads the second of the activity's three levels,
	 * which has 20 balls.
	 */
	@Test
	public void touchesShootAMatchAndAnEmptiedChainLoadsTheNextLevel() {
		assertEquals(3, player.levels.size());
		assertTrue(player.d);
		setChain(0, 0);
		player.held = 0;
		// Moves both balls well onto the path, so the target is a real path point.
		player.tailPos = 3 * player.ballSize;
		// The position of ball 1, the head, read at once because the array is shared.
		float[] target = player.pointAt(player.tailPos + player.ballSize);
		touch(MotionEvent.ACTION_DOWN, target[0], target[1]);
		touch(MotionEvent.ACTION_UP, target[0], target[1]);
		assertTrue(player.shotFlying);
		idle(1000);
		assertEquals(30, player.score);
		assertEquals(1, player.levelIndex);
		assertEquals(20, player.chain.size());
	}

	/**
	 * On an 800-pixel-wide canvas the fast level's four-ball chain reaches the hole in about 1.4
	 * seconds. After 500 ms the round is still on and the ads are hidden; after 3500 ms it has
	 * ended.
	 */
	@Test
	public void roundEndStoresOnlyABeatenHighScoreAndBringsBackTheAds() {
		assertEquals(2, load(LEVELS));
		player.score = 50;
		idle(500);
		assertEquals(View.INVISIBLE, activity.mobclixView.getVisibility());
		idle(3000);
		assertFalse(player.d);
		assertEquals(View.VISIBLE, activity.mobclixView.getVisibility());
		assertEquals("50", highScore());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("New highest score!"));

		ShadowToast.reset();
		// A tap while no round is running starts a new round, not a shot.
		touch(MotionEvent.ACTION_UP, 10, 10);
		assertTrue(player.d);
		player.score = 20;
		idle(3000);
		assertFalse(player.d);
		// 20 does not beat 50, so the stored value is unchanged and no toast appears.
		assertEquals("50", highScore());
		assertNull(ShadowToast.getLatestToast());
	}

	String highScore() {
		return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
				.getString("highScore", null);
	}

	/**
	 * A 1 inserted beside one other 1 makes only two, which stay. A second 1 makes three, removed
	 * for 30. In the last chain, removing the 1s lets the 0s close into a run of three, adding 60
	 * for 90 in all.
	 */
	@Test
	public void runsOfThreeAreRemovedAndScoredWhereTwoStayAndTheClosedChainMatchesAgain() {
		setChain(0, 1, 0);
		player.score = 0;
		player.join(1, 1);
		assertEquals("[0, 1, 1, 0]", player.chain.toString());
		assertEquals(0, player.score);
		player.join(1, 1);
		assertEquals("[0, 0]", player.chain.toString());
		assertEquals(30, player.score);

		setChain(2, 0, 1, 1, 0, 0);
		player.join(2, 1);
		assertEquals("[2]", player.chain.toString());
		assertEquals(90, player.score);
	}

	/**
	 * Sound is read from the preferences, so the activity is cycled for the change to reach
	 * player.c.
	 */
	@Test
	public void theSoundSettingDecidesWhetherAMatchPlaysATone() {
		setSound(false);
		setChain(1, 1);
		player.join(0, 1);
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
		setSound(true);
		setChain(1, 1);
		player.join(0, 1);
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
	}

	void setSound(boolean on) {
		activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
				.putBoolean("sound", on).commit();
		// Pause, stop, restart and resume, so the activity reads the setting again.
		controller.pause().stop().restart().resume();
		assertEquals(on, player.c);
	}

	/**
	 * tailPos changes only in step, so an unchanged value means no frame ran.
	 */
	@Test
	public void pauseAndTheBackDialogFreezeTheChainUntilResumed() {
		controller.pause();
		float frozen = player.tailPos;
		idle(1000);
		assertEquals(frozen, player.tailPos, 0);
		controller.resume();
		idle(1000);
		assertTrue(player.tailPos > frozen);

		// Opening the quit dialog pauses the clock, and the negative button resumes it.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("   quit game?  ", shadowOf(dialog).getTitle().toString());
		frozen = player.tailPos;
		idle(1000);
		assertEquals(frozen, player.tailPos, 0);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(1000);
		assertTrue(player.tailPos > frozen);
	}

	/**
	 * Tilt listens only when the loaded data asks for it, and only after a resume. It moves the
	 * aim during a round but never fires, and after the round ends the aim stays put.
	 */
	@Test
	public void tiltIsUsedWhenTheLevelsAskAndAimsOnlyWhileARoundIsPlayed() {
		// Before tilt data is loaded, no sensor listener is registered.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		load(LEVELS);
		assertTrue(player.e);
		// Loading alone does not register a listener; the resume does.
		controller.pause().resume();
		assertEquals(1, shadowOf(sensors).getListeners().size());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0, 5.1f, 0 }).build());
		assertEquals(600, player.aimX, 1);
		assertEquals(240, player.aimY, 1);
		assertFalse(player.shotFlying);
		// Long enough for the fast level's chain to reach the hole.
		idle(3000);
		assertFalse(player.d);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0, -5.1f, 0 }).build());
		// With d false, a(int, int, int) returns before changing the aim.
		assertEquals(600, player.aimX, 1);
	}

	/**
	 * Null data, empty text, too few path values, more colours than COLOURS holds, and a word
	 * where a number belongs each give 0 levels.
	 */
	@Test
	public void levelDataThatIsMissingOrMalformedIsRefused() {
		assertEquals(0, player.a(null, 0));
		assertEquals(0, load(""));
		assertEquals(0, load("level 4 2 1 0.5 0.8 0 0.2"));
		assertEquals(0, load("level 4 9 1 0.5 0.8 0 0.2 1 0.2"));
		assertEquals(0, load("level four 2 1 0.5 0.8 0 0.2 1 0.2"));
	}

	/**
	 * The id is stored once, so a second activity gets the same one. Signatures are 32 hex digits,
	 * repeat for the same query and differ for a different one.
	 */
	@Test
	public void theInstallKeepsItsIdAndSignsQueriesWithTheSeed() {
		String id = GamePlayer.getUniqueId();
		assertEquals(MainActivity.mUserID, id);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(id, MainActivity.mUserID);
		assertEquals("zuma.zumagame.frog", MainActivity.mPlayer.a());
		String signature = player.sign("a=getScore&e=");
		assertTrue(signature.matches("[0-9a-f]{32}"));
		assertEquals(signature, player.sign("a=getScore&e="));
		assertFalse(signature.equals(player.sign("a=getScore&s=1&e=")));
	}
}

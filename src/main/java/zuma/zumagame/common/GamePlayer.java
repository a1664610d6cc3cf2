/*
 * Runs one game of shooting coloured balls into a chain that rolls along a polyline path.
 * a(ByteBuffer, int) parses the text level data once into float arrays. startLevel turns the
 * current level into pixel coordinates, a table of lengths along the path and a fresh chain. While
 * running, the frame Runnable posts itself again every FRAME_MS on the main looper: step moves the
 * chain and the shot, then draw paints the whole scene into the view's bitmap. Touch and tilt
 * reach the game through a(int, int, int), which aims and fires, and join inserts a hit ball and
 * removes matching runs. pointAt and distanceTo share one two-float array, so each result must be
 * read before the next call.
 */
package zuma.zumagame.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import zuma.zumagame.frog.MainActivity;

/**
 * The game: a frog shoots coloured balls into a chain that rolls along the level's path toward the
 * hole. A shot joins the chain where it meets it; three or more touching balls of one colour are
 * removed and scored. An emptied chain brings the next level; the chain's head in the hole ends the
 * round. The clock is a Handler on the main looper that steps and draws one frame at a time.
 *
 * Level data is text, a line each: "tilt 0|1", and per level
 * "level BALLS COLOURS SPEED FROGX FROGY X1 Y1 X2 Y2 ...": SPEED in ball widths a second, the frog's
 * place and the path's points as fractions of the screen. Other lines, such as # comments, are
 * passed over.
 */
public class GamePlayer {
	/**
	 * 40 ms between frames, 25 frames a second; every per-frame quantity, such as speed, is
	 * derived from it.
	 */
	static final int FRAME_MS = 40;
	/**
	 * Score per removed ball, so a run of three is worth 30.
	 */
	static final int POINTS_PER_BALL = 10;
	/**
	 * Sub-steps per frame for the shot, each half a ball width long, so a shot covers two ball
	 * widths a frame and is tested for a hit after every sub-step.
	 */
	static final int SHOT_STEPS = 4;
	/**
	 * A colour number is an index into this array; a level with COLOURS n uses only the first n
	 * entries, which is why parseLevel refuses more than six.
	 */
	static final int[] COLOURS = { Color.RED, Color.BLUE, Color.YELLOW, Color.MAGENTA, Color.CYAN,
			0xFFFF8000 };

	/**
	 * Static so that getUniqueId can be static; the constructor sets it, so getUniqueId needs a
	 * GamePlayer to have been built first.
	 */
	private static Context appContext;

	/** Sound on. */
	public boolean c;
	/** A round is being played. */
	public boolean d;
	/** The level data asks for tilt aiming. */
	public boolean e;

	private final MainActivity activity;
	private final GameView view;
	private final Canvas canvas;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Frames are posted to the main looper, so step and draw run on the UI thread.
	 */
	private final Handler clock = new Handler(Looper.getMainLooper());
	final Random random = new Random();
	private ToneGenerator tone;
	/**
	 * True while a frame is posted. c() checks it so that only one chain of frames is ever
	 * pending, and b() clears it so that a frame already running does not post again.
	 */
	private boolean running;

	/**
	 * One parsed float array per level line, in the order of the data.
	 */
	final List<float[]> levels = new ArrayList<float[]>();
	int levelIndex;
	/**
	 * The current entry of levels. It is null until a load succeeds, and a(int, int, int) and c()
	 * check that before doing anything.
	 */
	float[] level;
	/**
	 * Path points in pixels; pathS[i] is the length along the path from point 0 to point i, so
	 * pathS[0] is 0 and the values never decrease.
	 */
	float[] pathX, pathY, pathS;
	/**
	 * pathLength is the last pathS entry; speed is the number of pixels the chain moves per frame.
	 */
	float pathLength, ballSize, speed;
	/** Ball colours, the tail first; ball i stands at tailPos + i * ballSize along the path. */
	final ArrayList<Integer> chain = new ArrayList<Integer>();
	/**
	 * Path distance of ball 0. It starts negative so that only the head is on the path, and balls
	 * at a negative distance are neither drawn nor hit.
	 */
	float tailPos;
	/**
	 * held is the colour sitting on the frog, which is fired next.
	 */
	int held, score;
	float frogX, frogY, aimX, aimY;
	boolean shotFlying;
	/**
	 * Shot position and its movement per sub-step: half a ball width along the aim.
	 */
	float shotX, shotY, shotDX, shotDY;
	int shotColour;
	/**
	 * Result buffer reused by pointAt, so a lookup allocates nothing.
	 */
	private final float[] point = new float[2];

	private final Runnable frame = new Runnable() {
		public void run() {
			// step runs before draw, so each drawn frame shows the state after this frame's
			// movement.
			step();
			draw();
			// Posts again only while running, so after b() the current frame is the last one.
			if (running) {
				clock.postDelayed(this, FRAME_MS);
			}
		}
	};

	public GamePlayer(MainActivity activity, GameView view) {
		this.activity = activity;
		this.view = view;
		appContext = activity.getApplicationContext();
		// All drawing goes into the view's bitmap through this canvas, so the canvas size is the
		// game's coordinate space.
		canvas = new Canvas(view.getBitmap());
	}

	/** Loads the level data and starts a round; the number of levels, 0 when none could be read. */
	public int a(ByteBuffer data, int length) {
		// Earlier levels are dropped even if the new data turns out to be bad.
		levels.clear();
		try {
			// Decodes only the first length bytes of the backing array. A null buffer throws here
			// and is caught below, which returns 0.
			for (String line : new String(data.array(), 0, length, "UTF-8").split("\n")) {
				// An empty line gives one empty field, which matches neither keyword and is
				// skipped.
				String[] f = line.trim().split("\\s+");
				if (f[0].equals("tilt")) {
					// Any non-zero number turns tilt on; a later tilt line overrides an earlier
					// one.
					e = Integer.parseInt(f[1]) != 0;
				} else if (f[0].equals("level")) {
					levels.add(parseLevel(f));
				}
			}
		} catch (Exception ex) {
			// One bad line, such as a tilt line without a number or a level with a non-numeric
			// field, rejects the whole data set rather than keeping the good levels.
			levels.clear();
		}
		if (levels.isEmpty()) {
			return 0;
		}
		// A successful load always starts a new round at level 0 with the score reset.
		newGame();
		return levels.size();
	}

	private static float[] parseLevel(String[] f) {
		// Field 0 is the keyword, so values[k] is field k+1: BALLS, COLOURS, SPEED, FROGX, FROGY,
		// then the x,y pairs.
		float[] values = new float[f.length - 1];
		for (int i = 1; i < f.length; i++) {
			values[i - 1] = Float.parseFloat(f[i]);
		}
		// Nine values means five settings plus two path points, and an odd count means the
		// coordinates pair up. For example, "level 4 2 1 0.5 0.8 0 0.2" has seven values and is
		// refused, while adding "1 0.2" makes nine and passes.
		if (values.length < 9 || values.length % 2 == 0 || values[0] < 1 || values[1] < 1
				|| values[1] > COLOURS.length || values[2] <= 0) {
			throw new IllegalArgumentException("bad level");
		}
		return values;
	}

	/** Touch and tilt: 0 down, 2 move and 34 tilt aim; 1 up aims and fires, or starts a new round. */
	public void a(int x, int y, int type) {
		// Input that arrives before any level is loaded is ignored.
		if (level == null) {
			return;
		}
		// Between rounds only a release matters: it starts a new round from level 0 and is not
		// also used as a shot.
		if (!d) {
			if (type == 1) {
				newGame();
			}
			return;
		}
		// Every accepted event moves the aim, so a release fires toward the point where the finger
		// lifted.
		aimX = x;
		aimY = y;
		// Only one shot flies at a time; a release while one is flying just aims again.
		if (type == 1 && !shotFlying) {
			fire();
		}
	}

	/** The app's package name. */
	public String a() {
		return activity.getPackageName();
	}

	/** Pauses: the clock stops. */
	public void b() {
		running = false;
		// Removing the posted callback means no frame runs while paused, so the chain stays still.
		clock.removeCallbacks(frame);
	}

	/** Resumes the clock. */
	public void c() {
		// The running check stops a second resume from posting a second chain of frames, which
		// would run step twice per interval and double the speed.
		if (level != null && !running) {
			running = true;
			clock.postDelayed(frame, FRAME_MS);
		}
	}

	/** This install's id, made once and kept in the app's preferences. */
	public static String getUniqueId() {
		// This is the same preferences file, named after the package, that endRound uses for the
		// high score.
		SharedPreferences prefs = appContext.getSharedPreferences(appContext.getPackageName(),
				Context.MODE_PRIVATE);
		String id = prefs.getString("uniqueId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is stored before it is returned and later
			// calls read the same value.
			prefs.edit().putString("uniqueId", id).commit();
		}
		return id;
	}

	/** The MD5 hex digest of the query followed by the game's seed. */
	public String sign(String query) {
		try {
			StringBuilder hex = new StringBuilder();
			// The seed is appended directly after the query, with nothing between them.
			for (byte b : MessageDigest.getInstance("MD5")
					.digest((query + activity.getSeedString()).getBytes("UTF-8"))) {
				// %02x prints a byte as its unsigned value in two digits, so the result is always
				// 32 lowercase hex characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception ex) {
			// Failures, such as MD5 not being available, come out as unchecked exceptions rather
			// than as a null signature.
			throw new IllegalStateException(ex);
		}
	}

	void newGame() {
		score = 0;
		d = true;
		startLevel(0);
		// Ads stay hidden while a round is played; endRound shows them again.
		activity.hideAds();
	}

	void startLevel(int index) {
		levelIndex = index;
		level = levels.get(index);
		int width = canvas.getWidth(), height = canvas.getHeight();
		// Sixteen balls span the shorter side, with a minimum of 8 pixels; on an 800 by 480 canvas
		// a ball is 30 pixels.
		ballSize = Math.max(8, Math.min(width, height) / 16f);
		// Converts ball widths per second into pixels per frame: SPEED 1 with 30-pixel balls is 1
		// * 30 * 40 / 1000 = 1.2 pixels a frame.
		speed = level[2] * ballSize * FRAME_MS / 1000;
		frogX = level[3] * width;
		frogY = level[4] * height;
		aimX = frogX;
		aimY = 0;
		// Five values come before the coordinates, so nine values give two points.
		int points = (level.length - 5) / 2;
		pathX = new float[points];
		pathY = new float[points];
		pathS = new float[points];
		for (int i = 0; i < points; i++) {
			pathX[i] = level[5 + 2 * i] * width;
			pathY[i] = level[6 + 2 * i] * height;
			if (i > 0) {
				// Lengths are cumulative and measured in straight lines; for the points (0,96) and
				// (800,96), pathS is [0, 800].
				pathS[i] = pathS[i - 1] + (float) Math.hypot(pathX[i] - pathX[i - 1], pathY[i] - pathY[i - 1]);
			}
		}
		pathLength = pathS[points - 1];
		chain.clear();
		for (int i = 0; i < (int) level[0]; i++) {
			chain.add(randomColour());
		}
		// Puts ball n-1, the head, at distance 0 and the others behind it, off the path; four
		// 30-pixel balls give tailPos -90.
		tailPos = -(chain.size() - 1) * ballSize;
		held = randomColour();
		shotFlying = false;
		// Drawn at once, so the new level shows even while the clock is paused.
		draw();
	}

	int randomColour() {
		// A colour number from 0 to the current level's COLOURS minus 1.
		return random.nextInt((int) level[1]);
	}

	/** One frame: the chain rolls on, the shot flies. */
	void step() {
		// Nothing moves once the round is over.
		if (!d) {
			return;
		}
		// The chain moves before the shot, so hit tests use this frame's ball positions.
		tailPos += speed;
		if (shotFlying) {
			moveShot();
		}
		// Checked after the shot moves, so a shot that clears the last balls loads the next level
		// in the same frame. The index wraps, so after the last level play returns to the first.
		if (chain.isEmpty()) {
			startLevel((levelIndex + 1) % levels.size());
		} else if (tailPos + (chain.size() - 1) * ballSize >= pathLength) {
			// The head ball sits at tailPos + (n - 1) * ballSize. With pathLength 800, four
			// 30-pixel balls and 24 pixels a frame, tailPos must climb from -90 to 710, which
			// takes about 34 frames.
			endRound();
		}
	}

	private void fire() {
		float dx = aimX - frogX, dy = aimY - frogY;
		float length = (float) Math.hypot(dx, dy);
		// An aim point within a pixel of the frog gives no direction, so nothing is fired and the
		// held colour stays.
		if (length < 1) {
			return;
		}
		shotX = frogX;
		shotY = frogY;
		// Unit direction times half a ball width per sub-step.
		shotDX = dx / length * ballSize / 2;
		shotDY = dy / length * ballSize / 2;
		shotColour = held;
		// The next colour is drawn as soon as the shot leaves, so a shot lost off screen still
		// uses up its colour.
		held = randomColour();
		shotFlying = true;
	}

	private void moveShot() {
		for (int step = 0; step < SHOT_STEPS; step++) {
			shotX += shotDX;
			shotY += shotDY;
			// Leaving the canvas ends the shot without touching the chain.
			if (shotX < 0 || shotY < 0 || shotX > canvas.getWidth() || shotY > canvas.getHeight()) {
				shotFlying = false;
				return;
			}
			// Balls are tested tail first, and the first one within a ball width of the shot
			// counts as hit.
			for (int i = 0; i < chain.size(); i++) {
				float s = tailPos + i * ballSize;
				// Only balls that lie on the path count, which matches what draw shows.
				if (s >= 0 && s <= pathLength && distanceTo(s) < ballSize) {
					shotFlying = false;
					// Compares the shot's distance to the points half a ball ahead of and half a
					// ball behind the hit ball. If the front point is nearer, the shot goes in
					// after the ball (i + 1); otherwise before it (i).
					join(distanceTo(s + ballSize / 2) < distanceTo(s - ballSize / 2) ? i + 1 : i, shotColour);
					return;
				}
			}
		}
	}

	private float distanceTo(float s) {
		pointAt(s);
		return (float) Math.hypot(point[0] - shotX, point[1] - shotY);
	}

	/** The path's point at distance s from its start, in a shared array. */
	float[] pointAt(float s) {
		int k = 0;
		// A linear search for the segment that holds s. It stops at the last segment, so an s
		// beyond the end extrapolates along that segment, and an s below 0 extrapolates backward
		// along the first.
		while (k < pathS.length - 2 && pathS[k + 1] < s) {
			k++;
		}
		// A zero-length segment, made by two equal points, gives part 0 instead of a division by
		// zero.
		float part = pathS[k + 1] > pathS[k] ? (s - pathS[k]) / (pathS[k + 1] - pathS[k]) : 0;
		point[0] = pathX[k] + (pathX[k + 1] - pathX[k]) * part;
		point[1] = pathY[k] + (pathY[k + 1] - pathY[k]) * part;
		return point;
	}

	/** Puts a ball of the colour into the chain at index; runs of three or more it makes are removed. */
	void join(int index, int colour) {
		// index may equal chain.size(), which appends the ball at the head.
		chain.add(index, colour);
		int low = index, high = index;
		while (true) {
			// == unboxes the Integer, so colour numbers are compared by value.
			while (low > 0 && chain.get(low - 1) == colour) {
				low--;
			}
			while (high < chain.size() - 1 && chain.get(high + 1) == colour) {
				high++;
			}
			// With fewer than three, the ball just stays: [0,1,0] with a 1 joined at index 1
			// becomes [0,1,1,0] and scores nothing.
			if (high - low + 1 < 3) {
				return;
			}
			// Later balls shift down by the run's length, and since tailPos does not change, the
			// balls ahead of the gap slide back to close it.
			chain.subList(low, high + 1).clear();
			score += (high - low + 1) * POINTS_PER_BALL;
			playTone();
			// the chain closes up: the balls that meet may make a run of their own
			if (low == 0 || low == chain.size() || !chain.get(low - 1).equals(chain.get(low))) {
				return;
			}
			// The meeting colour is then scanned again from low. In [2,0,1,1,1,0,0] the three 1s
			// go first, then [2,0,0,0] closes into a second run of three, leaving [2] and 60
			// points.
			colour = chain.get(low);
			high = low;
		}
	}

	private void playTone() {
		if (c) {
			try {
				if (tone == null) {
					// Created lazily and reused. If the constructor throws, tone stays null and
					// the next match tries again, while scoring goes on either way.
					tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
				}
				tone.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
			} catch (RuntimeException ex) {
				// no audio on this device
			}
		}
	}

	private void endRound() {
		// Setting d false stops step and makes the next release start a new round.
		d = false;
		shotFlying = false;
		activity.showAds();
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(),
				Context.MODE_PRIVATE);
		// The high score is stored as a string and parsed as a double; a missing value counts as
		// 0.
		String best = prefs.getString("highScore", null);
		// Only a strictly higher score is written, so a tie is neither stored nor announced.
		if (score > (best == null ? 0 : Double.parseDouble(best))) {
			prefs.edit().putString("highScore", String.valueOf(score)).commit();
			activity.uiHandler.sendEmptyMessage(activity.msgNewHighScore);
		}
	}

	void draw() {
		float width = canvas.getWidth(), height = canvas.getHeight();
		// Each frame repaints the whole bitmap, so nothing from the previous frame survives.
		canvas.drawColor(0xFF1E3C28);
		paint.setStyle(Paint.Style.STROKE);
		// The path is a stroke with round caps, 1.2 ball widths wide, so the balls sit inside it.
		paint.setStrokeWidth(ballSize * 1.2f);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(0xFF8B6B3D);
		for (int i = 1; i < pathX.length; i++) {
			canvas.drawLine(pathX[i - 1], pathY[i - 1], pathX[i], pathY[i], paint);
		}
		paint.setStrokeWidth(2);
		paint.setColor(Color.WHITE);
		canvas.drawLine(frogX, frogY, aimX, aimY, paint);
		// Paint keeps its style between calls, so FILL must be set here, after the strokes, for
		// the circles and text that follow.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		// The hole is drawn at the path's last point.
		canvas.drawCircle(pathX[pathX.length - 1], pathY[pathY.length - 1], ballSize * 0.8f, paint);
		for (int i = 0; i < chain.size(); i++) {
			float s = tailPos + i * ballSize;
			// Balls beyond either end of the path are skipped.
			if (s >= 0 && s <= pathLength) {
				pointAt(s);
				drawBall(point[0], point[1], chain.get(i));
			}
		}
		paint.setColor(0xFF3CB043);
		canvas.drawCircle(frogX, frogY, ballSize, paint);
		drawBall(frogX, frogY, held);
		if (shotFlying) {
			drawBall(shotX, shotY, shotColour);
		}
		paint.setColor(Color.WHITE);
		paint.setTextSize(ballSize * 0.8f);
		paint.setTextAlign(Paint.Align.LEFT);
		// levelIndex counts from 0 but is shown counting from 1.
		canvas.drawText("Score: " + score + "   Level: " + (levelIndex + 1), ballSize / 2, height - ballSize / 2, paint);
		if (!d) {
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(ballSize * 2);
			canvas.drawText("Game over", width / 2, height / 2, paint);
			paint.setTextSize(ballSize);
			canvas.drawText("tap to play", width / 2, height / 2 + ballSize * 1.5f, paint);
		}
		// postInvalidate works from any thread; it asks the view to show the updated bitmap.
		view.postInvalidate();
	}

	private void drawBall(float x, float y, int colour) {
		paint.setColor(COLOURS[colour]);
		// The radius is one pixel short of half a ball width, so neighbours one ball width apart
		// leave a small gap.
		canvas.drawCircle(x, y, ballSize / 2 - 1, paint);
	}
}

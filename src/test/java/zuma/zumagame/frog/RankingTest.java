/*
 * Runs the leaderboard and profile screens against the in-memory GameServer. Each test gets a
 * freshly seeded server, stores a high score and opens Ranking through the menu's Submit. It then
 * waits for the title before reading table cells, text colours and toasts. The first test also
 * renames the player through EditProfile and refreshes, so the new nick must round-trip through
 * the server.
 */
package zuma.zumagame.frog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The leaderboard and the profile, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {
	HttpServer server;

	@Before
	public void startServer() throws Exception {
		// A new GameServer per test starts with an empty board, so no scores carry over between
		// tests; config requests answer empty as long as target/no-config holds no file named by
		// the game id.
		server = StandIn.start(new File("target/no-config"));
		for (int i = 1; i <= 10; i++) {
			StandIn.postScore("other" + i, i * 100);
		}
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Plays no round: stores the high score and opens the board from the menu's Submit. */
	Ranking submit(String highScore) throws Exception {
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		game.getSharedPreferences(game.getPackageName(), Context.MODE_PRIVATE).edit()
				.putString("highScore", highScore).commit();
		shadowOf(game).clickMenuItem(MainActivity.MENU_ID_SUBMIT);
		Intent intent = shadowOf(game).getNextStartedActivity();
		Ranking ranking = Robolectric.buildActivity(Ranking.class, intent).setup().get();
		waitForPage(ranking);
		return ranking;
	}

	static void waitForPage(Ranking ranking) throws InterruptedException {
		TextView title = (TextView) ranking.findViewById(R.id.TextViewTitle);
		StandIn.waitFor(() -> "Leaderboard".contentEquals(title.getText()));
	}

	static TextView cell(Ranking ranking, int row, int column) {
		TableLayout table = (TableLayout) ranking.findViewById(R.id.TableLayoutRankList);
		// Row 0 holds no rank: row 1 is first place, with the nick in column 1 and the score in
		// column 2.
		return (TextView) ((TableRow) table.getChildAt(row)).getChildAt(column);
	}

	@Test
	public void aSubmittedScoreIsPlacedAndTheNewNickShowsAfterRefresh() throws Exception {
		Ranking ranking = submit("2000");
		TableLayout table = (TableLayout) ranking.findViewById(R.id.TableLayoutRankList);
		// 2000 beats all ten seeded scores, so the page holds it plus 1000 down to 200: ten ranked
		// rows and one more row make 11.
		assertEquals(11, table.getChildCount());
		// The server builds the default nick from the app's user id, so the test reads it back
		// instead of predicting it.
		String nick = cell(ranking, 1, 1).getText().toString();
		assertEquals("2000.0", cell(ranking, 1, 2).getText().toString());
		assertEquals(0xFFCC0000, cell(ranking, 1, 1).getCurrentTextColor());
		assertEquals(0xFF000000, cell(ranking, 2, 1).getCurrentTextColor());
		assertEquals("     " + nick + ",your best record is 2000.0",
				((TextView) ranking.findViewById(R.id.bestRecord)).getText().toString());
		assertNull(ShadowToast.getLatestToast());

		ranking.findViewById(R.id.Button01).performClick();
		Intent intent = shadowOf(ranking).getNextStartedActivity();
		assertEquals(nick, intent.getStringExtra("nick"));
		EditProfile profile = Robolectric.buildActivity(EditProfile.class, intent).setup().get();
		EditText field = (EditText) profile.findViewById(R.id.nick);
		assertEquals(nick, field.getText().toString());
		// The space and the & test escaping both ways: an unencoded & would cut the nick short in
		// the server's query parsing, and the server sends the nick back URL-encoded as
		// Frog+Prince+%26+Co.
		field.setText("Frog Prince & Co");
		profile.findViewById(R.id.save).performClick();
		StandIn.waitFor(profile::isFinishing);
		assertEquals("Profile saved", ShadowToast.getTextOfLatestToast());

		shadowOf(ranking).clickMenuItem(R.id.refresh);
		((TextView) ranking.findViewById(R.id.TextViewTitle)).setText("");
		waitForPage(ranking);
		assertEquals("Frog Prince & Co", cell(ranking, 1, 1).getText().toString());
		assertEquals(0xFFCC0000, cell(ranking, 1, 1).getCurrentTextColor());
	}

	@Test
	public void aScoreOffAFullPageShowsTheMinimum() throws Exception {
		// The ten seeded scores, 100 to 1000, fill the page, so 50 is cut off: the server answers
		// not-on-page and gives the tenth score, 100.0, as the least needed.
		Ranking ranking = submit("50");
		assertEquals("1000.0", cell(ranking, 1, 2).getText().toString());
		for (int row = 1; row <= 10; row++) {
			assertEquals(0xFF000000, cell(ranking, row, 1).getCurrentTextColor());
		}
		assertEquals("you need at least 100.0 to show your socre on the leaderboard!",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withNoServerTheTableStaysEmptyAndNoToastShows() throws Exception {
		// The proxy properties still name the closed port, so every request the app makes fails.
		server.stop(0);
		Ranking ranking = submit("2000");
		assertEquals(0, ((TableLayout) ranking.findViewById(R.id.TableLayoutRankList)).getChildCount());
		assertNull(ShadowToast.getLatestToast());
	}
}

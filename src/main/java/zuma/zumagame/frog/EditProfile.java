/*
 * Edits and uploads the player's nick. The save button starts a background task that sends a
 * signed request, and the server's reply is shown in a toast before the screen closes. unescape
 * decodes URL-encoded text.
 */
package zuma.zumagame.frog;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Lets the player change the nick shown on the leaderboard, and sends it to the leaderboard server.
 */
public class EditProfile extends Activity {
	private EditText nickField;
	private String gameId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editprofile);
		gameId = getIntent().getStringExtra("mGameID");
		nickField = (EditText) findViewById(R.id.nick);
		nickField.setText(getIntent().getStringExtra("nick"));
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click starts a new task, so repeated taps send the request again.
				new SaveTask().execute(nickField.getText().toString());
			}
		});
	}

	/** Sends the nick off the main thread, then shows the answer and closes. */
	private class SaveTask extends AsyncTask<String, Integer, Boolean> {
		protected Boolean doInBackground(String... nick) {
			try {
				// The signature is appended straight after "&e=", so it becomes the e parameter.
				// sign hashes exactly this query, so the parameters must not change after signing.
				String query = "a=setNick&i=" + MainActivity.mUserID + "&gi=" + gameId + "&n="
						+ URLEncoder.encode(nick[0], "UTF-8") + "&e=";
				URL url = new URL(MainActivity.mLeaderBoardServer + "?" + query + MainActivity.mPlayer.sign(query));
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// Only connecting has a time limit here; reading the reply has none.
				connection.setConnectTimeout(10 * 1000);
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					// The nick counts as saved only when the first line of the response is exactly
					// ok.
					return "ok".equals(reader.readLine());
				} finally {
					connection.disconnect();
				}
			} catch (Exception e) {
				// Any network or encoding failure is reported as not saved.
				e.printStackTrace();
				return false;
			}
		}

		protected void onPostExecute(Boolean saved) {
			Toast.makeText(EditProfile.this, saved ? "Profile saved" : "Could not save the profile",
					Toast.LENGTH_LONG).show();
			// The screen closes whether or not the save worked.
			finish();
		}
	}

	/** Undoes the server's escaping, URL-encoding in UTF-8. */
	public static String unescape(String text) {
		try {
			// Plus signs become spaces and %XX sequences become UTF-8 characters; malformed input
			// is returned unchanged.
			return URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}
}

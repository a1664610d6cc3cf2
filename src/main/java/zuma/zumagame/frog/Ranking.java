/*
 * Shows a game's online leaderboard by fetching one ranking page over HTTP on an AsyncTask and
 * then rebuilding a table of rows on the UI thread. The fetch runs at creation and again from the
 * refresh menu item. loadRanking fills the shared fields nick, bestScore, onBoard, minimumScore
 * and currentPage from the response, and showRanking and describeBestRecord read them afterwards,
 * so the background step must finish before the display step. A progress dialog covers each load;
 * it is dismissed when results arrive or on any key release, and canceled when the activity stops.
 * Both the button and the menu item open EditProfile with the current nick and game id.
 */
package zuma.zumagame.frog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.TimeZone;

import zuma.zumagame.common.GamePlayer;

public class Ranking extends Activity 
{
	public MobclixMMABannerXLAdView adView;
	private LinearLayout adLayout;

	private Context context;
	private String nick;
	private String highScore;
	private Menu optionsMenu;
	private String serverUrl;
	private GamePlayer player; 
	private String userId;
	private int pageIndex =1;
	private boolean finished = false;
	private TextView titleView, bestRecordView;
	private ProgressDialog progressDialog = null;
	private int count = 0;
	/**
	 * Player's best score as read from the server; starts at 0.0 and is only replaced by a parsed
	 * value, so it is never null.
	 */
	private Double bestScore = 0.0;
	private Double minimumScore = 0.0;
	/**
	 * Only ever set to true, by a response whose flag line is 1, so once set it stays true for
	 * this activity instance.
	 */
	boolean onBoard = false;
	private RankPage currentPage =null;
	/**
	 * High score passed in by the caller, sent to the server as the s parameter; 0.0 when absent
	 * or unparsable.
	 */
	double score = 0.0;
	private String gameId;

	@Override
	protected void onStop()
	{
		if(progressDialog!=null)
			progressDialog.cancel();
		super.onStop();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{

		// Any key release closes the loading dialog, while the fetch keeps running in the
		// background.
		if(progressDialog!=null)
		{
			progressDialog.dismiss();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{

		optionsMenu = menu;
		MenuInflater inflater  = getMenuInflater();
		inflater.inflate(R.menu.rankmenu, optionsMenu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
		case R.id.refresh:
			Log.d("GameRank", "refresh");

			// A fresh task is built each time because an AsyncTask instance can be executed only
			// once.
			MyRankTask refreshTask = new MyRankTask();
			// Shown before execute so it covers the whole background load; showResults dismisses
			// it.
			progressDialog = ProgressDialog.show(context, "Please Wait","Be patient! Retrieving data ...");
			refreshTask.execute();
			break;

		case R.id.editProfile:
			Log.d("GameRank", "editProfile");

			try
			{
				Intent myIntent = new Intent(); 			
				myIntent.setClass(this,EditProfile.class);
				myIntent.putExtra("nick", nick);
				myIntent.putExtra("mGameID", gameId);
				startActivity(myIntent);

			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}



			break;
		}
		// Returns false even after handling an item, so the selection is not reported as consumed.
		return false;
	}

	/**
	 * Runs loadRanking on a background thread, then showResults on the UI thread; the String[]
	 * params and Integer result pass through but do not affect loading.
	 */
	private class MyRankTask extends AsyncTask<String[], Integer, Integer>
	{

		protected Integer doInBackground(String[]... params) 
		{
			loadData(params);

			return 0;
		}
		protected void onPostExecute(Integer result)
		{
			showResults(result);
		}

		protected Integer loadData(String[]... params)
		{
			loadRanking();
			return 0;
		}

		/**
		 * Redraws the table, sets the heading and best-record line, then warns with the minimum
		 * score when the player is not on the board; no page means no warning, so a failed fetch
		 * shows no toast.
		 */
		protected void showResults(Integer count)
		{
			showRanking();	
			titleView.setText("Leaderboard");
			progressDialog.dismiss();
			bestRecordView.setText(describeBestRecord());
			if(!onBoard && currentPage!=null)
			{
				Toast.makeText(Ranking.this, "you need at least "+String.valueOf(minimumScore)+" to show your socre on the leaderboard!", Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.ranking);
		context = this;

		Intent intent = getIntent();

		// If the extra is missing or not a number, score keeps its 0.0 default.
		highScore = intent.getStringExtra("mThisGameHighScore");
		gameId = intent.getStringExtra("mGameID");
		try
		{
			if(highScore!=null)
			{
				score = Double.parseDouble(highScore);
			}
		}
		catch(Exception e)
		{
		}
		// Server address, player and user id come from static fields on MainActivity, which must
		// be set before this activity starts; a null player makes loadRanking skip the fetch.
		serverUrl = MainActivity.mLeaderBoardServer;
		player = MainActivity.mPlayer;
		userId = MainActivity.mUserID;

		MyRankTask task  = new MyRankTask();

		// The task starts before the views below are looked up; that is fine because onPostExecute
		// is posted to the UI thread and runs only after onCreate returns.
		progressDialog = ProgressDialog.show(context, "Please Wait","Be patient! Retrieving data ...");
		task.execute(new String[][] {});

		Button editProfileButton = (Button)findViewById(R.id.Button01);
		titleView = (TextView)findViewById(R.id.TextViewTitle);
		bestRecordView = (TextView)findViewById(R.id.bestRecord);
		bestRecordView.setText("");

		editProfileButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				try
				{
					Intent myIntent = new Intent(); 			
					myIntent.setClass(Ranking.this,EditProfile.class);
					myIntent.putExtra("nick", nick);
					myIntent.putExtra("mGameID", gameId);
					startActivity(myIntent);

				}
				catch(Exception exception)
				{
					exception.printStackTrace();
				}
			}
		});

		// Banner setup failures are swallowed so the leaderboard still works without it.
		try
		{
			adView = new MobclixMMABannerXLAdView(this);
			adLayout = (LinearLayout)this.findViewById(R.id.LinearLayoutAd);
			adView.a(new MobclixAdViewListener() 
			{
				@Override
				public String b() {
				return "";}
				
				@Override
				public void a(MobclixAdView arg0, int arg1) {
				}
				
				@Override
				public void a(MobclixAdView arg0) {
				}
				
				@Override
				public void a(MobclixAdView arg0, String arg1) {
				}
				
				@Override
				public String a() {
				return "";
				}
				
				@Override
				public boolean b(MobclixAdView arg0, int arg1) {
					return true;}
				
				@Override
				public void b(MobclixAdView arg0) {
				}
			});
			adLayout.addView(adView);
		}
		catch(Exception exception)
		{
		}
	}
	
	
	
	/**
	 * Only message code 8 is handled, showing the ad container once it has been found; other codes
	 * are ignored.
	 */
	private final  Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case 8:
				try
				{
					if(adLayout!=null)
						adLayout.setVisibility(View.VISIBLE);
				}
				catch (Exception e) 
				{   
				}
				break;
			}

		}
	};

	/**
	 * One leaderboard row: rank kept as a number, the other columns kept as display strings.
	 */
	class RankItem
	{
		public long rank;
		public String nick;
		public String score;
		public String date;

		public RankItem(long rank,String nick,String score, String date)
		{
			this.rank = rank;
			this.nick = nick;
			this.score = score;
			this.date = date;
		}
	}

	/**
	 * Rows from one response in the order read; lastRank is derived from firstRank and the row
	 * count, assuming consecutive ranks.
	 */
	class RankPage
	{
		private long firstRank = 0L;
		private long lastRank = 0L;
		ArrayList<RankItem> items;

		public RankPage(long firstRank)
		{
			this.firstRank = firstRank;
			items = new ArrayList<RankItem>();
		}

		public void addItem(RankItem item)
		{
			if(item!=null)
			{
				items.add(item);
				// Example: firstRank 11 with three items gives 11+3-1 = 13, regardless of the
				// ranks stored in the items.
				lastRank = firstRank+items.size()-1;
			}
		}

		/**
		 * Returns null instead of throwing when the index is out of range.
		 */
		public RankItem getItem(int index)
		{
			RankItem item = null;
			try
			{
				item = items.get(index);				
			}
			catch (Exception e) 
			{
			}
			return item;
		}

		public int getCount()
		{
			return items.size();
		}
	}

	/**
	 * Empty until a load has set nick; e.g. nick Frog with best score 900 gives "     Frog,your
	 * best record is 900.0".
	 */
	String describeBestRecord()
	{
		String value = "";
		if(nick!=null&&bestScore!=null)
		{
			value = "     "+nick+",your best record is "+bestScore;
		}
		return value;
	}

	/**
	 * Runs on the background thread. currentPage is cleared first, so any early return or parse
	 * failure leaves it null and showRanking then keeps the old table.
	 */
	private void loadRanking()
	{
		if(player!=null)
		{
			currentPage = null;
			try
			{
				String urlString = buildRequestUrl(score);
				URL url = new URL(urlString);		        
				
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();

				connection.setDoInput(true);
				// Only the connect timeout is set; reading uses the connection's default.
				connection.setConnectTimeout(10*1000);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("accept", "*/*");
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					
				long rank = 0;
				String line = "";
				int onBoardFlag = 0;

				// Response: nick, best score, on-board flag, minimum score, "start", then tab-separated rank rows
				try
				{
					// Each header line must be present; a missing one returns early, and the
					// finally block still closes the reader and connection.
					line = reader.readLine();
					if(line==null)
					{
						return;
					}
					nick = EditProfile.unescape(line);
					line = reader.readLine();
					if(line!=null)
					{
						bestScore = Double.parseDouble(line);
					}
					else
					{
						return;
					}

					line = reader.readLine();
					if(line!=null)
					{
						onBoardFlag = Integer.parseInt(line);
					}
					else
					{
						return;
					}

					line = reader.readLine();
					if(line!=null)
					{
						minimumScore = Double.parseDouble(line);
					}
					else
					{
						return;
					}

					line = reader.readLine();
					if(line==null || !line.equals("start"))
					{
						return;
					}

					line = reader.readLine();
					if(line!=null)
					{
						line = EditProfile.unescape(line);
						String dataArray[] = line.split("\t");
						// The first row needs at least four columns, later rows exactly four or
						// they are skipped; nick is column 1, and score and date are the last two
						// columns, e.g. "7\tFrog\t900\tyesterday" gives rank 7, nick Frog, score
						// 900, date yesterday.
						if(dataArray==null || dataArray.length<4)
						{
							return;
						}
						rank = Integer.parseInt(dataArray[0]);

						// The on-board flag is applied only once a first row has parsed.
						if(onBoardFlag==1)
						{
							onBoard = true;
						}

						// The first row's rank seeds the page, so lastRank counts on from it.
						RankPage newPage = new RankPage(rank);
						newPage.addItem(new RankItem(rank,dataArray[1],dataArray[dataArray.length-2], dataArray[dataArray.length-1]));

						while((line = reader.readLine())!=null)
						{
							line = EditProfile.unescape(line);
							dataArray = line.split("\t");
							if(dataArray!=null && dataArray.length==4)
							{
								rank = Integer.parseInt(dataArray[0]);
								newPage.addItem(new RankItem(rank,dataArray[1],dataArray[dataArray.length-2], dataArray[dataArray.length-1]));					
							}
						}

						// Published only after every row is read, so an exception mid-stream
						// leaves currentPage null.
						currentPage = newPage;

					}
					else
					{
						return;
					}
				}
				catch(Exception exception)
				{
					exception.printStackTrace();
				}
				finally
				{
					reader.close();
					connection.disconnect();
				}

			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}

		}
	}



	private void showRanking()
	{
		try
		{
			if(currentPage!=null)
			{
				TableLayout tableLayout = (TableLayout)findViewById(R.id.TableLayoutRankList);
				// Clearing first makes a refresh replace the rows rather than append to them.
				tableLayout.removeAllViewsInLayout();
				tableLayout.setStretchAllColumns(true);

				TableRow title = new TableRow(this);

				TextView textView = new TextView(this);
				textView.setTextSize(15);
				textView.setTextColor(Color.BLACK);
				textView.setText("   Rank");
				title.addView(textView);

				textView = new TextView(this);
				textView.setTextSize(15);
				textView.setTextColor(Color.BLACK);
				textView.setText("Nick");
				title.addView(textView);

				textView = new TextView(this);
				textView.setTextSize(15);
				textView.setTextColor(Color.BLACK);
				textView.setText("Score");
				title.addView(textView);

				textView = new TextView(this);
				textView.setTextSize(15);
				textView.setTextColor(Color.BLACK);
				textView.setText("   Date");
				title.addView(textView);

				tableLayout.addView(title,new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.FILL_PARENT));

				RankItem item = null;
				int fcolor = Color.BLACK;
				// Rows are added in page order, which is the order the server sent them.
				for(int i=0;i<currentPage.getCount();i++)
				{
					item = currentPage.getItem(i);
					if(item!=null)
					{
						fcolor = Color.BLACK;
						// highlight the player's own entry
						if(item.nick.equals(nick))
						{
							// Opaque red ARGB; every row whose nick text equals the player's nick
							// gets it, while the header stays black.
							fcolor = 0xFFCC0000;
						}
						TableRow tableRow = new TableRow(this);

						textView = new TextView(this);
						textView.setTextSize(15);
						textView.setTextColor(fcolor);
						textView.setText("     "+item.rank);
						tableRow.addView(textView);

						textView = new TextView(this);
						textView.setTextSize(15);
						textView.setTextColor(fcolor);
						textView.setText(item.nick);
						tableRow.addView(textView);

						textView = new TextView(this);
						textView.setTextSize(15);
						textView.setTextColor(fcolor);
						textView.setText(item.score);
						tableRow.addView(textView);

						textView = new TextView(this);
						textView.setTextSize(15);
						textView.setTextColor(fcolor);
						textView.setText(item.date);
						tableRow.addView(textView);

						tableLayout.addView(tableRow,new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.FILL_PARENT));

					}
				}

			}
		}
		catch(Exception exception)
		{
		}
	}




	@Override
	public void onResume() 
	{
		super.onResume();
		Log.d("GameRank", "onResume");
		MobclickAgent.onResume(this);
		
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		Log.d("GameRank", "onPause");
		MobclickAgent.onPause(this);
		
	}
	@Override
	public void onRestart() 
	{
		super.onRestart();
		Log.d("GameRank", "onRestart");
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		Log.d("GameRank", "onDestroy");
	}

	/**
	 * Requires a non-null player, which loadRanking checks first. The player's signature of the
	 * exact query string is appended as the value of the trailing e parameter.
	 */
	String buildRequestUrl(Double scoreValue)
	{
		String value = "";
		TimeZone tz = TimeZone.getDefault();
		// getRawOffset is in milliseconds and ignores daylight saving; dividing by 3,600,000
		// truncates to whole hours, e.g. 19,800,000 (+5:30) gives 5 and -12,600,000 (-3:30) gives
		// -3.
		int offset = tz.getRawOffset();
		offset = offset/(3600*1000);
		// scoreValue is concatenated as a Double, so a score of 1250 is sent as 1250.0.
		value = "a=getScore&i="+userId+"&gi="+gameId+"&s="+scoreValue+"&tz="+ offset +"&e=";
		value = serverUrl+"?"+value+player.sign(value);
		return value;
	}

}

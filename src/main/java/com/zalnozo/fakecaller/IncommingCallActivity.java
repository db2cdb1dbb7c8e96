/*
 * Shows a simulated incoming-call screen that rings with the device's default ringtone. The caller
 * name, number, photo and answer audio come from the "MYPREFS" shared preferences. Dragging accept
 * hides the call controls, shows the pad, swaps the ringtone for the stored audio and starts the
 * nested StopWatch through the Handler, whose update messages redraw the elapsed time. Dragging
 * reject or tapping end call stops playback, blanks the stored caller fields and ends the process.
 * The views, the player and the preferences set up in onCreate are shared by the listeners and the
 * handler.
 */
package com.zalnozo.fakecaller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class IncommingCallActivity extends Activity {
	long backressed;
 	/**
 	 * Message codes read by the handler's switch, so each needs a distinct value.
 	 */
 	final int MSG_START_TIMER = 0;
	final int MSG_UPDATE_TIMER = 2;
	final int MSG_STOP_TIMER = 1;
	/**
	 * Delay in milliseconds between two redraws of the elapsed time.
	 */
	final int REFRESH_RATE = 100;
	NumberFormat formatter;
	StopWatch stopWatch;
	ImageView acceptCall, profile, rejectCall, endCall, arrow;
	LinearLayout background;
	MediaPlayer player;
	RelativeLayout imgLay, btnLay;
	TextView callerName, cellNumber, callTime;
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;
	String themeAPI;
	FrameLayout pad;
	String audio = "";

	public IncommingCallActivity() {
		// Pads each time field to two digits, so 5 becomes "05" and 12 stays "12".
		formatter = new DecimalFormat("00");

		stopWatch = new StopWatch();
		themeAPI = "kitkat";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_incomming_call);

		background = findViewById(R.id.linear_layout_one);
		acceptCall = findViewById(R.id.imgview_two);
		profile = findViewById(R.id.imgview_x);
		rejectCall = findViewById(R.id.imgview_one);
		endCall = findViewById(R.id.imageView2);
		arrow = findViewById(R.id.imgview_three);
		btnLay = findViewById(R.id.linear_layout_three);
		callTime = findViewById(R.id.textView2);
		callTime.setText("Incoming Call");
		imgLay = findViewById(R.id.linear_layout_two);
		 
		callerName = findViewById(R.id.callerview_name);
		cellNumber = findViewById(R.id.callerview_cell);
		pad = findViewById(R.id.linear_layout_awdass);

		Uri defaultRintoneUri =

				RingtoneManager.getActualDefaultRingtoneUri(this, 
						RingtoneManager.TYPE_RINGTONE);

		sharedPreferences = getSharedPreferences("MYPREFS", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		// A missing "api" value or "k" gives the dark green background; any other value gives the
		// lighter green.
		if (sharedPreferences.getString("api", "k").equals("k")) {
				background.setBackgroundColor(Color.parseColor("#4F8A09"));
		} else {
			background.setBackgroundColor(Color.parseColor("#B0CE90"));
		}

		String name = sharedPreferences.getString("name", "Unknown");
		// clearPrefs stores "" rather than removing the key, so the getString default alone would
		// not restore "Unknown" after a reset; this check does.
		if (!name.isEmpty() && !name.equals("") && name != "")
			callerName.setText(name);
		else
			callerName.setText("Unknown");

		String cell = sharedPreferences.getString("cell", "000");
		if (!cell.isEmpty() && !cell.equals("") && cell != "")
			cellNumber.setText(cell);
		else
			cellNumber.setText("000");

		// An empty path, whether never set or cleared, shows the bundled drawable; any other value
		// is decoded as an image file.
		String imagepath = sharedPreferences.getString("imagepath", "");
		if (!imagepath.isEmpty() && !imagepath.equals("") && imagepath != "") {
			Bitmap bmp = BitmapFactory.decodeFile(imagepath);
			BitmapDrawable drawable = new BitmapDrawable(bmp);
			profile.setBackgroundDrawable(drawable);
		} else
		{
			 profile.setBackground(getResources().getDrawable(R.drawable.saraii));
		}

		// Read once here; the accept listener uses this copy when the call is answered.
		audio = sharedPreferences.getString("audio", "");
		
		player = MediaPlayer.create(this, defaultRintoneUri);
		// With no default ringtone, or one that cannot be loaded, create returns null: the call rings
		// silently and answering loads the audio into this idle player.
		if (player == null)
			player = new MediaPlayer();
		else
			player.start();

		// On each ACTION_MOVE the button's left margin follows the finger's raw X minus 50 px. For
		// example, a finger at x=200 sets the margin to 150 and, being past 150, answers the call.
		// Returning true for every action keeps the move events of the gesture coming to this
		// view.
		acceptCall.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) acceptCall
							.getLayoutParams();
					int x = (int) event.getRawX();
					mParams.leftMargin = x - 50;
				
					acceptCall.setLayoutParams(mParams);

					// dragged far enough to the right: answer the call, once, while accept still shows
					if (x > 150 && acceptCall.getVisibility() == View.VISIBLE) {
						acceptCall.setVisibility(View.INVISIBLE);
						rejectCall.setVisibility(View.INVISIBLE);
						pad.setVisibility(View.VISIBLE);
						arrow.setVisibility(View.INVISIBLE);
						handler.sendEmptyMessage(MSG_START_TIMER);
						// Stop followed by reset puts the player back in the idle state, which
						// setDataSource requires.
						player.stop();
						player.reset();
						btnLay.setVisibility(View.INVISIBLE);
						 
						// Adds 100 px of bottom padding to the image area once the buttons are
						// hidden.
						imgLay.setPadding(0, 0, 0, 100);
						// With no stored audio, the call is answered silently and the timer still
						// runs.
						if (!audio.equalsIgnoreCase("")) {
							try {

								// Any failure to load or play the audio only shows its message as
								// a long toast; the call stays answered and the timer keeps
								// running.
								try {

									player.setDataSource(audio);
									player.prepare();
									player.start();

								} catch (IllegalArgumentException e) {
									ShowToast("" + e.getMessage());
									e.printStackTrace();
								} catch (SecurityException e) {
									ShowToast("" + e.getMessage());
									e.printStackTrace();
								} catch (IllegalStateException e) {
									ShowToast("" + e.getMessage());
									e.printStackTrace();
								} catch (IOException e) {
									ShowToast("" + e.getMessage());
									e.printStackTrace();
								}
							} catch (NullPointerException npe) {
								ShowToast("" + npe.getMessage());
							}

						}

					}
				}
				return true;
			}
		});

		// Uses the same drag rule as accept, but reaching x > 150 ends the screen instead of
		// answering.
		rejectCall.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) rejectCall
							.getLayoutParams();
					int x = (int) event.getRawX();
					mParams.leftMargin = x - 50;
					rejectCall.setLayoutParams(mParams);
					
					// dragged far enough to the right: reject the call
					if (x > 150) {
						rejectCall.setVisibility(View.INVISIBLE);
						acceptCall.setVisibility(View.INVISIBLE);
						  
						arrow.setVisibility(View.INVISIBLE);
						player.stop();
						// Clears the stored caller before exiting, so the next launch falls back
						// to the default name, number and image.
						clearPrefs();
						onBackPressed2();

					}
				}
				return true;
			}
		});

		endCall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A stopped watch returns 0 from every getter, so the display agrees with the
				// 00:00:00 set below.
				stopWatch.stop();
				callTime.setText("00:00:00");
				player.stop();
				clearPrefs();
				onBackPressed2();
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Reject and End call end the process; any other way out, or a rotation, lands here.
		player.release();
		handler.removeMessages(MSG_UPDATE_TIMER);
		super.onDestroy();
	}

	/**
	 * Ends the whole VM instead of finishing the activity, so nothing after this call in a
	 * listener runs.
	 */
	public void onBackPressed2() {

		System.exit(0);
	}

	public void ShowToast(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
				.show();
	}

	 

	/**
	 * commit writes synchronously, so the cleared values are stored before the caller's
	 * System.exit.
	 */
	void clearPrefs() {
		editor.putString("name", "");
		editor.putString("cell", "");
		editor.putString("imagepath", "");
		editor.putString("audio", "");
		editor.commit();
	}

	

	/**
	 * Measures wall-clock time from startTime; every getter returns 0 while the watch is not
	 * running. pause stores the elapsed time and resume moves startTime back by that amount, so
	 * counting continues: pausing at 5000 ms and resuming at time t sets startTime to t − 5000.
	 */
	public class StopWatch {

		private long startTime = 0L;
		private boolean running = false;
		private long currentTime = 0L;
		public void start() {
			this.startTime = System.currentTimeMillis();
			this.running = true;
		}
		public void stop() {
			this.running = false;

		}
 		public void pause() {
			this.running = false;
			this.currentTime = System.currentTimeMillis() - startTime;
		}
 		public void resume() {
			this.running = true;
			this.startTime = System.currentTimeMillis() - currentTime;
		}
 		public long getElapsedTimeMili() {
			long elapsed = 0;
 			if (running) {
				// Whole tenths of a second modulo 1000; for example, 12345 ms elapsed gives 123.
				elapsed = ((System.currentTimeMillis() - this.startTime) / 100) % 1000; 				}
			return elapsed;
		}
 		public long getElapsedTimeSecs() {
			long elapsed = 0;
 			if (running) {
				long end = System.currentTimeMillis();
				// For 3725000 ms elapsed, this gives 5 seconds, the minute getter gives 2 and the
				// hour getter gives 1, displayed as "01:02:05".
				elapsed = ((end - this.startTime) / 1000) % 60;
			}
			return elapsed;
		}
 		public long getElapsedTimeMin() {
			long elapsed = 0;
 			if (running) {
				long end = System.currentTimeMillis();
				elapsed = ((end - this.startTime) / 1000 / 60) % 60;
				
			} 			return elapsed;
		}
 		public long getElapsedTimeHour() {
			long elapsed = 0;
 			if (running) {
 				// Hours do not wrap, so past 99 the formatter prints more than two digits.
 				elapsed = ((System.currentTimeMillis() - this.startTime) / 1000 / 60 / 60);
			}
			return elapsed;
		}
	}

	/**
	 * Constructed without a Looper, the Handler binds to the thread that creates the activity, so
	 * handleMessage may touch the views.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			case MSG_START_TIMER:
				stopWatch.start(); // start a new round

				// Each update message schedules the next one, so the display refreshes every
				// REFRESH_RATE ms (100) until MSG_STOP_TIMER or onDestroy removes the pending update.
				handler.sendEmptyMessage(MSG_UPDATE_TIMER);

				break;

			case MSG_UPDATE_TIMER:

				callTime.setText("" + formatter.format(stopWatch.getElapsedTimeHour())
						+ ":" + formatter.format(stopWatch.getElapsedTimeMin()) + ":" + formatter.format(stopWatch.getElapsedTimeSecs()));


				// Each update re-posts itself, so the loop runs until the pending MSG_UPDATE_TIMER
				// is removed.
				handler.sendEmptyMessageDelayed(MSG_UPDATE_TIMER, REFRESH_RATE);
																				
				break;

			case MSG_STOP_TIMER:
				handler.removeMessages(MSG_UPDATE_TIMER); // no more updates.
				stopWatch.stop();
				// The watch is stopped one line above, so this always shows "00".
				callTime.setText("" + formatter.format(stopWatch.getElapsedTimeHour()));

				break;

			default:
				break;
			}
		}
	};

}

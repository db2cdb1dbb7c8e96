/*
 * Robolectric tests that check the incoming-call screen against what it reads from the MYPREFS
 * preferences. Each test runs phone() first, stores caller values with launch(), and then drives
 * the screen the way a user would: it drags the accept or reject image with drag(), or clicks end
 * call. Effects are read from the activity's public views, its player, its handler and its stop
 * watch. Paths that call System.exit go through endsProcess, so the test run keeps going.
 */
package com.zalnozo.fakecaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IncommingCallActivityTest {
	/**
	 * Registered in phone() with a 60000 ms duration and no preparation delay, so the shadow
	 * player can play it; any other path is unknown to it.
	 */
	static final String AUDIO = "/sdcard/voice.mp3";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	SharedPreferences prefs;

	@Before
	public void phone() {
		Launch.phone();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// This is the same store the activity reads, so values written by launch() reach it.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MYPREFS", Context.MODE_PRIVATE);
	}

	/**
	 * Takes alternating keys and values: launch("name", "Sara") stores name=Sara; an odd count
	 * throws on the missing value. Values from earlier launches in the same test stay, because
	 * nothing is removed.
	 */
	IncommingCallActivity launch(String... keysAndValues) {
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < keysAndValues.length; i += 2)
			editor.putString(keysAndValues[i], keysAndValues[i + 1]);
		// commit() writes synchronously, so the values are in place before the activity starts.
		editor.commit();
		return Robolectric.setupActivity(IncommingCallActivity.class);
	}

	static void drag(View image, float rawX) {
		// Sends a single ACTION_MOVE with no DOWN before it, at x = rawX and y = 300; the tests
		// answer or reject with 200 and expect 150 to fall short.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, rawX, 300, 0));
	}

	/** Runs what ends the process, with System.exit refused for that one call. */
	static void endsProcess(Runnable action) {
		// checkExit turns System.exit into an exception that carries its status; the empty
		// checkPermission lets every other check pass, including the reset in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			action.run();
			// fail throws an AssertionError, which the catch below does not take, so an action
			// that never exits fails the test.
			fail("the process goes on");
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			// Removes the manager even when the action fails, so later tests can exit normally.
			System.setSecurityManager(null);
		}
	}

	void assertCallerCleared() {
		for (String key : new String[] { "name", "cell", "imagepath", "audio" })
			assertEquals("", prefs.getString(key, null));
	}

	@Test
	public void ringsWithTheStoredCaller() throws Exception {
		File picture = folder.newFile("caller.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		IncommingCallActivity activity = launch("name", "Sara", "cell", "0123", "imagepath", picture.getPath());

		assertEquals("Incoming Call", activity.callTime.getText().toString());
		assertEquals("Sara", activity.callerName.getText().toString());
		assertEquals("0123", activity.cellNumber.getText().toString());
		// The 10 x 20 PNG written above shows up as a bitmap 10 wide, so the picture came from the
		// stored path.
		assertEquals(10, ((BitmapDrawable) activity.profile.getBackground()).getBitmap().getWidth());
		assertEquals(Color.parseColor("#4F8A09"), ((ColorDrawable) activity.background.getBackground()).getColor());
		assertTrue(activity.player.isPlaying());
		assertEquals(View.GONE, activity.pad.getVisibility());

		ActivityController<IncommingCallActivity> rotated = Robolectric.buildActivity(IncommingCallActivity.class).setup();
		MediaPlayer ringtone = rotated.get().player;
		// Recreating, as on rotation, must release the old player (END state) and start ringing
		// again with the new one.
		rotated.recreate();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone).getState());
		assertTrue(rotated.get().player.isPlaying());
	}

	@Test
	public void ringFallsBackForEmptyOrMissingValues() {
		// With no default ringtone there is nothing to ring, so the player below is expected to be
		// idle.
		RingtoneManager.setActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE, null);
		IncommingCallActivity activity = launch("name", "", "api", "l");

		assertEquals("Unknown", activity.callerName.getText().toString());
		assertEquals("000", activity.cellNumber.getText().toString());
		assertSame(activity.getDrawable(R.drawable.saraii).getConstantState(),
				activity.profile.getBackground().getConstantState());
		// The expected colour differs from the #4F8A09 of the first test, with only the stored
		// values changed.
		assertEquals(Color.parseColor("#B0CE90"), ((ColorDrawable) activity.background.getBackground()).getColor());
		assertFalse(activity.player.isPlaying());
	}

	@Test
	public void answerShowsThePadPlaysTheAudioAndCountsTheCall() throws Exception {
		IncommingCallActivity activity = launch("audio", AUDIO);
		drag(activity.acceptCall, 200);

		for (View hidden : new View[] { activity.acceptCall, activity.rejectCall, activity.arrow, activity.btnLay })
			assertEquals(View.INVISIBLE, hidden.getVisibility());
		assertEquals(View.VISIBLE, activity.pad.getVisibility());
		assertEquals(DataSource.toDataSource(AUDIO), shadowOf(activity.player).getDataSource());
		assertTrue(activity.player.isPlaying());

		// The first idle runs the initial timer update, which shows zero time.
		ShadowLooper.idleMainLooper();
		assertEquals("00:00:00", activity.callTime.getText().toString());
		// The stop watch reads real time, so a real sleep is needed; idling 100 ms of looper time
		// then runs the next queued update, which shows one second.
		Thread.sleep(1100);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals("00:00:01", activity.callTime.getText().toString());

		// A second drag past the threshold must not restart the count, so the time stays at one
		// second.
		drag(activity.acceptCall, 250);
		ShadowLooper.idleMainLooper();
		assertEquals("00:00:01", activity.callTime.getText().toString());

		ActivityController<IncommingCallActivity> left = Robolectric.buildActivity(IncommingCallActivity.class).setup();
		drag(left.get().acceptCall, 200);
		ShadowLooper.idleMainLooper();
		// Destroying after answering must remove the queued timer updates, so none run after the
		// activity is gone.
		left.destroy();
		assertFalse(left.get().handler.hasMessages(left.get().MSG_UPDATE_TIMER));
	}

	@Test
	public void answerNeedsTheDragPastTheThreshold() {
		IncommingCallActivity activity = launch();
		drag(activity.acceptCall, 150);

		// The image follows the drag to a left margin of 100 but stays short of answering, so it
		// stays visible and the ringtone keeps playing.
		assertEquals(100, ((RelativeLayout.LayoutParams) activity.acceptCall.getLayoutParams()).leftMargin);
		assertEquals(View.VISIBLE, activity.acceptCall.getVisibility());
		assertTrue(activity.player.isPlaying());
	}

	@Test
	public void answerWithoutAudioIsSilentAndARefusedPathIsToasted() {
		IncommingCallActivity silent = launch();
		drag(silent.acceptCall, 200);
		assertFalse(silent.player.isPlaying());
		// With no audio stored, answering plays nothing and shows no toast.
		assertNull(ShadowToast.getTextOfLatestToast());

		IncommingCallActivity refused = launch("audio", "/sdcard/missing.mp3");
		drag(refused.acceptCall, 200);
		assertFalse(refused.player.isPlaying());
		// The shadow player rejects a path it has no media info for, and the activity passes that
		// message on as a toast.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Don't know what to do with dataSource"));
	}

	@Test
	public void rejectStopsTheRingtoneClearsTheCallerAndEnds() {
		IncommingCallActivity activity = launch("name", "Sara", "cell", "0123", "audio", AUDIO);
		endsProcess(() -> drag(activity.rejectCall, 200));

		assertFalse(activity.player.isPlaying());
		assertCallerCleared();
	}

	@Test
	public void endCallStopsTheCallClearsTheCallerAndEnds() {
		IncommingCallActivity activity = launch("name", "Sara", "audio", AUDIO);
		drag(activity.acceptCall, 200);
		ShadowLooper.idleMainLooper();
		endsProcess(() -> activity.endCall.performClick());

		assertEquals("00:00:00", activity.callTime.getText().toString());
		assertFalse(activity.player.isPlaying());
		assertCallerCleared();
	}

	@Test
	public void stopWatchResumesFromWhereItPaused() throws Exception {
		IncommingCallActivity.StopWatch watch = launch().stopWatch;
		watch.start();
		Thread.sleep(1100);
		watch.pause();
		// While paused the watch reports 0; after resume it counts the 1.1 s run before the pause
		// as 1 second and leaves out the 1 s pause; stop resets it to 0.
		assertEquals(0, watch.getElapsedTimeSecs());
		Thread.sleep(1000);
		watch.resume();
		assertEquals(1, watch.getElapsedTimeSecs());
		assertEquals(0, watch.getElapsedTimeMin());
		watch.stop();
		assertEquals(0, watch.getElapsedTimeSecs());
	}

	@Test
	public void stopTimerMessageEndsTheUpdates() {
		IncommingCallActivity activity = launch();
		drag(activity.acceptCall, 200);
		ShadowLooper.idleMainLooper();
		// MSG_STOP_TIMER must clear the queued updates and leave "00" as the time text.
		activity.handler.sendEmptyMessage(activity.MSG_STOP_TIMER);
		ShadowLooper.idleMainLooper();

		assertFalse(activity.handler.hasMessages(activity.MSG_UPDATE_TIMER));
		assertEquals("00", activity.callTime.getText().toString());
	}
}

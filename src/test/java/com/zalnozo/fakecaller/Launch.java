/*
 * Starts the incoming-call screen the way the tests do and saves the drawn window as
 * target/screen.png. Caller values come from -D system properties, and phone() also gives the
 * tests their default ringtone.
 */
package com.zalnozo.fakecaller;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;

/**
 * Starts the incoming-call screen under Robolectric, which stands in for the phone, and saves what
 * it shows to target/screen.png: mvn test -Dtest=Launch [-Dname=... -Dcell=... -Dimagepath=... -Dapi=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	/** Robolectric's phone has no default ringtone: give it one the player knows. */
	static void phone() {
		Context context = RuntimeEnvironment.getApplication();
		// This URI becomes the default ringtone, and a 30000 ms media entry is registered for it
		// so the shadow player can prepare and play it.
		Uri ringtone = Uri.parse("content://media/internal/audio/media/1");
		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ringtone);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, ringtone),
				new ShadowMediaPlayer.MediaInfo(30000, 0));
	}

	@Test
	public void start() throws Exception {
		phone();
		SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences("MYPREFS", Context.MODE_PRIVATE).edit();
		// Only properties that were passed are stored, so the others fall back to what the
		// activity shows when values are missing.
		for (String key : new String[] { "name", "cell", "imagepath", "audio", "api" })
			if (System.getProperty(key) != null)
				prefs.putString(key, System.getProperty(key));
		// Committed synchronously so the activity reads the values when it is set up on the next
		// line.
		prefs.commit();
		View screen = Robolectric.setupActivity(IncommingCallActivity.class).getWindow().getDecorView();
		// setupActivity has already laid out the window, so the decor view's size gives the bitmap
		// its dimensions.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

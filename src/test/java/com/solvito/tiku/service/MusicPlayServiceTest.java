/*
 * Tests MusicPlayService through broadcasts whose actions share the ACTION prefix, reading its
 * private player and workThread fields by reflection. ShadowMediaPlayer is told that
 * /sdcard/lesson.mp3 lasts 10000 ms, so playback needs no real file. The first test walks through
 * play, pause, resume, seeks, the end of the track and stop. The second checks that destroying the
 * service while playing ends its worker thread.
 */
package com.solvito.tiku.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {

	private static final String ACTION = "com.solvito.renliZY.tiku.action.";
	private final Application app = RuntimeEnvironment.getApplication();
	private Intent state;

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void playsPausesResumesSeeksEndsAndStops() {
		// MediaInfo with a 10000 ms duration and a preparation delay of 0, so preparing the player
		// completes at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/lesson.mp3"), new MediaInfo(10000, 0));
		MusicPlayService service = Robolectric.setupService(MusicPlayService.class);
		// Registered after the service is set up; state keeps only the most recent PLAY_STATE
		// intent.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				state = intent;
			}
		}, new IntentFilter(ACTION + "PLAY_STATE"));
		// Reads the private field named player by reflection, so renaming that field in the
		// service breaks this test.
		MediaPlayer player = ReflectionHelpers.getField(service, "player");

		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", "/sdcard/lesson.mp3"));
		// The PLAY_STATE broadcast must carry state 1 and the 10000 ms duration given to the
		// shadow.
		assertEquals(1, state.getIntExtra("playState", 0));
		assertEquals(10000, state.getIntExtra("playduration", 0));
		assertTrue(player.isPlaying());

		send(new Intent(ACTION + "PAUSE"));
		assertFalse(player.isPlaying());
		// Play with newmedia false and no path must resume playback of the paused track.
		send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
		assertTrue(player.isPlaying());

		// A seek to 10000, the full duration, leaves the position at 0, while 9000 is applied as
		// given. One second of looper time then carries 9000 to the 10000 ms end, and the state
		// broadcast must then report 4.
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", 10000));
		assertEquals(0, player.getCurrentPosition());
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", 9000));
		assertEquals(9000, player.getCurrentPosition());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(4, state.getIntExtra("playState", 0));

		send(new Intent(ACTION + "PLAY_STOP_SERVICE"));
		// isStoppedBySelf is true only if the service called stopSelf.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void destroyWhilePlayingEndsTheWorker() throws InterruptedException {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/lesson.mp3"), new MediaInfo(10000, 0));
		ServiceController<MusicPlayService> controller = Robolectric.buildService(MusicPlayService.class).create();
		// Waits until the worker first blocks in WAITING and then, after play, in TIMED_WAITING,
		// so destroy is tested during the timed wait; join allows the worker up to 3 seconds to
		// end.
		Thread worker = ReflectionHelpers.getField(controller.get(), "workThread");
		while (worker.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", "/sdcard/lesson.mp3"));
		while (worker.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(10);
		controller.destroy();
		worker.join(3000);
		assertFalse(worker.isAlive());
	}
}

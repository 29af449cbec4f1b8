/*
 * Plays one audio file or stream in the background, controlled entirely by broadcasts: PLAY,
 * PAUSE, STOP, SEEKTO and a stop-service action drive a single MediaPlayer. Player events go back
 * out as broadcasts for prepared state with duration, buffering percent and completion. A worker
 * thread sends the current position once per second while playing and otherwise waits on its own
 * monitor; play, seekTo, onPrepared and onDestroy notify it to resume or exit. Buffering percent,
 * duration and start offset are shared fields that seekTo uses to reject seeks past the buffered
 * part.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class MusicPlayService extends Service {

	private MediaPlayer player;
	/**
	 * needUpdate gates the worker's inner progress loop, while isLooper keeps the thread alive.
	 */
	private boolean needUpdate;
	private boolean isLooper;
	private Thread workThread;
	private InnerReceiver receiver;
	/**
	 * Set only by a successful pause; play uses it to choose resuming over reloading.
	 */
	private boolean isPause;
	private int currentPercent = 0;
	private String currentPath = "";
	private int totalDuration = 0;
	/**
	 * Set by PLAY intents flagged fromanaly; in that case duration and start offset come from the
	 * intent rather than from the player.
	 */
	private boolean isFromAnaly = false;
	private int startMills = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// 播放或继续播放
	public void play(boolean newMedia) {
		// 判断进行暂停还是继续
		if (isPause && !newMedia) {
			// Resuming reuses the already prepared player; every other case resets it and loads
			// currentPath again.
			player.start();
		} else {
			try {
				// 重新设置音频源
				player.reset();
				// An empty path returns before isPause is cleared and before the worker is woken.
				if (currentPath.equals("")) {
					return;
				}
				// Buffering starts again for the new source, so seeks on a stream are refused
				// until buffering updates arrive.
				currentPercent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);

				// Paths containing "http:" are prepared asynchronously and started in onPrepared;
				// any other path is prepared and started here, blocking until it is ready.
				if (currentPath.contains("http:")) {
					player.prepareAsync();
				} else {
					player.prepare();
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isPause = false;
		// The worker waits on its own Thread object, so locking and notifying workThread wakes it.
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 暂停播放
	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	// 停止播放
	public void stop() {
		player.stop();
		isPause = false;
	}

	// 快进拖动
	public void seekTo(int time) {
		// Example: a totalDuration of 200000 ms at 50 percent buffered gives 100000; with
		// fromanaly, a totalDuration of 60000 and startMills of 30000 at 50 percent give 45000 out
		// of 90000.
		int bufferedDuration = totalDuration * currentPercent / 100;
		int fullDuration = totalDuration;
		if (isFromAnaly) {
			bufferedDuration = (totalDuration + startMills) * currentPercent / 100;
			fullDuration = totalDuration + startMills;
		}
		if (currentPath.contains("http")) {

		} else {
			// Local files count as fully buffered, so only the full length limits the seek.
			bufferedDuration = fullDuration;
		}
		if (time < 0 || time >= fullDuration || time >= bufferedDuration)
			return;
		player.seekTo(time);
		// Seeking while paused also resumes playback and wakes the worker.
		if (isPause) {
			player.start();
			isPause = false;
			synchronized (workThread) {
				try {
					workThread.notify();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCreate() {

		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		// 设置音频播放完成监听
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent intent = new Intent(
						"com.solvito.renliZY.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				sendBroadcast(intent);
			}
		});

		// 设置音频播放错误监听
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false makes MediaPlayer call the completion listener, so an error also
				// broadcasts playState 4.
				return false;
			}
		});

		// 设置音频播放准备监听
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// With fromanaly, playback begins at startMills and totalDuration keeps the value
				// taken from the intent.
				if (isFromAnaly) {
					player.seekTo(startMills);
				} else
					totalDuration = player.getDuration();
				player.start();
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent("com.solvito.renliZY.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 1);
				if (!isFromAnaly)
					intent.putExtra("playduration", totalDuration);
				sendBroadcast(intent);
			}
		});

		// 设置，网络缓冲监听
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				currentPercent = percent;
				Intent intent = new Intent(
						"com.solvito.renliZY.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", percent);
				sendBroadcast(intent);
			}
		});

		// 工作线程，当中没隔一秒钟播放进度通过广播发送出去
		needUpdate = true;
		isLooper = true;
		workThread = new Thread() {
			public void run() {
				while (isLooper) {
					// Sends the position every second while the player is playing; once it stops,
					// the loop breaks and the thread waits for the next notify.
					while (needUpdate) {
						if (player.isPlaying()) {
							Intent intent = new Intent(
									"com.solvito.renliZY.tiku.action.PLAY_UPDATE_PROGRESS");
							intent.putExtra("currentProgress",
									player.getCurrentPosition());
							sendBroadcast(intent);

							try {
								sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						} else
							break;
					}
					synchronized (this) {
						try {
							// Checking isLooper under the lock keeps the thread from waiting again
							// after onDestroy has cleared it.
							if (isLooper)
								this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};

		// 启动工作线程，该线程一直没有通知，处于停等状态
		workThread.start();

		// 注册Activity给予的控制广播接收器
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.renliZY.tiku.action.PAUSE");
		filter.addAction("com.solvito.renliZY.tiku.action.STOP");
		filter.addAction("com.solvito.renliZY.tiku.action.PLAY");
		filter.addAction("com.solvito.renliZY.tiku.action.SEEKTO");
		filter.addAction("com.solvito.renliZY.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.renliZY.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.renliZY.tiku.action.ACTIVITY_STOP");
		registerReceiver(receiver, filter,
				"com.solvito.renliZY.tiku.permission.BROADCAST", null);

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// The flags are cleared before the notify so the woken thread leaves both loops and ends.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		player.release();
		unregisterReceiver(receiver);
	}

	// Activity通过广播给予的控制信息
	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvito.renliZY.tiku.action.PLAY".equals(action)) {
				// newmedia defaults to true, so a bare PLAY resets the player and loads the path
				// extra.
				boolean newMedia = intent.getBooleanExtra(
						"newmedia", true);
				if (newMedia)
					player.reset();
				if (newMedia) {
					currentPath = intent
							.getStringExtra("newmediapath");
					isFromAnaly = intent.getBooleanExtra(
							"fromanaly", false);
					if (isFromAnaly) {
						currentPath = intent
								.getStringExtra("newmediapath");
						totalDuration = intent.getIntExtra(
								"playduration", 0);
						startMills = intent.getIntExtra(
								"playstartmills", 0);
					}
				}
				play(newMedia);
			} else if ("com.solvito.renliZY.tiku.action.PAUSE".equals(action)) {
				pause();
			} else if ("com.solvito.renliZY.tiku.action.STOP".equals(action)) {
				stop();
			} else if ("com.solvito.renliZY.tiku.action.SEEKTO".equals(action)) {
				int progress = intent.getIntExtra(
						"currentProgress", 0);
				seekTo(progress);
			} else if ("com.solvito.renliZY.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
				// Progress broadcasts stop first; stopSelf then leads to onDestroy, which ends the
				// thread and releases the player.
				needUpdate = false;
				stopSelf();
			}
		}
	}

}

/*
 * Drives LiveDownloadService only through broadcasts whose actions start with the VOD prefix, and
 * observes it through the database and the notifyWTKlist broadcast. The gensee.vod.url system
 * property gives the address each recording id is appended to. In the first test it is a temporary
 * folder as a file: URL; in the second it is a local HTTP server that stalls partway through its
 * answer. awaitStatus polls the DatabaseUtil row until the expected status appears, so each step
 * waits for background download work before the next broadcast.
 */
package com.solvito.tiku.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {

	private static final String VOD = "com.solvito.renliZY.tiku.live.vod.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final DatabaseUtil db = new DatabaseUtil(app);
	/**
	 * The latest list from a notifyWTKlist broadcast; it is null until one arrives and is replaced
	 * by each one.
	 */
	private List<VodDownEntity> list;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void listen() {
		// Registered in @Before, so the receiver exists before any test starts a service.
		app.registerReceiver(new BroadcastReceiver() {
			@SuppressWarnings("unchecked")
			@Override
			public void onReceive(Context context, Intent intent) {
				list = (List<VodDownEntity>) intent.getSerializableExtra("vodentity");
			}
		}, new IntentFilter(VOD + "notifyWTKlist"));
	}

	@After
	public void unset() {
		// System properties are JVM-wide, so clearing the address after every test keeps one
		// test's server or folder from leaking into the next.
		System.clearProperty("gensee.vod.url");
	}

	/**
	 * Broadcasts are delivered on the main looper, so idling it runs every matching receiver, the
	 * service's included, before send returns.
	 */
	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Compares the status column with the enum's number written as text; it polls up to 1000
	 * times, 10 ms apart, then asserts, so a timeout fails with the expected status named in the
	 * message.
	 */
	private LiveVod awaitStatus(String vodId, VodDownLoadStatus status) throws InterruptedException {
		for (int i = 0; i < 1000 && !db.queryByVodId(vodId).status.equals("" + status.getStatus()); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		LiveVod vod = db.queryByVodId(vodId);
		assertEquals(status + " in the database", "" + status.getStatus(), vod.status);
		return vod;
	}

	@Test
	public void addDownloadsARecordingAndToastsRefusals() throws Exception {
		byte[] lesson = "a recorded live lesson".getBytes();
		Files.write(folder.newFile("lesson1").toPath(), lesson);
		// toURI of an existing folder ends with a slash, so appending the id "lesson1" names the
		// file just written in that folder.
		System.setProperty("gensee.vod.url", folder.getRoot().toURI().toString());
		Robolectric.setupService(LiveDownloadService.class);

		send(new Intent(VOD + "add").putExtra("vodId", "lesson1"));
		LiveVod vod = awaitStatus("lesson1", VodDownLoadStatus.FINISH);
		// The saved file's bytes must equal the served ones, and the list broadcast must already
		// report this entry at 100 percent.
		assertArrayEquals(lesson, Files.readAllBytes(Paths.get(vod.localPath)));
		assertEquals("lesson1", list.get(0).downloadId);
		assertEquals(100, list.get(0).nPercent);

		// An empty id and an id with no file behind it are both refused, each with the toast text
		// the assertions fix.
		send(new Intent(VOD + "add").putExtra("vodId", ""));
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		send(new Intent(VOD + "add").putExtra("vodId", "lesson9"));
		assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopBeginDeleteAndResumeInANewService() throws Exception {
		// the server holds each answer after its first bytes until the gate opens
		byte[] lesson = new byte[100000];
		// The latch holds the handler after the first 1000 of 100000 bytes, so the download stays
		// in START long enough to be stopped and begun again.
		CountDownLatch gate = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets the handler for a new request run while an earlier request still
		// waits on the latch.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, lesson.length);
			OutputStream body = exchange.getResponseBody();
			body.write(lesson, 0, 1000);
			body.flush();
			try {
				gate.await();
			} catch (InterruptedException e) {
				return;
			}
			body.write(lesson, 1000, lesson.length - 1000);
			exchange.close();
		});
		server.start();
		// Port 0 asked the system for a free port; the port actually bound is read back here.
		System.setProperty("gensee.vod.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		// Only created, not started, so the test can later destroy this instance and then start a
		// second one.
		ServiceController<LiveDownloadService> first = Robolectric.buildService(LiveDownloadService.class).create();

		send(new Intent(VOD + "add").putExtra("vodId", "lesson2"));
		awaitStatus("lesson2", VodDownLoadStatus.START);
		send(new Intent(VOD + "stop").putExtra("vodId", "lesson2"));
		awaitStatus("lesson2", VodDownLoadStatus.STOP);
		assertEquals(VodDownLoadStatus.STOP.getStatus(), list.get(0).nStatus);
		send(new Intent(VOD + "begin").putExtra("vodId", "lesson2"));
		awaitStatus("lesson2", VodDownLoadStatus.START);

		// Destroys the first service while lesson2 is in START, then opens the gate, so the test
		// checks that a fresh service instance still brings the row to FINISH with all 100000
		// bytes on disk.
		first.destroy();
		gate.countDown();
		Robolectric.setupService(LiveDownloadService.class);
		LiveVod vod = awaitStatus("lesson2", VodDownLoadStatus.FINISH);
		assertEquals(lesson.length, new File(vod.localPath).length());

		// Delete takes a string list of ids; afterwards the broadcast list must be empty and the
		// downloaded file removed.
		send(new Intent(VOD + "delete").putStringArrayListExtra("vodlist", new ArrayList<String>(Arrays.asList("lesson2"))));
		assertTrue(list.isEmpty());
		assertFalse(new File(vod.localPath).exists());
		server.stop(0);
	}
}

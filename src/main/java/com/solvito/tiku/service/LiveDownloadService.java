/*
 * Downloads recorded sessions in the background through a VOD downloader, driven by
 * permission-guarded broadcasts to add, delete, begin, stop or refresh items. Each downloader
 * callback is mirrored into the local database row for that VOD id. Every state change ends in
 * notifyData, which copies the downloader's whole queue into serializable entities and broadcasts
 * it so list screens can redraw. On create it re-queues unfinished items and lets the downloader
 * move to the next item by itself; the receiver and downloader live until onDestroy releases both.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements
		VodDownLoader.OnDownloadListener {

	private static final String TAG = "DownloadService";

	private static final int DURTIME = 2000;

	private VodDownLoader mVodDownLoader;
	/**
	 * Set in onDLPrepare to the id of the item being prepared.
	 */
	private String currentVodId;

	private LiveReceiver receiver;

	private IntentFilter filter;

	private DatabaseUtil baseUtil;

	@Override
	public void onCreate() {
		super.onCreate();

		baseUtil = new DatabaseUtil(this);

		ChatResource.initChatResource(this);

		// Passing this service as the listener routes every onDL callback below back here.
		mVodDownLoader = VodDownLoader.instance(this, this, null);
		mVodDownLoader.setAutoDownloadNext(true);

		// 将未下载完毕的VOD放入下载队列
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		for (int i = 0; i < downloadList.size(); i++) {
			// Entries in START, BEGIN, WAIT or DENY state are handed back to the downloader so an
			// interrupted queue resumes; entries in any other state are left as they are.
			if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START
					.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN
							.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT
							.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY
							.getStatus()) {
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}
		}

		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction("com.solvito.renliZY.tiku.live.vod.add");
		filter.addAction("com.solvito.renliZY.tiku.live.vod.delete");
		filter.addAction("com.solvito.renliZY.tiku.live.vod.begin");
		filter.addAction("com.solvito.renliZY.tiku.live.vod.stop");
		filter.addAction("com.solvito.renliZY.tiku.live.vod.notifylist.service");
		// Only senders holding this permission reach the receiver.
		registerReceiver(receiver, filter,
				"com.solvito.renliZY.tiku.permission.BROADCAST", null);

	}

	protected class LiveReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			// Every branch except add ends in notifyData so listeners get the updated queue; the
			// numeric tag only changes logging.
			Log.v("LiveLoad", "action:" + " " + action);
			if ("com.solvito.renliZY.tiku.live.vod.add".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				// Goes through download() rather than the downloader directly so refused requests
				// are reported by toast.
				download(vodId);
			} else if ("com.solvito.renliZY.tiku.live.vod.delete".equals(action)) {

				// Expects a string list extra of download ids under "vodlist".
				ArrayList<String> downloadIds = intent
						.getStringArrayListExtra("vodlist");
				mVodDownLoader.delete(downloadIds);

				notifyData(1);
			} else if ("com.solvito.renliZY.tiku.live.vod.begin".equals(action)) {
				String downloadId = intent.getStringExtra("vodId");
				mVodDownLoader.download(downloadId);

				notifyData(2);

			} else if ("com.solvito.renliZY.tiku.live.vod.stop".equals(action)) {
				String downloadId = intent.getStringExtra("vodId");
				mVodDownLoader.stop(downloadId);
				notifyData(3);
			} else if ("com.solvito.renliZY.tiku.live.vod.notifylist.service"
					.equals(action)) {
				notifyData(4);
			}
		}

	}

	@Override
	public void onDLPrepare(final String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		currentVodId = downLoadId;

		// 准备好了
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// Status is kept as a string, so the number is concatenated onto an empty string before
		// the row is updated.
		vodBean.status = "" + 100;
		baseUtil.updateByVodId(vodBean, downLoadId);
		notifyData(7);
	}

	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		// 下载完毕
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// Stores the FINISH status together with the file path the downloader reports.
		vodBean.status = "" + VodDownLoadStatus.FINISH.getStatus();
		vodBean.localPath = localPath;
		baseUtil.updateByVodId(vodBean, downLoadId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- " + vodBean.status
				+ ", localPath= " + localPath);
	}

	@Override
	public void onDLPosition(final String downLoadId, final int percent) {
		// Progress is not written to the database; each percentage update only rebroadcasts the
		// queue, whose entities carry nPercent.
		notifyData(6);

	}

	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		// 开始下载
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "" + VodDownLoadStatus.START.getStatus();
		baseUtil.updateByVodId(vodBean, downLoadId);

		notifyData(8);
	}

	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// A row whose status is empty is left unchanged and no broadcast is sent.
		if ("".equals(vodBean.status)) {
			return;
		}
		vodBean.status = "" + VodDownLoadStatus.STOP.getStatus();
		baseUtil.updateByVodId(vodBean, downLoadId);
		notifyData(9);
	}

	@Override
	public void onDLError(String downLoadId, int errorCode) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "" + VodDownLoadStatus.FAILED.getStatus();
		baseUtil.updateByVodId(vodBean, downLoadId);
		notifyData(10);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// The receiver is removed before the downloader is released, so no broadcast can reach a
		// released downloader.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	private void download(String vodId) {

		mVodDownLoader.setAutoDownloadNext(true); // 设置是否自动下载列表中的下一个
		// Serializes download calls on the service instance.
		synchronized (this) {
			int ret = mVodDownLoader.download(vodId);
			// Each listed return code shows its own toast; any other value shows nothing.
			switch (ret) {

			case 1:
				Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
				break;
			case 3:
				Toast.makeText(this, "SD卡异常", DURTIME).show();
				break;
			case 4:
				Toast.makeText(this, "目标不存在", DURTIME).show();
				break;
			case 5:
				Toast.makeText(this, "传入参数为空", DURTIME).show();
				break;
			case 6:
				Toast.makeText(this, "下载地址为空", DURTIME).show();
				break;
			}
		}
	}

	/**
	 * Static, so the count survives service restarts within the same process; each broadcast
	 * carries the current value and then increments it, giving 0, 1, 2 and so on.
	 */
	private static int index = 0;

	private void notifyData(int tag) {

		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
		// Tag 5, sent from onDLFinish, adds a size log; every tag builds the same broadcast.
		if (tag == 5) {
			Log.v("LiveLoad", "downloadList : " + downloadList.size());
			for (int i = 0; i < downloadList.size(); i++) {
				Log.e("LiveLoadDownload", "downloadList : "
						+ downloadList.get(i).getNickName());
			}
		}

		for (int i = 0; i < downloadList.size(); i++) {
			// Copies only status, subject, percent, id and length, so receivers get a plain
			// snapshot rather than the downloader's own entities.
			VodDownEntity entity = new VodDownEntity();
			Log.e("LiveLoadDownload", "downloadList : "
					+ downloadList.get(i).getNickName());
			entity.nStatus = downloadList.get(i).getnStatus();
			entity.vodSubject = downloadList.get(i).getVodSubject();
			entity.nPercent = downloadList.get(i).getnPercent();
			entity.downloadId = downloadList.get(i).getDownLoadId();
			entity.nLength = downloadList.get(i).getnLength();
			downlist.add(entity);

		}

		Intent intent = new Intent(
				"com.solvito.renliZY.tiku.live.vod.notifyWTKlist");
		// The ArrayList is cast to Serializable to travel as an extra; "flag" is always 0 here.
		intent.putExtra("vodentity", (Serializable) downlist);
		intent.putExtra("flag", 0);
		intent.putExtra("index", index++);
		sendBroadcast(intent);

	}
}

// Stand-in for the Gensee SDK's VodDownLoader (the SDK is served by no registry, nor is its recordings'
// server): downloads the recording <gensee.vod.url><vodId>, where the system property gensee.vod.url
// points at this machine (a folder as a file: URL, or an http server on 127.0.0.1). One download runs
// at a time in the background; the list is kept in a file in the folder, for the next instance.
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VodDownLoader {

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLPosition(String downLoadId, int percent);

		void onDLFinish(String downLoadId, String localPath);

		void onDLStop(String downLoadId);

		void onDLError(String downLoadId, int errorCode);
	}

	private final OnDownloadListener listener;
	private final File dir;
	private final File listFile;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<VodDownLoadEntity> list = new ArrayList<VodDownLoadEntity>();
	private final LinkedList<VodDownLoadEntity> queue = new LinkedList<VodDownLoadEntity>();
	private boolean autoNext;
	private VodDownLoadEntity running;
	private Thread worker;

	@SuppressWarnings("unchecked")
	private VodDownLoader(OnDownloadListener listener, File dir) {
		this.listener = listener;
		this.dir = dir;
		listFile = new File(dir, "downloads.list");
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(listFile))) {
			list.addAll((List<VodDownLoadEntity>) in.readObject());
		} catch (IOException | ClassNotFoundException e) {
			// no list kept yet
		}
	}

	public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
		return new VodDownLoader(listener, dir == null ? new File(context.getFilesDir(), "vod") : new File(dir));
	}

	public synchronized void setAutoDownloadNext(boolean autoNext) {
		this.autoNext = autoNext;
	}

	public synchronized List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<VodDownLoadEntity>(list);
	}

	/** 0 queued; 1 already downloading or waiting; 3 folder not writable; 4 no recording; 5 empty id; 6 no address. */
	public synchronized int download(String id) {
		if (id == null || id.isEmpty()) {
			return 5;
		}
		String base = System.getProperty("gensee.vod.url");
		if (base == null) {
			return 6;
		}
		try {
			new URL(base + id).openStream().close();
		} catch (IOException e) {
			return 4;
		}
		dir.mkdirs();
		if (!dir.canWrite()) {
			return 3;
		}
		VodDownLoadEntity entity = find(id);
		if (entity == null) {
			list.add(entity = new VodDownLoadEntity(id));
		} else if (entity == running || queue.contains(entity)) {
			return 1;
		}
		entity.status = VodDownLoadStatus.WAIT.getStatus();
		queue.add(entity);
		save();
		next(true);
		return 0;
	}

	public synchronized void stop(String id) {
		VodDownLoadEntity entity = find(id);
		if (entity == null) {
			return;
		}
		cancel(entity);
		entity.status = VodDownLoadStatus.STOP.getStatus();
		save();
		listener.onDLStop(id);
		next(autoNext);
	}

	public synchronized void delete(List<String> ids) {
		for (String id : ids) {
			VodDownLoadEntity entity = find(id);
			if (entity != null) {
				cancel(entity);
				list.remove(entity);
				new File(dir, id).delete();
			}
		}
		save();
		next(autoNext);
	}

	/** Stops the background work; the list keeps the unfinished ones for the next instance. */
	public synchronized void release() {
		queue.clear();
		running = null;
		worker = null;
	}

	private VodDownLoadEntity find(String id) {
		for (VodDownLoadEntity entity : list) {
			if (entity.id.equals(id)) {
				return entity;
			}
		}
		return null;
	}

	private void cancel(VodDownLoadEntity entity) {
		queue.remove(entity);
		if (entity == running) {
			running = null;
			worker = null;
		}
	}

	private void save() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(listFile))) {
			out.writeObject(new ArrayList<VodDownLoadEntity>(list));
		} catch (IOException e) {
			// the folder is gone: nothing to keep
		}
	}

	private void next(boolean go) {
		if (go && worker == null && !queue.isEmpty()) {
			final VodDownLoadEntity entity = running = queue.poll();
			worker = new Thread() {
				public void run() {
					fetch(entity);
				}
			};
			worker.start();
		}
	}

	/** Sets the status of the worker's own download, false when that download was stopped or released. */
	private synchronized boolean update(VodDownLoadEntity entity, VodDownLoadStatus status, Runnable callback) {
		if (worker != Thread.currentThread()) {
			return false;
		}
		entity.status = status.getStatus();
		if (status != VodDownLoadStatus.START) {
			running = null;
			worker = null;
		}
		save();
		main.post(callback);
		next(autoNext);
		return true;
	}

	private void fetch(final VodDownLoadEntity entity) {
		final String id = entity.id;
		main.post(new Runnable() {
			public void run() {
				listener.onDLPrepare(id);
			}
		});
		final File file = new File(dir, id);
		try {
			URLConnection connection = new URL(System.getProperty("gensee.vod.url") + id).openConnection();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				entity.length = connection.getContentLengthLong();
				if (!update(entity, VodDownLoadStatus.START, new Runnable() {
					public void run() {
						listener.onDLStart(id);
					}
				})) {
					return;
				}
				byte[] buffer = new byte[8192];
				long done = 0;
				for (int n; (n = in.read(buffer)) > 0;) {
					if (worker != Thread.currentThread()) {
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					final int percent = entity.length > 0 ? (int) (done * 100 / entity.length) : 0;
					if (percent != entity.percent) {
						entity.percent = percent;
						main.post(new Runnable() {
							public void run() {
								listener.onDLPosition(id, percent);
							}
						});
					}
				}
			}
			entity.percent = 100;
			entity.path = file.getPath();
			update(entity, VodDownLoadStatus.FINISH, new Runnable() {
				public void run() {
					listener.onDLFinish(id, file.getPath());
				}
			});
		} catch (IOException e) {
			update(entity, VodDownLoadStatus.FAILED, new Runnable() {
				public void run() {
					listener.onDLError(id, 1);
				}
			});
		}
	}
}

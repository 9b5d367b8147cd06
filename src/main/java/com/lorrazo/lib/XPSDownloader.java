package com.lorrazo.lib;

import android.os.Handler;
import android.os.Message;

import com.lorrazo.info.XPSBook;
import com.lorrazo.xlib.dataservice.XHttpHeaders;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton queue that downloads tasks one at a time on a single worker thread and reports status
 * through a Handler. Tasks are taken from the head of the list and stay in it until they finish or
 * fail.
 */
public class XPSDownloader implements Runnable {
	private static XPSDownloader instance;
	private Thread thread;
	private boolean stopped = true;// 外部停止下载
	private boolean cancelled = false; // 删除正在下载的任务
	private boolean waitStart = false;//自启动
	private final int msgStart = 1;
	private final int msgFinish = 2;
	private final int msgFail = 3;
	private final int msgProgress = 4;
	private final int msgLength = 5;

	Handler handler = new DownloadHandler(this);

	private static final int READ_BUFFER_SIZE = 4096;
	private List tasks;
	private XPSDownloadable currentTask;

	private XPSDownloader() {
		tasks = new CopyOnWriteArrayList();
	}

	/**
	 * The first call starts the worker. Later calls wake a worker that is waiting on an empty
	 * queue, or keep a stopped one that has not ended yet, so there is never more than one. The
	 * thread runs on the static instance, so getInstance must have been called first.
	 */
	private synchronized void wakeWorker() {
		stopped = false;
		if (thread == null) {
			thread = new Thread(instance, "XPSDownloadThread");
			thread.start();
		} else {
			// 唤醒线程
			notify();
		}
	}

	/**
	 * arg1 carries the message kind and arg2 a byte count. The status holds the task that is
	 * current when the message is posted.
	 */
	private void postStatus(int what, int progress, XException xe) {
		Message message = handler.obtainMessage();
		message.arg1 = what;
		message.arg2 = progress;
		message.obj = new DownloadStatus(this, currentTask, xe);
		handler.sendMessage(message);
	}

	private void downloadFile(String urlPath, String destFile, String refer) throws XException {
		// 根据URL地址创建URL
		File xtemp = null;
		XLog.getLog().debug("XPSDownloader.downloadFile: " + urlPath);
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			final URL url = new URL(urlPath);
			urlConnection = (HttpURLConnection) url.openConnection();
			if (urlConnection == null)
				throw new XException(65540, urlPath);

			// 指定使用 InputStream
			urlConnection.setDoInput(true);
			// 指定不使用 OutStream
			urlConnection.setDoOutput(false);
			urlConnection.setRequestMethod("GET");
			urlConnection.setInstanceFollowRedirects(true);
			if (refer != null && refer.length() > 0) {
				urlConnection.setRequestProperty("User-Agent", refer);
			} else {
				XHttpHeaders.setHeaders(urlConnection);
			}

			try {
				urlConnection.connect();
			} catch (Exception e) {
				XLog.getLog().error("downloadFile", e);
				throw new XException(73728, e.getMessage());
			}

			final byte[] buffer = new byte[READ_BUFFER_SIZE];
			int bytesRead = -1;

			int status = urlConnection.getResponseCode();
			if (HttpURLConnection.HTTP_OK == status) {
				// The body is written to a ".tmp" sibling so an interrupted download never
				// replaces the existing file. Unless xtemp has been cleared after the rename,
				// finally deletes it.
				xtemp = new File(destFile + ".tmp");
				in = urlConnection.getInputStream();
				int cl = urlConnection.getContentLength();
				postStatus(msgLength, cl, null);
				out = new FileOutputStream(xtemp);
				int step = 0;
				int chunk = 0;
				int nread = 0;
				// Progress is posted about 30 times. For example, a 3,000,000-byte body gives a
				// step of 100,000 bytes. When the length is unknown (-1), step stays 0.
				if (cl > 0)
					step = cl / 30;
				while ((bytesRead = in.read(buffer)) >= 0) {
					if (bytesRead > 0) {
						out.write(buffer, 0, bytesRead);
						out.flush();
						nread += bytesRead;
						chunk += bytesRead;
						// 如果知道总大小
						if (step > 0 && chunk >= step) {
							chunk = 0;
							postStatus(msgProgress, nread, null);
						} else if (step <= 0 && chunk > 1024) {
							chunk = 0;
							postStatus(msgProgress, nread, null);
						}
					}
					// This is checked after every read, so stopThread or removing the current task
					// aborts within one buffer. Code 65538 marks a cancel.
					if (stopped || cancelled) {
						throw new XException(65538, "cancel");
					}
				}
				out.close();
				// 下载完毕，重命名文件
				File xfile = new File(destFile);
				if (xfile.exists())
					xfile.delete();
				xtemp.renameTo(xfile);
				xtemp = null;
			} else {
				throw new XException(69632, "http " + status);
			}
		} catch (XException xe) {
			XLog.getLog().error("downloadFile:", xe);
			throw xe;
		} catch (Exception e) {
			XLog.getLog().error("downloadFile:", e);
			throw new XException(73728, e.getMessage());
		} finally {
			try {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (Exception ig) {
			}
			if (xtemp != null && xtemp.exists())
				xtemp.delete();
		}
	}

	public static synchronized XPSDownloader getInstance() {
		if (null == instance)
			instance = new XPSDownloader();
		return instance;
	}

	public void addTask(XPSDownloadable b) {
		if (null != b) {
			tasks.add(b);
			wakeWorker();
		}
	}

	public void addTasks(List lst) {
		if (null != lst && lst.size() > 0) {
			tasks.addAll(lst);
			wakeWorker();
		}
	}

	public List getTasks() {
		return tasks;
	}

	public void removeTask(XPSDownloadable b) {
		if (b == currentTask)
			cancelled = true;
		tasks.remove(b);
	}

	@Override
	public void run() {
		try
		{
			// With waitStart set, the worker waits 20 seconds before taking the first task.
			if(waitStart)
				Thread.sleep(20*1000);
		}
		catch(Exception e)
		{}
		while (!stopped) {
			// The worker sleeps until addTask or stopThread notifies it. Both are checked again under
			// the lock, so a notify that comes before the wait is not lost.
			if (tasks.size() <= 0) {
				try {
					synchronized(this)
					{
						if (tasks.size() <= 0 && !stopped)
							wait();
					}
				} catch (Exception ig) {
					ig.printStackTrace();
				}
			}
			if (tasks.size() > 0) {
				cancelled = false;
				XPSDownloadable downloadable = (XPSDownloadable) tasks.get(0);
				currentTask = downloadable;

				try {
					postStatus(msgStart, 0, null);
					if(XPSBook.class.isInstance(downloadable))
					{
						// Books with sourceFlag 2000 send a fixed User-Agent instead of the
						// default headers.
						if(XPSBook.SOURCE_SHUCANG == ((XPSBook)downloadable).sourceFlag)
						{
							downloadFile(downloadable.getUrl(), downloadable.getFile(), "Xtown XPS");
						}
						else
							downloadFile(downloadable.getUrl(), downloadable.getFile(), null);
					}
					else
					downloadFile(downloadable.getUrl(), downloadable.getFile(), null);
					downloadable.downloadFinish();
					postStatus(msgFinish, 0, null);
				} catch (XException xe) {
					downloadable.downloadFail(xe);
					// A cancelled download still gets downloadFail, but no failure message is
					// posted.
					if(65538 != xe.Code)
					  postStatus(msgFail, 0, xe);
				}
				// The task is removed only after its download ends, so getTasks still lists it
				// while it runs.
				tasks.remove(currentTask);
				currentTask = null;
			}
		}
		synchronized(this)
		{
			// A task added after the loop saw stopped found this worker still set; start a new one.
			thread = null;
			if (!stopped)
				wakeWorker();
		}
	}

	public void setWaitStart(boolean ow)
	{
		this.waitStart = ow;
	}
	public synchronized void stopThread() {
		// Clearing the list and notifying lets the loop see stopped and exit. A running download
		// aborts at its next read check, also when a task added meanwhile has cleared stopped.
		// The worker clears thread itself when it ends.
		stopped = true;
		cancelled = true;
		tasks.clear();
		if (thread != null)
		{
			notify();
		}
	}
}

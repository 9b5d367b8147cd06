/*
 * Queues statistics records, keeps them in a file across restarts and posts them as one XML batch
 * from a worker thread. The report methods build a StatRecord and enqueue it, which rewrites the
 * file and, when allowed, starts or wakes the thread. run() takes the whole queue, posts
 * "put-statistics" and then "submit-statistics", and rewrites the file on success. On failure it
 * puts the batch back at the front. Timed events wait in eventMap until endEvent or flushEvents
 * queues them.
 */
package com.lorrazo.stat;

import android.content.Context;

import com.lorrazo.xlib.dataservice.XConnection;
import com.lorrazo.xlib.http.XHttpParams;
import com.lorrazo.xlib.util.XLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public final class StatUploader implements Runnable {
	/**
	 * Oldest records first; failed batches go back at index 0 to keep that order.
	 */
	private ArrayList pending;
	/**
	 * Open timed events keyed by id; held only in memory, never written to the file.
	 */
	private HashMap eventMap;
	private String filePath = null;
	private StatConfig config;
	private Thread thread = null;

	public StatUploader(Context context,StatConfig config){
		XHttpParams.getInstance().init(context);
		this.config = config;
		filePath = new StringBuilder(context.getFilesDir().getPath()).append(File.separator).append("xpsstat.dat").toString();
		pending = new ArrayList();
		eventMap = new HashMap(8);
		// Restores records left by an earlier run before any new ones are added.
		load();
	}

	/**
	 * One lock for all queue changes, so callers and the upload thread never change pending at
	 * once. Type 1 adds data, type 2 takes the whole batch, type 3 puts a failed batch back,
	 * type 4 saves what is left after a batch was sent, so a restart does not send it again.
	 */
	private synchronized ArrayList manageQueue(int type, StatRecord data, ArrayList datas){
		ArrayList Records = null;
		if(1 == type || 4 == type){
			//添加一条数据
			if(1 == type)
				pending.add(data);

			FileOutputStream fos = null;
			try {
				// The file is rewritten whole each time, as a count followed by each record, the
				// format load() reads back.
				fos = new FileOutputStream(filePath);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				int size = pending.size();
				oos.writeInt(size);
				for(int i=0; i<size; i++){
					oos.writeObject(pending.get(i));
				}
				oos.flush();
				oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(fos != null){
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
		}else if(2 == type){
			//返回待发送的数据列表
			int size = pending.size();
			// An empty queue yields null, which run() skips.
			if(size > 0){
				Records = new ArrayList(pending);
				pending.clear();
			}
		}else if(3 == type){
			//上传失败，返回数据
			pending.addAll(0, datas);
		}
		return Records;
	}

	private void enqueue(StatRecord data) {
		manageQueue(1, data, null);
		kick(false);
	}

	/**
	 * Creates the thread on the first allowed call and afterwards only wakes it. Without force or
	 * realtime, records stay queued and on disk.
	 */
	private synchronized void kick(boolean force) {
		if ((force) || (this.config.isRealtime())) {
			if (this.thread == null) {
				this.thread = new Thread(this);
				this.thread.start();
			} else
				try {
					// notify needs the monitor of the thread object, the same one run() waits on.
					synchronized (this.thread) {
						this.thread.notify();
					}
				} catch (Exception e) {
				}
		}
	}

	/**
	 * If reading fails partway, the records read so far are kept.
	 */
	private void load(){
		FileInputStream fis = null;
		try {
			File file = new File(filePath);
			if(!file.exists()){
				return;
			}
			fis = new FileInputStream(filePath);
			ObjectInputStream ois = new ObjectInputStream(fis);
			int size = ois.readInt();
			for(int i=0; i<size; i++){
				Object obj = ois.readObject();
				pending.add((StatRecord)obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(fis != null){
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}



	/**
	 * 挂起的事件统计上传
	 */
	public final void flushEvents(){
		if(eventMap.size() > 0){
			ArrayList Records = new ArrayList(eventMap.values());
			for(int i=0; i<Records.size(); i++){
				StatRecord data = (StatRecord)Records.get(i);
				if(data.time != null){
					// The millisecond difference is cast to int and then divided: 90500 ms gives
					// 90 seconds.
					data.duration = (int) (System.currentTimeMillis() - data.time.getTime())/1000;
				}
				enqueue(data);
			}
			eventMap.clear();
		}
	}

	public final void endEvent(int eventId)
	{
		// Removing the event means a second endEvent with the same id does nothing.
		StatRecord data = (StatRecord)eventMap.remove(new Integer(eventId));
		if (data != null) {
			if(data.time != null){
				data.duration = (int) (System.currentTimeMillis() - data.time.getTime())/1000;
			}
			enqueue(data);
		}
	}

	public final void reportError(int code,String desc)
	{
		StatRecord data = new StatRecord();
		data.type = "Error";
		data.name = String.valueOf(code);
		data.value = desc;
		data.time = new Date();
		data.duration = 0;
		enqueue(data);
	}

	public final void beginEvent(int eventId, String name, String subname, String desc)
	{
		StatRecord data = new StatRecord();
		data.type = "Event";
		data.name = name;
		data.value = subname;
		data.extra = desc;
		data.time = new Date();
		// Beginning an id that is still open replaces the earlier record, which is then never
		// queued.
		eventMap.put(new Integer(eventId), data);
	}

	public final void reportSession(long start, long stop){
		StatRecord data = new StatRecord();
		data.type = "App";
		data.name = config.getAppDesc();
		// For example, start 1000 and stop 61000 give a duration of 60 seconds; a stop not after
		// start gives 0.
		if((start > 0) && (stop > start)){
			data.time = new Date(start);
			data.duration = (int) ((stop - start)/1000);
		}else if(start > 0){
			data.time = new Date(start);
			data.duration = 0;
		}else{
			data.time = new Date();
			data.duration = 0;
		}
		enqueue(data);
	}

	public final void reportEvent(String name,String subname, String desc, int secs)
	{
		StatRecord data = new StatRecord();
		data.type = "Event";
		data.name = name;
		data.value = subname;
		data.extra = desc;
		data.time = new Date();
		data.duration = secs;
		enqueue(data);
	}

	public final void start() {
		kick(true);
	}

	@Override
	public final void run(){
		ArrayList records;
		while (true) {
			// The batch is taken under the lock, so records reported during the post go to the
			// emptied queue.
			records = manageQueue(2, null, null);

			if ((records != null) && (records.size() > 0)) {
				int len = records.size();
				XLog.getLog().debug("Post statistics ...");
				ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
				try {
					//加入数据头
					String head = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><xps><statistics>";
					baos.write(head.getBytes("UTF-8"));
					for(int i=0; i<len; ++i){
						StatRecord data = (StatRecord) records.get(i);
						data.writeXml(baos);
					}

					//加入数据尾
					String tail="</statistics></xps>";
					baos.write(tail.getBytes("UTF-8"));

					baos.flush();
					baos.close();
				} catch (Exception e) {
					XLog.getLog().error("XPSStat.post error: ", e);
				}

				// The signature is set on the shared HTTP parameters before each post, so config
				// changes apply to the next batch.
				XHttpParams.getInstance().setSign(config.getSignKey(), config.getSignPass());
				XConnection con = new XConnection();
				String url = config.getUrl();

				con.doPost(url, "put-statistics", baos.toByteArray());
				// A result of 0 counts as success, and only then is the batch submitted.
				if (con.result == 0) {
					XLog.getLog().debug("Post statistics OK. Clear Statistics:" + len);

					con.doPost(url, "submit-statistics", null);
					// Rewrites the file from the queue, which no longer holds the sent batch, so
					// it is not reloaded after a restart.
					manageQueue(4, null, null);
					XLog.getLog().info("XPStat post ok.");
				} else {
					// The file still lists these records, because taking a batch does not rewrite
					// it.
					manageQueue(3, null,records);
				}
			}

			if (!this.config.isRealtime()) {
				//线程退出
				break;
			}

			//线程挂起
			try {
				// Waits until kick() notifies the same thread object.
				synchronized (this.thread)
				{
					this.thread.wait();
				}
			} catch (InterruptedException e) {
				// An interrupt ends the loop; the thread field is then cleared so the next kick()
				// starts a new thread.
				break;
			}
		}
		//noinspection AssignmentToNull
		this.thread = null;
	}
}

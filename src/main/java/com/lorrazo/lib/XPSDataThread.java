/*
 * Runs queued data updates on one background thread and posts each outcome to a Handler.
 * updateData() adds an item and its listener, creating the queue on the first call and starting
 * the thread once. run() processes the head item with its own data process and/or the shared
 * processor, posts a success or failure DataResult, then removes it.
 */
package com.lorrazo.lib;

import android.os.Handler;
import android.os.Message;

import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XPSDataThread extends Thread {
	private XPSDataProcessor processor = null;
	/**
	 * Keyed by item, so a later updateData() for an equal item replaces its listener.
	 */
	HashMap listeners;
    /**
     * Created in updateData() before the thread starts; the copy-on-write list lets run() read
     * while callers add.
     */
    private List pendingData;
    
    Handler handler = new DataThreadHandler(this);
    
    private final int MSG_SUCCESS = 1;
    private final int MSG_FAILURE = 2;
    
    private boolean stopped = false;
    private boolean started = false;

    /**
     * 在run()中被调用
     */
	private XException runDataUpdate(XPSData data) {
		// Returns null on success; a nonzero result, or any throwable under a fixed code, becomes
		// an XException.
		XException lastExp = null;
		try {
			int result = processor.updateData(data);
			if(result != 0)
				lastExp = new XException(result, processor.getMessage());
		} catch (Throwable e) {
			XLog.getLog().error("XPSDataThread run error: ", e);
			lastExp = new XException(65544, e.toString());
		}
		return lastExp;
	}

    public XPSDataThread() {
    	super("XPSDataThread");
        processor = new XPSDataProcessor();
        processor.setThread(this);
    }

    protected void notifyFinish(XPSData data, int result)
    {
    	Message msg = handler.obtainMessage();
    	msg.arg1 = MSG_SUCCESS;
    	msg.obj = new DataResult(this,
    			data, result, false);
    	handler.sendMessage(msg);    	
    }
    
    public void run() {
    	XException lastExp;
    	int processFlag;
    	boolean fullUpdated;

		// The flag is checked only between batches, so queued items are still drained after
		// stopThread().
		while (!stopped) {
			if(pendingData.size() <= 0){
				int i;
				// At most 100 polls of 200 ms, about 20 s, before the stop flag is checked again.
				for(i=0; i < 100; i++){
					try {
						sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(stopped || pendingData.size() > 0)
						break;
				}
				
				if(pendingData.size() <= 0)
					continue;
			}
			
			while(pendingData.size() > 0){
				XPSData data = (XPSData)pendingData.get(0);
				lastExp = null;
				fullUpdated = false;		
				if(data.getDataProcess() != null){
					// Flag 1 runs the shared update before the item's own processing and flag 2
					// after it; any other value runs only the item's processing, and a failed step
					// skips the later ones.
					processFlag = data.getDataProcess().getDataProcessFlag(data);
					if(1 == processFlag){
						lastExp = runDataUpdate(data);
						fullUpdated = processor.isDataUpdated();
					}
					if (lastExp == null) {
						try{
							if(data.getDataProcess().processData(data, this))
								fullUpdated = true;
						} catch (XException exp) {
							lastExp = exp;
						}
					}
					if(lastExp == null && 2 == processFlag){
						lastExp = runDataUpdate(data);
						fullUpdated = processor.isDataUpdated();
					}
				}else{
					lastExp = runDataUpdate(data); 
					fullUpdated = processor.isDataUpdated();
				}
				
				if(lastExp == null){
					sendMessage(MSG_SUCCESS, new DataResult(this,
							data, 0, fullUpdated));
				}else{
	                XPSStat.onError(lastExp);
					sendMessage(MSG_FAILURE, new DataResult(this,
							data, lastExp));
				}
				pendingData.remove(0);				
			}			
		}
    }
    
    protected void sendMessage(int msgId, DataResult result){
    	Message msg = handler.obtainMessage();
    	msg.arg1 = msgId;
    	msg.obj = result;
    	handler.sendMessage(msg);    	
    }
    
    public void stopThread()
    {
    	stopped = true;
    	processor.stop();
    }
    
    public synchronized void updateData(XPSData data, XPSDataListener listener) {
        if(pendingData == null) {
            pendingData = new CopyOnWriteArrayList();
            listeners = new HashMap(4);
        }
        pendingData.add(data);
        listeners.put(data, listener);
        if(!started) {
        	started = true;        	
            start();
        }
	}

}

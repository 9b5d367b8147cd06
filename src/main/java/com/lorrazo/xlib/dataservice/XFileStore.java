/*
 * Saves a HashMap or a List to one file under the configured private store path with Java
 * serialization, and reads it back. The file holds a record count followed by the records: a UTF
 * key and an object each for a map, or just the object for a list. A file must be read with the
 * loader that matches the saver that wrote it.
 */
package com.lorrazo.xlib.dataservice;

import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class XFileStore {
	private String filePath = null;
	
	public XFileStore(String storeFile){
		// The store path and the file name are joined directly, with no separator added.
		this.filePath = XDataService.getInstance().getConfig().getPrivateStorePath() + storeFile;
	}
	
	@SuppressWarnings("unchecked")
	public boolean loadFromFile(HashMap map){
		boolean ret = false;
		ObjectInputStream ois = null;
		File file = new File(filePath);
		if(file.exists()){
			try {
				ois = new ObjectInputStream(new FileInputStream(file));
				int recCnt = ois.readInt();
				while(recCnt > 0){
					map.put(ois.readUTF(), ois.readObject());
					recCnt--;
				}
				ret = true;
			} catch (Exception e) {
				XLog.getLog().error("loadFromFile " + filePath, e);
			} finally{
				if(ois != null){
					try{
						ois.close();
					} catch(IOException e){}
				}
			}
		}
		return ret;
	}
	
	@SuppressWarnings("unchecked")
	public boolean loadFromFile(List list){
		boolean ret = false;
		ObjectInputStream ois = null;
		File file = new File(filePath);
		if(file.exists()){
			try {
				ois = new ObjectInputStream(new FileInputStream(file));
				int recCnt = ois.readInt();
				while(recCnt > 0){
					list.add(ois.readObject());
					recCnt--;
				}
				ret = true;
			} catch (Exception e) {
				XLog.getLog().error("loadFromFile " + filePath, e);
			} finally{
				if(ois != null){
					try{
						ois.close();
					} catch(IOException e){}
				}
			}
		}
		return ret;
	}
	
	@SuppressWarnings("unchecked")
	public boolean saveToFile(HashMap map){
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(filePath, false));
			oos.writeInt(map.size());
			Set keyset = map.keySet();
			String key = null;
			for(Iterator it = keyset.iterator(); it.hasNext();){
				key = (String)it.next();
				oos.writeUTF(key);
				oos.writeObject(map.get(key));
			}
			oos.flush();
			return true;
		} catch (Exception e) {
			XLog.getLog().error("saveToFile " + filePath, e);
			return false;
		} finally {
			if(oos != null){
				try {oos.close();} catch(IOException e){}
			}
		}
	}
	
	/**
	 * Writes the count and then each element in iteration order, which is the order
	 * loadFromFile(List) restores.
	 */
	public boolean saveToFile(List list){
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(filePath, false));
			oos.writeInt(list.size());
			for(Iterator it = list.iterator(); it.hasNext();){
				oos.writeObject(it.next());
			}
			oos.flush();
			return true;
		} catch (Exception e) {
			XLog.getLog().error("saveToFile " + filePath, e);
			return false;
		} finally {
			if(oos != null){
				try {oos.close();} catch(IOException e){}
			}
		}
	}
}

/*
 * An ArrayList of XPSData items persisted to one file with Java serialization: an int count
 * followed by that many objects. The path is resolved once in the constructor. load appends what
 * it reads and save overwrites the file; both print the stack trace and return false on any
 * failure.
 */
package com.lorrazo.info;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class XPSDataArrayStore extends ArrayList{

	private static final long serialVersionUID = 1L;
	private String filePath;
	
	public XPSDataArrayStore(String filePath,Context context) {
		// A bare name without a separator goes under the app files directory in "data", e.g.
		// "items.dat" becomes <filesDir>/data/items.dat.
		if(filePath.indexOf(File.separator)<0){
			StringBuilder builder = new StringBuilder(256);
			builder.append(context.getFilesDir().getPath());
			builder.append(File.separatorChar);
			builder.append("data");
			builder.append(File.separatorChar);
			builder.append(filePath);
			this.filePath=builder.toString();
		}else
			this.filePath=filePath;
	}

	/**
	 * Items are appended without clearing the list. A missing file returns false, and a failure
	 * midway leaves the items read so far in the list while still returning false.
	 */
	public boolean load() {
		boolean ret = false;
		File file = new File(filePath);
		if(file.exists()){
			ObjectInputStream inputStream=null;
			try {
				inputStream = new ObjectInputStream(new FileInputStream(file));
				int count = inputStream.readInt();
				for(;count>0;--count){
					XPSData data=(XPSData)inputStream.readObject();			
					add(data);
				}
				ret = true;
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				try{
					if(inputStream!=null)
						inputStream.close();
				}catch(IOException e){
				}
			}
		}
		return ret;
	}
	
	/**
	 * Every element must be an XPSData; a failed cast or write stops the loop and returns false,
	 * with the file already truncated and partly written.
	 */
	public boolean save() {
		boolean ret = false;
		ObjectOutputStream outputStream = null;
		try {
			outputStream = new ObjectOutputStream(new FileOutputStream(filePath,false));
			outputStream.writeInt(size());
			for(Object o:this){
				outputStream.writeObject((XPSData)o);
			}
			outputStream.flush();
			ret = true;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(outputStream!=null)
					outputStream.close();
			}catch(IOException e){
				
			}
		}
		return ret;
	}
}

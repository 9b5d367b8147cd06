/*
 * Keeps book ids in most-recent-first order in a lazily created singleton. The list is read once
 * from "bookrecent.dat" under the configured private store path and rewritten in full after each
 * change. The file holds an int count followed by that many int ids, written and read through
 * object streams. getRecents turns ids into books, then drops ids no longer found locally and
 * saves the shortened list.
 */
package com.lorrazo.lib;

import com.lorrazo.info.XPSBook;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 最近阅读列表，序列化存取到文件。
 */
public class XPSBookRecent {
	private ArrayList bookIds;
	private static XPSBookRecent instance;
	public static synchronized XPSBookRecent getInstance() {
		if (instance == null)
			instance = new XPSBookRecent();
		return instance;
	}
	
	private XPSBookRecent() {
		this.loadBooks();
	}
	@SuppressWarnings("unchecked")
	private void loadBooks() {
		bookIds = new ArrayList(8);
		StringBuilder file = new StringBuilder(256);
		XPSService ss = XPSService.getInstance();
		file.append(ss.getConfig().getPrivateStorePath()).append(
			"bookrecent.dat");
		FileInputStream fis = null;
		try {
			File fileIn = new File(file.toString());
			// A missing file leaves the list empty, and a read error is logged while keeping
			// whatever ids were read before it.
			if (fileIn.exists())
				fis = new FileInputStream(fileIn);
			else
				return;
			ObjectInputStream ois = new ObjectInputStream(fis);
			int iCount = ois.readInt();
			if (iCount > 0) {
				for (int i=0; i<iCount; i++) {
					bookIds.add(new Integer(ois.readInt()));
				}
			}
			ois.close();
			fis.close();
		} catch (Exception e) {
			XLog.getLog().error("XPSBookRecent.save error:", e);
		} finally {
			if (fis != null)
				try {fis.close();}
				catch (IOException e) {}
		}
	}
	/** 保存最近阅读列表 */
	private void saveBooks() {
		StringBuilder file = new StringBuilder(256);
		XPSService ss = XPSService.getInstance();
		file.append(ss.getConfig().getPrivateStorePath()).append(
			"bookrecent.dat");
		FileOutputStream fos = null;
		try {
			// Write errors are only logged, so the in-memory list can differ from the file.
			fos = new FileOutputStream(file.toString());
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeInt(this.bookIds.size());
			for (Integer item: (ArrayList<Integer>)this.bookIds) {
				oos.writeInt(item);
			}
			oos.flush();
			oos.close();
			fos.close();
		} catch (Exception e) {
			XLog.getLog().error("XPSBookRecent.save error:", e);
		} finally {
			if (fos != null)
				try {fos.close();}
				catch (IOException e) {}
		}
	}
	
	/**
	 * 添加一本书到最近阅读列表。
	 * @param bookId 图书id。
	 */
	public void addBookId(int bookId) {
		Integer id = new Integer(bookId);
		// remove takes the Integer object, not an index, so an existing id moves to the front:
		// adding 9 to [3, 7, 9] gives [9, 3, 7].
		this.bookIds.remove(id);
		this.bookIds.add(0, id);
		this.saveBooks();
	}
	
	/** 删除一本书。 */
	public void removeBookId(int bookId) {
		this.bookIds.remove(new Integer(bookId));
		this.saveBooks();
	}
	/** 获取最近阅读列表 */
	public List getRecents() {
		// An empty list yields null rather than an empty list.
		if (bookIds.size() > 0) {
			ArrayList<XPSBook> books = new ArrayList<XPSBook>(bookIds.size());
			ArrayList<Integer> invalids = new ArrayList<Integer>(4);
			for (Integer item: (ArrayList<Integer>)bookIds) {
				XPSBook bookTemp = XPSBook.getBook(item.intValue()); 
				if (bookTemp != null) {
					bookTemp.setParentId(0);
					books.add(bookTemp);
				} else // 记录本地没找到的图书
					invalids.add(item);
			}
			// 从最近阅读列表清除本地没有的图书
			if (invalids.size() > 0) {
				// With ids [4, 8] and book 8 missing, the result holds book 4 and the stored list
				// becomes [4].
				this.bookIds.removeAll(invalids);
				this.saveBooks();
			}
			return books;
		}
		return null;
	}
}

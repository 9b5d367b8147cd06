/*
 * Stores IXData objects in one SQLite database file, with one table per data class named after the
 * lowercased simple class name or the object's own table name. Callers first call init to set the
 * file and cache paths, then open an existing file or create a new one, and then load, save and
 * delete rows. Ids come from a per-table counter row in the idset table, and negative temporary
 * ids are mapped to real ones as new rows are inserted, so children can refer to parents saved
 * earlier in the same batch. Column lists are cached per table, and file-like column values have
 * the cache path swapped for a ":/" prefix on write and restored on read. Most methods return 0 on
 * success and a nonzero error code otherwise.
 */
package com.lorrazo.xlib.dataservice;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.IXDataWithChilds;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class XStore {
	/**
	 * Bits for saveData's flag argument; FLAG_NEW takes precedence over FLAG_ATTRIBUTES, and
	 * either can be combined with FLAG_CHILDS, e.g. 0x11 inserts the object and then saves its
	 * children.
	 */
	public static final int FLAG_NEW = 0x1;
	public static final int FLAG_ATTRIBUTES = 0x2;
	public static final int FLAG_CHILDS = 0x10;

	String dbPath = null;
	String cachePath = null;
	SQLiteDatabase db = null;
	/**
	 * Decremented before each use by genTmpId, so temporary ids start at -2 and are always
	 * negative, which is how saveData recognises them.
	 */
	int tmpIdCounter = -1;
	/**
	 * Set only by transaction and cleared by commit or rollback, so a method that calls
	 * transaction while another is open gets false and leaves the commit to the outer caller.
	 */
	boolean inTransaction = false;
	/**
	 * Maps a lowercased table name to an ArrayList of its lowercased column names; open adds each
	 * existing table with a null value, which deleteData treats as "table exists" and getColumns
	 * treats as "columns not read yet".
	 */
	HashMap tableColumns = null;
	HashMap tmpIdMap; //tmpid -> id

	public XStore(){
		tableColumns = new HashMap(4);
	}

	/**
	 * Returns true only when this call began the transaction; callers keep that result and commit
	 * or roll back only if it is true.
	 */
	public boolean transaction(){
		if(!inTransaction && db != null){
			inTransaction = true;
			db.beginTransaction();
			return true;
		}
		return false;
	}

	public boolean rollback(){
		if(inTransaction && db != null){
			// Ending without setTransactionSuccessful discards every change made since
			// transaction().
			db.endTransaction();
			inTransaction = false;
			return true;
		}
		return false;
	}

	public boolean commit(){
		if(inTransaction && db != null){
			db.setTransactionSuccessful();
			db.endTransaction();
			inTransaction = false;
			return true;
		}
		return false;
	}


	private void putAttribute(HashMap attrs, ContentValues values, String name){
		// Columns named "icon" or ending in "file" or "path" hold file paths; a path under
		// cachePath is stored relative, e.g. cachePath "/c/" and "/c/img/a.png" become
		// ":/img/a.png", so stored rows stay valid if the cache moves.
		if("icon".equals(name) || name.endsWith("file") || name.endsWith("path")){
            String v = (String)attrs.get(name);
            values.put(name, (v!=null && v.startsWith(cachePath))?":/"+v.substring(cachePath.length()):v);
        }
        else{
            values.put(name, (String)attrs.get(name));
        }
	}
	
	private void readAttributes(HashMap attrs, Cursor cursor){
		int columnCnt = cursor.getColumnCount();
        for (int i = 0; i < columnCnt; ++i){
        	String name = cursor.getColumnName(i);
        	if("icon".equals(name) || name.endsWith("file") || name.endsWith("path")){
        		String v = cursor.getString(i);
        		// Reverses putAttribute: ":/img/a.png" with cachePath "/c/" becomes
        		// "/c/img/a.png"; values without the prefix are kept as stored.
        		if(v != null && v.startsWith(":/")){
        			v = cachePath+v.substring(2);
        		}
        		attrs.put(name, v);
            }
        	else{
        		attrs.put(name, cursor.getString(i));
        	}
        }
	}
	
	/**
	 * Uses the part after the last dot, lowercased, e.g. "com.app.Photo" gives "photo"; a name
	 * with no dot, or a dot only at index 0, is just lowercased.
	 */
	public String getTable(IXData data){
		String table = data.getTableName();
		if(table == null){
			table = data.getClass().getName();
		}
		int idx = table.lastIndexOf('.');
		if(idx > 0){
			table = table.substring(idx+1).toLowerCase();
		}
		else{
			table = table.toLowerCase();
		}
		return table;
	}
	
	public String getTable(Class cls){
		String table = cls.getName();
		int idx = table.lastIndexOf('.');
		if(idx > 0){
			table = table.substring(idx+1).toLowerCase();
		}
		else{
			table = table.toLowerCase();
		}
		return table;
	}
	
	/**
	 * Returns the next id for tableName, starting at 100 on first use and then 101, 102 and so on,
	 * or -1 if the counter row cannot be updated or created.
	 */
	public int genId(String tableName){
		int dataid = -1;
		if(db != null){
			boolean inTran = transaction();
			try{
				// Increments first and reads afterwards, so the value read is the new id; when no
				// counter row exists yet this changes nothing and the read finds no row.
				db.execSQL("UPDATE idset SET value=1+value WHERE name=?", new Object[]{tableName});

				synchronized("UPDATE idset SET value=1+value WHERE name='"+tableName+"'"){
					Cursor cursor = db.query("idset", new String[]{"value"}, "name=?", new String[]{tableName}, null, null, null);
			        if(cursor != null){
			            cursor.moveToFirst();
			            if(!cursor.isAfterLast()){
			                dataid = cursor.getInt(0);
			            }
			            cursor.close();
			        }
				}

				// No counter row: insert one holding 100 and return that, so the next call's
				// UPDATE yields 101.
				if(-1 == dataid){
					dataid = 100;
					ContentValues values = new ContentValues(2);
					values.put("name", tableName);
					values.put("value", dataid);
					long ret = db.insert("idset", null, values);
					if(ret < 1){
						dataid = -1;
					}
				}
				if(inTran){
					commit();
				}
			}
			catch (Exception e){
				if(inTran) rollback();
			}
		}
		if(dataid<=0){
			XLog.getLog().error("genId error: " + dataid);
		}
		return dataid;
	}
	
	/**
	 * Each call yields a new negative id (-2, -3, ...) for objects not yet saved; saveData later
	 * replaces it with a real id.
	 */
	public int genTmpId(){
		return --tmpIdCounter;
	}
	
	public void setIdByTmpId(int dataid, int tmpid){
		if(tmpIdMap == null){
			tmpIdMap = new HashMap(8);
		}
		tmpIdMap.put(new Integer(tmpid), new Integer(dataid));
	}
	
	/**
	 * Returns the real id recorded for tmpid, or tmpid unchanged when no mapping exists, including
	 * when the map was never created.
	 */
	public int getIdByTmpId(int tmpid){
		if(tmpIdMap != null){
			Integer id = (Integer)tmpIdMap.get(new Integer(tmpid));
			if(id != null){
				tmpid = id.intValue();
			}
		}
		return tmpid;
	}
	
	/**
	 * Returns the table's lowercased column names, reading them once and caching them in
	 * tableColumns; when attrs is given, each column is put in it with a null value so
	 * getAttributes can fill in the keys it knows.
	 */
	public List getColumns(String table, HashMap attrs){
		ArrayList columns = (ArrayList)tableColumns.get(table);
        Cursor cursor = null;
		if(columns == null){
            try{
                StringBuilder sql = new StringBuilder(256);
                // "WHERE 1=0" returns no rows but still reports the column names.
                sql.append("SELECT * FROM ").append(table).append(" WHERE 1=0");
                cursor = db.rawQuery(sql.toString(), null);
                if(cursor != null && cursor.getColumnCount()>0){
                    int colCnt = cursor.getColumnCount();
                    columns = new ArrayList(colCnt);
                    for(int i = 0; i < colCnt; ++i){
                        String col = cursor.getColumnName(i).toLowerCase();
                        columns.add(col);
                    }
                }
            }
            catch (Exception e){
                XLog.getLog().error("XStore.getColumns error: ", e);
                return null;
            }
            finally{
                if(cursor != null) cursor.close();
            }

            tableColumns.put(table, columns);
        }

        if(attrs != null){
            for(int i = 0; i < columns.size(); ++i){
                attrs.put(columns.get(i), null);
            }
        }
        return columns;
	}

	/**
	 * Removes only the database file; an open handle and the tableColumns cache are left as they
	 * are.
	 */
	public void clear(){
        File store = new File(dbPath);
        if(store.exists()){
            store.delete();
        }
    }

	public void close(){
		if(isOpen()){
			db.close();
			// Clearing the handle lets open reopen the file later and makes exists fall back to
			// checking the file.
			db = null;
		}
	}

    /**
     * Creates the file with the fixed tables plus every statement in sqlList inside one
     * transaction; on any failure the half-built file is closed and deleted and false is returned.
     */
    public boolean create(int version, ArrayList sqlList){
        try{
            db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
            db.beginTransaction();
            db.execSQL("CREATE TABLE idset (name TEXT PRIMARY KEY, value INTEGER)");
            db.execSQL("CREATE TABLE xurlcache (dataid INTEGER, guid TEXT PRIMARY KEY, etag TEXT, timeout TEXT, file TEXT, filetime TEXT)");

            // Appends to the caller's list, so after the call sqlList also contains this
            // statement.
            sqlList.add("CREATE TABLE xstatistic (dataid INTEGER PRIMARY KEY, type TEXT, begindate TEXT, duration INTEGER, event TEXT, label1 TEXT, label2 TEXT, label3 TEXT)");

            for(int i = 0; i < sqlList.size(); ++i){
                db.execSQL((String)sqlList.get(i));
            }
            // The stored version is what open compares against its dbVersion argument.
            if(version > 0){
                db.setVersion(version);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            XLog.getLog().debug("Create Store OK!");
            return true;
        }
        catch (Throwable e){
            XLog.getLog().error("XStore.create", e);
            if(db != null) db.endTransaction();
            close();
            File store = new File(dbPath);
            if(store.exists()){
                store.delete();
            }
            return false;
        }
    }
	
	/**
	 * Deletes the row with data's dataid, then its cached files, then any pending child deletions,
	 * and finally the data's own cache folder; exactly one row must be deleted or nothing else is
	 * done and an error code is returned.
	 */
	public int deleteData(IXData data){
		XLog.getLog().debug("XStore.deleteData"+data.getDataType()+data.getDataId());
		int errCode = 0;

        List delChilds = null;
		if(data instanceof IXDataWithChilds){
			// Read before the row is deleted; these children are deleted further down, after the
			// parent row.
			delChilds = ((IXDataWithChilds)data).getDeleteChilds();
		}
		if(1 != db.delete(getTable(data), "dataid="+data.getDataId(), null)){
			errCode = 77824;
		}
		if(errCode == 0){
			//  delete file
            String fileCacheFolder = XDataUtil.getDataCacheFdr(data);
            String fileCacheName = XDataUtil.getDataCacheFileName(data, -1);
            File fileCacheFdr = new File(fileCacheFolder);
            // The filter is given the file name for this data, and matching entries in the cache
            // folder (files or whole folders) are removed.
            CacheFileFilter filter = new CacheFileFilter(this);
            filter.fileName = fileCacheName;
            File[] fileList = fileCacheFdr.listFiles(filter);
            if(fileList == null) fileList = new File[0];
            for(File f :  fileList){
                if (f.isDirectory()) {
                    XDataUtil.deleteFolder(f, true);
                }
                else{
                    f.delete();
                }
            }

            //  del orphan childs
            if(delChilds != null && delChilds.size()>0){
                // Joins an open transaction if there is one; otherwise wraps all child deletions
                // in a new one.
                boolean inTran = transaction();
                for(int i = 0; i < delChilds.size(); ++i){
                    IXData child = (IXData)delChilds.get(i);
                    String table = getTable(child);
                    // Children whose table is not known in tableColumns are skipped; open
                    // registers every table in the file.
                    if(tableColumns.containsKey(table)){
                        deleteData(child);
                    }
                }
                if(inTran) commit();
            }

			if(data instanceof IXDataWithChilds){
                // Removes the folder named by the cache folder plus the dataid, e.g. "<fdr>42";
                // File.delete removes a folder only if it is empty.
                File folder = new File(fileCacheFolder+data.getDataId());
                if(folder.exists()){
                    folder.delete();
                }
            }
		}
		return errCode;
	}
	
	/**
	 * whereCls is raw SQL appended after WHERE; null deletes every row of the class's table.
	 */
	public int deleteDatas(Class cls, String whereCls){
		int errCode = 0;
		try{
			StringBuilder cmd = new StringBuilder(256);
			cmd.append("DELETE FROM ");
			cmd.append(getTable(cls));
			if(whereCls != null){
				cmd.append(" WHERE ");
				cmd.append(whereCls);
			}
            db.execSQL(cmd.toString());
		}
		catch(Exception e){
			errCode = 77824;
			XLog.getLog().error("XStore.deleteDatas error: ", e);
		}
		return errCode;
	}

    public int execSQL(String sql){
        int errCode = 0;
        try{
            db.execSQL(sql);
        }
        catch(Exception e){
            errCode = 77824;
            XLog.getLog().error("execSQL: "+sql, e);
        }
        return errCode;
    }

	public boolean exists(){
		if(db != null){
			return true;
		}
		File store = new File(dbPath);
		if(store.exists()){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the number of matching rows, 0 if the count cannot be read, or -1 if the query
	 * itself throws; an empty whereCls counts every row.
	 */
	public int getDataCount(Class cls, String whereCls){
		int cnt = 0;
		Cursor cursor = null;
		try{
			StringBuilder cmd = new StringBuilder(256);
			cmd.append("SELECT COUNT(*) FROM ");
			cmd.append(getTable(cls));
			if(whereCls != null && whereCls.length()>0){
				cmd.append(" WHERE " + whereCls);
			}
            cursor = db.rawQuery(cmd.toString(), null);
		}
		catch(Exception e){
            XLog.getLog().error("XStore.getDataCount error", e);
			return -1;
		}

		if(cursor != null){
    		if(cursor.moveToFirst()){
    			cnt = cursor.getInt(0);
    		}
	    	cursor.close();
		}
        return cnt;
	}
	
	public long getSize(){
		File store = new File(dbPath);
		if(store.exists()){
			return store.length();
		}
		return 0;
	}

    /**
     * dbFolder is joined to "x.db" with no separator, so it must end with one, e.g. "/data/app/"
     * gives "/data/app/x.db"; the cache path is also read here, so init must run before any save
     * or load.
     */
    public void init(String dbFolder){
        File folder = new File(dbFolder);
        if(!folder.exists()) folder.mkdirs();
        dbPath = dbFolder+"x.db";
        XLog.getLog().info("Store in: "+dbPath);
        XDataService service = XDataService.getInstance();
        cachePath = service.getConfig().getCachePath();
    }
	
	public boolean isOpen(){
		if(db == null){
			return false;
		}
		return db.isOpen();
	}
	
	public int loadData(IXData data){
		return loadData(data, null);
	}
	
	/**
	 * Fills data from the first matching row only; when no row matches, data is left unchanged and
	 * 0 is still returned, and a closed store returns an error code.
	 */
	public int loadData(IXData data, String columns){
		int errCode = 0;
		Cursor cursor = null;
		if(isOpen()){
			try{
				StringBuilder cmd = new StringBuilder(256);
				String[] args = null;
				if(columns != null){
					cmd.append("SELECT ");
					cmd.append(columns);
					cmd.append(" FROM ");
				}
				else{
					cmd.append("SELECT * FROM ");
				}
				cmd.append(getTable(data));
                // A dataid of 0 means the object has no id yet, so it is looked up by guid,
                // narrowed to its parent when parentid is nonzero.
                if(data.getDataId() == 0){
                    cmd.append(" WHERE ");
                    if(data.getParentId() != 0) cmd.append("parentid="+data.getParentId()+" AND ");
                    cmd.append("guid=?");
                    args = new String[]{String.valueOf(data.getGuid())};
                }
                else{
                    cmd.append(" WHERE dataid="+data.getDataId());
                }
                cursor = db.rawQuery(cmd.toString(), args);
			}
			catch(Exception e){
				errCode = 77824;
				XLog.getLog().error("XStore.loadData error: ", e);
			}
			if(cursor != null){
		        if(cursor.moveToFirst()){
		        	int colCnt = cursor.getColumnCount();
		            HashMap attrs = new HashMap(colCnt);
		            readAttributes(attrs, cursor);
		            data.setAttributes(attrs);
		        }
		        cursor.close();
			}
		}
		else{
			errCode = 77824;
		}
		return errCode;
	}
	
	/**
	 * Same as loadData(data, columns) but the caller supplies the whole WHERE condition; only the
	 * first matching row is read.
	 */
	public int loadData(IXData data, String columns, String clause){
		int errCode = 0;
		Cursor cursor = null;
		if(isOpen()){
			try{
				StringBuilder cmd = new StringBuilder(256);
				if(columns != null){
					cmd.append("SELECT ");
					cmd.append(columns);
					cmd.append(" FROM ");
				}
				else{
					cmd.append("SELECT * FROM ");
				}
                cmd.append(getTable(data)).append(" WHERE ").append(clause);
                cursor = db.rawQuery(cmd.toString(), null);
			}
			catch(Exception e){
				errCode = 77824;
				XLog.getLog().error("XStore.loadData error: ", e);
			}
			if(cursor != null){
		        if(cursor.moveToFirst()){
		        	int colCnt = cursor.getColumnCount();
		            HashMap attrs = new HashMap(colCnt);
		            readAttributes(attrs, cursor);
		            data.setAttributes(attrs);
		        }
		        cursor.close();
			}
		}
		else{
			errCode = 77824;
		}
		return errCode;
	}

	/**
	 * Appends one new object per matching row to dataList without clearing it; cls needs a public
	 * no-arg constructor, and if one cannot be made the loop stops, keeping the objects already
	 * added.
	 */
	public int loadDatas(Class cls, int parentid, String excludeColumns, int limit, List dataList){
		int errCode = 0;
		Cursor cursor = null;
		if(!isOpen()){
			return 77824;
		}
		
		try{
			StringBuilder cmd = new StringBuilder(256);
			// excludeColumns lists the columns to leave out. All other table columns are selected,
			// and names are compared in lower case.
			if(excludeColumns != null){
				cmd.append("SELECT ");
                ArrayList excludeColumnList = new ArrayList();
                // Exclusions are compared without trimming, so "a, b" excludes "a" and " b"; e.g.
                // columns dataid,guid,seq,content minus "content" selects dataid,guid,seq.
                StringTokenizer items = new StringTokenizer(excludeColumns.toLowerCase(), ",");
                while (items.hasMoreTokens()) {
                    excludeColumnList.add(items.nextToken());
                }
                List columnList = getColumns(getTable(cls), null);
                boolean first = true;
                for(Iterator iter = columnList.iterator(); iter.hasNext(); ){
                	String column = (String)iter.next();
                	if(!excludeColumnList.contains(column)){
                		if(first){
                			first = false;
                		}
                		else{
                			cmd.append(',');
                		}
                		cmd.append(column);
                	}
                }
				cmd.append(" FROM ");
			}
			else{
				cmd.append("SELECT * FROM ");
			}
			cmd.append(getTable(cls));
			if(parentid != 0){
				cmd.append(" WHERE parentid="+parentid);
			}
			// With a limit, rows are ordered by seq when the table has that column, so the first
			// rows are the lowest seq values.
			if(limit > 0){
                List columnList = getColumns(getTable(cls), null);
                if(columnList != null && columnList.contains("seq")){
                    cmd.append(" ORDER BY seq");
                }
                cmd.append(" LIMIT "+limit);
			}
            cursor = db.rawQuery(cmd.toString(), null);
		}
		catch(Exception e){
			errCode = 77824;
			XLog.getLog().error("XStore.loadDatas error: ", e);
		}
		if(cursor != null){
	        if(cursor.moveToFirst()){
	        	int colCnt = cursor.getColumnCount();
	        	while(!cursor.isAfterLast()){
	        		IXData data;
					try {
						data = (IXData)cls.newInstance();
					} catch (Exception e) {
			            XLog.getLog().error("XStore.loadDatas error: ", e);
						break;
					}
	        		dataList.add(data);
		            HashMap attrs = new HashMap(colCnt);
		            readAttributes(attrs, cursor);
		            data.setAttributes(attrs);
		            cursor.moveToNext();
	        	}
	            // Reaching rows means the query succeeded, so any earlier code is replaced by 0.
	            errCode = 0;
	        }
	        cursor.close();
		}
		return errCode;
	}
		
	public int loadDatas(Class cls, int parentid, List dataList){
		return loadDatas(cls, parentid, null, 0, dataList);
	}
	
	/**
	 * whereCls is raw SQL after WHERE, and null loads every row; results are appended to dataList.
	 */
	public int loadDatas(Class cls, String whereCls, List dataList){
		int errCode = 0;
		Cursor cursor = null;
		if(isOpen()){
			try{
				StringBuilder cmd = new StringBuilder(256);
				cmd.append("SELECT * FROM ");
				cmd.append(getTable(cls));
				if(whereCls != null){
					cmd.append(" WHERE ");
					cmd.append(whereCls);
				}
                cursor = db.rawQuery(cmd.toString(), null);
			}
			catch(Exception e){
				errCode = 77824;
				XLog.getLog().error("XStore.loadDatas error: ", e);
			}
			if(cursor != null){
		        if(cursor.moveToFirst()){
		        	int colCnt = cursor.getColumnCount();
		        	while(!cursor.isAfterLast()){
		        		IXData data;
		        		try {
							data = (IXData)cls.newInstance();
						} catch (Exception e) {
				            XLog.getLog().error("XStore.loadDatas error: ", e);
							break;
						}
		        		dataList.add(data);
			            HashMap attrs = new HashMap(colCnt);
			            readAttributes(attrs, cursor);
			            data.setAttributes(attrs);
			            cursor.moveToNext();
		        	}
		            errCode = 0;
		        }
		        cursor.close();
			}
		}
		else{
			errCode = 77824;
		}
		return errCode;
	}
	
	/**
	 * Opens an existing file read-write and registers its tables; if no file exists, db stays null
	 * and an error code is returned, which tells the caller to use create.
	 */
	public int open(int dbVersion){
		if(db == null){
			try{
				File store = new File(dbPath);
				if(store.exists()){
					db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
	                // A version mismatch closes the file and returns its own error code, leaving
	                // the caller to decide whether to recreate the store.
	                if(dbVersion > 0 && dbVersion != db.getVersion()){
	                    close();
	                    return 65541;
	                }
	                
					Cursor cursor = null;
	                try{
	                    cursor = db.rawQuery("select name from sqlite_master where type='table'", null);
	                    if(cursor != null && cursor.moveToFirst()){
	                        while(!cursor.isAfterLast()){
	                            String tableName = cursor.getString(0);
	                            // Null marks the table as present without reading its columns;
	                            // getColumns fills the list on first use.
	                            tableColumns.put(tableName.toLowerCase(), null);
	                            cursor.moveToNext();
	                        }
	                    }
	                }
	                catch(Exception e){
	                    XLog.getLog().error("XStore.loadData error: ", e);
	                }
	                finally{
	                    if(cursor != null) cursor.close();
	                }
				}
			}
			catch(Exception e){
			}
		}
		return isOpen() ? 0 : 77824;
	}
	
	/**
	 * FLAG_NEW inserts a row with every column, FLAG_ATTRIBUTES updates every column of the row
	 * with data's dataid, and FLAG_CHILDS then saves the children through saveDatas.
	 */
	public int saveData(IXData data, int flag){
		int errCode = 0;
		String table = getTable(data);
		if(FLAG_NEW == (flag & FLAG_NEW)){
            // A negative id is temporary: e.g. a parent with -2 gets 100 from genId and -2 -> 100
            // is recorded, so a child saved afterwards with parentid -2 is stored with parentid
            // 100; parents must therefore be saved before their children.
            if(data.getDataId() < 0){
                int tmpId = data.getDataId();
                data.setDataId(genId(table));
                setIdByTmpId(data.getDataId(), tmpId);
            }
            if(data.getParentId() < 0){
                data.setParentId(getIdByTmpId(data.getParentId()));
            }
			HashMap attrs = new HashMap();
			List columns = getColumns(table, attrs);
			data.getAttributes(attrs);

			ContentValues values = new ContentValues(attrs.size());
            for(int i = 0; i < columns.size(); ++i){
                String column = (String)columns.get(i);
                putAttribute(attrs, values, column);
            }
			try{
				long dataid = db.insert(table, null, values);
				// insert returns the new row id, or -1 on failure, so only a positive id counts as
				// success.
				errCode = (dataid>0) ? 0 : 77824;
				if(errCode != 0){
					XLog.getLog().error("XStore saveData insert error!");
				}
			}
			catch(Exception e){
				errCode = 77824;
				XLog.getLog().error("XStore saveData insert error: ", e);
			}
		}
		else if(FLAG_ATTRIBUTES == (flag&FLAG_ATTRIBUTES)){
            if(data.getParentId() < 0){
                data.setParentId(getIdByTmpId(data.getParentId()));
            }
            HashMap attrs = new HashMap();
            List columns = getColumns(table, attrs);
            data.getAttributes(attrs);

            ContentValues values = new ContentValues(attrs.size());
            for(int i = 0; i < columns.size(); ++i){
                String column = (String)columns.get(i);
                putAttribute(attrs, values, column);
            }
            try{
                int ret = db.update(table, values, "dataid="+data.getDataId(), null);
                // The update must touch exactly one row; zero means no row had this dataid.
                errCode = (1 == ret) ? 0 : 77824;
                if(errCode != 0){
                    XLog.getLog().error("XStore saveData update error!");
                }
            }
            catch(Exception e){
                errCode = 77824;
                XLog.getLog().error("XStore saveData update error: ", e);
            }
		}
        else{
			errCode = 77824;
		}
		
		// Data must implement IXDataWithChilds when this flag is set; the code returned is then
		// the children's result, or 0 when there are no children.
		if(FLAG_CHILDS == (flag&FLAG_CHILDS)){
            IXDataWithChilds dataParent = (IXDataWithChilds) data;
            XDataArray childs = dataParent.getChilds();
            if(childs != null){
                errCode = saveDatas(childs);
            }
            else{
                errCode = 0;
            }
		}
        else if(errCode != 0){
            XLog.getLog().error("XStore saveData "+table+" "+data.getDataId()+" error: "+errCode);
        }
		return errCode;
	}

    /**
     * Updates only the named columns of the row with data's dataid; names are comma-separated and
     * lowercased, names that are not table columns are dropped, and if none remain nothing is
     * written and 0 is returned.
     */
    public int saveDataFields(IXData data, String fields){
        int errCode = 0;
        String table = getTable(data);

    //  filter columns
        boolean ret;
        HashMap columns = new HashMap();
        getColumns(table, columns);
        StringTokenizer items = new StringTokenizer(fields.toLowerCase(), ",");
        // An empty or separator-only fields string has no tokens and returns an error code.
        if(items.countTokens() > 0){
            HashMap fieldMap = new HashMap(items.countTokens());
            while (items.hasMoreTokens()) {
                String col = items.nextToken();
                if(columns.containsKey(col)){
                    fieldMap.put(col, columns.get(col));
                }
            }

            if(fieldMap.size() > 0){
                data.getAttributes(fieldMap);

                ContentValues values = new ContentValues(fieldMap.size());
                Iterator iter = fieldMap.keySet().iterator();
                while(iter.hasNext()){
                    String col = (String)iter.next();
                    putAttribute(fieldMap, values, col);
                }
                try{
                    ret = 1 == db.update(table, values, "dataid="+data.getDataId(), null);
                    errCode = (ret) ? 0 : 77824;
                }
                catch(Exception e){
                    XLog.getLog().error("XStore saveDataFields error: ", e);
                    errCode = 77824;
                }
            }
        }
        else{
            errCode = 77824;
        }
        return errCode;
    }

	/**
	 * Saves each item according to its update flag inside one transaction, and stops at the first
	 * error, rolling back if this call started the transaction.
	 */
	public int saveDatas(List dataList){
		int errCode = 0;
		if(dataList != null && dataList.size() > 0){
			boolean inTran = transaction();
			for(int i = 0; i < dataList.size(); ++i){
				IXData data = (IXData)dataList.get(i);
				if(data.getUpdateFlag() == IXData.UPDATE_FLAG_NO){
					continue;
				}
                if(IXData.UPDATE_FLAG_DELETE == data.getUpdateFlag()){
					errCode = deleteData(data);
				}
                else{
                    if(IXData.UPDATE_FLAG_SEQ == data.getUpdateFlag()){
                        errCode = saveDataFields(data, "seq");
                    }
                    else{
                        // MODIFY updates the existing row; any other flag not handled above
                        // inserts a new one.
                        int flag = (IXData.UPDATE_FLAG_MODIFY == data.getUpdateFlag()) ? FLAG_ATTRIBUTES : FLAG_NEW;
                        errCode = saveData(data, flag);
                    }
				}
				if(errCode != 0){
					String errMsg = String.format("XStore saveDatas %d(%d) error: %d", data.getUpdateFlag(), data.getDataId(), errCode);
					XLog.getLog().debug(errMsg);
					if(inTran){
						rollback();
						inTran = false;
					}
					break;
				}
			}
			if(inTran){
				commit();
			}

            // Runs even after an error: deleted items are removed from the list and the rest are
            // marked unchanged; walking backwards keeps remove(i) from shifting items not yet
            // visited.
            for(int i = dataList.size()-1; i >= 0; --i){
                IXData data = (IXData)dataList.get(i);
                if(IXData.UPDATE_FLAG_DELETE == data.getUpdateFlag()){
                    dataList.remove(i);
                }
                else{
                    data.setUpdateFlag(IXData.UPDATE_FLAG_NO);
                }
            }
		}
		return errCode;
	}

    /**
     * Like saveDataFields but the caller's whereCls chooses the row, and it must match exactly one
     * row for success.
     */
    public int updateDataFields(IXData data, String fields, String whereCls){
        int errCode = 0;
        String table = getTable(data);

    //  filter columns
        boolean ret;
        HashMap columns = new HashMap();
        getColumns(table, columns);
        StringTokenizer items = new StringTokenizer(fields.toLowerCase(), ",");
        if(items.countTokens() > 0){
            HashMap fieldMap = new HashMap(items.countTokens());
            while (items.hasMoreTokens()) {
                String col = items.nextToken();
                if(columns.containsKey(col)){
                    fieldMap.put(col, columns.get(col));
                }
            }

            if(fieldMap.size() > 0){
                data.getAttributes(fieldMap);

                ContentValues values = new ContentValues(fieldMap.size());
                Iterator iter = fieldMap.keySet().iterator();
                while(iter.hasNext()){
                    String col = (String)iter.next();
                    putAttribute(fieldMap, values, col);
                }
                try{
                    ret = 1 == db.update(table, values, whereCls, null);
                    errCode = (ret) ? 0 : 77824;
                }
                catch(Exception e){
                    XLog.getLog().error("XStore updateDataFields error: ", e);
                    errCode = 77824;
                }
            }
        }
        else{
            errCode = 77824;
        }
        return errCode;
    }

    /**
     * Copies and then deletes the source; returns false without deleting when the source is
     * missing or the copy fails.
     */
    public static boolean moveFile(String filePath, String newFilePath) {
        File oldFile = new File(filePath);
        if (oldFile.exists() && copyFile(filePath, newFilePath)) {
            oldFile.delete();
            return true;
        }
        return false;
    }

    /**
     * Overwrites newFilePath if it exists, copying in 4096-byte chunks, and returns false if
     * opening, reading or writing throws.
     */
    public static boolean copyFile(String filePath, String newFilePath) {
        boolean ret = true;
        int byteread = 0;
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        byte[] buffer = new byte[4096];
        try {
            inStream = new FileInputStream(filePath);	// read original file
            outStream = new FileOutputStream(newFilePath);
            while ((byteread = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, byteread);
		       	outStream.flush();
            }
        }
        catch (Exception e) {
            XLog.getLog().error("copyFile error: %@", e);
            ret = false;
        }
        finally{
            try{
                if(outStream != null) outStream.close();
                if(inStream != null) inStream.close();
            }
            catch (Exception fe){}
        }
        return ret;
    }
}

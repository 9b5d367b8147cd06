package com.lorrazo.xps.base;

import com.lorrazo.info.XPSData;

import java.util.HashMap;

/**
 * A simple XPS Data cache.
 */
public final class DataCache {
    /**
     * Keys are the decimal string of data.hashCode(); objects with equal hashes share one entry,
     * and the first one stored is returned.
     */
    private static HashMap entries = null;
    
    /*
     * This class manages a set reference counters for IDs -> XPSData.
     * acquire() returns a ID for an XPSData object.
     * release() applied on that ID will decrease the reference count for that 
     * ID and if it drops below 1, the cache entry will be removed.
     */
    
    public static synchronized int acquire(XPSData data) {
    	if (entries == null)
    		entries = new HashMap(8);
    	int hashcode = data.hashCode();
		CacheEntry item = (CacheEntry)entries.get(String.valueOf(hashcode));
		if (item == null) {
			item = new CacheEntry(data);
			entries.put(String.valueOf(hashcode), item);
		}
		else {
			item.refCount++;
		}
		// The hash is the id callers pass in "x_data_hash", where 0 means none.
		return hashcode;
    }

    public static XPSData release(int hashcode) {
    	if (entries == null)
    		return null;
    	CacheEntry item = (CacheEntry)entries.get(String.valueOf(hashcode));
		if (item == null)
			return null;
    	// Once the count reaches 0 the entry is removed and later lookups return null; the data is
    	// still returned.
    	item.refCount--;
    	if (item.refCount <= 0)
    		entries.remove(String.valueOf(hashcode));
    	return item.data;
    }
    
    public static XPSData lookup(int hashcode) {
    	if (entries == null)
    		return null;
    	CacheEntry item = (CacheEntry)entries.get(String.valueOf(hashcode));
		if (item == null)
			return null;
		return item.data;
    }
    
}

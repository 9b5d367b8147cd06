/*
 * Runs the local store through its failure paths without a content server. Cases covered: deleting
 * an article whose cache folder is gone, counting with a bad condition, creating a schema from
 * broken SQL, and merging a list against no new list. setUp opens the service and takes its store;
 * tearDown closes the service, so each test starts from a freshly opened one.
 */
package com.lorrazo.xlib;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XStore;

/** The local store and data lists, with no content server. */
@RunWith(RobolectricTestRunner.class)
public class XStoreTest {
	private XStore store;

	@Before
	public void setUp() {
		XPSService.getServiceInstance().init(RuntimeEnvironment.getApplication());
		XPSService.getInstance().open();
		store = XPSService.getInstance().getStore();
	}

	@After
	public void tearDown() {
		XPSService.getInstance().close();
	}

	@Test
	public void deleteWithoutCacheFolderAndFailedCount() {
		XPSArticle article = new XPSArticle(IXData.TMP_DATA_ID);
		assertEquals(0, store.saveData(article, XStore.FLAG_NEW));
		// Removing the whole cache folder checks that delete still returns 0 when the article's
		// files are already gone.
		XDataUtil.deleteFolder(new File(XPSService.getInstance().getConfig().getCachePath()), true);
		assertEquals(0, store.deleteData(article));
		// An unknown column makes the count query fail; -1 marks that failure, distinct from a
		// real count of 0.
		assertEquals(-1, store.getDataCount(XPSArticle.class, "nosuchcolumn=1"));
	}

	@Test
	public void failedCreateLeavesStoreClosed() {
		XStore other = new XStore();
		other.init(RuntimeEnvironment.getApplication().getFilesDir() + "/other/");
		ArrayList sql = new ArrayList();
		sql.add("CREATE TABLE");
		// "CREATE TABLE" alone is not valid SQL, so create must return false and leave the store
		// closed.
		assertFalse(other.create(1, sql));
		assertFalse(other.isOpen());
	}

	@Test
	public void mergeWithNoNewListMarksAllDeleted() {
		XDataArray list = new XDataArray();
		list.add(new XPSArticle());
		// With a null new list every existing item counts as deleted, so one item gives 1.
		assertEquals(1, list.updateByGuid(null));
	}
}

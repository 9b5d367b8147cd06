/*
 * Defines the contract for a record kept locally and exchanged with a server. It covers a numeric
 * id plus guid identity, a parent link, a sort order, an update flag set when lists are merged,
 * paging and URL parameters for refreshes, conversion to and from a string attribute map, and
 * bitmask state flags. XDataImpl supplies defaults, and XDataArray relies on getGuid, getSeq,
 * updateData and setUpdateFlag to merge and order lists.
 */
package com.lorrazo.xlib.data;

import java.util.HashMap;

public interface IXData {

	/**
	 * Values 0 to 4 are exclusive states, returned by updateData or written into records by
	 * XDataArray.updateByGuid.
	 */
	public final static int UPDATE_FLAG_NO = 0;
	public final static int UPDATE_FLAG_NEW = 1;
	public final static int UPDATE_FLAG_DELETE = 2;
	public final static int UPDATE_FLAG_MODIFY = 3;
	public final static int UPDATE_FLAG_SEQ = 4;
	/**
	 * These higher values are single bits, unlike the small codes above.
	 */
	public final static int UPDATE_FLAG_ALL = 16;
	public final static int UPDATE_FLAG_FINISH = 32;
	public final static int UPDATE_FLAG_REFRESH = 64;

	/**
	 * Bits for setDataFlag and getDataFlag that can be combined, e.g. 1|2 = 3 sets both
	 * DATA_FLAG_READED and DATA_FLAG_CACHED.
	 */
	public final static int DATA_FLAG_READED = 1;
	public final static int DATA_FLAG_CACHED = 2;
	public final static int DATA_FLAG_CUT_IMAGE = 4;

	public final static String SUFFIX_IMAGE_LOADING = ":...";

	/**
	 * TMP_ID, 本地临时Id
	 */
	public final static int TMP_DATA_ID = -9999;

	/**
	 * In XDataImpl, passing TMP_DATA_ID makes the store issue a generated temporary id instead.
	 */
	public void setDataId(int id);

	public int getDataId();

	/**
	 * 保存对象的唯一ID
	 * 
	 * @return
	 */
	public String getGuid();

	/**
	 * 用于存取的TableName，影响与服务器的数据交换
	 * 
	 * @return
	 */
	public String getTableName();

	/**
	 * 用于Service中识别数据类型
	 * 
	 * @return
	 */
	public String getDataType();

	/**
	 * 父对象ID数据
	 */
	public void setParentId(int parentId);

	public int getParentId();

	public String getParentGuid();

	/**
	 * 排序序号
	 * 
	 * @return
	 */
	public int getSeq();

	/**
	 * 是否可以刷新数据
	 * 
	 * @return
	 */
	public boolean canRefresh();

	/**
	 * 获取更新标记
	 * 
	 * @return
	 */
	public int getUpdateFlag();

	public void setUpdateFlag(int flag);

	/**
	 * 设置更新页序数（用于列表分页更新, 0表示不从此更新）
	 * 
	 * @param updatePage
	 */
	public void setUpdatePage(int updatePage);

	public int getUpdatePage();

	/**
	 * 分页更新页的ID，即与第几批分页更新有关
	 */
	public void setUpdatePageId(String id);

	public String getUpdatePageId();

	/**
	 * 设置更新时URL携带的参数
	 * 
	 * @param updateParams
	 */
	public void setUpdateParams(String updateParams);

	public String getUpdateParams();

	/**
	 * 属性集
	 */
	public void setAttributes(HashMap<String,String> attributes);

	/**
	 * Fills the caller's map rather than returning one.
	 */
	public void getAttributes(HashMap<String,String> attributes);
	
	/**
	 * 设置对象状态
	 */
	public void setDataFlag(int flag, boolean value);

	/**
	 * 获取对象状态
	 */
	public boolean getDataFlag(int flag);

	/**
	 * 是否可以计为同一个数据
	 * 
	 * @param other
	 * @return
	 */
	public boolean isEqualData(IXData other);

	/**
	 * 更新数据，并返回更新标记
	 * 
	 * @param newData
	 */
	public int updateData(IXData newData);

	/**
	 * 搜索文本
	 * 
	 * @param inText
	 * @param words
	 * @return
	 */
	public boolean searchText(String inText, String words);
}

/*
 * Public paging fields, starting at page 1 with 20 items per page; totalCount stays 0 until a
 * service sets it.
 */
package com.lorrazo.share;

import java.util.Date;

/**
 * Paging of a timeline request (page is 1-based); the service writes back the total on page 1.
 */
public final class ShareQuery {
	public int page = 1;
	public int pageSize = 20;
	// 上一页最后一项
	public String lastId;
	public Date lastTime;
	public int totalCount;
}

/*
 * Implements the share service on top of the Tencent Weibo SDK. Each public method builds a fresh
 * SDK API object and makes one call with the OAuthV2 credentials held by the TencentSession
 * singleton. It then shuts that connection down and hands the raw JSON string to parseData.
 * parseData either unwraps the "data" object or throws an XException built by newError, so every
 * method returns parsed values or throws an XException. Timeline, repost and comment entries
 * become Status objects, and account lookups become UserInfo objects.
 */
package com.lorrazo.share.tencent;

import com.tencent.weibo.api.StatusesAPI;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.api.UserAPI;
import com.lorrazo.share.ShareQuery;
import com.lorrazo.share.ShareService;
import com.lorrazo.share.Status;
import com.lorrazo.share.UserInfo;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TencentApi implements ShareService {

	/**
	 * Picks the error code for a failed response. A "msg" field in the response replaces msg. A
	 * "ret" of 3 gives code 65543, and every other case gives 65544, including a null response or
	 * one whose fields cannot be read. JSON errors inside are swallowed so the fallback error is
	 * still returned.
	 */
	private static XException newError(JSONObject res, String msg) {
		if (res != null) {
			try {
				if (res.has("msg")) {
					msg = res.getString("msg");
				}
				if (res.has("ret") && 3 == res.getInt("ret")) {
					return new XException(65543, msg);
				}
			} catch (Exception e2) {
			}
		}
		return new XException(65544, msg);
	}
	
	/**
	 * Returns the response's "data" object. With org.json, a missing "data" key makes get throw,
	 * so that case lands in the catch, where newError still reads the response's own msg and ret.
	 * Malformed JSON leaves json null, which gives code 65544 with the parser's message. If "data"
	 * is not an object, the cast throws ClassCastException, which the callers wrap as code 65544.
	 */
	private static JSONObject parseData(String res) {
		JSONObject json = null;
		Object info = null;
		try {
			json = new JSONObject(res);
			info = json.get("data");
			if (info == null || info.equals(JSONObject.NULL)) {
				XException ex = newError(json, null);
				XLog.getLog().error("TencentApi return error:", ex);
				throw ex;
			}
		} catch (JSONException ex) {
			XLog.getLog().error("TencentApi return error:", ex);
			throw newError(json, ex.getMessage());
		}
		return (JSONObject) info;
	}

	@Override
	public final UserInfo getAccount() {
		UserAPI api = new UserAPI("2.a");
		try {
			String res = api.info(
				TencentSession.getInstance().getOauth(), "json"
			);
			// The connection is closed and api set to null right after the call, so the finally
			// block closes it only when the call itself threw.
			api.shutdownConnection();
			api = null;
			JSONObject data = parseData(res);
			UserInfo user = new UserInfo();
			user.parse(data);
			return user;
		} catch (XException ex) {
			throw ex;
		} catch (Exception ex) {
			XLog.getLog().error("TencentApi.getUserInfo error:", ex);
			throw new XException(65544, ex.getMessage());
		} finally {
			if (api != null) {
				api.shutdownConnection();
			}
		}
	}

	@Override
	public final UserInfo getUser(String openId, String nick) {
		UserAPI api = new UserAPI("2.a");
		try {
			// Same flow as getAccount, but it fetches the user identified by nick and openId, in
			// that argument order.
			String res = api.otherInfo(
				TencentSession.getInstance().getOauth(), "json", nick, openId
			);
			api.shutdownConnection();
			api = null;
			JSONObject data = parseData(res);
			UserInfo user = new UserInfo();
			user.parse(data);
			return user;
		} catch (XException ex) {
			throw ex;
		} catch (Exception ex) {
			XLog.getLog().error("TencentApi.getUserInfo error:", ex);
			throw new XException(65544, ex.getMessage());
		} finally {
			if (api != null) {
				api.shutdownConnection();
			}
		}
	}

	@Override
	public final List getItems(ShareQuery q) throws XException {
		StatusesAPI api = new StatusesAPI("2.a");
		try {
			String res = null;
			// For pages after the first, pageFlag "1" and the last item's time in whole seconds
			// are sent. For example, q.page 2 with lastTime at 12,345,678 ms sends "1" and
			// "12345". Page 1 sends "0" and "0". When q.page > 1, q.lastTime must be set, or
			// getTime throws and the call fails with 65544.
			if (q != null) {
				String pageFlag = q.page > 1 ? "1" : "0";
				long time = q.page > 1 ?  q.lastTime.getTime() / 1000 : 0;
				res = api.broadcastTimeline(
						TencentSession.getInstance().getOauth(), "json",
						pageFlag, String.valueOf(time),
						String.valueOf(q.pageSize), q.lastId,
						"0",
						"0"
					);
			} else {
				// Without a query, the first page is fetched with up to 100 entries, and no
				// totalCount is recorded.
				res = api.broadcastTimeline(
						TencentSession.getInstance().getOauth(), "json",
						"0",
						"0",
						"100",
						"0",
						"0",
						"0"
					);
			}
			api.shutdownConnection();
			api = null;
			JSONObject data = parseData(res);
			// With org.json, a missing "info" array makes getJSONArray throw, and that failure is
			// reported as code 65544.
			JSONArray dat = data.getJSONArray("info");
			ArrayList list = null;
			if (dat != null) {
				int cc = dat.length();
				list = new ArrayList(cc);
				Status item;
				for (int i=0; i<cc; i++) {
					item = new Status();
					// Timeline entries are parsed with false, while getReposts and getComments
					// pass true. Every item is given the same fixed data id -9999.
					item.parse(dat.getJSONObject(i), false);
					item.setDataId(-9999);
					list.add(item);
				}
			}
			// totalnum is read only on page 1. Later pages leave q.totalCount as page 1 set it.
			if (q != null && 1 == q.page) {
				if (data.has("totalnum")) {
					q.totalCount = data.getInt("totalnum");
				}
			}
			return list;
		} catch (XException ex) {
			throw ex;
		} catch (Exception ex) {
			XLog.getLog().error("TencentApi.getStatuses error:", ex);
			throw new XException(65544, ex.getMessage());
		} finally {
			if (api != null) {
				api.shutdownConnection();
			}
		}
	}
	
	@Override
	public final List getItemsFor(String openId, String nick, ShareQuery q) throws XException {
		StatusesAPI api = new StatusesAPI("2.a");
		try {
			String res = null;
			// Uses the same paging rules as getItems, limited to the one user given by nick and
			// openId.
			if (q != null) {
				String pageFlag = q.page > 1 ? "1" : "0";
				long time = q.page > 1 ?  q.lastTime.getTime() / 1000 : 0;
				res = api.userTimeline(
						TencentSession.getInstance().getOauth(), "json",
						pageFlag, String.valueOf(time),
						String.valueOf(q.pageSize), q.lastId,
						nick, openId,
						"0",
						"0"
					);
			} else {
				// Without a query, fetches up to 100 of that user's entries from the first page
				// and leaves totalCount unset.
				res = api.usersTimeline(
						TencentSession.getInstance().getOauth(), "json",
						"0",
						"0",
						"100",
						"0",
						nick, openId,
						"0",
						"0"
					);
			}
			api.shutdownConnection();
			api = null;
			JSONObject data = parseData(res);
			JSONArray dat = data.getJSONArray("info");
			ArrayList list = null;
			if (dat != null) {
				int cc = dat.length();
				list = new ArrayList(cc);
				Status item;
				for (int i=0; i<cc; i++) {
					item = new Status();
					item.parse(dat.getJSONObject(i), false);
					item.setDataId(-9999);
					list.add(item);
				}
			}
			if (q != null && 1 == q.page) {
				if (data.has("totalnum")) {
					q.totalCount = data.getInt("totalnum");
				}
			}
			return list;
		} catch (XException ex) {
			throw ex;
		} catch (Exception ex) {
			XLog.getLog().error("TencentApi.getStatuses error:", ex);
			throw new XException(65544, ex.getMessage());
		} finally {
			if (api != null) {
				api.shutdownConnection();
			}
		}
	}

	@Override
	public final int[] getCounts(String itemIds) {
		TAPI api = new TAPI("2.a");
		try {
			// itemIds is sent as given and then reused as the key into the response's "data"
			// object.
			String res = api.reCount(
					TencentSession.getInstance().getOauth(), "json",
					itemIds, "2"
				);
			api.shutdownConnection();
			api = null;
			JSONObject data = parseData(res);
			// Counts are keyed by the ids passed in. The result is {count, mcount}.
			JSONObject item = data.getJSONObject(itemIds);
			// If there is no entry under itemIds, or the entry lacks a field, getJSONObject or
			// getInt throws, and the call fails with code 65544.
			return new int[]{item.getInt("count"), item.getInt("mcount")};
		} catch (XException ex) {
			throw ex;
		} catch (Exception ex) {
			XLog.getLog().error("TencentApi.getReCount error:", ex);
			throw new XException(65544, ex.getMessage());
		} finally {
			if (api != null) {
				api.shutdownConnection();
			}
		}
	}

	@Override
	public final List getReposts(String itemId, String rootId) throws XException {
		TAPI api = new TAPI("2.a");
		try {
			// 未给出起始项时从 itemId 开始
			if (rootId == null) {
				rootId = itemId;
			}
			// This differs from getComments only in the first argument, "0" here and "1" there.
			// Each call returns at most 100 entries.
			String res = api.reList(
					TencentSession.getInstance().getOauth(), "json",
					"0",
					rootId,
					"0",
					"0",
					"100",
					itemId
				);
			api.shutdownConnection();
			api = null;
			JSONObject data = parseData(res);
			JSONArray dat = data.getJSONArray("info");
			ArrayList list = null;
			if (dat != null) {
				int cc = dat.length();
				list = new ArrayList(cc);
				Status item;
				for (int i=0; i<cc; i++) {
					item = new Status();
					// Repost entries are parsed with true, the same flag getComments uses.
					item.parse(dat.getJSONObject(i), true);
					item.setDataId(-9999);
					list.add(item);
				}
			}
			return list;
		} catch (XException ex) {
			throw ex;
		} catch (Exception ex) {
			XLog.getLog().error("TencentApi.getStatuses error:", ex);
			throw new XException(65544, ex.getMessage());
		} finally {
			if (api != null) {
				api.shutdownConnection();
			}
		}
	}

	/**
	 * Fetches up to 100 comments under itemId, starting from rootId or from itemId itself. Entries
	 * are parsed the same way as reposts.
	 */
	@Override
	public final List getComments(String itemId, String rootId) throws XException {
		TAPI api = new TAPI("2.a");
		try {
			// 未给出起始项时从 itemId 开始
			if (rootId == null) {
				rootId = itemId;
			}
			String res = api.reList(
					TencentSession.getInstance().getOauth(), "json",
					"1",
					rootId,
					"0",
					"0",
					"100",
					itemId
				);
			api.shutdownConnection();
			api = null;
			JSONObject data = parseData(res);
			JSONArray dat = data.getJSONArray("info");
			ArrayList list = null;
			if (dat != null) {
				int cc = dat.length();
				list = new ArrayList(cc);
				Status item;
				for (int i=0; i<cc; i++) {
					item = new Status();
					item.parse(dat.getJSONObject(i), true);
					item.setDataId(-9999);
					list.add(item);
				}
			}
			return list;
		} catch (XException ex) {
			throw ex;
		} catch (Exception ex) {
			XLog.getLog().error("TencentApi.getStatuses error:", ex);
			throw new XException(65544, ex.getMessage());
		} finally {
			if (api != null) {
				api.shutdownConnection();
			}
		}
	}

	/**
	 * Sends content against itemId through reAdd and returns the "id" string from the response
	 * data. A response without "id" throws and is reported as code 65544.
	 */
	@Override
	public final String publish(String itemId, String content) throws XException {
		TAPI api = new TAPI("2.a");
		try {
			String res = null;
			res = api.reAdd(
					TencentSession.getInstance().getOauth(), "json",
					content,
					"127.0.0.1",
					itemId
				);
			api.shutdownConnection();
			api = null;
			JSONObject data = parseData(res);
			return data.getString("id");
		} catch (XException ex) {
			throw ex;
		} catch (Exception ex) {
			XLog.getLog().error("TencentApi.forward error:", ex);
			throw new XException(65544, ex.getMessage());
		} finally {
			if (api != null) {
				api.shutdownConnection();
			}
		}
	}

	/**
	 * Same flow as publish, but through the comment call. The returned string is the "id" field
	 * from the response data.
	 */
	@Override
	public final String comment(String itemId, String text) throws XException {
		TAPI api = new TAPI("2.a");
		try {
			String res = null;
			res = api.comment(
					TencentSession.getInstance().getOauth(), "json",
					text,
					"127.0.0.1",
					itemId
				);
			api.shutdownConnection();
			api = null;
			JSONObject data = parseData(res);
			return data.getString("id");
		} catch (XException ex) {
			throw ex;
		} catch (Exception ex) {
			XLog.getLog().error("TencentApi.comment error:", ex);
			throw new XException(65544, ex.getMessage());
		} finally {
			if (api != null) {
				api.shutdownConnection();
			}
		}
	}
}

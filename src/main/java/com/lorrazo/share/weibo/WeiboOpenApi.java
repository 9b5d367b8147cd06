/*
 * Reads and writes Sina Weibo data through its JSON endpoints: user profiles, a user's timeline,
 * repost and comment lists, counts, reposting and commenting. Each call builds a WeiboParameters
 * set and hands it to requestObject or requestArray. These add the access token from the
 * WeiboSession singleton, send the request through its Weibo client, and parse the reply into a
 * JSON value. The caller then turns that value into UserInfo, a list of Status or plain values.
 * Client errors go through WeiboAuth.toXException, and JSON or other failures become XException
 * 65544. getAccount and getItems first resolve the current user's id through WeiboAuth.getUid.
 */
package com.lorrazo.share.weibo;

import android.content.Context;

import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;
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

/**
 * WeiBo open api.
 * 
 */
public final class WeiboOpenApi implements ShareService {
    final String userTimelineUrl = Weibo.SERVER + "statuses/user_timeline.json";
    final String userShowUrl = Weibo.SERVER + "users/show.json";
    final String repostTimelineUrl = Weibo.SERVER + "statuses/repost_timeline.json";
    final String commentsShowUrl = Weibo.SERVER + "comments/show.json";
    final String repostUrl = Weibo.SERVER + "statuses/repost.json";
    final String commentCreateUrl = Weibo.SERVER + "comments/create.json";
    final String countUrl = Weibo.SERVER + "statuses/count.json";
    
    /**
     * Passed to every Weibo request made by requestObject and requestArray.
     */
    private Context context;
    
    public WeiboOpenApi(Context context) {
        this.context = context;
    }
    
    /**
     * Parse status from json array.
     * @param statuses   json array
     * @param retrieved  true for repost and comment lists
     * @return  parsed statuses
     * @throws JSONException  json exception
     */
    private static List parseStatuses (JSONArray statuses, boolean retrieved) throws JSONException {
        final List list;
        // A null array gives a null list, not an empty one. Each element becomes a Status parsed
        // with the retrieved flag, and its data id is set to -9999.
        if (statuses == null) {
            list = null;
        } else {
            final int arraySize = statuses.length();
            list = new ArrayList(arraySize);
            for (int i = 0; i < arraySize; i++) {
                final Status status = new Status();
                status.parse(statuses.getJSONObject(i), retrieved);
                status.setDataId(-9999);
                list.add(status);
            }
        }
        return list;
    }
    
    /**
     * Request json object of url API.
     * @param url   server API url
     * @param params   query parameters
     * @param httpMethod   http method
     * @return   json object
     * @throws XException api exception
     */
    private JSONObject requestObject(final String url, final WeiboParameters params, 
            final String httpMethod) throws XException {
        // getWeibo stays null until WeiboSession.init has run. That case is reported as 65543
        // without sending any request.
        final Weibo weibo = WeiboSession.getInstance().getWeibo();
        if (weibo == null) {
            throw new XException(65543, "Weibo auth invalid.");
        }
        
        try {            
            // The token is added to the caller's params object itself. If no access token is held,
            // the dereference throws and lands in the general catch as 65544.
            params.add("access_token", weibo.getAccessToken().getToken());
            final String jsonStr = weibo.request(context, 
                    url, params, httpMethod, weibo.getAccessToken());
            return new JSONObject(jsonStr);
        } catch (WeiboException e) {
            XLog.getLog().error("SinaOpenApi request error: ", e);
            throw WeiboAuth.toXException(e);
        } catch (Exception e2) {
            XLog.getLog().error("SinaOpenApi request error: ", e2);
            throw new XException(65544, e2.getMessage());
        }
    }
    
    /**
     * Request json array of url API.
     * @param url   server API url
     * @param params   query parameters
     * @param httpMethod   http method
     * @return   json array
     * @throws XException api exception
     */
    private JSONArray requestArray(final String url, final WeiboParameters params, 
            final String httpMethod) throws XException {
        // Same flow as requestObject, but the reply must parse as a JSON array. Within this class
        // only getCounts calls it.
        final Weibo weibo = WeiboSession.getInstance().getWeibo();
        if (weibo == null) {
            throw new XException(65543, "Weibo auth invalid.");
        }
        
        try {            
            params.add("access_token", weibo.getAccessToken().getToken());
            final String jsonStr = weibo.request(context, 
                    url, params, httpMethod, weibo.getAccessToken());
            return new JSONArray(jsonStr);
        } catch (WeiboException e) {
            XLog.getLog().error("SinaOpenApi request2 error: ", e);
            throw WeiboAuth.toXException(e);
        } catch (Exception e2) {
            XLog.getLog().error("SinaOpenApi request2 error: ", e2);
            throw new XException(65544, e2.getMessage());
        }
    }

	@Override
	public final UserInfo getAccount() throws XException {
		// A new WeiboAuth is used only for getUid, which reads the WeiboSession singleton, so an
		// id cached there is reused. null means the user is not logged in or the lookup failed.
		final String uid = new WeiboAuth().getUid();
		if (uid == null) {
			throw new XException(65543, "Weibo auth invalid.");
		}
		return getUser(uid, null);
	}

	@Override
	public final UserInfo getUser(String userId, String userName) throws XException {
		final WeiboParameters params = new WeiboParameters();
        // userId takes precedence, and userName is sent as screen_name only when userId is null.
        if (userId != null) {
            params.add("uid", userId);
        } else {
            params.add("screen_name", userName);
        }
        final JSONObject jsonObj = requestObject(userShowUrl, params, "GET");
		UserInfo data = new UserInfo();
		data.parse(jsonObj);
		return data;
	}

	@Override
	public final List getItems(ShareQuery query) throws XException {
		final String uid = new WeiboAuth().getUid();
		if (uid == null) {
			throw new XException(65543, "Weibo auth invalid.");
		}
		return getItemsFor(uid, null, query);
	}

	@Override
	public final List getItemsFor(String userId, String userName, ShareQuery query) throws XException {
		final WeiboParameters params = new WeiboParameters();
        if (userId != null) {
            params.add("uid", userId);
        } else {
            params.add("screen_name", userName);
        }
        // Later pages with a lastId page by max_id, and later pages without one send page and
        // count. Page 1 (or below) sends count alone, and with no query 100 items are requested.
        // For example, pageSize 20, page 2, lastId "500" sends max_id=500 and count=21, and the
        // first result is removed, leaving at most 20. lastId must parse as a long, or
        // NumberFormatException leaves this method unwrapped.
        boolean checkDuplicated = false;
        if (query != null) {
            if (query.page > 1) {
                if (query.lastId != null) {
                    // max_id is inclusive, so one extra item is fetched and dropped below
                    long sinceId = Long.parseLong(query.lastId);
                    params.add("max_id", String.valueOf(sinceId));
                    params.add("count", String.valueOf(query.pageSize + 1));
                    checkDuplicated = true;
                } else {
                    params.add("page", String.valueOf(query.page));
                    params.add("count", String.valueOf(query.pageSize));
                }
            } else {
                params.add("count", String.valueOf(query.pageSize));
            }
        } else {
            params.add("count", "100");
        }
        
        final JSONObject jsonObj = requestObject(userTimelineUrl, params, "GET");
        try {
        	List statuses = parseStatuses(jsonObj.getJSONArray("statuses"), false);
        	// Only the max_id mode drops the first element, and only when the reply held at least
        	// one status.
        	if (checkDuplicated && statuses.size() > 0) {
        	    statuses.remove(0);
        	}
        	
        	// The total is recorded only for page 1 and only when the reply carries total_number.
        	// Other pages leave query.totalCount as it was.
        	if (query != null && 1 == query.page) {
        	    if (jsonObj.has("total_number")) {
        	        query.totalCount = jsonObj.getInt("total_number");
        	    }
        	}
			return statuses;
        } catch (Exception e) {
            XLog.getLog().error("SinaOpenApi.getStatuses error: ", e);
            throw new XException(65544, e.getMessage());
        }
	}

	@Override
	public final int[] getCounts(String itemIds) throws XException {
		final WeiboParameters params = new WeiboParameters();
		params.add("ids", itemIds);
		
		// Only the reply's first object is read, and the result is ordered {reposts, comments}. An
		// empty reply array makes getJSONObject(0) throw, which is reported as 65544.
		JSONArray jsonArray = requestArray(countUrl, params, "GET");
        try {
        	JSONObject json = jsonArray.getJSONObject(0);
            int forwardCount = json.getInt("reposts");
            int commentCount = json.getInt("comments");
            return new int[]{forwardCount, commentCount};
        } catch (Exception e) {
            XLog.getLog().error("SinaOpenApi.getCommentStatuses error: ", e);
            throw new XException(65544, e.getMessage());
        }
	}

	@Override
	public final List getReposts(String itemId, String rootId) throws XException {
		final WeiboParameters params = new WeiboParameters();
		params.add("id", itemId);
		// Reposts and comments both ask for at most 50 entries without paging, and parse them with
		// retrieved set to true.
		params.add("count", "50");
		final JSONObject jsonObj = requestObject(repostTimelineUrl, params, "GET");
        try {
        	return parseStatuses(jsonObj.getJSONArray("reposts"), true);
        } catch (Exception e) {
            XLog.getLog().error("SinaOpenApi.getForwardStatuses error: ", e);
            throw new XException(65544, e.getMessage());
        }
	}

	@Override
	public final List getComments(String itemId, String rootId) throws XException {
		final WeiboParameters params = new WeiboParameters();
		params.add("id", itemId);
		params.add("count", "50");
		final JSONObject jsonObj = requestObject(commentsShowUrl, params, "GET");
        try {
        	return parseStatuses(jsonObj.getJSONArray("comments"), true);
        } catch (Exception e) {
            XLog.getLog().error("SinaOpenApi.getCommentStatuses error: ", e);
            throw new XException(65544, e.getMessage());
        }
	}

	@Override
	public final String publish(String itemId, String text) throws XException {
		final WeiboParameters params = new WeiboParameters();
		params.add("id", itemId);
		params.add("status", text);
		final JSONObject jsonObj = requestObject(repostUrl, params, "POST");
        try {
        	// The new item's id is returned from the reply. A reply without "id" becomes 65544.
        	return jsonObj.getString("id");
        } catch (Exception e) {
            XLog.getLog().error("SinaOpenApi.forward error: ", e);
            throw new XException(65544, e.getMessage());
        }
	}

	@Override
	public final String comment(String itemId, String text) throws XException {
		final WeiboParameters params = new WeiboParameters();
		params.add("id", itemId);
		// The comment text goes in the "comment" parameter, whereas publish sends its text as
		// "status".
		params.add("comment", text);
		final JSONObject jsonObj = requestObject(commentCreateUrl, params, "POST");
        try {
        	return jsonObj.getString("id");
        } catch (Exception e) {
            XLog.getLog().error("SinaOpenApi.forward error: ", e);
            throw new XException(65544, e.getMessage());
        }
	}
}

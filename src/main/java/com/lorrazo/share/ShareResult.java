/*
 * Holder for the share result types.
 */
package com.lorrazo.share;

import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.data.JsonPropSet;

/**
 * Results of the share services.
 */
public final class ShareResult {

	/**
	 * A weibo account, shown like a channel: name as title, description as summary, avatar as
	 * icon. The props are a Sina user object or a Tencent user "data" object.
	 */
	public static class UserInfo extends XPSData {
		private static final long serialVersionUID = 1L;

		/**
		 * innerProps is set even to null; in that case the other fields keep their old values.
		 */
		public void loadFrom(JsonPropSet props) {
			innerProps = props;
			if (props != null) {
				// Each field takes the first key's value when present, else the second key's, so
				// one loader reads both JSON shapes.
				guid = either(props, "idstr", "openid");
				title = either(props, "screen_name", "nick");
				summary = either(props, "description", "introduction");
				mIconUrl = either(props, "profile_image_url", "head");
			}
		}

		// Sina name first, then the Tencent one
		static String either(JsonPropSet props, String sina, String tencent) {
			// Returns null when neither key has a value.
			String value = props.getString(sina);
			return value != null ? value : props.getString(tencent);
		}
	}
}

// Stand-in for the Sina Weibo SDK 3.x openapi User model: the fields the app reads from a users/show answer.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	public String screen_name;
	public String gender;
	public String avatar_hd;
	public String avatar_large;
	public String profile_image_url;

	/** null when the text is not a JSON object; missing fields read as "". */
	public static User parse(String json) {
		if (json == null || json.isEmpty()) {
			return null;
		}
		try {
			JSONObject object = new JSONObject(json);
			User user = new User();
			user.screen_name = object.optString("screen_name", "");
			user.gender = object.optString("gender", "");
			user.avatar_hd = object.optString("avatar_hd", "");
			user.avatar_large = object.optString("avatar_large", "");
			user.profile_image_url = object.optString("profile_image_url", "");
			return user;
		} catch (JSONException e) {
			return null;
		}
	}
}

/*
 * Converts between strings, JSONObject and lists of UserInfo. Account lists use objects with "id"
 * and "pw" fields, which is the format IDUtils stores on external storage.
 */
package com.dalreno.sdk.utils;

import com.dalreno.sdk.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	public static String []key={"a","b","c","d","e","f","g","h","i","j"};
	public static JSONObject String2JsonABC(String ... parameter){
		JSONObject jsonStr = new JSONObject();
		try {
			for (int i = 0; i < parameter.length; i++) {
				// Arguments map by position onto the keys "a" to "j", so at most ten values fit;
				// the first becomes "a".
				jsonStr.put(key[i], parameter[i]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return jsonStr;
	}
	
	public static JSONObject String2Json(String ... parameter){
		JSONObject jsonStr = new JSONObject();
		try {
			for (int i = 0; i < parameter.length; i=i+2) {
				// Arguments are read as key, value pairs and must come in an even count. For
				// example, ("k1","v1","k2","v2") gives {"k1":"v1","k2":"v2"}.
				jsonStr.put(parameter[i], parameter[i+1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return jsonStr;
	}
	
	
	
	public static String List2JsonArray(List<UserInfo> list){
		
		JSONArray jsonArray = new JSONArray();	
		try {
			for (int i = 0; i < list.size(); i++) {
				JSONObject jsonStr = new JSONObject();
				// Each account becomes {"id":username,"pw":password}, in list order.
				jsonStr.put("id", list.get(i).getUsername());
				jsonStr.put("pw", list.get(i).getPassword());
				jsonArray.put(jsonStr);
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return jsonArray.toString();
	}
	
	
	public static List<UserInfo> JsonArray2List(String jsonArray){
		List<UserInfo> list = new ArrayList<UserInfo>();
		try {
			// If parsing fails part way, the entries read before the failure are returned.
			// Unparsable text gives an empty list.
			JSONArray array = new JSONArray(jsonArray);
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				UserInfo userInfo = new UserInfo();
				userInfo.setUsername(json.getString("id"));
				userInfo.setPassword(json.getString("pw"));
				list.add(userInfo);
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
	
}

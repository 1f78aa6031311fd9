/*
 * Keeps username/password pairs in two stores. SharedPreferences holds only the current pair, as
 * one "id&&pw" string. A file on external storage holds all pairs as an Encrypt-encoded JSON
 * array, newest first. Every change to the file reads the whole list through getSDcardIDs, edits
 * it in memory and rewrites the file through writeSDFile(List). isAutoUser checks the user held by
 * LoginManager rather than either store.
 */
package com.dalreno.sdk.utils;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.UserInfo;
import com.dalreno.sdk.login.LoginManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class IDUtils {
	public static final String FILE_PATH = Constants.SDCARD_PATH + "/vqsgame/ids/";

	public static final String FILE_NAME = "ids.txt";

	public static final String SHAREP_PRIVATE_ID = "MY_456_ID";

	public static final String PRIVATE_DELIMITER = "&&";

	public static UserInfo getNativeID() {
		// Returns null when nothing has been stored; otherwise the string is split on the first
		// delimiter.
		String id = SharedPreferencesUtils.getStringDate(SHAREP_PRIVATE_ID);
		if (OtherUtils.isEmpty(id))
			return null;
		return getUserInfo(id);
	}

	public static void setUserID(String id, String pw) {
		setNativeID(id, pw);
		setSDcardID(id, pw);
	}

	public static void setNativeID(String id, String pw) {
		String idPw = changeID2Str(id, pw);
		if (!OtherUtils.isEmpty(idPw)) {
			SharedPreferencesUtils.setStringDate(SHAREP_PRIVATE_ID, idPw);
		}
	}

	public static UserInfo getSDcardID() {
		List<UserInfo> list = getSDcardIDs();
		UserInfo userInfo = null;

		if (!OtherUtils.isEmpty(list) && list.size() > 0) {
			// Index 0 is the most recently saved account, because setSDcardID inserts at the
			// front.
			userInfo = list.get(0);		
		}
		return userInfo;
	}
	
	
	/**
	 * 从sdcard获取所有的accounts
	 */
	public static List<UserInfo> getSDcardIDs() {
		// Stays null if reading throws an IOException, for example when the file does not exist
		// yet. Callers test it with isEmpty before use.
		List<UserInfo> list = null;
		try {
			// 读取
			String jsonArray = readSDFile(FILE_PATH + FILE_NAME);
			jsonArray = Encrypt.decode(jsonArray);
			list = JsonUtils.JsonArray2List(jsonArray);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public static void deleteID(int position){
		List<UserInfo> list = getSDcardIDs();
		// A position past the end is ignored and the file is left untouched.
		if (!OtherUtils.isEmpty(list) && list.size()>position) {
			list.remove(position);
			writeSDFile(list);
		}
	}
	
	public static void deleteID(String username){
		List<UserInfo> list = getSDcardIDs();
		if (!OtherUtils.isEmpty(list)) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getUsername().equals(username)) {
					list.remove(i);
					// remove shifts later entries left, so stepping back re-checks the same index.
					// This way consecutive matches are all removed.
					i--;
				}
			}
			// The file is rewritten even when no username matched.
			writeSDFile(list);
			
		}
	}
	
	

	public static void setSDcardID(String id, String pw) {
		UserInfo userInfo = new UserInfo();
		userInfo.setUsername(id);
		userInfo.setPassword(pw);
		setSDcardID(userInfo);

	}

	// 将id，pw存储到SDcard中
	public static void setSDcardID(UserInfo userInfo) {
		List<UserInfo> list = getSDcardIDs();
		if (OtherUtils.isEmpty(list)) {
			list = new ArrayList<UserInfo>();
		}

		for (int i = 0; i < list.size(); i++) {
			// 去除重复的一样的
			if (list.get(i).getUsername().equals(userInfo.getUsername())) {
				list.remove(i);
			}
		}
		// Inserting at 0 keeps the list newest-first for getSDcardID.
		list.add(0, userInfo);
		writeSDFile(list);

	}

	private static String changeID2Str(String id, String pw) {
		return id + PRIVATE_DELIMITER + pw;
	}

	private static UserInfo getUserInfo(String idPw) {
		UserInfo userInfo = new UserInfo();
		// Splits on the first "&&". For example, "u1&&p1" gives id "u1" and pw "p1", while
		// "u1&&p&&1" gives pw "p&&1".
		String id = idPw.substring(0, idPw.indexOf(PRIVATE_DELIMITER));
		String pw = idPw.substring(idPw.indexOf(PRIVATE_DELIMITER) + PRIVATE_DELIMITER.length());
		userInfo.setUsername(id);
		userInfo.setPassword(pw);
		// Either half being empty counts as no stored user.
		if (OtherUtils.isEmpty(id) || OtherUtils.isEmpty(pw))
			return null;
		return userInfo;
	}

	/** 读取sd卡 */
	private static String readSDFile(String fileName) throws IOException {

		File file = new File(fileName);

		FileInputStream fis = new FileInputStream(file);

		int length = fis.available();

		byte[] buffer = new byte[length];
		fis.read(buffer);

		String res = EncodingUtils.getString(buffer, "UTF-8");

		fis.close();
		return res;
	}

	/** 写入到sdcard */
	private static void writeSDFile(String fileName, String writeStr) throws IOException {
		File dir = new File(FILE_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File file = new File(dir, FILE_NAME);
		if (!file.exists()) {
			file.createNewFile();// 创建文件
		}

		FileOutputStream fos = new FileOutputStream(file);

		byte[] bytes = writeStr.getBytes();

		fos.write(bytes);

		fos.close();
	}

	/**
	 * Serializes the whole list to JSON, encodes it with Encrypt and overwrites the file, so the
	 * file always mirrors the list passed in.
	 */
	private static void writeSDFile(List<UserInfo> list) {
		String jsonArray = JsonUtils.List2JsonArray(list);
		jsonArray = Encrypt.encode(jsonArray);
		try {
			IDUtils.writeSDFile(FILE_PATH, jsonArray);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean isAutoUser() {
		String username = LoginManager.getInstance().getUserInfo().getUsername();
		String pw = LoginManager.getInstance().getUserInfo().getPassword();
		// Requires a non-empty password as well as a username before testing the prefix.
		if (OtherUtils.isEmpty(username) || OtherUtils.isEmpty(pw) ) {
			return false;
		}
		// 一键试玩的密码是随机的，账号前缀即可识别
		return username.startsWith(LoginManager.DEFAULT_UNF);
		
	}
	

}

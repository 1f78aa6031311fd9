/*
 * Reads a channel tag kept in the last 20 bytes of the app's own package file, whose path comes
 * from calling getPackageCodePath on the given context by reflection. Text that begins with SIG
 * has SIG removed and whitespace trimmed. Any read error or mismatched prefix ends in the caller's
 * default value.
 */
package com.dalreno.sdk.utils;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 读取apk中内置的声明文件
 */
@SuppressLint("NewApi")
public class ChannelUtil {
	// 声明文件格式： sig + 数字
	private static final String CHARSET_NAME = "UTF-8";
	private static final String SIG = "VQSQD";

	private static byte[] read(File path) throws Exception {
		// 使用RandomAccessFile，以只读的方式
		RandomAccessFile raf = new RandomAccessFile(path, "r");
		// 取得文件尾部
		long index = raf.length();

		// 从文件尾部往前20个字节处开始读取
		byte[] bytesContent = new byte[20];
		// Seeks to length minus 20. A file shorter than 20 bytes gives a negative offset, and seek
		// then throws an IOException that readContent catches.
		index = index - bytesContent.length;
		readFully(raf, index, bytesContent);

		raf.close();

		return bytesContent;

	}

	// 在指定的位置开始读取字节数到字节数组中
	private static void readFully(RandomAccessFile raf, long index, byte[] buffer) throws IOException {
		// 利用文件存取的指针，获取文件的内容
		raf.seek(index);// 把文件指针移动到指定的位置
		raf.readFully(buffer);// 把字节读到buffer中
	}

	private static String readContent(File path) {
		try {
			String s = new String(read(path));

			if (!s.startsWith(SIG))
				return null;

			// replace drops every occurrence of SIG, not just the prefix. For example, tail bytes
			// "VQSQD12345" followed by ten spaces give "12345".
			return s.replace(SIG, "").trim();

		} catch (Exception ignore) {
			ignore.printStackTrace();
			return null;
		}
	}

	// 读取渠道号，读取不到时返回默认值
	public static String getChannelId(Object context, String defValue) {
		String content = readContent(new File(getPackageCodePath(context)));
		// Both a missing tag and one that is empty after trimming fall back to defValue.
		return content == null || content.length() == 0 ? defValue : content;
	}

	// 通过反射获取apk文件路径
	private static String getPackageCodePath(Object context) {
		try {
			return (String) context.getClass().getMethod("getPackageCodePath").invoke(context);
		} catch (Exception e) {
		}
		return null;
	}

}

/*
 * Copies file contents through a 4 KB buffer: one helper returns a log file read as UTF-8 text,
 * the other copies a file to a new location. Both close their streams in finally, and on I/O
 * failure they return an empty string or false instead of throwing.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件工具
 */
public class FileUtils {

	/** 读出目录下日志文件的内容，读不到时返回空串 */
	public static String readLogContent(String dirPath, String fileName) {
		InputStream in = null;
		try {
			in = new FileInputStream(new File(dirPath, fileName));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Bytes are collected in full before decoding, so a multi-byte UTF-8 character split
			// across buffer reads still decodes correctly.
			return out.toString("UTF-8");
		} catch (IOException e) {
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Copies src to dest, making dest's folder. An existing dest is kept unless overwrite is set.
	 * Returns false when nothing was copied.
	 */
	public static boolean copyFile(File src, File dest, boolean overwrite) {
		// A src that is missing or is a directory fails at once, as does an existing dest when
		// overwrite is false.
		if (!src.isFile() || (dest.exists() && !overwrite)) {
			return false;
		}
		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		InputStream in = null;
		java.io.OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new java.io.FileOutputStream(dest);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Returns true once every byte has been written, before the streams are closed in
			// finally.
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}
}

/*
 * Stream helpers. readBytes drains an input stream into a byte array through a 1024-byte buffer
 * and then closes it with closeAll. closeAll closes each stream it is given and carries on past
 * any that fail.
 */
package com.dralador.tracker.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * I/O工具类
 */
public class IOUtil {
    private static final String TAG = "IOUtil";

    /**
     * 关闭<code>Closeable</code>对象
     */
    public static boolean closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                TrackerLog.error(TAG,"", e);
            }
        }
		return true;
    }
    
	/**
	 * 读取流中所有字节，读取后关闭流
	 * 
	 * @param in
	 *            输入流
	 * @return byte数组，读取失败时为null
	 */
	public static byte[] readBytes(InputStream in) {

		byte[] buffer = new byte[1024];
		int len = 0;
		byte[] bytes = null;
		ByteArrayOutputStream bos = null;

		try {
			bos = new ByteArrayOutputStream();

			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}

			bytes = bos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on failure alike, so the caller's stream is closed even when
			// null is returned.
			closeAll(bos, in);
		}

		return bytes;
	}
	
    /**
     * No element may be null: a null throws NullPointerException, which is not caught here and
     * stops the loop.
     */
    public static void closeAll(Closeable... ioArray) {
		for (Closeable io : ioArray) {
			try {
				io.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Turns a string into zlib-deflated UTF-8 bytes and back; each call handles one whole string in
 * memory.
 */
package com.dalnorix.tianwei.sdk.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * 缓冲区中单条日志的压缩与解压，失败时返回null
 */
public class ZipTools {

	public static byte[] zip2Bytes(String str) {
		if (str == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DeflaterOutputStream zipOut = new DeflaterOutputStream(out)) {
			zipOut.write(str.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// Read only after the try block has closed the stream, because closing writes the final
		// deflate data; read any earlier, the bytes would be incomplete.
		return out.toByteArray();
	}

	public static String unzip2String(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		try (InflaterInputStream zipIn = new InflaterInputStream(new ByteArrayInputStream(bytes))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// Input that is not zlib data raises an IOException, so it gives null rather than
			// partial text.
			while ((count = zipIn.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}

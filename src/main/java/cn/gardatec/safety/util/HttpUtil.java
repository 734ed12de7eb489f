/*
 * Blocking helpers: a single-file multipart upload over HttpURLConnection with 10-second timeouts,
 * and a buffered stream copy that the upload and DownLoaderTask share.
 */
package cn.gardatec.safety.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
	private static final int TIMEOUT = 10000;

	/**
	 * POSTs the file as the multipart/form-data part "file". Returns the reply's body on HTTP 200,
	 * else null; a missing file throws before anything is sent.
	 */
	public static String uploadFileToServer(String filePath, String url) throws IOException {
		File file = new File(filePath);
		InputStream in = new FileInputStream(file);
		// The boundary is time-based. The file's bytes are sent unchanged, so the boundary must
		// not occur in them.
		String boundary = "----nbpa" + System.currentTimeMillis();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			// The part is written between one opening boundary and one closing boundary, and the
			// closing one ends with "--" as multipart requires.
			copy(in, out);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			// A reply other than 200 returns null without reading its body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream reply = conn.getInputStream();
			copy(reply, body);
			reply.close();
			return body.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Copies in 8 KB chunks until end of stream. Neither stream is closed or flushed here, so the
	 * caller owns both.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}

/*
 * Sends one in-memory file and optional text fields to a URL as a multipart/form-data POST, and
 * turns every outcome, exceptions included, into an HttpResult status instead of throwing. The
 * body is written by hand: each field becomes a part opened by the boundary delimiter, the file
 * part comes last, and a closing delimiter ends it. Only a 200 reply is read, and its body comes
 * back as UTF-8 text. All callers share one lazily created instance.
 */
package com.dalnorix.tianwei.sdk.http;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * multipart/form-data 方式的 POST 请求
 */
public class HttpClient {
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    private static final String LINE_END = "\r\n";

    /**
     * Created on the first getInstance call; the synchronized getter stops two threads from each
     * making one.
     */
    private static HttpClient instance;

    private HttpClient() {
    }

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * @param url      上报地址
     * @param fileKey  文件字段名
     * @param fileName 文件名
     * @param file     文件内容
     * @param params   其余表单字段，null 值作为空串
     */
    public HttpResult postForm(String url, String fileKey, String fileName, ByteArrayOutputStream file,
                               Map<String, String> params) {
        if (TextUtils.isEmpty(url) || file == null) {
            return new HttpResult(HttpResult.Result.PARAM_ERROR, null);
        }
        // Changes every millisecond and must appear unchanged in the Content-Type header and in
        // every delimiter written below.
        String boundary = "----logger" + System.currentTimeMillis();
        HttpURLConnection connection = null;
        // Set only once connect() returns, so a SocketTimeoutException can be told apart: before
        // this point the connection timed out, after it a read did.
        boolean connected = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.connect();
            connected = true;

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String value = entry.getValue() == null ? "" : entry.getValue();
                    out.write(("--" + boundary + LINE_END
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END
                            + LINE_END + value + LINE_END).getBytes(StandardCharsets.UTF_8));
                }
            }
            out.write(("--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + fileKey + "\"; filename=\"" + fileName + "\"" + LINE_END
                    + "Content-Type: application/octet-stream" + LINE_END
                    + LINE_END).getBytes(StandardCharsets.UTF_8));
            file.writeTo(out);
            // The CRLF ends the file's content before the last delimiter, and that delimiter's
            // trailing "--" marks the end of the multipart body.
            out.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.close();

            // Waits for the server's status; any code but 200, other 2xx codes included, gives
            // FAIL without reading a body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new HttpResult(HttpResult.Result.FAIL, null);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            // An empty 200 reply is NO_DATA, not SUCCESS with an empty string.
            if (body.size() == 0) {
                return new HttpResult(HttpResult.Result.NO_DATA, null);
            }
            return new HttpResult(HttpResult.Result.SUCCESS, body.toString("UTF-8"));
        } catch (MalformedURLException e) {
            return new HttpResult(HttpResult.Result.PARAM_ERROR, null);
        } catch (UnknownHostException e) {
            return new HttpResult(HttpResult.Result.NO_NETWORK, null);
        } catch (ConnectException e) {
            return new HttpResult(HttpResult.Result.CONNECT_FAIL, null);
        } catch (SocketTimeoutException e) {
            return new HttpResult(connected ? HttpResult.Result.SOCKET_TIMEOUT : HttpResult.Result.CONNECT_TIMEOUT, null);
        } catch (ProtocolException e) {
            return new HttpResult(HttpResult.Result.CONNECT_PROTOCOL, null);
        } catch (IOException e) {
            // The more specific IOException subclasses are caught above, so only other I/O
            // failures end here.
            return new HttpResult(HttpResult.Result.CONNECT_IO, null);
        } finally {
            // Null when the URL failed to parse or open; otherwise disconnect runs on every return
            // path, including the early FAIL.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

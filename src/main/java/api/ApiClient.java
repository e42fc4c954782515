/*
 * Sends the app's signed API calls over HttpURLConnection to a server path ending in "api.ashx".
 * request first picks a base URL: a saved "url_host" preference, or else the first host in
 * ApiConfig.SERVER_HOSTS that pingHost reaches. It then POSTs the signed parameter string as a
 * form body and returns the response text. upload puts the signed parameters in the query string
 * instead and streams one file as a multipart body. Errors are caught and printed rather than
 * thrown, so request returns an empty string and upload returns null, and callers detect failure
 * from the returned value.
 */
package api;

import android.text.TextUtils;

import app.account.UserAccount;

import util.Logger;

import com.meta.chat.app.ApiConfig;
import com.meta.chat.app.MsApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class ApiClient
{
    private static final String CHARSET = "utf-8";// 设置编码
    private static final int TIMEOUT_MS = 60000;
    /**
     * Set once a pinged host has been chosen, so later calls skip probing; it stays false when no
     * host answers, so the next request probes the whole list again.
     */
    private static boolean hostResolved=false;
    static UserAccount prefs = new UserAccount(MsApplication.getInstance());

    /**
     * Probes host + "api.ashx" with a GET and returns "test_ok" only for HTTP 200; any other code
     * and any exception, such as a malformed URL or a refused connection, give "0". Only the read
     * timeout is set, so the connect phase uses the connection's default timeout.
     */
    public static String pingHost(String host) {
        try {
            URL url = new URL(host+"api.ashx");
            HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setRequestMethod("GET");
            httpConn.setReadTimeout(TIMEOUT_MS);
            httpConn.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
            httpConn.setUseCaches(false);
            httpConn.setRequestProperty("Connection", "Close");
            int code = httpConn.getResponseCode();
            if(code == 200){
                return "test_ok";
            }
        } catch (Exception e) {}
        return "0";
    }

    public static String request(SignedParams params){
        // A saved host always wins and is reapplied on every call; the ping loop runs only when no
        // host is saved and none has been resolved since the class was loaded.
        String prefsHost = prefs.getString("url_host","");

        //没有保存的服务器时，依次尝试连接服务器，选第一个可连通的作为base url
        if (!TextUtils.isEmpty(prefsHost)) {
            ApiConfig.setServerBaseUrl(prefsHost);
        } else if(!hostResolved) {
            for(String host: ApiConfig.SERVER_HOSTS) {
                if(pingHost(host).equals("test_ok")) {
                    ApiConfig.setServerBaseUrl(host);
                    hostResolved=true;
                    break;
                }
            }
        }
        // A non-empty tail from the params replaces the base URL entirely, e.g. a tail T gives the
        // final URL T + "api.ashx".
        String url = params.getTail();
        if(TextUtils.isEmpty(url)) {
            url=ApiConfig.SERVER_BASE_URL;
        }
        String result="";
        try {
            url=url+"api.ashx";
            URL realURL = new URL(url);
            HttpURLConnection httpConn=(HttpURLConnection)realURL.openConnection();
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setRequestMethod("POST");
            httpConn.setReadTimeout(TIMEOUT_MS);
            httpConn.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
            httpConn.setUseCaches(false);
            httpConn.setRequestProperty("Connection", "Close");

            Logger.debug("httpTask",params.getMethod()+"-Req:"+url+"?"+params.toSignedString());
            OutputStream out = httpConn.getOutputStream();
            // The signed string is the whole form body, encoded as UTF-8 to match the Content-type
            // header set above.
            out.write(params.toSignedString().getBytes(CHARSET));
            out.flush();
            int code = httpConn.getResponseCode();
            // Only a 200 response is read; any other status leaves result as the empty string, the
            // same value a thrown IOException produces.
            if(code == HttpURLConnection.HTTP_OK){
                InputStream in=httpConn.getInputStream();
                ByteArrayOutputStream outStr=new ByteArrayOutputStream();
                byte[] buffer=new byte[1024];
                int len=0;
                while((len=in.read(buffer))!=-1){
                    outStr.write(buffer, 0, len);
                }
                result=new String(outStr.toByteArray(), CHARSET);
                outStr.close();
                in.close();
            }
            httpConn.disconnect();

        } catch (MalformedURLException e){
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        }
        Logger.debug("httpTask",params.getMethod()+"-Res:"+result);
        return result;
    }

	/**
	 * Uploads fileStream as the single form-data part named "img", with the filename taken from
	 * params.get("filename"). The stream is read to its end and then closed here, so the caller
	 * must not reuse it. Returns the response text, or null when fileStream is null or an
	 * IOException occurs.
	 */
	public static String upload(InputStream fileStream, SignedParams params) {
        String result = null;
        // The same boundary must appear both in the Content-Type header and in the closing
        // delimiter, e.g. "--" + uuid + "--\r\n".
        String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
        String PREFIX = "--", LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data"; // 内容类型
        URL url;
        HttpURLConnection conn;
        Logger.debug("task", params.toSignedString());
        try {
            // Signed parameters travel in the query string here rather than in the body, which
            // carries only the file part.
            url = new URL(ApiConfig.SERVER_BASE_URL + "api.ashx?" + params.toSignedString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setDoInput(true); // 允许输入内容
            conn.setDoOutput(true); // 允许传输内容
            conn.setUseCaches(false); // 不使用缓存
            // 设置请求信息为Post请求
            conn.setRequestMethod("POST");
            // 设置header
            conn.setRequestProperty("Charset", CHARSET);
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);
            
            // Checked after the connection is configured but before getOutputStream, so a null
            // stream returns null without sending a body.
            if(fileStream == null) {
            	return null;
            }
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            StringBuilder sb = new StringBuilder();
            sb.append(PREFIX);
            sb.append(BOUNDARY);
            sb.append(LINE_END);
            sb.append("Content-Disposition: form-data; name=\"img\"; filename=\""+params.get("filename")+"\""+ LINE_END);
            sb.append("Content-Type: " + "application/octet-stream" + "; charset=" + CHARSET + LINE_END);
            sb.append(LINE_END);
            // getBytes() here uses the platform default charset, not CHARSET.
            dos.write(sb.toString().getBytes());
            byte[] bytes = new byte[1024];
            int len = 0;
            while((len=fileStream.read(bytes))!=-1){
                dos.write(bytes,0, len);
            }
            fileStream.close();
            // A CRLF ends the file bytes, then the boundary followed by a trailing "--" closes the
            // multipart body.
            dos.write(LINE_END.getBytes());
            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
            dos.write(end_data);
            dos.flush();
            // The status code is not checked; for an error status, getInputStream throws an
            // IOException, which leaves the result null.
            conn.getResponseCode();
            InputStream input =conn.getInputStream();
            ByteArrayOutputStream outStr= new ByteArrayOutputStream();
            int b;
            while((b=input.read())!=-1){
                outStr.write(b);
            }
            result = outStr.toString(CHARSET);
        } catch (MalformedURLException e){
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        }
		return result;
	}

}

/*
 * Sends HTTP requests to the admin server and keeps its login session. One lazily created instance
 * holds the session cookie in sessionStr. sendLogIn posts the account form, expects a 302
 * redirect, and saveSession stores the ADMINSESSIONID cookie; sendHttp and download then attach it
 * through setCookieHeader. Each request opens its own HttpURLConnection, sets timeouts and the
 * method via setReqHeader, writes a body only for POST and PUT, and disconnects when done.
 * sendHttp and download log failures rather than throwing, while sendLogIn reports them as
 * AuthenticationException.
 */
package kr.co.zalvevik.eversafe.wrapping.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;

import kr.co.zalvevik.eversafe.wrapping.exceptions.AuthenticationException;
import kr.co.zalvevik.eversafe.wrapping.utils.FileUtils;
import kr.co.zalvevik.eversafe.wrapping.utils.IOUtils;
import kr.co.zalvevik.eversafe.wrapping.vo.AccountVO;
import kr.co.zalvevik.eversafe.wrapping.vo.ResultVO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP를 이용해 서버에 데이터를 전송하고 받아오는 역할
 */
public class HttpTransportMgr
{
	/**
	 * Milliseconds, applied separately to the connect timeout and the read timeout.
	 */
	final private int TIMEOUT = 10000;

	enum HTTP_METHOD
	{
		GET, POST, PUT, DELETE
	}

	static final Logger logger = LoggerFactory.getLogger(HttpTransportMgr.class.getSimpleName());

	/**
	 * Created on the first getInstance call. sessionStr lives here, so all callers share one
	 * login.
	 */
	private static HttpTransportMgr instance = null;

	private static Object syncObj = new Object();

	private String sessionStr = null;


	private HttpTransportMgr()
	{

	}

	public static HttpTransportMgr getInstance()
	{
		// The lock ensures that concurrent first calls create only one instance.
		synchronized (syncObj)
		{
			if (instance == null)
			{
				instance = new HttpTransportMgr();
			}
		}
		return instance;
	}

	private void setCookieHeader(HttpURLConnection con)
	{
		if (sessionStr != null)
		{
			con.setRequestProperty("Cookie", sessionStr);
		}
	}

	// ADMINSESSIONID=<session-id>; Path=/; HttpOnly
	public void saveSession(HttpURLConnection con)
	{
		// Keeps only the first ";"-separated part that holds ADMINSESSIONID, trimmed, which drops
		// attributes such as Path. A later call overwrites it. With no Set-Cookie header, the
		// earlier session is kept.
		List<String> cookies = con.getHeaderFields().get("Set-Cookie");
		if (cookies == null)
		{
			return;
		}

		String[] items = null;
		for (String cookie : cookies)
		{
			items = cookie.split(";");
			for (String item : items)
			{
				if (item.contains("ADMINSESSIONID"))
				{
					sessionStr = item.trim();
					logger.info("save session");
					return;
				}
			}
		}
	}

	/**
	 * Returns a ResultVO in every case. A 200 body is converted with the given type, and any other
	 * code keeps the error body as raw text. An exception is only logged, leaving ret with
	 * whatever had been set before it.
	 */
	public <T> ResultVO<T> sendHttp(HTTP_METHOD method,  String strUrl, String body, Type type)
	{
		ResultVO<T> ret = new ResultVO<>();
		HttpURLConnection conn = null;
		try
		{
			URL url = new URL(strUrl);
			conn = (HttpURLConnection) url.openConnection();
			// Headers and the cookie are set before write, because opening the output stream
			// connects and request properties can no longer be changed after that.
			setReqHeader(conn, method, body);
			setCookieHeader(conn);

			if(method == HTTP_METHOD.POST || method == HTTP_METHOD.PUT)
			{
				write(conn, body);
			}

			int resCode = conn.getResponseCode();
			ret.setResponseCode(resCode);
			if (resCode == HttpURLConnection.HTTP_OK)
			{
				String readData = readBody(conn.getInputStream());
				ret.setResponseBodyFromType(readData, type);
			}
			else
			{
				String readData = readBody(conn.getErrorStream());
				ret.setRawData(readData);
			}
		}
		catch (Exception e)
		{
			logger.error("send http error : {}", strUrl, e);
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
		return ret;
	}

	private String readBody(InputStream is) throws IOException
	{

		// Lines are joined with the platform separator, with no trailing one. Bytes are decoded
		// with the platform default charset.
		StringBuffer sb = new StringBuffer();

		try (BufferedReader br = new BufferedReader(new InputStreamReader(is)))
		{
			String line = null;
			while ((line = br.readLine()) != null)
			{
				if(sb.length() > 0)
				{
					sb.append(System.lineSeparator());
				}
				sb.append(line);
			}
		}
		return sb.toString();
	}

	private void write(HttpURLConnection conn, String body) throws IOException
	{
		// A null or empty body writes nothing. The bytes use the default charset, matching the
		// Content-Length that setReqHeader computed.
		if(body == null || body.isEmpty())
		{
			return;
		}
		// write message body
		conn.getOutputStream().write(body.getBytes());
	}

	public <T> ResultVO<T> sendHttpGet( String url, String body, Type type)
	{
		return sendHttp(HTTP_METHOD.GET, url, body, type);
	}

	public <T> ResultVO<T> sendHttpPost(String url, String body, Type type)
	{
		return sendHttp(HTTP_METHOD.POST, url, body, type);
	}

	/**
	 * Accepts 200 or 203 and saves the body under dir. Any other code, or any exception, is logged
	 * and null is returned.
	 */
	public File download(HTTP_METHOD method, String strUrl, String body, String dir)
	{
		File ret = null;
		HttpURLConnection conn = null;
		try
		{
			URL url = new URL(strUrl);
			conn = (HttpURLConnection) url.openConnection();
			setReqHeader(conn, method, body);
			setCookieHeader(conn);

			if(method == HTTP_METHOD.POST || method == HTTP_METHOD.PUT)
			{
				write(conn, body);
			}

			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK || resCode == HttpURLConnection.HTTP_NOT_AUTHORITATIVE)
			{
				ret = saveFile(dir, conn);
			}
			else
			{
				throw new ConnectException("download error !,  response code : " + resCode);
			}
		}
		catch (Exception e)
		{
			logger.error("send http error : {}", strUrl, e);
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
		return ret;
	}

	private File saveFile(String dir, HttpURLConnection conn) throws IOException
	{
		String fileName = getFileName(conn);

		File ret = new File(dir, fileName);
		FileUtils.mkdir(ret.getParentFile());
		try (FileOutputStream fos = new FileOutputStream(ret))
		{
			// Copies in 102400-byte chunks until read returns -1.
			byte[] buffer = new byte[1024 * 100];
			int len = 0;
			while ((len = conn.getInputStream().read(buffer)) != -1)
			{
				fos.write(buffer, 0, len);
			}
		}
		return ret;
	}

	private String getFileName(HttpURLConnection conn)
	{
		// Content-Disposition	attachment;filename="module_0.apk"
		String raw = conn.getHeaderField("Content-Disposition");

		String fileName = null;
		if (raw != null && raw.indexOf("=") != -1)
		{
			// Takes the text between the first and second "=". For the header shown above, this
			// gives "module_0.apk" in quotes, which the next step strips. getName then drops any
			// directory part, so "../x/a.apk" becomes "a.apk" and the file lands directly inside
			// dir.
			fileName = raw.split("=")[1];
			fileName = fileName.replace("\"", "");
			fileName = new File(fileName.replace('\\', '/')).getName();
		}
		// A missing or unusable name falls back to the current time in milliseconds.
		if (fileName == null || fileName.isEmpty() || fileName.equals(".") || fileName.equals(".."))
		{
			fileName = String.valueOf(System.currentTimeMillis());
		}
		return fileName;
	}

	public File downloadGet(String url, String body, String dir)
	{
		return download(HTTP_METHOD.GET,  url, body, dir);
	}

	private void setReqHeader(HttpURLConnection conn, HTTP_METHOD method, String body) throws ProtocolException
	{
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod(method.name());

		if(method == HTTP_METHOD.POST || method == HTTP_METHOD.PUT)
		{
			conn.setDoOutput(true);
			if(body != null && !body.isEmpty())
			{
				// The length is counted in the same default-charset bytes that write sends.
				conn.setRequestProperty("Content-Length", String.valueOf(body.getBytes().length));
			}
		}
	}

	/**
	 * Login succeeds only on a 302 response with a Location header. Any other code, or any I/O
	 * error (wrapped with the host), becomes AuthenticationException.
	 */
	public void sendLogIn(String host, AccountVO accountVO, boolean saveSession) throws AuthenticationException
	{
		HttpURLConnection conn = null;
		BufferedReader br = null;
		String strUrl = host + "/login";
		try
		{
			URL url = new URL(strUrl);
			// The result of getParamsData is sent as a form-urlencoded body, encoded in UTF-8.
			byte[] postDataBytes = accountVO.getParamsData().getBytes("UTF-8");


			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setDoOutput(true);
			conn.getOutputStream().write(postDataBytes);

			// Redirects are not followed, so the 302 itself is seen and its Set-Cookie and
			// Location headers can be read.
			conn.setInstanceFollowRedirects(false);

			int retCode = conn.getResponseCode();
			if (retCode != HttpURLConnection.HTTP_MOVED_TEMP)
			{
				logger.warn("login failed for eversafe admin : {}", retCode);
				throw new AuthenticationException("login failed for eversafe admin : responce code = " + retCode);
			}
			else
			{
				checkLogIn(conn);
			}
			if (saveSession)
			{
				saveSession(conn);
			}
			// The response body is read only to log it at debug level.
			br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;
			while ((line = br.readLine()) != null)
			{
				logger.debug(line);
			}
		}
		catch (AuthenticationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new AuthenticationException("Error eversafe admin connect : " + host, e);
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
			IOUtils.close(br);
		}
	}

	private void checkLogIn(HttpURLConnection conn) throws AuthenticationException
	{
		String  redirectLocation = conn.getHeaderField("Location");
		// Only a missing Location header fails the login here.
		if (redirectLocation == null)
		{
			logger.warn("login failed, Location null");
			throw new AuthenticationException("login failed, redirectLocation Location null");
		}
		if (!redirectLocation.equals("/"))
		{
		}
	}
}

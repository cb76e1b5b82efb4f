/*
 * Builds admin-server API URLs for module lists and downloads and sends them through the shared
 * HttpTransportMgr, so the session saved at login goes with each call. The list methods convert a
 * 200 response into the requested type. They return null for any other response code, which
 * callers must handle. The download methods return the saved file, or null on failure.
 */
package kr.co.zalvevik.eversafe.wrapping.net;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import kr.co.zalvevik.eversafe.wrapping.vo.BasicModuleInfoVO;
import kr.co.zalvevik.eversafe.wrapping.vo.DynamicModuleVerionInfoVO;
import kr.co.zalvevik.eversafe.wrapping.vo.ResultVO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleInfoTransport
{
	static final Logger logger = LoggerFactory.getLogger(ModuleInfoTransport.class.getSimpleName());

	public static final String PATH_BASIC_MODULE = "%s/api/super/module/basic/android";
	public static final String PATH_DYNAMIC_VERSION_MODULE = "%s/api/super/module/normal/version/android";
	public static final String PATH_BASIC_DOWNLOAD = "%s/api/download/module/basic/%s";
	public static final String PATH_DYNAMIC_DOWNLOAD = "%s/api/download/module/normal/%d/%d";
	/**
	 * Filled with the host, the version and the fixed query string below.
	 */
	final static String FMT_DYNAMIC_PATH = "%s/api/super/module/normal/android/%d?%s";
	/**
	 * Passed to String.format as an argument, never as part of the format, because its "%5B"-style
	 * escapes would otherwise be read as format specifiers. It is sent already percent-encoded.
	 */
	final static String DEFAULT_DYNAMIC_PARAM = "draw=1&columns%5B0%5D.data=normalModuleVersionEntity.version&columns%5B0%5D.name=&columns%5B0%5D.searchable=false&columns%5B0%5D.orderable=true&columns%5B0%5D.search.value=&columns%5B0%5D.search.regex=false&columns%5B1%5D.data=moduleUuid&columns%5B1%5D.name=&columns%5B1%5D.searchable=true&columns%5B1%5D.orderable=true&columns%5B1%5D.search.value=&columns%5B1%5D.search.regex=false&columns%5B2%5D.data=function&columns%5B2%5D.name=&columns%5B2%5D.searchable=false&columns%5B2%5D.orderable=true&columns%5B2%5D.search.value=&columns%5B2%5D.search.regex=false&columns%5B3%5D.data=function&columns%5B3%5D.name=&columns%5B3%5D.searchable=false&columns%5B3%5D.orderable=true&columns%5B3%5D.search.value=&columns%5B3%5D.search.regex=false&columns%5B4%5D.data=4&columns%5B4%5D.name=&columns%5B4%5D.searchable=false&columns%5B4%5D.orderable=false&columns%5B4%5D.search.value=&columns%5B4%5D.search.regex=false&columns%5B5%5D.data=5&columns%5B5%5D.name=&columns%5B5%5D.searchable=false&columns%5B5%5D.orderable=false&columns%5B5%5D.search.value=&columns%5B5%5D.search.regex=false&order%5B0%5D.column=0&order%5B0%5D.dir=desc&start=0&length=-1&search.value=&search.regex=false&searchColumn=whole&keyword=&tomorrowEndDate=Wed+Apr+03+2019+00%3A00%3A00+GMT%2B0900+(%ED%95%9C%EA%B5%AD+%ED%91%9C%EC%A4%80%EC%8B%9C)&_=1554191054683";

	private String host = null;

	/**
	 * The shared singleton, so requests from here carry the cookie saved by sendLogIn.
	 */
	private HttpTransportMgr httpTransportMgr = null;

	public ModuleInfoTransport(String host)
	{
		this.host = host;
		httpTransportMgr = HttpTransportMgr.getInstance();
	}
	
	public List<BasicModuleInfoVO> getBasicModuleList()
	{
		String url = String.format(PATH_BASIC_MODULE, host);
		ResultVO<List<BasicModuleInfoVO>>  result = httpTransportMgr.sendHttpGet(url, null, new TypeToken<List<BasicModuleInfoVO>>(){}.getType());

		if (result.getResponseCode() != HttpURLConnection.HTTP_OK)
		{
			logger.error("Failed Get BasicModule List , {}", url);
			return null;
		}
		return result.getResult();
	}

	public File downloadBasicModule(String uuid, String path)
	{
		String url = String.format(PATH_BASIC_DOWNLOAD, host, uuid);
		return httpTransportMgr.downloadGet(url, null, path);
	}

	/**
	 * The path's two numbers are id, then index. RemoteDynamicWrappingTask supplies a module's
	 * versionId as id and its id as index. Files go into path, named from the response's
	 * Content-Disposition header.
	 */
	public File downloadDynamicModule(int id, int index, String path)
	{
		String url = String.format(PATH_DYNAMIC_DOWNLOAD, host, id, index);
		return httpTransportMgr.downloadGet(url, null, path);
	}

	public List<DynamicModuleVerionInfoVO> getDynamicVersionModuleList()
	{
		String url = String.format(PATH_DYNAMIC_VERSION_MODULE, host);
		// The result is a raw List; its elements are converted as DynamicModuleVerionInfoVO
		// according to the TypeToken.
		ResultVO<List> result = httpTransportMgr.sendHttpGet(url, null, new TypeToken<List<DynamicModuleVerionInfoVO>>(){}.getType());

		if(result.getResponseCode() != HttpURLConnection.HTTP_OK)
		{
			logger.error("Failed getDynamicVersionModuleList , {}", url);
			return null;
		}
		return result.getResult();
	}

	public Map<String, Object> getDynamicModuleList(int version)
	{
		String url = String.format(FMT_DYNAMIC_PATH, host, version, DEFAULT_DYNAMIC_PARAM);
		// Parsed into a plain Map; callers read its "data" entry to get the module list.
		ResultVO<Map> result = httpTransportMgr.sendHttpGet(url, null, (Map.class));

		if(result.getResponseCode() != HttpURLConnection.HTTP_OK)
		{
			logger.error("Failed DynamicModule List , {}", url);
			return null;
		}
		return result.getResult();
	}
}

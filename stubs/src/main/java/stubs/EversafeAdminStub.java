package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

import com.google.gson.Gson;

/**
 * Stand-in for the Eversafe Admin server, which can't be had here. Over plain http on 127.0.0.1 it
 * answers the login and the module lists and downloads that the wrapping plugin asks for, from a
 * modules folder read on each request: basic/<version>/<name>.zip (one per version) and
 * dynamic/<version>/eversafe_<name>.zip. A file named "disabled" in a version folder marks it not
 * enabled; one named "deleted" in a dynamic version folder marks its files deleted.
 * Usage: EversafeAdminStub <port> <modules-folder> <username> <password>
 */
public class EversafeAdminStub extends AbstractHandler {

	static final String COOKIE = "ADMINSESSIONID";
	static final Pattern BASIC_LIST = Pattern.compile("/api/super/module/basic/android");
	static final Pattern BASIC_DOWNLOAD = Pattern.compile("/api/download/module/basic/([^/]+)");
	static final Pattern DYNAMIC_VERSIONS = Pattern.compile("/api/super/module/normal/version/android");
	static final Pattern DYNAMIC_LIST = Pattern.compile("/api/super/module/normal/android/(\\d{1,9})");
	static final Pattern DYNAMIC_DOWNLOAD = Pattern.compile("/api/download/module/normal/(\\d{1,9})/(\\d{1,9})");

	private final File modules;
	private final String username;
	private final String password;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	EversafeAdminStub(File modules, String username, String password) {
		this.modules = modules;
		this.username = username;
		this.password = password;
	}

	public static void main(String[] args) throws Exception {
		Server server = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
		System.out.println("Eversafe Admin stand-in on http://127.0.0.1:" + port(server));
	}

	/** Starts the stand-in; port 0 takes a free port, which port(server) tells. */
	public static Server start(int port, File modules, String username, String password) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		server.setHandler(new EversafeAdminStub(modules, username, password));
		server.start();
		return server;
	}

	public static int port(Server server) {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@Override
	public void handle(String path, Request base, HttpServletRequest req, HttpServletResponse res) throws IOException {
		base.setHandled(true);
		Matcher m;
		if (path.equals("/login") && req.getMethod().equals("POST")) {
			if (!username.equals(req.getParameter("username")) || !password.equals(req.getParameter("password"))) {
				res.sendError(401);
				return;
			}
			String session = UUID.randomUUID().toString();
			sessions.add(session);
			res.setStatus(302);
			res.setHeader("Location", "/");
			res.setHeader("Set-Cookie", COOKIE + "=" + session + "; Path=/; HttpOnly");
		} else if (path.startsWith("/api/") && !loggedIn(req)) {
			res.sendError(401);
		} else if (BASIC_LIST.matcher(path).matches()) {
			List<Object> list = new ArrayList<>();
			for (File version : versions("basic")) {
				List<File> zips = zips(version);
				if (!zips.isEmpty()) {
					Map<String, Object> module = versionEntity(version);
					module.remove("isFileDeleted");
					module.put("moduleUuid", uuid(zips.get(0)));
					list.add(module);
				}
			}
			sendJson(res, list);
		} else if ((m = BASIC_DOWNLOAD.matcher(path)).matches()) {
			File found = null;
			for (File version : versions("basic")) {
				List<File> zips = zips(version);
				if (!zips.isEmpty() && uuid(zips.get(0)).equals(m.group(1))) {
					found = zips.get(0);
				}
			}
			sendFile(res, found);
		} else if (DYNAMIC_VERSIONS.matcher(path).matches()) {
			List<Object> list = new ArrayList<>();
			for (File version : versions("dynamic")) {
				Map<String, Object> info = versionEntity(version);
				info.put("id", Integer.parseInt(version.getName()));
				list.add(info);
			}
			sendJson(res, list);
		} else if ((m = DYNAMIC_LIST.matcher(path)).matches() && new File(modules, "dynamic/" + m.group(1)).isDirectory()) {
			File version = new File(modules, "dynamic/" + m.group(1));
			List<Object> data = new ArrayList<>();
			for (int i = 1; i <= zips(version).size(); i++) {
				Map<String, Object> id = new LinkedHashMap<>();
				id.put("versionId", Integer.parseInt(version.getName()));
				id.put("id", i);
				Map<String, Object> entry = new LinkedHashMap<>();
				entry.put("id", id);
				entry.put("normalModuleVersionEntity", versionEntity(version));
				data.add(entry);
			}
			sendJson(res, Collections.singletonMap("data", data));
		} else if ((m = DYNAMIC_DOWNLOAD.matcher(path)).matches()) {
			List<File> zips = zips(new File(modules, "dynamic/" + m.group(1)));
			int index = Integer.parseInt(m.group(2));
			sendFile(res, index >= 1 && index <= zips.size() ? zips.get(index - 1) : null);
		} else {
			res.sendError(404);
		}
	}

	boolean loggedIn(HttpServletRequest req) {
		for (Cookie cookie : req.getCookies() == null ? new Cookie[0] : req.getCookies()) {
			if (cookie.getName().equals(COOKIE) && sessions.contains(cookie.getValue())) {
				return true;
			}
		}
		return false;
	}

	/** The numbered version folders under modules/kind. */
	List<File> versions(String kind) {
		File[] dirs = new File(modules, kind).listFiles(dir -> dir.isDirectory() && dir.getName().matches("\\d{1,9}"));
		return dirs == null ? Collections.emptyList() : Arrays.asList(dirs);
	}

	/** The zips of a version folder in name order; a dynamic module's number is its place here, from 1. */
	static List<File> zips(File version) {
		File[] files = version.listFiles(file -> file.isFile() && file.getName().endsWith(".zip"));
		List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
		Collections.sort(list);
		return list;
	}

	/** Stable for a file: derived from its version folder and name. */
	static String uuid(File zip) {
		String key = zip.getParentFile().getName() + "/" + zip.getName();
		return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
	}

	static Map<String, Object> versionEntity(File version) {
		Map<String, Object> entity = new LinkedHashMap<>();
		entity.put("version", Integer.parseInt(version.getName()));
		entity.put("enabled", new File(version, "disabled").exists() ? 0 : 1);
		entity.put("isFileDeleted", new File(version, "deleted").exists() ? 1 : 0);
		return entity;
	}

	static void sendJson(HttpServletResponse res, Object value) throws IOException {
		res.setContentType("application/json;charset=UTF-8");
		res.getOutputStream().write(new Gson().toJson(value).getBytes(StandardCharsets.UTF_8));
	}

	static void sendFile(HttpServletResponse res, File file) throws IOException {
		if (file == null) {
			res.sendError(404);
			return;
		}
		res.setHeader("Content-Disposition", "attachment;filename=\"" + file.getName() + "\"");
		Files.copy(file.toPath(), res.getOutputStream());
	}
}

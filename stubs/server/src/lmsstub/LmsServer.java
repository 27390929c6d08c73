/*
 * Stand-in replacement of the LMS server for this project (not the real server, written from the
 * app's calling code). It serves every call the classroom app makes - OAuth sign-in, the /api
 * calls, the long-poll publish/subscribe channels and the uploaded/placeholder files - on
 * 127.0.0.1, from data.json plus whatever clients send, which is kept in memory only.
 * Contract: stubs/server/CONTRACT.md.
 *
 * In a test:  LmsServer s = LmsServer.start(0, Paths.get("stubs/server/data.json")); ... s.stop();
 * By hand:    java -cp <classes>:<jackson jars> lmsstub.LmsServer 18080 [stubs/server/data.json]
 */
package lmsstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import lmsstub.StubData.Activity;
import lmsstub.StubData.Chapter;
import lmsstub.StubData.Classroom;
import lmsstub.StubData.Course;
import lmsstub.StubData.Hotspot;
import lmsstub.StubData.Option;
import lmsstub.StubData.Page;
import lmsstub.StubData.User;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Year;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LmsServer {
	static final ObjectMapper JSON = new ObjectMapper();
	/** A subscribe with nothing new is answered after this long (the app gives up after 15 s). */
	static final long HOLD_MS = 10_000;
	/** A student counts as arrived this long after registering (every 60 s) or subscribing. */
	static final long ARRIVED_MS = 90_000;
	static final long TOKEN_TTL_SEC = 3600;
	static final int PAGE_SIZE = 10;
	static final int HISTORY = 1000;
	static final String TOKEN_ERROR = "access token error";

	private final HttpServer http;
	private final ExecutorService pool;
	private final StubData data;
	private final Path filesDir;
	private final String baseUrl;
	private final SecureRandom random = new SecureRandom();
	private volatile boolean stopped;
	private volatile String lastIfModifiedSince;

	private final Map<String, Course> courses = new LinkedHashMap<>();
	private final Map<String, Chapter> chapters = new HashMap<>();
	private final Map<String, Classroom> classrooms = new HashMap<>();
	private final Map<String, Course> courseOfClassroom = new HashMap<>();
	private final Map<String, Activity> activities = new HashMap<>();
	private final Map<String, String> classroomOfActivity = new HashMap<>();
	private long nextId;

	/** Access token to {user id, expiry in ms}. */
	private final Map<String, Object[]> tokens = new HashMap<>();
	private final Map<String, String> refreshTokens = new HashMap<>();
	private final Map<String, Channel> channels = new ConcurrentHashMap<>();
	/** Classroom id to user id to time of the last session registration. */
	private final Map<String, Map<String, Long>> registered = new HashMap<>();
	/** Classroom id to its drawit drawings, one per page, in upload order. */
	private final Map<String, List<Drawing>> drawings = new HashMap<>();
	/** Path below /upload/session/ to uploaded bytes. */
	private final Map<String, byte[]> uploads = new HashMap<>();
	/** Answer image hex id to bytes. */
	private final Map<String, byte[]> answerImages = new HashMap<>();
	private final List<JsonNode> answers = new ArrayList<>();

	private static final class Drawing {
		final String no;
		final int page;
		final List<String> paths = new ArrayList<>();

		Drawing(String no, int page) {
			this.no = no;
			this.page = page;
		}
	}

	/** A long-poll channel: messages numbered 1, 2, ... (the number is the Etag). */
	private static final class Channel {
		long seq;
		final ArrayDeque<Object[]> messages = new ArrayDeque<>();
		final Map<String, Long> seen = new HashMap<>();
	}

	private LmsServer(int port, Path dataFile) throws IOException {
		data = JSON.readValue(dataFile.toFile(), StubData.class);
		filesDir = dataFile.toAbsolutePath().getParent().resolve("files");
		for (User u : data.users) {
			bumpId(u.id);
		}
		for (Course c : data.courses) {
			courses.put(c.course_id, c);
			bumpId(c.course_id);
			for (Chapter ch : c.chapters) {
				chapters.put(ch.course_chapter_id, ch);
				bumpId(ch.course_chapter_id);
				for (Classroom cr : ch.classrooms) {
					classrooms.put(cr.classroom_id, cr);
					courseOfClassroom.put(cr.classroom_id, c);
					bumpId(cr.classroom_id);
					for (Activity a : cr.activities) {
						activities.put(a.activity_id, a);
						classroomOfActivity.put(a.activity_id, cr.classroom_id);
						bumpId(a.activity_id);
						a.option_list.forEach(o -> bumpId(o.option_id));
					}
				}
			}
		}
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "lmsstub");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Starts a server on 127.0.0.1 (port 0 picks a free port) serving the given data.json. */
	public static LmsServer start(int port, Path dataFile) throws IOException {
		LmsServer server = new LmsServer(port, dataFile);
		server.http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** "http://127.0.0.1:<port>", the prefix of every URL the server hands out. */
	public String getBaseUrl() {
		return baseUrl;
	}

	public void stop() {
		stopped = true;
		for (Channel ch : channels.values()) {
			synchronized (ch) {
				ch.notifyAll();
			}
		}
		http.stop(0);
		pool.shutdownNow();
	}

	/** The If-Modified-Since header of the latest subscribe that sent one. */
	public String lastIfModifiedSince() {
		return lastIfModifiedSince;
	}

	/** Makes every issued access token unknown (refresh tokens stay valid), as after expiry. */
	public synchronized void expireAccessTokens() {
		tokens.clear();
	}

	/** An author's edit of a material or a question (by its id): its lastmodify moves on. */
	public synchronized void touch(String id) {
		if (classrooms.containsKey(id)) {
			classrooms.get(id).lastmodify++;
		} else {
			activities.get(id).lastmodify++;
		}
	}

	/** The answer logs posted to /api/classroom/answer: {user_id, time, json_content}. */
	public synchronized List<JsonNode> answers() {
		return new ArrayList<>(answers);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/server/data.json");
		LmsServer server = start(port, dataFile);
		System.out.println("LMS stub server on " + server.getBaseUrl() + " (data " + dataFile + ")");
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) {
		try {
			Req r = new Req(ex);
			if (r.path.equals("/longpoll/subscribe")) {
				subscribe(r);
			} else if (r.path.equals("/longpoll/publish")) {
				publish(r);
			} else {
				synchronized (this) {
					route(r);
				}
			}
		} catch (Exception e) {
			if (stopped) {
				return; // a held subscribe woken by stop(): its connection is already gone
			}
			e.printStackTrace();
			try {
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				byte[] b = JSON.writeValueAsBytes(error(e.toString()));
				ex.sendResponseHeaders(500, b.length);
				ex.getResponseBody().write(b);
			} catch (IOException | RuntimeException ignored) {
				// the reply had already started
			}
		} finally {
			ex.close();
		}
	}

	private void route(Req r) throws IOException {
		String p = r.path;
		switch (p) {
			case "/license.txt": r.text(200, data.license); return;
			case "/oauth/token": token(r); return;
			case "/api/app_version": appVersion(r); return;
			case "/api/my/validate_join_course/Check_Course_Id_and_Join": joinCourse(r); return;
			case "/api/personal_setting/get_user_data": getUserData(r); return;
			case "/api/personal_setting/set_user_data":
			case "/api/personal_setting/set_Guestuser_data": setUserData(r); return;
			case "/api/personal_setting/get_all_school": schools(r); return;
			case "/api/my/profile/counties": r.json(200, map("result", data.counties)); return;
			case "/api/my/profile/district":
				r.json(200, map("result", data.districts.getOrDefault(r.param("counties"), List.of())));
				return;
			default:
		}
		if (p.startsWith("/upload/session/")) {
			file(r, p.substring("/upload/session/".length()));
			return;
		}
		if (!p.startsWith("/api/")) {
			r.json(404, error("not found"));
			return;
		}
		User u = tokenUser(r);
		if (u == null) {
			r.json(404, error(TOKEN_ERROR));
			return;
		}
		switch (p) {
			case "/api/my/profile": r.json(200, ok(userJson(u))); return;
			case "/api/my/course/ongoing": ongoing(r, u); return;
			case "/api/my/course/chapter": chapters(r, u); return;
			case "/api/my/course/chapter/classroom": materials(r); return;
			case "/api/classroom/activity":
				if (r.isPost()) createActivity(r); else activityList(r);
				return;
			case "/api/classroom/student":
				if (r.isPost()) register(r, u); else students(r);
				return;
			case "/api/classroom/answer":
				if (!r.isPost()) answerImage(r);
				else if (r.isMultipart()) uploadAnswerImage(r);
				else answerLog(r, u);
				return;
			case "/api/classroom/drawit": drawit(r); return;
			default:
		}
		if (p.startsWith("/api/classroom/activity/")) {
			Activity a = activities.get(p.substring("/api/classroom/activity/".length()));
			if (a == null) r.json(404, error("no such activity"));
			else r.json(200, ok(activityJson(a)));
		} else if (p.startsWith("/api/classroom/")) {
			slides(r, p.substring("/api/classroom/".length()));
		} else {
			r.json(404, error("not found"));
		}
	}

	// ---- sign-in ----

	private void token(Req r) throws IOException {
		String grant = r.param("grant_type");
		User u;
		String refresh = null;
		if ("password".equals(grant)) {
			String name = r.param("username");
			String password = r.param("password");
			if (isEmpty(name) || isEmpty(password)) {
				r.json(400, map("error", "invalid_request"));
				return;
			}
			u = userByName(name);
			if (u == null || !password.equals(u.password)) {
				r.json(400, map("error", "invalid_grant"));
				return;
			}
		} else if ("guest".equals(grant)) {
			String id = newId();
			u = addUser(id, "guest" + id, "Guest " + id, "guest");
		} else if ("facebook".equals(grant)) {
			JsonNode profile = parseJson(r.param("profile"));
			String email = profile == null ? "" : profile.path("email").asText("");
			if (email.isEmpty()) {
				r.json(400, map("error", "invalid_request"));
				return;
			}
			u = userByName(email);
			if (u == null) {
				String name = profile.path("name").asText("");
				if (name.isEmpty()) {
					name = (profile.path("first_name").asText("") + " " + profile.path("last_name").asText("")).trim();
				}
				u = addUser(newId(), email, name, "student");
				u.personal.put("firstname", profile.path("first_name").asText(""));
				u.personal.put("lastname", profile.path("last_name").asText(""));
			}
		} else if ("refresh_token".equals(grant)) {
			refresh = r.param("refresh_token");
			if (isEmpty(refresh)) {
				r.json(400, map("error", "invalid_request"));
				return;
			}
			u = userById(refreshTokens.get(refresh));
			if (u == null) {
				r.json(400, map("error", "invalid_grant"));
				return;
			}
		} else {
			r.json(400, map("error", grant == null ? "invalid_request" : "unsupported_grant_type"));
			return;
		}
		String access = randomHex(16);
		tokens.put(access, new Object[] {u.id, System.currentTimeMillis() + TOKEN_TTL_SEC * 1000});
		if (refresh == null) {
			refresh = randomHex(16);
			refreshTokens.put(refresh, u.id);
		}
		r.json(200, map("access_token", access, "refresh_token", refresh, "token_type", "bearer",
				"expires_in", TOKEN_TTL_SEC, "username", u.username));
	}

	/** The user of any valid access_token value in the query or body. */
	private User tokenUser(Req r) {
		for (String t : r.values("access_token")) {
			Object[] s = tokens.get(t);
			if (s != null && (Long) s[1] > System.currentTimeMillis()) {
				return userById((String) s[0]);
			}
		}
		return null;
	}

	private User addUser(String id, String username, String fullname, String permission) {
		User u = new User();
		u.id = id;
		u.username = username;
		u.fullname = fullname;
		u.role = "student";
		u.permission = permission;
		u.profile = "0";
		data.users.add(u);
		return u;
	}

	// ---- courses, chapters, materials, slides ----

	private void ongoing(Req r, User u) throws IOException {
		String before = r.param("before");
		long limit = isEmpty(before) ? Long.MAX_VALUE : Long.parseLong(before);
		List<Object> list = new ArrayList<>();
		courses.values().stream()
				.filter(c -> courseRole(c, u) != null && c.seq_id < limit)
				.sorted(Comparator.comparingLong((Course c) -> c.seq_id).reversed())
				.limit(PAGE_SIZE)
				.forEach(c -> list.add(map("course_id", c.course_id, "course_name", c.course_name,
						"role", courseRole(c, u), "seq_id", String.valueOf(c.seq_id))));
		r.json(200, ok(map("total", list.size(), "list", list, "longpoll_url", "")));
	}

	private static String courseRole(Course c, User u) {
		return c.teachers.contains(u.id) ? "teacher" : c.students.contains(u.id) ? "student" : null;
	}

	private void chapters(Req r, User u) throws IOException {
		Course c = courses.get(r.param("course_id"));
		if (c == null) {
			r.json(404, error("no such course"));
			return;
		}
		String role = c.teachers.contains(u.id) ? "teacher" : "student";
		List<Object> list = new ArrayList<>();
		for (Chapter ch : c.chapters) {
			boolean drawn = ch.classrooms.stream().anyMatch(cr -> hasDrawing(cr.classroom_id));
			list.add(map("course_chapter_id", ch.course_chapter_id, "course_name", ch.course_name,
					"course_date", ch.course_date, "is_public", flag(ch.is_public), "has_drawing", flag(drawn),
					"role", role));
		}
		r.json(200, ok(map("longpoll_url", c.longpoll_url, "course_chapter_count", list.size(), "course_chapter_list", list)));
	}

	private void materials(Req r) throws IOException {
		Chapter ch = chapters.get(r.param("course_chapter_id"));
		if (ch == null) {
			r.json(404, error("no such chapter"));
			return;
		}
		List<Object> list = new ArrayList<>();
		for (Classroom cr : ch.classrooms) {
			list.add(map("classroom_id", cr.classroom_id, "material_name", cr.material_name,
					"is_public", flag(cr.is_public), "has_drawing", flag(hasDrawing(cr.classroom_id))));
		}
		r.json(200, ok(map("classroom_count", list.size(), "classroom_list", list)));
	}

	/** With is_offline=1 the drawit drawings come along and pages point at them. */
	private void slides(Req r, String classroomId) throws IOException {
		Classroom cr = classrooms.get(classroomId);
		if (cr == null) {
			r.json(404, error("no such classroom"));
			return;
		}
		List<Drawing> drawn = "1".equals(r.param("is_offline"))
				? drawings.getOrDefault(classroomId, List.of()) : List.of();
		List<Object> pages = new ArrayList<>();
		for (int i = 0; i < cr.pages.size(); i++) {
			Page pg = cr.pages.get(i);
			Activity a = pg.activity_id == null ? null : activities.get(pg.activity_id);
			List<Object> hotspots = new ArrayList<>();
			for (Hotspot h : pg.hotspot_list) {
				hotspots.add(map("point_left", h.point_left, "point_top", h.point_top, "point_right", h.point_right,
						"point_bottom", h.point_bottom, "target_url", url(h.target_url)));
			}
			String drawingNo = "";
			for (int d = 0; d < drawn.size(); d++) {
				if (drawn.get(d).page == i + 1) {
					drawingNo = String.valueOf(d + 1);
				}
			}
			pages.add(map("page_id", String.valueOf(i + 1), "page_url", a == null ? url(pg.image) : "",
					"thumb_url", url(pg.thumb == null ? pg.image : pg.thumb),
					"page_type", a == null ? "slide" : "activity", "page_activity", a == null ? null : activityJson(a),
					"hotspot_list", hotspots, "canvas_drawing_no", drawingNo));
		}
		List<Object> drawingList = new ArrayList<>();
		for (Drawing d : drawn) {
			List<String> urls = new ArrayList<>();
			d.paths.forEach(path -> urls.add(url(path)));
			drawingList.add(map("drawing_no", d.no, "related_page_no", String.valueOf(d.page), "drawing_list", urls));
		}
		r.json(200, ok(map("page_count", pages.size(), "lastmodify", cr.lastmodify, "page_list", pages,
				"drawing", drawingList)));
	}

	private boolean hasDrawing(String classroomId) {
		return !drawings.getOrDefault(classroomId, List.of()).isEmpty();
	}

	private void drawit(Req r) throws IOException {
		String classroomId = r.param("classroom_id");
		byte[] image = r.files.get("upload_file");
		if (classrooms.get(classroomId) == null || image == null) {
			r.json(400, error(image == null ? "missing upload_file" : "no such classroom"));
			return;
		}
		int page = Integer.parseInt(r.param("page_no") == null ? "0" : r.param("page_no").trim());
		List<Drawing> list = drawings.computeIfAbsent(classroomId, k -> new ArrayList<>());
		Drawing d = list.stream().filter(x -> x.page == page).findFirst().orElse(null);
		if (d == null) {
			d = new Drawing(newId(), page);
			list.add(d);
		}
		String path = "/upload/session/" + classroomId + "/drawit_" + newId() + ".jpg";
		uploads.put(path.substring("/upload/session/".length()), image);
		d.paths.add(path);
		r.json(200, map("state", "OK"));
	}

	// ---- activities ----

	private Map<String, Object> activityJson(Activity a) {
		List<Object> options = new ArrayList<>();
		int correct = 0;
		for (Option o : a.option_list) {
			options.add(map("option_id", o.option_id, "option_value", o.option_value, "option_isanswer", flag(o.option_isanswer)));
			correct += o.option_isanswer ? 1 : 0;
		}
		return map("activity_id", a.activity_id, "classroom_id", classroomOfActivity.get(a.activity_id),
				"activity_name", a.activity_name, "type", a.type, "subject", a.subject,
				"activity_image", url(a.image), "activity_bg", url(a.bg), "countdown_sec", a.countdown_sec,
				"answer_count", correct, "option_list", options, "lastmodify", a.lastmodify);
	}

	private void activityList(Req r) throws IOException {
		Classroom cr = classrooms.get(r.param("classroom_id"));
		if (cr == null) {
			r.json(404, error("no such classroom"));
			return;
		}
		List<Object> list = new ArrayList<>();
		cr.activities.forEach(a -> list.add(activityJson(a)));
		r.json(200, ok(map("activity_count", list.size(), "activity_list", list)));
	}

	/** The app sends classroom_id, type, subject, countdown_sec and maybe an image file. */
	private void createActivity(Req r) throws IOException {
		Classroom cr = classrooms.get(r.param("classroom_id"));
		String type = r.param("type") == null ? "" : r.param("type").toLowerCase();
		if (cr == null || !data.new_activity_options.containsKey(type)) {
			r.json(400, error(cr == null ? "no such classroom" : "unknown type"));
			return;
		}
		Activity a = new Activity();
		a.activity_id = newId();
		a.type = type;
		a.subject = r.param("subject") == null ? "" : r.param("subject");
		a.activity_name = a.subject.isEmpty() ? "Question " + a.activity_id : a.subject;
		a.countdown_sec = isEmpty(r.param("countdown_sec")) ? 0 : Integer.parseInt(r.param("countdown_sec").trim());
		a.lastmodify = System.currentTimeMillis() / 1000;
		byte[] image = r.files.get("image");
		if (image != null) {
			String rel = cr.classroom_id + "/activity_" + a.activity_id + ".jpg";
			uploads.put(rel, image);
			a.image = "/upload/session/" + rel;
		}
		for (String value : data.new_activity_options.get(type)) {
			Option o = new Option();
			o.option_id = newId();
			o.option_value = value;
			a.option_list.add(o);
		}
		cr.activities.add(a);
		activities.put(a.activity_id, a);
		classroomOfActivity.put(a.activity_id, cr.classroom_id);
		r.json(200, ok(map("activity_id", a.activity_id)));
	}

	// ---- students and answers ----

	private void students(Req r) throws IOException {
		String classroomId = r.param("classroom_id");
		Course c = courseOfClassroom.get(classroomId);
		if (c == null) {
			r.json(404, error("no such classroom"));
			return;
		}
		long now = System.currentTimeMillis();
		Map<String, Long> reg = registered.getOrDefault(classroomId, Map.of());
		Channel ch = channels.get(classroomId);
		List<Object> list = new ArrayList<>();
		int arrived = 0;
		for (String id : c.students) {
			User s = userById(id);
			if (s == null) {
				continue;
			}
			Long seen;
			if (ch == null) {
				seen = null;
			} else {
				synchronized (ch) {
					seen = ch.seen.get(s.username.toLowerCase());
				}
			}
			boolean here = now - reg.getOrDefault(id, 0L) < ARRIVED_MS || (seen != null && now - seen < ARRIVED_MS);
			arrived += here ? 1 : 0;
			list.add(map("student_id", s.id, "student_name", s.fullname, "student_arrived", here));
		}
		r.json(200, ok(map("student_count", list.size(), "student_arrived_count", arrived, "student_list", list)));
	}

	private void register(Req r, User u) throws IOException {
		String classroomId = r.param("classroom_id");
		if (classrooms.get(classroomId) == null) {
			r.json(404, error("no such classroom"));
			return;
		}
		registered.computeIfAbsent(classroomId, k -> new HashMap<>()).put(u.id, System.currentTimeMillis());
		r.json(200, map("state", "OK"));
	}

	/** Raw body "access_token=T&json_content=<JSON, not URL-encoded>". */
	private void answerLog(Req r, User u) throws IOException {
		String raw = r.bodyText();
		int at = raw.indexOf("&json_content=");
		JsonNode content = at < 0 ? null : parseJson(raw.substring(at + "&json_content=".length()));
		if (content == null && at >= 0) {
			content = parseJson(Req.decode(raw.substring(at + "&json_content=".length()), StandardCharsets.UTF_8));
		}
		if (content == null) {
			r.json(400, error("missing json_content"));
			return;
		}
		ObjectNode log = JSON.createObjectNode();
		log.put("user_id", u.id);
		log.put("time", System.currentTimeMillis());
		log.set("json_content", content);
		answers.add(log);
		r.json(200, map("state", "OK"));
	}

	/** Multipart with user_id, classroom_id, type, classroom_activity_id and upload_file. */
	private void uploadAnswerImage(Req r) throws IOException {
		byte[] image = r.files.get("upload_file");
		if (image == null) {
			r.json(400, error("missing upload_file"));
			return;
		}
		String hex = randomHex(12);
		answerImages.put(hex, image);
		r.json(200, ok(map("hex_id", hex)));
	}

	/** The same bytes for every size (thumb, large, fullsize). */
	private void answerImage(Req r) throws IOException {
		byte[] image = answerImages.get(r.param("hex_id"));
		if (image == null) r.json(404, error("no such image"));
		else r.send(200, imageType(image), image);
	}

	private void file(Req r, String rel) throws IOException {
		byte[] bytes = uploads.get(rel);
		Path f = filesDir.resolve(rel).normalize();
		if (bytes == null && f.startsWith(filesDir) && Files.isRegularFile(f)) {
			bytes = Files.readAllBytes(f);
		}
		if (bytes == null) {
			r.json(404, error("no such file"));
		} else {
			r.send(200, rel.endsWith(".html") ? "text/html; charset=utf-8" : imageType(bytes), bytes);
		}
	}

	private static String imageType(byte[] b) {
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return "image/png";
		if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
		return "application/octet-stream";
	}

	// ---- long poll ----

	private Channel channel(String id) {
		return channels.computeIfAbsent(id, k -> new Channel());
	}

	/** Raw body "body=<BroadcastInfo JSON>"; the JSON is stored as sent (URL-decoded only if needed). */
	private void publish(Req r) throws IOException {
		String id = r.param("id");
		String raw = r.bodyText();
		String body = raw.startsWith("body=") ? raw.substring(5) : raw;
		if (parseJson(body) == null) {
			body = Req.decode(body, StandardCharsets.UTF_8);
		}
		if (isEmpty(id) || parseJson(body) == null) {
			r.json(400, error(isEmpty(id) ? "missing id" : "body is not JSON"));
			return;
		}
		Channel ch = channel(id);
		synchronized (ch) {
			ch.messages.addLast(new Object[] {++ch.seq, body});
			if (ch.messages.size() > HISTORY) {
				ch.messages.removeFirst();
			}
			ch.notifyAll();
		}
		r.json(200, map("state", "OK"));
	}

	/**
	 * No or unknown If-None-Match: at once, current Etag and no messages. Otherwise the messages
	 * after that Etag, waiting up to HOLD_MS for one; the reply header is spelled "Etag".
	 */
	private void subscribe(Req r) throws IOException, InterruptedException {
		String id = r.param("id");
		if (isEmpty(id)) {
			r.json(400, error("missing id"));
			return;
		}
		String user = r.param("username") == null ? "" : r.param("username").toLowerCase();
		String tag = r.header("If-None-Match") == null ? "" : r.header("If-None-Match").replace("\"", "").trim();
		if (r.header("If-Modified-Since") != null) {
			lastIfModifiedSince = r.header("If-Modified-Since");
		}
		Channel ch = channel(id);
		List<Object> out = new ArrayList<>();
		long etag;
		synchronized (ch) {
			ch.seen.put(user, System.currentTimeMillis());
			long since = tag.matches("\\d{1,18}") ? Long.parseLong(tag) : -1;
			if (since >= 0 && since <= ch.seq) {
				long deadline = System.currentTimeMillis() + HOLD_MS;
				while (ch.seq == since && !stopped && System.currentTimeMillis() < deadline) {
					ch.wait(Math.max(1, deadline - System.currentTimeMillis()));
				}
				for (Object[] m : ch.messages) {
					if ((Long) m[0] > since) {
						out.add(map("body", m[1]));
					}
				}
			}
			etag = ch.seq;
			ch.seen.put(user, System.currentTimeMillis());
		}
		if (stopped) {
			return; // a held subscribe woken by stop() gets no reply, as from a server that is gone
		}
		r.ex.getResponseHeaders().set("Etag", String.valueOf(etag));
		r.json(200, map("messages", out));
	}

	// ---- app version, joining, personal data (no token; the user is named in "user ID") ----

	private void appVersion(Req r) throws IOException {
		Map<String, String> v = data.app_versions.get(r.param("app"));
		if (v == null) {
			r.json(404, error("unknown app"));
			return;
		}
		r.json(200, map("result", map("version", v.get("version"), "update_address", url(v.get("update_address")),
				"msg", v.get("msg"), "is_forced_close", v.get("is_forced_close"))));
	}

	/** Plain-text answer; the app looks for success, wait, no match, already enroll, unpublished. */
	private void joinCourse(Req r) throws IOException {
		JsonNode req = parseJson(r.param("req"));
		User u = req == null ? null : userByInfo(req.path("user ID").asText(""));
		if (u == null) {
			r.text(400, "unknown user");
			return;
		}
		String code = req.path("Course ID").asText("").trim();
		boolean byPass = "1".equals(req.path("ID_Type").asText(""));
		Course c = courses.values().stream()
				.filter(x -> byPass ? code.equals(x.pass_id) : x.pass_id == null && code.equals(x.course_id))
				.findFirst().orElse(null);
		String answer;
		if (c == null) {
			answer = "no match";
		} else if (!c.published) {
			answer = "unpublished";
		} else if (courseRole(c, u) != null) {
			answer = "already enroll";
		} else if (c.approval) {
			if (!c.pending.contains(u.id)) {
				c.pending.add(u.id);
			}
			answer = "wait";
		} else {
			c.students.add(u.id);
			answer = "success";
		}
		r.text(200, answer);
	}

	private static final String[] PERSONAL_KEYS = {"lastname", "firstname", "gender", "birth", "identity", "country",
			"counties", "district", "user_school", "start_year", "start_month", "student_id", "class_no"};

	private void getUserData(Req r) throws IOException {
		JsonNode req = parseJson(r.param("req"));
		User u = req == null ? null : userByInfo(req.path("user ID").asText(""));
		if (u == null) {
			r.json(404, error("no such user"));
			return;
		}
		Map<String, Object> out = new LinkedHashMap<>();
		for (String k : PERSONAL_KEYS) {
			out.put(k, u.personal.getOrDefault(k, ""));
		}
		out.put("email", u.personal.getOrDefault("email", u.username.contains("@") ? u.username : ""));
		out.put("class", u.personal.getOrDefault("class", ""));
		out.put("date_year", String.valueOf(Year.now().getValue()));
		r.json(200, out);
	}

	/** The user's and the guest's form (the guest form lacks gender, birth and pwd); saving marks the profile done. */
	private void setUserData(Req r) throws IOException {
		JsonNode req = parseJson(r.param("req"));
		User u = req == null ? null : userByInfo(req.path("user ID").asText(""));
		if (u == null) {
			r.json(404, error("no such user"));
			return;
		}
		for (String k : PERSONAL_KEYS) {
			if (req.has(k)) {
				u.personal.put(k, req.get(k).asText(""));
			}
		}
		if (req.has("class_name")) {
			u.personal.put("class", req.get("class_name").asText(""));
		}
		if (!req.path("fullname").asText("").isEmpty()) {
			u.fullname = req.get("fullname").asText();
		}
		if (!req.path("pwd").asText("").isEmpty()) {
			u.password = req.get("pwd").asText();
		}
		u.profile = "1";
		r.json(200, map("state", "OK"));
	}

	/** Schools whose name starts with req.school; all_school is {"0": name, ...}. */
	private void schools(Req r) throws IOException {
		JsonNode req = parseJson(r.param("req"));
		String prefix = req == null ? "" : req.path("school").asText("");
		Map<String, Object> found = new LinkedHashMap<>();
		for (String s : data.schools) {
			if (s.startsWith(prefix)) {
				found.put(String.valueOf(found.size()), s);
			}
		}
		r.json(200, map("item_count", String.valueOf(found.size()), "all_school", found));
	}

	// ---- helpers ----

	private User userById(String id) {
		return id == null ? null : data.users.stream().filter(u -> id.equals(u.id)).findFirst().orElse(null);
	}

	private User userByName(String name) {
		return data.users.stream().filter(u -> u.username.equalsIgnoreCase(name.trim())).findFirst().orElse(null);
	}

	/** "user ID" is "<username> / <fullname>（role）"; the user is the text before " / ". */
	private User userByInfo(String info) {
		int cut = info.indexOf(" / ");
		return userByName(cut < 0 ? info : info.substring(0, cut));
	}

	private static Map<String, Object> userJson(User u) {
		return map("id", u.id, "username", u.username, "fullname", u.fullname, "role", u.role,
				"permission", u.permission, "profile", u.profile);
	}

	/** A file name in files/ or a path on this server becomes an absolute URL; "" stays "". */
	private String url(String s) {
		if (isEmpty(s)) return "";
		if (s.startsWith("http://") || s.startsWith("https://")) return s;
		return baseUrl + (s.startsWith("/") ? s : "/upload/session/" + s);
	}

	/**
	 * Booleans read by the app's MyBooleanDeserializer go out as 1/0: it takes the number 1 (and
	 * "1"/"true") as true but a JSON true as false; plain Jackson booleans accept 1/0 too.
	 */
	private static int flag(boolean b) {
		return b ? 1 : 0;
	}

	private void bumpId(String id) {
		if (id != null && id.matches("\\d{1,18}")) {
			nextId = Math.max(nextId, Long.parseLong(id) + 1);
		}
	}

	private synchronized String newId() {
		return String.valueOf(nextId++);
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	private static JsonNode parseJson(String s) {
		if (isEmpty(s)) return null;
		try {
			JsonNode n = JSON.readTree(s);
			return n != null && n.isContainerNode() ? n : null;
		} catch (IOException e) {
			return null;
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static Map<String, Object> ok(Object result) {
		return map("state", "OK", "result", result);
	}

	private static Map<String, Object> error(String msg) {
		return map("state", "error", "msg", msg);
	}
}

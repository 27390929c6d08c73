/*
 * Part of the stand-in replacement of the LMS server for this project (not the real server).
 * One HTTP exchange: query, urlencoded or multipart form (with files), raw body, and the reply.
 */
package lmsstub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Req {
	final HttpExchange ex;
	final String method;
	final String path;
	final byte[] body;
	/** Text fields of the query and the form body, in arrival order (a name may repeat). */
	private final Map<String, List<String>> params = new LinkedHashMap<>();
	/** File parts of a multipart body by field name. */
	final Map<String, byte[]> files = new LinkedHashMap<>();
	private final Charset charset;

	Req(HttpExchange ex) throws IOException {
		this.ex = ex;
		this.method = ex.getRequestMethod();
		this.path = ex.getRequestURI().getPath();
		this.body = ex.getRequestBody().readAllBytes();
		String type = header("Content-Type");
		this.charset = charsetOf(type);
		addPairs(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		if (isMultipart()) {
			parseMultipart(attribute(type, "boundary"));
		} else if (body.length > 0) {
			// Raw bodies (publish, answer log) are parsed too; lenient decoding keeps that harmless.
			addPairs(new String(body, charset), charset);
		}
	}

	boolean isPost() {
		return "POST".equalsIgnoreCase(method);
	}

	boolean isMultipart() {
		String type = header("Content-Type");
		return type != null && type.toLowerCase().startsWith("multipart/");
	}

	String header(String name) {
		return ex.getRequestHeaders().getFirst(name);
	}

	String bodyText() {
		return new String(body, charset);
	}

	/** First value of a field (query before body), or null. */
	String param(String name) {
		List<String> v = params.get(name);
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	List<String> values(String name) {
		return params.getOrDefault(name, List.of());
	}

	void send(int status, String contentType, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		}
	}

	void json(int status, Object value) throws IOException {
		send(status, "application/json; charset=utf-8", LmsServer.JSON.writeValueAsBytes(value));
	}

	void text(int status, String text) throws IOException {
		send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static String decode(String s, Charset cs) {
		try {
			return URLDecoder.decode(s, cs);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private void addPairs(String text, Charset cs) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq), cs);
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1), cs);
			params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}
	}

	/**
	 * Splits at "--boundary" and stops at the first closing delimiter, so the app's image upload
	 * (which writes the closing delimiter twice) parses like any other multipart body.
	 */
	private void parseMultipart(String boundary) {
		if (boundary == null) {
			return;
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
				start += 2;
			}
			int end = indexOf(body, next, start);
			if (end < 0) {
				break;
			}
			addPart(start, end);
			pos = end + 2;
		}
	}

	private void addPart(int start, int end) {
		int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
		if (split < 0 || split > end) {
			return;
		}
		String name = null;
		String filename = null;
		Charset cs = StandardCharsets.UTF_8;
		for (String line : new String(body, start, split - start, StandardCharsets.UTF_8).split("\r\n")) {
			String lower = line.toLowerCase();
			if (lower.startsWith("content-disposition:")) {
				name = attribute(line, "name");
				filename = attribute(line, "filename");
			} else if (lower.startsWith("content-type:")) {
				cs = charsetOf(line);
			}
		}
		if (name == null) {
			return;
		}
		byte[] content = java.util.Arrays.copyOfRange(body, split + 4, end);
		if (filename != null) {
			files.put(name, content);
		} else {
			params.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(content, cs));
		}
	}

	/** Value of ` key=value` or ` key="value"` in a header line, or null. */
	private static String attribute(String header, String key) {
		if (header == null) {
			return null;
		}
		for (String piece : header.split(";")) {
			piece = piece.trim();
			if (piece.toLowerCase().startsWith(key + "=")) {
				String v = piece.substring(key.length() + 1).trim();
				return v.length() > 1 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
			}
		}
		return null;
	}

	private static Charset charsetOf(String contentType) {
		String cs = attribute(contentType, "charset");
		try {
			return cs == null ? StandardCharsets.UTF_8 : Charset.forName(cs);
		} catch (IllegalArgumentException e) {
			return StandardCharsets.UTF_8;
		}
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}

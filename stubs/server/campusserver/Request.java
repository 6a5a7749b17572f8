package campusserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One parsed request: its fields (query string, url-encoded form body or multipart text parts, all decoded as UTF-8
 * unless a charset is named) and its uploaded files (multipart parts with a filename, in the order sent).
 */
final class Request {
	private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name\\s*=\\s*\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("(?i)filename\\s*=\\s*\"([^\"]*)\"");
	private static final Pattern CHARSET = Pattern.compile("(?i)charset\\s*=\\s*\"?([^\";\\s]+)");
	private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary\\s*=\\s*(?:\"([^\"]+)\"|([^;\\s]+))");

	final String method;
	final String path;
	final Map<String, String> fields = new LinkedHashMap<>();
	final Map<String, byte[]> files = new LinkedHashMap<>();

	Request(String method, String path) {
		this.method = method;
		this.path = path;
	}

	static Request read(HttpExchange ex) throws IOException {
		String raw = ex.getRequestURI().getRawPath();
		Request r = new Request(ex.getRequestMethod().toUpperCase(Locale.ROOT), decode(raw == null ? "/" : raw, StandardCharsets.UTF_8));
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			r.parseForm(query, StandardCharsets.UTF_8);
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		type = type == null ? "" : type;
		if (type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
			Matcher m = BOUNDARY.matcher(type);
			if (m.find())
				r.parseMultipart(body, m.group(1) != null ? m.group(1) : m.group(2));
		} else if (body.length > 0) {
			r.parseForm(new String(body, StandardCharsets.ISO_8859_1), charset(type));
		}
		return r;
	}

	/** The field's value, "" when absent (a bare "name" without "=" also reads as ""). */
	String get(String name) {
		String v = fields.get(name);
		return v == null ? "" : v;
	}

	/** The first non-empty value among the given field names, else "". */
	String any(String... names) {
		for (String n : names)
			if (!get(n).isEmpty())
				return get(n);
		return "";
	}

	private void parseForm(String text, Charset cs) {
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq), cs);
			fields.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1), cs));
		}
	}

	private static String decode(String s, Charset cs) {
		try {
			// the text is still raw bytes in ISO-8859-1 form; re-encode them so that %XX and raw bytes both decode as cs
			return URLDecoder.decode(new String(s.getBytes(StandardCharsets.ISO_8859_1), cs), cs);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static Charset charset(String contentType) {
		Matcher m = CHARSET.matcher(contentType);
		try {
			return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
		} catch (RuntimeException e) {
			return StandardCharsets.UTF_8;
		}
	}

	/** Splits a multipart/form-data body at its boundary lines. */
	private void parseMultipart(byte[] body, String boundary) {
		byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, first, 0, body.length);
		if (pos < 0)
			return;
		pos += first.length;
		while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			int start = skipLine(body, pos);
			int next = indexOf(body, delim, start, body.length);
			if (next < 0)
				next = body.length;
			part(body, start, next);
			pos = next + delim.length;
		}
	}

	private static int skipLine(byte[] b, int pos) {
		while (pos < b.length && b[pos] != '\n')
			pos++;
		return pos + 1;
	}

	private void part(byte[] b, int start, int end) {
		int sep = indexOf(b, new byte[] {'\r', '\n', '\r', '\n'}, start, end);
		if (sep < 0)
			return;
		String name = null, filename = null;
		Charset cs = StandardCharsets.UTF_8;
		for (String line : new String(b, start, sep - start, StandardCharsets.UTF_8).split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon < 0)
				continue;
			String header = line.substring(0, colon).trim().toLowerCase(Locale.ROOT), value = line.substring(colon + 1);
			if (header.equals("content-disposition")) {
				Matcher m = NAME.matcher(value);
				if (m.find())
					name = m.group(1);
				m = FILENAME.matcher(value);
				if (m.find())
					filename = m.group(1);
			} else if (header.equals("content-type") && CHARSET.matcher(value).find()) {
				cs = charset(value);
			}
		}
		if (name == null)
			return;
		int from = sep + 4;
		if (filename != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(0, end - from));
			out.write(b, from, Math.max(0, end - from));
			if (out.size() > 0)
				files.put(name, out.toByteArray());
		} else {
			fields.put(name, new String(b, from, Math.max(0, end - from), cs));
		}
	}

	private static int indexOf(byte[] b, byte[] pat, int from, int to) {
		outer:
		for (int i = Math.max(0, from); i <= to - pat.length; i++) {
			for (int j = 0; j < pat.length; j++)
				if (b[i + j] != pat[j])
					continue outer;
			return i;
		}
		return -1;
	}
}

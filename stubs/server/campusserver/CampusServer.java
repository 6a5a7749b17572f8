/*
 * Stand-in replacement for the web server of the campus notice board app (com.fenvoza.campus_ads), written from the
 * client's calls in src/main/java (see /work/shared/docs/server-api.md); the real server is not available.
 * POST *.ashx calls (url-encoded forms or multipart) are answered by Board from state kept in memory; GET serves the
 * uploaded images at the server-relative paths handed out and the .aspx pages of the reference data file (data.json).
 */
package campusserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle: {@link #start(int)} (idempotent, binds 127.0.0.1), {@link #reset()} (back to the loaded reference data,
 * no users, topics or uploads), {@link #stop()}; {@link #main(String[])} runs it on port 9999 until killed.
 * The data file is the path given, else -Dcampusserver.data, else classpath campusserver/data.json or data.json,
 * else stubs/server/data.json under the working directory. -Dcampusserver.log=true prints each call.
 */
public final class CampusServer {
	public static final int DEFAULT_PORT = 9999;
	private static final String TEXT = "text/plain; charset=utf-8", JSON = "application/json; charset=utf-8";
	private static final boolean LOG = Boolean.getBoolean("campusserver.log");
	private static CampusServer running;

	private final HttpServer http;
	private final ExecutorService pool;
	private final JSONObject ref;
	private volatile Board board;

	private CampusServer(int port, JSONObject ref) throws IOException, JSONException {
		this.ref = ref;
		board = new Board(ref);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "campusserver");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	public static synchronized CampusServer start(int port) {
		return start(port, null);
	}

	/** Starts the server unless one is running already (then that one is returned, whatever its port). */
	public static synchronized CampusServer start(int port, String dataFile) {
		if (running == null) {
			try {
				running = new CampusServer(port, loadData(dataFile));
			} catch (IOException | JSONException e) {
				throw new IllegalStateException("campus server could not start: " + e, e);
			}
		}
		return running;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.http.stop(0);
			running.pool.shutdownNow();
			running = null;
		}
	}

	/** Drops all users, topics, follows, messages, addresses, check-ins and uploads; keeps the reference data. */
	public static synchronized void reset() {
		if (running != null) {
			try {
				running.board = new Board(running.ref);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static synchronized CampusServer current() {
		return running;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** Bans or un-bans a user from posting and commenting (NewTopic 5001, NewPingLun 5001/7001); false if unknown. */
	public static boolean setLimited(String userId, boolean limited) {
		CampusServer s = current();
		if (s == null)
			return false;
		Board b = s.board;
		synchronized (b) {
			return b.setLimited(userId, limited);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		CampusServer s = start(DEFAULT_PORT, args.length > 0 ? args[0] : null);
		System.out.println("campus server listening on 127.0.0.1:" + s.port());
		new CountDownLatch(1).await();
	}

	static JSONObject loadData(String path) throws IOException, JSONException {
		if (path == null || path.isEmpty())
			path = System.getProperty("campusserver.data", "");
		if (!path.isEmpty())
			return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
		for (String res : new String[] {"/campusserver/data.json", "/data.json"}) {
			try (InputStream in = CampusServer.class.getResourceAsStream(res)) {
				if (in != null) {
					JSONObject o = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
					if (o.has("cities") && o.has("version"))
						return o;
				}
			}
		}
		File f = new File("stubs/server/data.json");
		if (f.isFile())
			return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		throw new FileNotFoundException("data.json (give its path or put it on the classpath)");
	}

	private void handle(HttpExchange ex) {
		try {
			Request req = Request.read(ex);
			String name = req.path.startsWith("/") ? req.path.substring(1) : req.path;
			Board b = board;
			Board.Endpoint endpoint = Board.ROUTES.get(name.toLowerCase(Locale.ROOT));
			if (endpoint != null) {
				Object out;
				synchronized (b) {
					out = endpoint.call(b, req);
				}
				String body = String.valueOf(out);
				if (LOG)
					System.err.println(req.method + " /" + name + " " + req.fields + " -> "
							+ (body.length() > 300 ? body.substring(0, 300) + "…" : body));
				reply(ex, 200, out instanceof String ? TEXT : JSON, body.getBytes(StandardCharsets.UTF_8));
				return;
			}
			byte[] file;
			String page;
			synchronized (b) {
				file = b.files.get(name);
				page = b.htmlPage(name);
			}
			if (LOG)
				System.err.println(req.method + " /" + name + (file != null || page != null ? "" : " -> 404"));
			if (file != null)
				reply(ex, 200, file.length > 1 && file[0] == (byte) 0x89 && file[1] == 'P' ? "image/png" : "image/jpeg", file);
			else if (page != null)
				reply(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
			else
				reply(ex, 404, TEXT, "not found".getBytes(StandardCharsets.UTF_8));
		} catch (Exception | Error e) {
			e.printStackTrace();
			try {
				reply(ex, 500, TEXT, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
				ex.close();
			}
		}
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		ex.close();
	}
}

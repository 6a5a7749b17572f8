/*
 * Stand-in replacement for the web server of the campus notice board app (com.fenvoza.campus_ads), written from the
 * client's calls in src/main/java; the real server is not available.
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
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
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
 * no users, topics or uploads), {@link #stop()}; {@link #main(String[])} runs it on port 9999 until it is stopped.
 * The data file is the path given, else -Dcampusserver.data, else classpath campusserver/data.json or data.json,
 * else stubs/server/data.json under the working directory. -Dcampusserver.log=true prints each call.
 * A port held by another campus server (another class loader, e.g. a Robolectric sandbox, or another process) is
 * taken over: start() asks it to stop through POST /_campusserver/stop, then binds.
 */
public final class CampusServer {
	public static final int DEFAULT_PORT = 9999;
	private static final String TEXT = "text/plain; charset=utf-8", JSON = "application/json; charset=utf-8";
	private static final boolean LOG = Boolean.getBoolean("campusserver.log");
	private static CampusServer running;

	private final HttpServer http;
	private final ExecutorService pool;
	private final JSONObject ref;
	private final CountDownLatch stopped = new CountDownLatch(1);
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
				JSONObject data = loadData(dataFile);
				for (int attempt = 0; running == null; attempt++) {
					try {
						running = new CampusServer(port, data);
					} catch (BindException e) {
						if (attempt >= 40 || (attempt == 0 && !stopOther(port)))
							throw e;
						Thread.sleep(50);
					}
				}
			} catch (IOException | JSONException | InterruptedException e) {
				throw new IllegalStateException("campus server could not start: " + e, e);
			}
		}
		return running;
	}

	public static synchronized void stop() {
		if (running != null)
			running.shutdown();
	}

	private void shutdown() {
		synchronized (CampusServer.class) {
			if (running == this)
				running = null;
		}
		http.stop(0);
		pool.shutdownNow();
		stopped.countDown();
	}

	/** Asks a campus server of another class loader or process that holds the port to stop; true if it agreed. */
	private static boolean stopOther(int port) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/_campusserver/stop").openConnection();
			c.setRequestMethod("POST");
			c.setConnectTimeout(1000);
			c.setReadTimeout(2000);
			try (InputStream in = c.getInputStream()) {
				return c.getResponseCode() == 200 && new String(in.readAllBytes(), StandardCharsets.UTF_8).equals("stopping");
			} finally {
				c.disconnect();
			}
		} catch (IOException e) {
			return false;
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
		s.stopped.await();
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
			if (name.equals("_campusserver/stop") && req.method.equals("POST")) {
				reply(ex, 200, TEXT, "stopping".getBytes(StandardCharsets.UTF_8));
				new Thread(this::shutdown, "campusserver-stop").start();
				return;
			}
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

// Small working replacement of the Toodledo API server for local runs and tests, keeping data in memory; the authorize page is a plain stand-in.
// Serves /3/... on 127.0.0.1: account/authorize (redirects straight back with a code), account/token,
// account/get, folders|contexts|goals|locations/get and get, deleted, add, edit, delete for tasks and
// notes. Parameters come after "?" split by "&" or ";", and as form bodies.
// Run: java -cp CLASSPATH toodledo.server.ToodledoServer PORT [DATA.json]
package toodledo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToodledoServer {
	public static final long ACCESS_TOKEN_LIFE = 2 * 3600 * 1000L;
	public static final long REFRESH_TOKEN_LIFE = 30 * 24 * 3600 * 1000L;
	public static final int ERROR_UNAUTHORIZED = 2;
	public static final int ERROR_TOKEN = 102;
	public static final int ERROR_INVALID_ID = 605;
	public static final int ERROR_NO_TITLE = 601;

	private final HttpServer mServer;
	private final List<ToodledoAccount> mAccounts = new ArrayList<ToodledoAccount>();
	private final Map<String, ToodledoAccount> mCodes = new HashMap<String, ToodledoAccount>();
	private final Map<String, Object[]> mAccessTokens = new HashMap<String, Object[]>();
	private final Map<String, Object[]> mRefreshTokens = new HashMap<String, Object[]>();
	private final List<String> mCalls = new ArrayList<String>();
	private String mFailNext;

	private ToodledoServer(int port, String dataFile) throws IOException {
		try {
			JSONObject data = dataFile == null
					? new JSONObject("{\"accounts\":[{\"email\":\"user@example.com\"}]}")
					: new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
			JSONArray accounts = data.getJSONArray("accounts");
			for (int i = 0; i < accounts.length(); i++) {
				mAccounts.add(new ToodledoAccount(accounts.getJSONObject(i)));
			}
		} catch (JSONException e) {
			throw new IOException("Bad data file " + dataFile + ": " + e.getMessage(), e);
		}
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		mServer.createContext("/", this::handle);
	}

	/** Starts the server; port 0 takes a free port. dataFile may be null for one empty account. */
	public static ToodledoServer start(int port, String dataFile) throws IOException {
		ToodledoServer server = new ToodledoServer(port, dataFile);
		server.mServer.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: ToodledoServer PORT [DATA.json]");
			System.exit(2);
		}
		ToodledoServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
		System.out.println("Toodledo stand-in at " + server.getBaseUrl());
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** http://127.0.0.1:PORT/3/ */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/3/";
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The first account (of the data file, or the default one). */
	public synchronized ToodledoAccount getAccount() {
		return mAccounts.get(0);
	}

	public synchronized ToodledoAccount getAccount(String email) {
		for (ToodledoAccount account : mAccounts) {
			if (account.getEmail().equalsIgnoreCase(email)) {
				return account;
			}
		}
		return null;
	}

	/** Every access token issued so far is refused from now on (the refresh tokens still work). */
	public synchronized void expireAccessTokens() {
		for (Object[] token : mAccessTokens.values()) {
			token[1] = 0L;
		}
	}

	/** Every refresh token issued so far is refused from now on. */
	public synchronized void lapseRefreshTokens() {
		for (Object[] token : mRefreshTokens.values()) {
			token[1] = 0L;
		}
	}

	/** The paths of the requests so far, in order (e.g. "/3/tasks/add.php"). */
	public synchronized List<String> getCalls() {
		return new ArrayList<String>(mCalls);
	}

	/** The next request whose path contains pathPart (e.g. "tasks/add"; null for any) gets HTTP 500. */
	public synchronized void failNextRequest(String pathPart) {
		mFailNext = pathPart == null ? "" : pathPart;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			mCalls.add(path);
			if (mFailNext != null && path.contains(mFailNext)) {
				mFailNext = null;
				send(exchange, 500, "Internal Server Error", "text/plain");
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			parse(exchange.getRequestURI().getRawQuery(), params);
			parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
			if (!path.startsWith("/3/") || !path.endsWith(".php")) {
				send(exchange, 404, error(0, "Unknown API call").toString(), null);
				return;
			}
			String call = path.substring(3, path.length() - 4);
			if (call.equals("account/authorize")) {
				authorize(exchange, params);
				return;
			}
			if (call.equals("account/token")) {
				send(exchange, 200, token(exchange, params).toString(), null);
				return;
			}
			Object[] token = mAccessTokens.get(params.get("access_token"));
			// Expired tokens are refused without being removed, so the two test hooks that set the
			// expiry stamp to 0 reject tokens that were already issued.
			if (token == null || (Long) token[1] < System.currentTimeMillis()) {
				send(exchange, 200, error(ERROR_UNAUTHORIZED, "Unauthorized").toString(), null);
				return;
			}
			Object answer = call((ToodledoAccount) token[0], call, params);
			if (answer == null) {
				send(exchange, 404, error(0, "Unknown API call").toString(), null);
			} else {
				send(exchange, 200, answer.toString(), null);
			}
		} catch (JSONException | RuntimeException e) {
			send(exchange, 200, error(0, "Bad request: " + e).toString(), null);
		}
	}

	/** Stand-in for the sign-in page: hands a code for the account straight back to the app. */
	private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
		ToodledoAccount account = params.containsKey("user") ? getAccount(params.get("user")) : getAccount();
		if (account == null) {
			send(exchange, 404, "No account " + params.get("user"), "text/plain");
			return;
		}
		String code = UUID.randomUUID().toString().replace("-", "");
		mCodes.put(code, account);
		String state = params.containsKey("state") ? params.get("state") : "";
		exchange.getResponseHeaders().set("Location", "todotoday://toodledo.authorize?code=" + code
				+ "&state=" + URLEncoder.encode(state, "UTF-8"));
		send(exchange, 302, "", "text/plain");
	}

	private JSONObject token(HttpExchange exchange, Map<String, String> params) throws JSONException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String client = "";
		if (auth != null && auth.startsWith("Basic ")) {
			client = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		}
		// Client credentials only need a non-empty id before a colon; neither the id nor the
		// secret is checked against a registered client, unlike a real OAuth 2 server.
		if (client.indexOf(':') < 1) {
			return error(ERROR_TOKEN, "Missing client credentials");
		}
		ToodledoAccount account = null;
		if ("authorization_code".equals(params.get("grant_type"))) {
			account = mCodes.remove(params.get("code"));
		} else if ("refresh_token".equals(params.get("grant_type"))) {
			// The refresh token is removed even when it has expired, so it can be used at most
			// once.
			Object[] refresh = mRefreshTokens.remove(params.get("refresh_token"));
			if (refresh != null && (Long) refresh[1] >= System.currentTimeMillis()) {
				account = (ToodledoAccount) refresh[0];
			}
		}
		if (account == null) {
			return error(ERROR_TOKEN, "Invalid grant");
		}
		String access = UUID.randomUUID().toString().replace("-", "");
		String refresh = UUID.randomUUID().toString().replace("-", "");
		long now = System.currentTimeMillis();
		mAccessTokens.put(access, new Object[] {account, now + ACCESS_TOKEN_LIFE});
		mRefreshTokens.put(refresh, new Object[] {account, now + REFRESH_TOKEN_LIFE});
		return new JSONObject().put("access_token", access).put("expires_in", ACCESS_TOKEN_LIFE / 1000)
				.put("token_type", "Bearer").put("scope", "basic tasks notes share write")
				.put("refresh_token", refresh);
	}

	/** Answers one data call, or null for an unknown one. */
	private Object call(ToodledoAccount account, String call, Map<String, String> params) throws JSONException {
		if (call.equals("account/get")) {
			return account.getInfo();
		}
		for (String list : ToodledoAccount.LISTS) {
			if (call.equals(list + "/get")) {
				return account.getList(list);
			}
		}
		String[] parts = call.split("/");
		boolean tasks = parts[0].equals("tasks");
		if (parts.length != 2 || !(tasks || parts[0].equals("notes"))) {
			return null;
		}
		JSONArray answer = new JSONArray();
		switch (parts[1]) {
		case "get":
			return get(account, tasks, params);
		case "deleted": {
			List<JSONObject> deleted = account.deletedAfter(tasks, number(params.get("after"), 0));
			answer.put(new JSONObject().put("num", deleted.size()));
			for (JSONObject record : deleted) {
				answer.put(record);
			}
			return answer;
		}
		case "add":
		case "edit":
		case "delete": {
			JSONArray items = new JSONArray(params.containsKey(parts[0]) ? params.get(parts[0]) : "[]");
			for (int i = 0; i < items.length(); i++) {
				answer.put(change(account, tasks, parts[1], items.get(i)));
			}
			return answer;
		}
		default:
			return null;
		}
	}

	private JSONObject change(ToodledoAccount account, boolean tasks, String change, Object item)
			throws JSONException {
		if (change.equals("delete")) {
			long id = number(String.valueOf(item), -1);
			boolean done = tasks ? account.deleteTask(id) : account.deleteNote(id);
			return done ? new JSONObject().put("id", id)
					: error(ERROR_INVALID_ID, "Invalid ID number").put("ref", item);
		}
		JSONObject fields = (JSONObject) item;
		JSONObject result;
		if (change.equals("add")) {
			if (fields.optString("title").trim().length() == 0) {
				return error(ERROR_NO_TITLE, "Your item must have a title.").put("ref", fields.opt("ref"));
			}
			result = tasks ? account.addTask(fields) : account.addNote(fields);
		} else {
			result = tasks ? account.editTask(fields) : account.editNote(fields);
			if (result == null) {
				return error(ERROR_INVALID_ID, "Invalid ID number").put("ref", fields.opt("id"));
			}
		}
		if (fields.has("ref")) {
			result.put("ref", fields.get("ref"));
		}
		return result;
	}

	/** tasks/get or notes/get: {"num","total"} first, then the items modified after modafter. */
	private JSONArray get(ToodledoAccount account, boolean tasks, Map<String, String> params) throws JSONException {
		long modafter = number(params.get("modafter"), -1);
		List<String> fields = new ArrayList<String>();
		for (String field : (params.containsKey("fields") ? params.get("fields") : "").split(",")) {
			fields.add(field.trim());
		}
		JSONArray answer = new JSONArray();
		JSONObject summary = new JSONObject();
		answer.put(summary);
		for (JSONObject item : tasks ? account.getTasks() : account.getNotes()) {
			if (item.optLong("modified") <= modafter) {
				continue;
			}
			if (tasks) {
				JSONObject task = new JSONObject();
				for (String field : new String[] {"id", "title", "modified", "completed"}) {
					task.put(field, item.get(field));
				}
				for (String field : fields) {
					if (item.has(field)) {
						task.put(field, item.get(field));
					}
				}
				item = task;
			}
			answer.put(item);
		}
		// Paging is not supported: every matching item comes back, so num and total are always
		// equal.
		summary.put("num", answer.length() - 1).put("total", answer.length() - 1);
		return answer;
	}

	/** Adds the "a=1&b=2" or "a=1;b=2" pairs of a query or form body. */
	private static void parse(String text, Map<String, String> params) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("[&;]")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static long number(String text, long fallback) {
		try {
			return text == null ? fallback : Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static JSONObject error(int code, String description) {
		JSONObject error = new JSONObject();
		ToodledoAccount.put(error, "errorCode", code);
		ToodledoAccount.put(error, "errorDesc", description);
		return error;
	}

	private static void send(HttpExchange exchange, int status, String body, String type) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type",
				(type == null ? "application/json" : type) + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

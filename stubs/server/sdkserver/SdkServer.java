/*
 * Stand-in of the SDK's server: the game vendor's account and billing server, which is not
 * rebuilt here. A plain HTTP server on loopback (the JDK's com.sun.net.httpserver) that reads
 * what the SDK sends (gzip of Base64 of the a..j JSON, payinfo's named keys, the empty form
 * posts of qqserver) and answers Base64 of JSON, computed from the request and its in-memory
 * state. No SMS gateway is here: sendmsg prints the code it would text. Nothing is paid here:
 * accounts start with 0 coins, and only a test's own call (credit) adds some.
 * Used by the tests and the example; start() points the SDK at it through -Dsdk.http.
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkServer {
	/** the game's newest version: version answers an update only to older callers */
	public static final String VERSION = "1.0";
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private static SdkServer running;

	/** settings of the game on this server */
	public static String payType = "0";
	public static String noticeUrl;
	public static String noticeRate = "1";
	public static final List<JSONObject> messages = new ArrayList<>();
	/** a test's own switch: while set, the server drops every request unanswered */
	public static volatile boolean down;
	/** a test's own list of channel accounts that channel/login answers as closed */
	public static final Set<String> closed = new HashSet<>();

	public final String url;
	private final Random random = new Random();
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, String> renamed = new HashMap<>();
	private final Map<String, String[]> sms = new HashMap<>();
	private final Map<String, String> devices = new HashMap<>();
	private final List<Order> orders = new ArrayList<>();
	private final List<Gift> gifts = new ArrayList<>();
	private final Set<String> realNamed = new HashSet<>();
	private final Map<String, JSONObject> roles = new HashMap<>();
	private int nextId = 10001;

	static class Account {
		String memberid, username, pwd, phone = "", mobileregister = "0";
		int coins;
	}

	static class Order {
		String memberid, type, name;
		int fen;
		long time;
	}

	static class Gift {
		String id, name;
		int remain;
		Map<String, String> codes = new HashMap<>();
	}

	/** starts the stand-in once per JVM on a free loopback port and points the SDK at it */
	public static synchronized SdkServer start() throws Exception {
		if (running == null) {
			running = new SdkServer();
			System.setProperty("sdk.http", running.url);
		}
		return running;
	}

	private SdkServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		noticeUrl = url + "notice";
		messages.add(new JSONObject().put("id", "1").put("title", "欢迎来到游戏").put("url", url + "notice"));
		addGift("1", "新手礼包", 100);
		addGift("2", "至尊礼包", 1);
		addGift("3", "限量礼包", 0);
		server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
	}

	private void addGift(String id, String name, int remain) {
		Gift gift = new Gift();
		gift.id = id;
		gift.name = name;
		gift.remain = remain;
		gifts.add(gift);
	}

	// ---- a test's own calls ----

	public synchronized void credit(String username, int coins) {
		accounts.get(username).coins += coins;
	}

	public synchronized String codeFor(String phone) {
		for (String[] sent : sms.values()) {
			if (sent[0].equals(phone)) {
				return sent[1];
			}
		}
		return null;
	}

	public synchronized JSONObject role(String playerid) {
		return roles.get(playerid);
	}

	// ---- the protocol ----

	private synchronized void serve(HttpExchange exchange) throws IOException {
		if (down) {
			exchange.close();
			return;
		}
		String path = exchange.getRequestURI().getPath().substring(1);
		byte[] body;
		int status = 200;
		try {
			if (path.equals("icon.png")) {
				body = icon();
				exchange.getResponseHeaders().set("Content-Type", "image/png");
			} else if (exchange.getRequestMethod().equals("GET")) {
				body = page(path, exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			} else {
				JSONObject answer = answer(path, read(exchange.getRequestBody()));
				body = Base64.getEncoder().encode(answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = new byte[0];
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** a..j or named keys: gzip of Base64 of JSON; an empty body (qqserver's form post) is {} */
	private static JSONObject read(InputStream in) throws Exception {
		byte[] raw = in.readAllBytes();
		if (raw.length == 0) {
			return new JSONObject();
		}
		byte[] text = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
		return new JSONObject(new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8));
	}

	private static JSONObject ok(Object data) throws Exception {
		return new JSONObject().put("error", "0").put("msg", "").put("data", data);
	}

	private static JSONObject refuse(String code) throws Exception {
		return new JSONObject().put("error", "1").put("msg", code);
	}

	JSONObject answer(String path, JSONObject p) throws Exception {
		String a = p.optString("a"), b = p.optString("b"), c = p.optString("c"), d = p.optString("d"), e = p.optString("e");
		Account acc = byMember(a);
		switch (path) {
		case "checkdevice": {
			Account last = accounts.get(devices.get(a));
			return last == null ? refuse("710233") : ok(new JSONObject().put("account", last.username).put("pwd", last.pwd));
		}
		case "login": {
			if (renamed.containsKey(b)) {
				return new JSONObject().put("error", "2").put("msg", "").put("data", new JSONObject().put("account", renamed.get(b)));
			}
			Account user = accounts.get(b);
			if (user == null || !user.pwd.equals(c)) {
				return refuse("710219");
			}
			devices.put(e, user.username);
			String logintime = String.valueOf(System.currentTimeMillis() / 1000);
			return ok(new JSONObject().put("memberid", user.memberid).put("playerid", "p" + user.memberid)
					.put("isbinding", user.phone.isEmpty() ? "0" : "1").put("username", user.username)
					.put("mobileregister", user.mobileregister).put("sign", md5(user.memberid + logintime))
					.put("logintime", logintime).put("phonenumber", user.phone).put("usercoin", String.valueOf(user.coins))
					.put("pay_type", payType).put("gamenotice", new JSONObject().put("url", noticeUrl).put("rate", noticeRate)));
		}
		case "sendmsg": {
			if (!a.matches("1\\d{10}")) {
				return refuse("710207");
			}
			Account owner = byPhone(a);
			if (b.equals("0") ? owner == null : owner != null || accounts.containsKey(a)) {
				return refuse(b.equals("0") ? "710226" : "710223");
			}
			String msgid = "m" + (nextId++), code = String.valueOf(100000 + random.nextInt(900000));
			sms.put(msgid, new String[] { a, code });
			System.out.println("[sdk server stand-in] SMS to " + a + ": code " + code);
			return ok(new JSONObject().put("msgid", msgid));
		}
		case "register":
			if (!codeOk(e, b, c)) {
				return refuse("710211");
			}
			if (taken(b) || byPhone(b) != null) {
				return refuse("710221");
			}
			create(b, d).phone = b;
			accounts.get(b).mobileregister = "1";
			return ok(new JSONObject());
		case "registernts":
			if (!b.matches("\\w{4,16}")) {
				return refuse("710281");
			}
			if (taken(b)) {
				return refuse("710221");
			}
			create(b, c);
			return ok(new JSONObject());
		case "bindingmobile": {
			String newName = p.optString("h");
			if (acc == null) {
				return refuse("710222");
			}
			if (!codeOk(e, b, c)) {
				return refuse("710211");
			}
			if (!acc.phone.isEmpty()) {
				return refuse("710224");
			}
			if (byPhone(b) != null) {
				return refuse("710223");
			}
			if (!acc.pwd.equals(d)) {
				return refuse("710219");
			}
			if (!newName.isEmpty()) {
				if (taken(newName)) {
					return refuse("710221");
				}
				rename(acc, newName);
			}
			acc.phone = b;
			acc.pwd = p.optString("f");
			return ok(new JSONObject());
		}
		case "unbindingmobile":
		case "unbindingmobilebyaccount": {
			if (acc == null) {
				return refuse("710222");
			}
			if (!codeOk(d, b, c)) {
				return refuse("710211");
			}
			if (!acc.phone.equals(b)) {
				return refuse("710225");
			}
			if (path.equals("unbindingmobilebyaccount")) {
				if (taken(e)) {
					return refuse("710221");
				}
				rename(acc, e);
				acc.mobileregister = "0";
			}
			acc.phone = "";
			return ok(new JSONObject());
		}
		case "changepwd":
			if (acc == null) {
				return refuse("710222");
			}
			if (!acc.pwd.equals(b)) {
				return refuse("710237");
			}
			acc.pwd = c;
			return ok(new JSONObject());
		case "forgetpwd": {
			if (!codeOk(c, a, b)) {
				return refuse("710211");
			}
			Account owner = byPhone(a);
			if (owner == null) {
				return refuse("710226");
			}
			owner.pwd = d;
			return ok(new JSONObject().put("account", owner.username));
		}
		case "usercoin":
			return acc == null ? refuse("710222") : ok(new JSONObject().put("usercoin", String.valueOf(acc.coins)));
		case "payinfo":
			return pay(p);
		case "mypay": {
			if (acc == null) {
				return refuse("710222");
			}
			long since = System.currentTimeMillis() - (c.equals("1") ? 7 : c.equals("2") ? 30 : 90) * DAY;
			JSONArray list = new JSONArray();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			for (Order order : orders) {
				if (order.memberid.equals(a) && (b.equals("0") || order.type.equals(b)) && order.time >= since) {
					list.put(new JSONObject().put("gamename", order.name).put("pay_money", String.valueOf(order.fen / 100.0))
							.put("paytime", format.format(new Date(order.time))));
				}
			}
			return ok(list);
		}
		case "qqserver":
			return ok(new JSONObject().put("qq", new JSONArray().put(new JSONObject().put("qq", "800001"))
					.put(new JSONObject().put("qq", "800002"))).put("hotline", "4000000000"));
		case "gift": {
			JSONArray list = new JSONArray();
			for (Gift gift : gifts) {
				String code = gift.codes.get(a);
				list.put(new JSONObject().put("gift_id", gift.id).put("gift_name", gift.name)
						.put("gift_content", gift.name + ": 金币x100").put("end_time", "2099-12-31")
						.put("remain", String.valueOf(gift.remain)).put("isreceive", code == null ? "0" : "1")
						.put("giftcode", code == null ? "" : code));
			}
			return ok(new JSONObject().put("gameinfo", new JSONObject().put("gameicon", url + "icon.png")).put("gift", list));
		}
		case "getgift":
			for (Gift gift : gifts) {
				if (gift.id.equals(b)) {
					if (!gift.codes.containsKey(a)) {
						if (gift.remain == 0) {
							return refuse("710230");
						}
						gift.remain--;
						gift.codes.put(a, "G" + gift.id + "-" + Integer.toHexString(random.nextInt()).toUpperCase());
					}
					return ok(new JSONObject().put("giftcode", gift.codes.get(a)));
				}
			}
			return refuse("710229");
		case "openlist": {
			String day = new SimpleDateFormat("MM-dd").format(new Date(System.currentTimeMillis() + (b.equals("1") ? 0 : DAY)));
			JSONArray open = new JSONArray();
			for (int i = 1; i <= (b.equals("1") ? 2 : 1); i++) {
				int server = b.equals("1") ? i : 2 + i;
				open.put(new JSONObject().put("open_time", day + " " + (8 + 2 * server) + ":00")
						.put("server_name", "双线" + server + "服").put("qufu", "S" + server));
			}
			return ok(new JSONObject().put("gameinfo", new JSONObject().put("gamename", "Demo游戏").put("gameicon", url + "icon.png"))
					.put("openinfo", open));
		}
		case "message":
			return ok(new JSONArray(messages));
		case "version":
			if (compare(c, VERSION) < 0) {
				return ok(new JSONObject().put("version", VERSION).put("title", "发现新版本").put("url", url + "download"));
			}
			return refuse("10028");
		case "game_gather":
			roles.put(a, p);
			return ok(new JSONObject());
		case "checkreal":
			return acc == null ? refuse("710222") : ok(new JSONObject().put("is_real", realNamed.contains(a) ? "1" : "0"));
		case "api/Account/check_account":
			return taken(a) ? refuse("710221") : ok(new JSONObject());
		case "channel/login": {
			if (a.isEmpty() || b.isEmpty() || c.isEmpty()) {
				return refuse(a.isEmpty() ? "10000" : b.isEmpty() ? "10001" : "10002");
			}
			String logintime = String.valueOf(System.currentTimeMillis() / 1000);
			String userid = c + "_" + a;
			return ok(new JSONObject().put("closed", closed.contains(userid) ? "1" : "0").put("userid", userid).put("username", userid)
					.put("logintime", logintime).put("sign", md5(userid + logintime)));
		}
		case "channel/pay": {
			String missing = b.isEmpty() ? "10011" : c.isEmpty() ? "10012" : d.isEmpty() ? "10013" : e.isEmpty() ? "10014" : null;
			if (missing != null) {
				return refuse(missing);
			}
			return ok(new JSONObject().put("userid", b).put("payorer", "V" + (nextId++)));
		}
		default:
			return refuse("999999");
		}
	}

	private JSONObject pay(JSONObject p) throws Exception {
		Account acc = byMember(p.optString("member_id"));
		if (acc == null) {
			return refuse("710222");
		}
		int fen;
		try {
			fen = Integer.parseInt(p.optString("mhtOrderAmt"));
		} catch (NumberFormatException e) {
			return refuse("710252");
		}
		if (fen <= 0) {
			return refuse("710252");
		}
		Order order = new Order();
		order.memberid = acc.memberid;
		order.name = p.optString("mhtOrderName");
		order.fen = fen;
		order.time = System.currentTimeMillis();
		// a top-up (pay_style 2) is a 充值 record (1), the rest are 消费 records (2)
		order.type = p.optString("pay_style").equals("2") ? "1" : "2";
		String platform = p.optString("pay_platform");
		if (p.optString("payChannelType").equals("666")) {
			if (acc.coins < fen) {
				return refuse("710261");
			}
			acc.coins -= fen;
			orders.add(order);
			return ok(new JSONObject().put("pay_style", "2"));
		}
		orders.add(order);
		String orderNo = "O" + (nextId++);
		String data = platform.equals("12") || platform.equals("22") ? url + "webpay?order=" + orderNo
				: "mhtOrderNo=" + orderNo + "&mhtOrderAmt=" + fen + "&payChannelType=" + p.optString("payChannelType");
		return ok(new JSONObject().put("pay_style", "1").put("data", data));
	}

	/** the pages the SDK opens in a browser or WebView */
	private String page(String path, String query) throws Exception {
		if (path.equals("api/Account/member_auth") && query != null) {
			Map<String, String> q = new HashMap<>();
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			String m = q.get("m");
			if (m != null && md5(m + "456").equals(q.get("t")) && byMember(m) != null) {
				realNamed.add(m);
				return "<html><body><h1>实名认证已完成</h1></body></html>";
			}
			return "<html><body><h1>链接无效</h1></body></html>";
		}
		return "<html><body><h1>" + path + "</h1></body></html>";
	}

	/** the game's icon: a plain orange square */
	private static byte[] icon() throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xFB8C00));
		g.fillRect(0, 0, 48, 48);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private Account create(String username, String pwd) {
		Account acc = new Account();
		acc.memberid = String.valueOf(nextId++);
		acc.username = username;
		acc.pwd = pwd;
		accounts.put(username, acc);
		return acc;
	}

	private void rename(Account acc, String username) {
		accounts.remove(acc.username);
		renamed.put(acc.username, username);
		acc.username = username;
		accounts.put(username, acc);
	}

	private boolean taken(String username) {
		return accounts.containsKey(username) || renamed.containsKey(username);
	}

	private boolean codeOk(String msgid, String phone, String code) {
		String[] sent = sms.get(msgid);
		if (sent == null || !sent[0].equals(phone) || !sent[1].equals(code)) {
			return false;
		}
		sms.remove(msgid);
		return true;
	}

	private Account byMember(String memberid) {
		for (Account acc : accounts.values()) {
			if (acc.memberid.equals(memberid)) {
				return acc;
			}
		}
		return null;
	}

	private Account byPhone(String phone) {
		for (Account acc : accounts.values()) {
			if (acc.phone.equals(phone)) {
				return acc;
			}
		}
		return null;
	}

	private static int compare(String v1, String v2) {
		String[] x = v1.split("\\."), y = v2.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int diff = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", x & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

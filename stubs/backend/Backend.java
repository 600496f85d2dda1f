// Stand-in for the app's backend API (Services.MyMotoboyUrlBase ".../api/motoboy/" and the banner at
// ".../api/banner") and for the maps directions service: an HTTP server on a loopback port that
// keeps its state in memory, seeded from stubs/backend/seed.json on each start.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings("unchecked")
public class Backend implements HttpHandler {
	public static final String SEED = "stubs/backend/seed.json";
	public static final int OK = 42, ERROR = 1;
	static final String SESSION = "Sessão inválida. Faça o login novamente.", NOT_FOUND = "Pedido não encontrado.",
			NOT_ALLOWED = "Operação não permitida para este pedido.";

	public final Map<Integer, Motoboy> motoboys = new LinkedHashMap<>();
	public final Map<String, Request> requests = new LinkedHashMap<>();
	/** Pictures served under img/ by name (uploaded profile pictures); other names get a drawn PNG. */
	public final Map<String, byte[]> images = new HashMap<>();
	public JSONArray reasons;
	public JSONObject banner;
	/** Seconds the motoboy has to acknowledge a delivery given to him. */
	public long confirmWindow;
	String terms;
	int seq = 1000;
	final Random random = new Random();
	HttpServer server;

	/** Starts on 127.0.0.1:port (0 = a free port) with a fresh seed. */
	public static Backend start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		Backend b = new Backend();
		b.load();
		b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		b.server.createContext("/", b);
		b.server.start();
		return b;
	}

	public void stop() {
		server.stop(0);
	}

	String host() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** "http://127.0.0.1:PORT/api/": the app's base is base() + "motoboy/". */
	public String base() {
		return host() + "/api/";
	}

	/** For Services.MapsDirectionsUrl. */
	public String directionsUrl() {
		return host() + "/maps/api/directions/json?";
	}

	String img() {
		return base() + "motoboy/img/";
	}

	public synchronized Motoboy motoboy(int id) {
		return motoboys.get(id);
	}

	public synchronized Motoboy motoboy(String email) {
		for (Motoboy m : motoboys.values())
			if (m.email != null && m.email.equalsIgnoreCase(email))
				return m;
		return null;
	}

	public synchronized Request request(String id) {
		return requests.get(id);
	}

	public static void main(String[] a) throws IOException {
		System.out.println(start(a.length > 0 ? Integer.parseInt(a[0]) : 8085).base());
	}

	// seed ***

	void load() throws IOException {
		JSONObject s;
		try (Reader in = new InputStreamReader(new FileInputStream(SEED), UTF_8)) {
			s = (JSONObject) JSONValue.parse(in);
		}
		long start = now();
		confirmWindow = (Long) s.get("confirm_window");
		reasons = (JSONArray) s.get("reasons");
		banner = (JSONObject) s.get("banner");
		terms = (String) s.get("terms");
		for (Object o : (JSONArray) s.get("motoboys")) {
			JSONObject j = (JSONObject) o;
			Motoboy m = new Motoboy(num(j.get("id")));
			m.email = (String) j.get("email");
			m.password = (String) j.get("password");
			m.superUser = Boolean.TRUE.equals(j.get("super"));
			m.confirmed = Boolean.TRUE.equals(j.get("confirmed"));
			m.active = Boolean.TRUE.equals(j.get("active"));
			m.available = Boolean.TRUE.equals(j.get("available"));
			m.canChangeValue = Boolean.TRUE.equals(j.get("canchangevalue"));
			m.quality = (String) j.get("quality");
			m.rating = num(j.get("rating"));
			m.profile = (JSONObject) j.get("profile");
			m.status = m.superUser ? 1000 : 0;
			motoboys.put(m.id, m);
		}
		for (Object o : (JSONArray) s.get("requests")) {
			JSONObject j = (JSONObject) o;
			Request r = new Request();
			r.id = (String) j.remove("id");
			if (j.containsKey("status"))
				r.status = num(j.remove("status"));
			if (j.containsKey("motoboy"))
				r.motoboy = num(j.remove("motoboy"));
			// times are seconds from the server's start
			r.createdAt = start + (Long) j.remove("created_at");
			r.startedAt = j.containsKey("started_at") ? start + (Long) j.remove("started_at") : r.createdAt;
			r.expiredAt = start + (Long) j.remove("expired_at");
			r.pickupTime = start + (Long) j.remove("pickup_time");
			JSONArray offers = (JSONArray) j.remove("offers");
			if (offers != null)
				for (Object f : offers)
					r.offers.add(new Request.Offer(++seq, num(((JSONObject) f).get("motoboy")), (String) ((JSONObject) f).get("value")));
			r.data = j;
			requests.put(r.id, r);
			if (r.status >= Request.ACCEPTED && r.status <= Request.COLLECTED) {
				motoboys.get(r.motoboy).status = r.status;
				motoboys.get(r.motoboy).deliveryId = r.id;
			}
		}
		refresh();
	}

	/** A motoboy not in a delivery is waiting the client (4) while an offer of his is open, else idle. */
	void refresh() {
		long now = now();
		for (Motoboy m : motoboys.values()) {
			if (m.superUser || m.status >= Request.ACCEPTED && m.status <= Request.COLLECTED)
				continue;
			m.status = 0;
			m.deliveryId = "";
			for (Request r : requests.values())
				if (r.open(now) && r.offer(m.id) != null) {
					m.status = 4;
					m.deliveryId = r.id;
				}
		}
	}

	// http ***

	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.equals("/maps/api/directions/json")) {
				reply(ex, 200, "application/json", directions(p).toJSONString().getBytes(UTF_8));
			} else if (path.startsWith("/api/motoboy/img/")) {
				String name = path.substring(17);
				reply(ex, 200, "image/png", images.containsKey(name) ? images.get(name) : png(name));
			} else if (path.equals("/api/motoboy/terms")) {
				reply(ex, 200, "text/html; charset=utf-8", terms.getBytes(UTF_8));
			} else {
				Map<String, byte[]> files = new HashMap<>();
				String ct = ex.getRequestHeaders().getFirst("Content-Type");
				if (ct != null && ct.startsWith("multipart/form-data"))
					multipart(body, ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), p, files);
				else
					p.putAll(form(new String(body, UTF_8)));
				refresh();
				JSONObject jo = path.startsWith("/api/") ? api(path.substring(5), p, files) : null;
				refresh();
				if (jo == null)
					reply(ex, 404, "text/plain", "not found".getBytes(UTF_8));
				else
					reply(ex, 200, "application/json; charset=utf-8", jo.toJSONString().getBytes(UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
	}

	static void reply(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	static Map<String, String> form(String s) {
		Map<String, String> p = new HashMap<>();
		if (s != null)
			for (String kv : s.split("&"))
				if (!kv.isEmpty()) {
					int i = kv.indexOf('=');
					p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
				}
		return p;
	}

	/** Text parts go to p, parts with a file name to files. */
	static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
		Pattern name = Pattern.compile("; ?name=\"([^\"]*)\"");
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher m = name.matcher(h < 0 ? "" : part.substring(0, h));
			if (!m.find())
				continue;
			byte[] v = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()).getBytes(ISO_8859_1);
			if (part.substring(0, h).contains("filename="))
				files.put(m.group(1), v);
			else
				p.put(m.group(1), new String(v, UTF_8));
		}
	}

	/** A drawn picture: a banner strip for "banner*", else a square avatar. */
	static byte[] png(String name) throws IOException {
		int w = name.startsWith("banner") ? 480 : 96, h = name.startsWith("banner") ? 80 : 96;
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(name.hashCode() & 0xffffff));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.fillOval(w / 2 - h / 4, h / 4, h / 2, h / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "png", out);
		return out.toByteArray();
	}

	// json ***

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static int num(Object o) {
		return Integer.parseInt(o.toString());
	}

	static JSONObject o(Object... kv) {
		JSONObject j = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			j.put(kv[i], kv[i + 1]);
		return j;
	}

	static JSONObject ok(Object... kv) {
		JSONObject j = o(kv);
		j.put("status", OK);
		return j;
	}

	static JSONObject err(String msg) {
		JSONArray a = new JSONArray();
		a.add(msg);
		return o("status", ERROR, "error", o("errmsg", a), "msg", msg);
	}

	/** Error with a single text, as login/sendsms and login/sms are read. */
	static JSONObject err1(String msg) {
		return o("status", ERROR, "error", o("errmsg", msg), "msg", msg);
	}

	/** A value as "12.50", null if it is no positive number. */
	static String value(Object s) {
		try {
			double d = Double.parseDouble(s.toString().replace(',', '.'));
			return d > 0 ? String.format(Locale.US, "%.2f", d) : null;
		} catch (Exception e) {
			return null;
		}
	}

	// api ***

	JSONObject api(String ep, Map<String, String> p, Map<String, byte[]> files) {
		// Http sends a missing session as an empty sid
		String sid = p.get("sid");
		Motoboy m = null;
		if (sid != null && !sid.isEmpty()) {
			for (Motoboy x : motoboys.values())
				if (sid.equals(x.sid))
					m = x;
			if (m == null)
				return err(SESSION);
		}
		switch (ep) {
			case "motoboy/login":
				return login(p);
			case "motoboy/forgot":
				Motoboy f = motoboy(p.get("u"));
				return f == null ? err("E-mail não cadastrado.") : ok("msg", "Enviamos para " + f.email + " as instruções para criar uma nova senha.");
			case "motoboy/register":
				return register(m, p, files);
			case "motoboy/log":
				if (m == null && p.get("token") != null)
					for (Motoboy x : motoboys.values())
						if (p.get("token").equals(x.token))
							m = x;
				if (m == null)
					return err(SESSION);
				m.lat = Double.valueOf(p.get("lat"));
				m.lng = Double.valueOf(p.get("lng"));
				m.fromScreen = "true".equals(p.get("fromScreen"));
				return ok();
		}
		if (m == null)
			return err(SESSION);
		long now = now();
		Request r = requests.get(p.get("id"));
		switch (ep) {
			case "banner":
				return ok("sid", m.sid, "banner", o("img", img() + banner.get("img"), "link", banner.get("link")));
			case "motoboy/logout":
				m.sid = null;
				return ok();
			case "motoboy/status":
				m.available = "1".equals(p.get("active"));
				return ok();
			case "motoboy/token/register":
				m.uuid = p.get("uuid");
				m.token = p.get("token");
				return ok();
			case "motoboy/profile":
				return profile(m, p, files);
			case "motoboy/login/sendsms":
				if (p.getOrDefault("phonecel", "").replaceAll("\\D", "").length() < 10)
					return err1("Telefone inválido. Informe o DDD e o número.");
				m.profile.put("phonecel", p.get("phonecel"));
				m.smsCode = String.format("%04d", random.nextInt(10000));
				return ok();
			case "motoboy/login/sms":
				if (m.smsCode == null || !m.smsCode.equals(p.get("smscode")))
					return err1("Código inválido.");
				m.confirmed = true;
				return ok();
			case "motoboy/history":
				JSONArray lost = new JSONArray(), accepted = new JSONArray();
				for (Request x : requests.values())
					if (x.motoboy == m.id)
						accepted.add(x.json(this, m, now));
					else if (x.lostBy(m.id, now))
						lost.add(x.json(this, m, now));
				return ok("lost", lost, "accepted", accepted);
			case "motoboy/request/list":
				JSONArray list = new JSONArray();
				for (Request x : requests.values())
					if (x.open(now) && (m.superUser || !x.rejected.contains(m.id) && x.offer(m.id) == null))
						list.add(x.json(this, m, now));
				return ok("requests", list);
			case "motoboy/request/get":
				return r == null ? err(NOT_FOUND) : ok("delivery", r.json(this, m, now), "current_status", m.status);
			case "motoboy/request/accept":
				return m.superUser ? give(p) : offer(m, r, p.get("value"), now);
			case "motoboy/request/reject":
				return reject(m, r, p, now);
			case "motoboy/request/acknowledge":
				if (r != null && r.motoboy == m.id && r.status == Request.ACCEPTED && now >= r.expiredAt)
					return err("Pedido expirado.");
				return step(m, r, Request.ACCEPTED, Request.ACKNOWLEDGED);
			case "motoboy/request/collected":
				return step(m, r, Request.ACKNOWLEDGED, Request.COLLECTED);
			case "motoboy/request/delivered":
				return step(m, r, Request.COLLECTED, Request.DELIVERED);
			case "motoboy/request/canceled":
				JSONObject reason = null;
				for (Object x : reasons)
					if (String.valueOf(((JSONObject) x).get("id")).equals(p.get("reasonID")))
						reason = (JSONObject) x;
				if (reason == null)
					return err("Escolha um motivo.");
				if (r == null || r.motoboy != m.id || r.status < Request.ACCEPTED || r.status > Request.COLLECTED)
					return err(NOT_ALLOWED);
				r.status = Request.CANCELLED;
				r.reasonId = p.get("reasonID");
				m.status = 0;
				m.deliveryId = "";
				return ok("msg", "Entrega cancelada: " + reason.get("name") + ".");
			case "motoboy/request/reasonlist":
				return ok("reasons", reasons);
			case "motoboy/request/rating":
				if (r == null || r.motoboy != m.id || r.status != Request.DELIVERED)
					return err(NOT_ALLOWED);
				r.rating = num(p.get("rating"));
				return ok("msg", "Avaliação enviada.");
		}
		return null;
	}

	JSONObject login(Map<String, String> p) {
		Motoboy m = motoboy(p.get("u"));
		if (m == null || !m.password.equals(p.get("p")))
			return err("E-mail ou senha inválidos.");
		m.sid = UUID.randomUUID().toString();
		m.uuid = p.get("uuid");
		if (p.get("token") != null)
			m.token = p.get("token");
		m.version = p.get("version");
		return ok("sid", m.sid, "u", m.id, "current_status", o("status", m.status, "delivery_id", m.deliveryId), "details", m.details(img()));
	}

	Motoboy create() {
		int id = 1;
		for (int k : motoboys.keySet())
			id = Math.max(id, k + 1);
		Motoboy m = new Motoboy(id);
		m.sid = UUID.randomUUID().toString();
		motoboys.put(id, m);
		return m;
	}

	/** Keeps the uploaded files; a profile picture gets a new name, so the app's cache takes it. */
	void store(Motoboy m, Map<String, byte[]> files) {
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			m.uploads.put(e.getKey(), e.getValue());
			if (e.getKey().equals("image")) {
				m.photo = "u" + m.id + "v" + (++seq) + ".png";
				images.put(m.photo, e.getValue());
			}
		}
	}

	/** Pre-registration: files (before or after the form) and the form, on one session. */
	JSONObject register(Motoboy m, Map<String, String> p, Map<String, byte[]> files) {
		if (!files.isEmpty()) {
			if (m == null)
				m = create();
			store(m, files);
			return ok("sid", m.sid);
		}
		String email = p.get("email"), pw = p.get("newpassword");
		if (email == null || !email.contains("@"))
			return err("E-mail inválido.");
		Motoboy other = motoboy(email);
		if (other != null && other != m)
			return err("E-mail já cadastrado.");
		if (pw == null || pw.length() < 3)
			return err("A senha deve ter ao menos 3 caracteres.");
		if (m == null)
			m = create();
		m.email = email;
		m.password = pw;
		m.set(p);
		return ok("sid", m.sid);
	}

	JSONObject profile(Motoboy m, Map<String, String> p, Map<String, byte[]> files) {
		if (!files.isEmpty()) {
			store(m, files);
		} else if ("true".equals(p.get("update"))) {
			String email = p.get("email");
			if (email != null) {
				Motoboy other = motoboy(email);
				if (!email.contains("@") || other != null && other != m)
					return err(other != null ? "E-mail já cadastrado." : "E-mail inválido.");
				m.email = email;
			}
			if (p.get("newpassword") != null && !p.get("newpassword").isEmpty())
				m.password = p.get("newpassword");
			m.set(p);
		}
		return ok("u", m.profile(img()));
	}

	/** A motoboy's accept: an offer with his value, listing him among the eligibles. */
	JSONObject offer(Motoboy m, Request r, String v, long now) {
		if (r == null)
			return err(NOT_FOUND);
		if (!r.open(now) || r.rejected.contains(m.id))
			return err("Este pedido não está mais disponível.");
		if (!m.available)
			return err("Você precisa estar ativo para aceitar pedidos.");
		if (m.status >= Request.ACCEPTED)
			return err("Você já tem uma entrega em andamento.");
		String value = value(v);
		if (value == null)
			return err("Valor inválido.");
		if (!m.canChangeValue && !value.equals(value(r.data.get("value"))))
			return err("Você não pode alterar o valor deste pedido.");
		Request.Offer o = r.offer(m.id);
		if (o == null)
			r.offers.add(o = new Request.Offer(++seq, m.id, value));
		o.value = value;
		return ok();
	}

	Request.Offer eligible(String id, Request[] in) {
		for (Request r : requests.values())
			for (Request.Offer o : r.offers)
				if (String.valueOf(o.id).equals(id)) {
					in[0] = r;
					return o;
				}
		return null;
	}

	/** A super user's accept: the eligible's motoboy gets the delivery, at the value sent. */
	JSONObject give(Map<String, String> p) {
		Request[] in = new Request[1];
		Request.Offer o = eligible(p.get("eligible_id"), in);
		Request r = in[0];
		long now = now();
		if (o == null)
			return err("Motoboy não encontrado neste pedido.");
		if (!r.open(now))
			return err("Este pedido não está mais disponível.");
		Motoboy w = motoboys.get(o.motoboy);
		if (w.status >= Request.ACCEPTED)
			return err("Este motoboy já está em outra entrega.");
		String value = p.get("value") == null ? o.value : value(p.get("value"));
		if (value == null)
			return err("Valor inválido.");
		o.value = value;
		r.data.put("value", value);
		r.motoboy = w.id;
		r.status = Request.ACCEPTED;
		r.startedAt = now;
		r.expiredAt = now + confirmWindow;
		w.status = Request.ACCEPTED;
		w.deliveryId = r.id;
		return ok();
	}

	JSONObject reject(Motoboy m, Request r, Map<String, String> p, long now) {
		int who = m.id;
		if (m.superUser) {
			Request[] in = new Request[1];
			Request.Offer o = eligible(p.get("eligible_id"), in);
			if (o == null)
				return err("Motoboy não encontrado neste pedido.");
			r = in[0];
			who = o.motoboy;
		}
		if (r == null)
			return err(NOT_FOUND);
		if (r.motoboy != 0)
			return err(NOT_ALLOWED);
		r.offers.remove(r.offer(who));
		r.rejected.add(who);
		return ok();
	}

	/** acknowledge 5→6, collected 6→7, delivered 7→8 (the motoboy is free again). */
	JSONObject step(Motoboy m, Request r, int from, int to) {
		if (r == null || r.motoboy != m.id || r.status != from)
			return err(NOT_ALLOWED);
		r.status = to;
		m.status = to == Request.DELIVERED ? 0 : to;
		if (to == Request.DELIVERED)
			m.deliveryId = "";
		return ok();
	}

	// directions ***

	/** A route of two straight steps: along the latitude, then along the longitude. */
	static JSONObject directions(Map<String, String> q) {
		// Unlike the real Directions service, which also takes addresses and place names, origin
		// and destination must be "lat,lng" pairs here. Anything else gives INVALID_REQUEST with
		// no routes, and every other parameter is ignored.
		double[] a, c;
		try {
			a = point(q.get("origin"));
			c = point(q.get("destination"));
		} catch (Exception e) {
			return o("status", "INVALID_REQUEST", "routes", new JSONArray());
		}
		double[] b = {c[0], a[1]};
		JSONArray steps = new JSONArray();
		steps.add(o("start_location", at(a), "end_location", at(b), "polyline", o("points", encode(a, b))));
		steps.add(o("start_location", at(b), "end_location", at(c), "polyline", o("points", encode(b, c))));
		// The duration here is not from roads or traffic: it is fixed at 0.18 seconds per meter,
		// about 20 km/h. For example, 1000 m gives 180 s, and (180 + 59) / 60 shows it as 3 min.
		long m = Math.round(meters(a, b) + meters(b, c)), s = m * 18 / 100;
		JSONObject leg = o("steps", steps, "start_location", at(a), "end_location", at(c),
				"distance", o("value", m, "text", String.format(Locale.US, "%.1f km", m / 1000.0)), "duration", o("value", s, "text", (s + 59) / 60 + " min"));
		JSONArray legs = new JSONArray(), routes = new JSONArray();
		legs.add(leg);
		// This stub always returns exactly one route with one leg of two straight steps, even
		// where the real service would follow roads or offer alternatives.
		routes.add(o("legs", legs, "overview_polyline", o("points", encode(a, b, c))));
		return o("status", "OK", "routes", routes);
	}

	static double[] point(String s) {
		String[] v = s.split(",");
		return new double[] {Double.parseDouble(v[0].trim()), Double.parseDouble(v[1].trim())};
	}

	static JSONObject at(double[] p) {
		return o("lat", p[0], "lng", p[1]);
	}

	static double meters(double[] a, double[] b) {
		double dy = Math.toRadians(b[0] - a[0]), dx = Math.toRadians(b[1] - a[1]) * Math.cos(Math.toRadians((a[0] + b[0]) / 2));
		return 6371000 * Math.hypot(dx, dy);
	}

	/** The encoded polyline format: deltas of 1e-5 degrees, zig-zag, in 5-bit chunks plus 63. */
	public static String encode(double[]... points) {
		StringBuilder sb = new StringBuilder();
		long lat = 0, lng = 0;
		for (double[] p : points) {
			long la = Math.round(p[0] * 1e5), lo = Math.round(p[1] * 1e5);
			chunk(la - lat, sb);
			chunk(lo - lng, sb);
			lat = la;
			lng = lo;
		}
		return sb.toString();
	}

	static void chunk(long v, StringBuilder sb) {
		v = v < 0 ? ~(v << 1) : v << 1;
		for (; v >= 0x20; v >>= 5)
			sb.append((char) ((0x20 | (v & 0x1f)) + 63));
		sb.append((char) (v + 63));
	}
}

// Stand-in for the app's backend API: one delivery request, its offers and its course.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class Request {
	public static final int OPEN = 1, ACCEPTED = 5, ACKNOWLEDGED = 6, COLLECTED = 7, DELIVERED = 8, CANCELLED = 9;

	/** A motoboy's offer: he is one of the request's eligibles, with his value. */
	public static class Offer {
		public int id, motoboy;
		public String value;

		Offer(int id, int motoboy, String value) {
			this.id = id;
			this.motoboy = motoboy;
			this.value = value;
		}
	}

	public String id;
	/** The keys sent as they are: uuid, value, motoboyValue, payment, pack, attr1-4, places, user... */
	public JSONObject data;
	/** OPEN, then ACCEPTED (by the client, to motoboy) .. DELIVERED or CANCELLED. */
	public int status = OPEN;
	/** Motoboy given the delivery, 0 while open. */
	public int motoboy;
	/** Server seconds. */
	public long createdAt, startedAt, expiredAt, pickupTime;
	public final List<Offer> offers = new ArrayList<>();
	/** Motoboys who rejected it (or whose offer the super user rejected). */
	public final Set<Integer> rejected = new HashSet<>();
	public String reasonId;
	/** Rating of the client after delivery, -1 until sent. */
	public int rating = -1;

	public boolean open(long now) {
		return motoboy == 0 && status == OPEN && now < expiredAt;
	}

	public Offer offer(int m) {
		for (Offer o : offers)
			if (o.motoboy == m)
				return o;
		return null;
	}

	/** Lost by m: he rejected it, or offered and it went to another or expired. */
	boolean lostBy(int m, long now) {
		return motoboy != m && (rejected.contains(m) || offer(m) != null && (motoboy != 0 || now >= expiredAt));
	}

	/** The request's status as viewer v sees it (the MyMotoboyData.STATE_* of v for this request). */
	int status(Motoboy v, long now) {
		if (v.superUser || motoboy == v.id)
			return status;
		if (rejected.contains(v.id))
			return 2;
		if (motoboy != 0 || now >= expiredAt)
			return 3;
		return offer(v.id) != null ? 4 : 1;
	}

	/** RequisicaoData.status*: 1 to pick up, 2 on the way, 3 waiting the client, 4 done, 5 rated, 6 cancelled. */
	int deliveryStatus(Motoboy v, long now) {
		if (motoboy != 0 && (v.superUser || motoboy == v.id))
			switch (status) {
				case COLLECTED: return 2;
				case DELIVERED: return rating < 0 ? 4 : 5;
				case CANCELLED: return 6;
				default: return 1;
			}
		return open(now) && (v.superUser ? !offers.isEmpty() : offer(v.id) != null) ? 3 : 0;
	}

	JSONObject json(Backend b, Motoboy v, long now) {
		JSONObject j = new JSONObject(data);
		j.put("id", id);
		j.put("status", status(v, now));
		j.put("delivery_status", deliveryStatus(v, now));
		j.put("motoboy_id", motoboy);
		j.put("formattedValue", ((String) data.get("value")).replace('.', ','));
		j.put("date", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(createdAt * 1000));
		j.put("created_at", createdAt);
		j.put("started_at", startedAt);
		j.put("pickup_time", pickupTime);
		j.put("expired_at", expiredAt);
		j.put("current_time", now);
		if (v.superUser) {
			JSONArray e = new JSONArray();
			for (Offer o : offers)
				e.add(Backend.o("id", o.id, "value", o.value, "motoboy", b.motoboys.get(o.motoboy).details(b.img())));
			j.put("eligibles", e);
		}
		return j;
	}
}

// Stand-in for the app's backend API: one account (motoboy or super user) as the server keeps it.
package backend;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class Motoboy {
	public static final String[] FIELDS = {"name", "city", "cpf", "zipcode", "address", "state", "phoneres", "phonecom", "phonecel", "rg", "cnh"};
	public static final String[] MOTO = {"plate", "model", "color", "year", "renavam", "chassimotor", "chassiquadro"};

	public int id;
	public String email, password;
	public boolean superUser;
	/** Phone confirmed by SMS, registration approved, switched on (status 1), may change values. */
	public boolean confirmed, active, available, canChangeValue = true;
	public String quality = "";
	public int rating;
	/** Profile fields as the app sends them (FIELDS) and "moto" with the MOTO keys. */
	public JSONObject profile = new JSONObject();
	public String sid, uuid, token, version;
	/** Current status (the app's MyMotoboyData.STATE_*, 1000 for a super user) and its request. */
	public int status;
	public String deliveryId = "";
	/** Last position logged, null until the first log. */
	public Double lat, lng;
	public boolean fromScreen;
	/** Last code sent by SMS. */
	public String smsCode;
	/** Picture name under img/; files uploaded, by part name (image, file_cnh, ...). */
	public String photo;
	public final Map<String, byte[]> uploads = new HashMap<>();

	Motoboy(int id) {
		this.id = id;
		photo = "u" + id + ".png";
		profile.put("moto", new JSONObject());
	}

	public JSONObject moto() {
		return (JSONObject) profile.get("moto");
	}

	/** The "details" of login and of an eligible. */
	JSONObject details(String img) {
		JSONObject m = moto();
		return Backend.o("id", id, "name", profile.get("name"), "quality", quality, "rating", rating, "photourl", img + photo,
				"available", available ? 1 : 0, "active", active ? 1 : 0, "canchangevalue", canChangeValue ? 1 : 0, "confirmed", confirmed ? 1 : 0,
				"moto", Backend.o("plate", m.get("plate"), "model", m.get("model"), "color", m.get("color"), "year", m.get("year")));
	}

	/** The "u" of profile. */
	JSONObject profile(String img) {
		JSONObject u = new JSONObject(profile);
		u.put("email", email);
		u.put("uuid", uuid);
		u.put("photourl", img + photo);
		return u;
	}

	/** Saves the profile fields present in a register or profile call. */
	void set(Map<String, String> p) {
		for (String k : FIELDS)
			if (p.containsKey(k))
				profile.put(k, p.get(k));
		for (String k : MOTO)
			if (p.containsKey("moto[" + k + "]"))
				moto().put(k, p.get("moto[" + k + "]"));
	}
}

/*
 * Holds one payment method parsed from a JSON object: id, name and creation and update timestamps,
 * each replaceable later by its setter.
 */
package br.art.iai.mymotoboy.model;

import android.util.Log;

import br.art.iai.mymotoboy.util.Util;

import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class PagamentoData {
	private String mId = null;
	private String mName = null;
	private long mCreatedAt = 0;
	private long mUpdatetAt = 0;
	
	public PagamentoData(JSONObject payment) {
		// A null object only logs, so id and name stay null and both timestamps stay 0.
		if (payment == null) {
			Log.d("MyMotoboy", "PagamentoData received a null JSONObject...");
		} else {
			mId = Util.getString(payment.get("id"));
			mName = Util.getString(payment.get("name"));
			mCreatedAt = Util.getLong(payment.get("created_at"));
			mUpdatetAt = Util.getLong(payment.get("updated_at"));
		}
	}	
	
	public String getId() {
		return mId;
	}
	public void setId(String mId) {
		this.mId = mId;
	}
	public String getName() {
		return mName;
	}
	public void setName(String mName) {
		this.mName = mName;
	}
	public long getCreatedAt() {
		return mCreatedAt;
	}
	public void setCreatedAt(long mCreatedAt) {
		this.mCreatedAt = mCreatedAt;
	}
	public long getUpdatetAt() {
		return mUpdatetAt;
	}
	public void setUpdatetAt(long mUpdatetAt) {
		this.mUpdatetAt = mUpdatetAt;
	}
}

/*
 * Holds a package type parsed from a JSON object: id, name, creation and update timestamps and a
 * hasAttributes flag, plus width, height, depth and weight that only the setters fill. as_string
 * turns those four numbers into display text, so it shows zeros until the setters have run.
 */
package br.art.iai.mymotoboy.model;

import android.util.Log;

import br.art.iai.mymotoboy.util.Util;

import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class PacoteData {
	private String mId = null;
	private String mName = null;
	private long mCreatedAt = 0;
	private long mUpdatetAt = 0;
	private boolean mHasAttributes = false;
	
	private int mLargura;
	private int mAltura;
	private int mProfundidade;
	private int mPeso;
	
	public PacoteData(JSONObject pack) {
		// A null object only logs; the fields keep their initial values of null, 0 and false.
		if (pack == null) {
			Log.d("MyMotoboy", "PacoteData received a null JSONObject...");
		} else {
			mId = Util.getString(pack.get("id"));
			mName = Util.getString(pack.get("name"));
			mCreatedAt = Util.getLong(pack.get("created_at"));
			mUpdatetAt = Util.getLong(pack.get("updated_at"));
			mHasAttributes = Util.getBoolean(pack.get("hasAttributes"));
			
			// Dimensions never come from the JSON; they are reset to zero on every parse.
			mLargura = 0;
			mAltura = 0;
			mProfundidade = 0;
			mPeso = 0;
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
	public boolean hasAttributes() {
		return mHasAttributes;
	}
	
	public String as_string()
	{
		// Example: width 10, height 20, depth 5 and weight 300 give "(10 cm x 20 cm x 5 cm, Peso:
		// 300 g)".
		return "("+ getLargura() + " cm x "+ getAltura() +" cm x "+ getProfundidade() +" cm, Peso: "+ getPeso() +" g)";
	}
	
	public void setHasAttributes(boolean mHasAttributes) {
		this.mHasAttributes = mHasAttributes;
	}

	public int getLargura() {
		return mLargura;
	}

	public void setLargura(int mLargura) {
		this.mLargura = mLargura;
	}

	public int getAltura() {
		return mAltura;
	}

	public void setAltura(int mAltura) {
		this.mAltura = mAltura;
	}

	public int getProfundidade() {
		return mProfundidade;
	}

	public void setProfundidade(int mProfundidade) {
		this.mProfundidade = mProfundidade;
	}

	public int getPeso() {
		return mPeso;
	}

	public void setPeso(int mPeso) {
		this.mPeso = mPeso;
	}
}

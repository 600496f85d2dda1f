/*
 * Holds a motorcycle's plate, model, color and year as strings, read from the moto JSON object
 * that MotoboyData passes in; the setters let callers change each field later.
 */
package br.art.iai.mymotoboy.model;

import android.util.Log;

import br.art.iai.mymotoboy.util.Util;

import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class MotoDetailsData {
	private String mPlate = null;
	private String mModel = null;
	private String mColor = null;
	private String mYear = null;
	
	public MotoDetailsData() {
	}
	
	public MotoDetailsData(JSONObject moto) {
		this();
		
		// A null object only logs and leaves every field null, so callers of the getters must
		// handle null.
		if (moto == null) {
			Log.d("MyMotoboy", "MotoDetailsData setData received a null JSONObject...");
		} else {
			mPlate = Util.getString(moto.get("plate"));
			mModel = Util.getString(moto.get("model"));
			mColor = Util.getString(moto.get("color"));
			mYear = Util.getString(moto.get("year"));
		}
	}	
	
	public String getColor() {
		return mColor;
	}
	
	public void setColor(String pColor) {
		mColor = pColor;
	}
	
	public String getPlate() {
		return mPlate;
	}
	
	public void setPlate(String pPlate) {
		mPlate = pPlate;
	}
	
	public String getModel() {
		return mModel;
	}
	
	public void setModel(String pModel) {
		mModel = pModel;
	}
	
	public String getYear() {
		return mYear;
	}
	
	public void setYear(String pYear) {
		mYear = pYear;
	}
}

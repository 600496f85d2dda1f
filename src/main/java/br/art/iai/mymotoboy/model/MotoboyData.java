/*
 * Holds one motoboy's profile as parsed from a details JSON object: name, quality, id, rating,
 * photo URL, availability flags and the nested motorcycle. setDetails is the only parser and
 * overwrites every field each time it runs. MyMotoboyData keeps one shared instance and calls
 * setDetails again on each login response, while ElegivelData builds a fresh one per entry.
 */
package br.art.iai.mymotoboy.model;

import br.art.iai.mymotoboy.util.Util;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class MotoboyData {
	/**
	 * Read from the "active" key and kept apart from mActive, which comes from "available".
	 */
	public boolean mCadastroActive;
	private String mFullName = null;
	private String mQuality = null;
	private int mId;
	private int mRating = 0;
	private boolean mActive = true;
	private boolean mCanChangeValue = true;
	private URL mPictureURL = null;
	private MotoDetailsData mMotoDetails = null;
	
	public MotoboyData() {
	}
	
	public MotoboyData(JSONObject details) {
		this();
		setDetails(details);
	}
	
	public void setDetails(JSONObject details) {
		mFullName = Util.getString(details.get("name"));
		mQuality = Util.getString(details.get("quality"));
		mId = Util.getInt(details.get("id"));
		mRating = Util.getInt(details.get("rating"));
		// A photo URL that cannot be parsed leaves the picture null instead of failing the whole
		// parse.
		try {
			mPictureURL = new URL(Util.getString(details.get("photourl")));
		} catch (MalformedURLException e) {
			mPictureURL = null;
		}
			
		mActive = Util.getBoolean(details.get("available"));
		mCadastroActive = Util.getBoolean(details.get("active"));
		mCanChangeValue = Util.getBoolean(details.get("canchangevalue"));
		// A missing moto entry still yields a MotoDetailsData, with all its fields null.
		mMotoDetails = new MotoDetailsData((JSONObject) details.get("moto"));
	}
	
	public String getName() {
		return mFullName;
	}
	
	public void setName(String name) {
		mFullName = name;
	}
	
	public int getId() {
		return mId;
	}
	
	public void setId(int id) {
		mId = id;
	}
	
	public String getQuality() {
		return mQuality;
	}
	
	public void setQuality(String pQuality) {
		mQuality = pQuality;
	}
	
	public int getRating() {
		return mRating;
	}
	
	public void setRating(int pRating) {
		mRating = pRating;
	}
	
	public boolean isActive() {
		return mActive;
	}
	
	public void setIsActive(boolean pActive) {
		mActive = pActive;
	}
	
	public boolean canChangeValue() {
		return mCanChangeValue;
	}
	
	public void setCanChangeValue(boolean pCanChange) {
		mCanChangeValue = pCanChange;
	}
	
	public URL getPictureURL() {
		return mPictureURL;
	}
	
	public MotoDetailsData getMotoDetails() {
		return mMotoDetails;
	}
	
	public void setMotoDetails(MotoDetailsData pMoto) {
		mMotoDetails = pMoto;
	}
}

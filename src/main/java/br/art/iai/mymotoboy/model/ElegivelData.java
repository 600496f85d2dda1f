/*
 * Holds one elegivel entry: its id, the value string, a display string for that value and the
 * nested MotoboyData. The constructor and setValue format the value with the same pattern, so
 * getFormatedValue follows the last value set; they differ only in the text used when the value
 * does not parse as a number.
 */
package br.art.iai.mymotoboy.model;

import br.art.iai.mymotoboy.util.Util;

import java.text.DecimalFormat;

import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class ElegivelData {
	private int mId = 0;
	private String mValue = "0.00";
	private String mFormatedValue = "0,00";
	private MotoboyData mMotoboy = null;
	
	public ElegivelData() {
	}
	
	public ElegivelData(JSONObject elegivel) {
		this();
		
		if(elegivel != null) {
			mId = Util.getInt(elegivel.get("id"));
			
			mValue = Util.getString(elegivel.get("value"));
			
			DecimalFormat currencyFormat = new DecimalFormat("#,###,##0.00");
			try 
			{
				mFormatedValue = currencyFormat.format(Double.parseDouble(mValue));
			} 
			catch (IllegalArgumentException e) 
			{
				mFormatedValue = "0,00";
			}
			
			mMotoboy = new MotoboyData((JSONObject)elegivel.get("motoboy"));
		}
	}
	
	public void setValue(String val) {
		DecimalFormat currencyFormat = new DecimalFormat("#,###,##0.00");
		try 
		{
			mFormatedValue = currencyFormat.format(Double.parseDouble(val));
		}
		catch (IllegalArgumentException e) 
		{
			// Unlike the constructor, an unparseable value shows "erro" instead of "0,00"; the raw
			// string is still stored.
			mFormatedValue = "erro";
		}
		
		mValue = val;
	}
	
	public String getValue() {
		return mValue;
	}

	public String getFormatedValue() {
		return mFormatedValue;
	}
	
	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public MotoboyData getMotoboy() {
		return mMotoboy;
	}
}

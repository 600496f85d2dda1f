/*
 * Holds the name and three phone numbers of a request's user, read from a JSONObject through
 * Util.getString. Every field starts as "", so an instance built from null keeps empty strings
 * instead of nulls.
 */
package br.art.iai.mymotoboy.model;

import android.util.Log;

import br.art.iai.mymotoboy.util.Util;

import org.json.simple.JSONObject;

public class UserData
{
	private String mName = "", mPhoneRes = "", mPhoneCel = "", mPhoneCom = "";
	
	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		this.mName = name;
	}

	public String getPhoneRes()
	{
		return mPhoneRes;
	}

	public void setPhoneRes(String phoneRes)
	{
		this.mPhoneRes = phoneRes;
	}

	public String getPhoneCel()
	{
		return mPhoneCel;
	}

	public void setPhoneCel(String phoneCel)
	{
		this.mPhoneCel = phoneCel;
	}

	public String getPhoneCom()
	{
		return mPhoneCom;
	}

	public void setPhoneCom(String phoneCom)
	{
		this.mPhoneCom = phoneCom;
	}
	
	/**
	 * The numbers are joined in the order cellular, residential, commercial, with empty ones still
	 * getting their separator. A user with only "9999" as cellular gives "9999, , ".
	 */
	public String getPhones(){
		return mPhoneCel+", "+mPhoneRes+", "+mPhoneCom;
	}

	/*
	 * Construtora primária
	 */
	public UserData(JSONObject user)
	{
		// Null input is only logged. The "" defaults remain, so the getters never return null in
		// this case.
		if (user == null)
		{
			Log.d("MyMotoboy", "UserData received a null JSONObject...");
		} else
		{

			mName = Util.getString(user.get("name"));
			mPhoneRes = Util.getString(user.get("phoneres"));
			mPhoneCom = Util.getString(user.get("phonecom"));
			mPhoneCel = Util.getString(user.get("phonecel"));
		}
	}
}

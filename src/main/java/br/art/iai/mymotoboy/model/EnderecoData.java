/*
 * Holds the text of one place read from a request's JSON. Each value is read once in the
 * constructor through Util.getString and is only read back after that.
 */
package br.art.iai.mymotoboy.model;

import android.util.Log;

import br.art.iai.mymotoboy.util.Util;

import org.json.simple.JSONObject;

/**
 * One place of a request (pickup or destination). Fields start as "", so a null JSON object
 * leaves empty strings, not nulls. Latitude and longitude stay text, as the server sends them.
 */
public class EnderecoData
{
	private String mName = "", mKeeper = "", mObs = "", mLat = "", mLong = "";

	public String getName()
	{
		return mName;
	}

	public String getKeeper()
	{
		return mKeeper;
	}

	public String getObs()
	{
		return mObs;
	}

	public String getLat()
	{
		return mLat;
	}

	public String getLong()
	{
		return mLong;
	}

	/*
	 * Construtora primária
	 */
	public EnderecoData(JSONObject place)
	{
		if (place == null)
		{
			Log.d("MyMotoboy", "EnderecoData received a null JSONObject...");
		} else
		{
			// Keys are read as the server names them, with "lng" going into mLong. A missing key
			// reaches Util.getString as null.
			mName = Util.getString(place.get("name"));
			mKeeper = Util.getString(place.get("keeper"));
			mObs = Util.getString(place.get("obs"));
			mLat = Util.getString(place.get("lat"));
			mLong = Util.getString(place.get("lng"));
		}
	}
}

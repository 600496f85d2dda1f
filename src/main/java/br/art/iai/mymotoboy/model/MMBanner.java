/*
 * Holds a banner's image and link URLs; a missing img or link key, or a null object, leaves an
 * empty string.
 */
package br.art.iai.mymotoboy.model;

import org.json.JSONObject;

public class MMBanner {
	public String urlImage;
	public String urlBrowser;
	
	public MMBanner(JSONObject jo) {
		try {
			urlImage = jo.getString("img");
		} catch (Exception e) {
			urlImage = "";
		}
		
		try {
			urlBrowser = jo.getString("link");
		} catch (Exception e) {
			urlBrowser = "";
		}
	}
}

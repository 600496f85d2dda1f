/*
 * Keeps the logged-in user's session in static fields shared by the whole app: credentials, user
 * id, delivery state, the current request list, cancellation reasons and one MotoboyData for the
 * user's own profile. get must run first, since it stores the application context and creates that
 * MotoboyData, which setData, the preference readers and the state savers all use. Login data
 * flows in through setData, which also persists the credentials; saveState and retrieveState carry
 * the state across activity recreation through a Bundle and SharedPreferences.
 */
package br.art.iai.mymotoboy.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import br.art.iai.mymotoboy.MainActivity;
import br.art.iai.mymotoboy.util.Util;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MyMotoboyData {
	/**
	 * Delivery states received from the server; setCurState keeps only 4 to 7 and turns 1000 into
	 * the super-user flag.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_ELEGIBLE = 1;
	public static final int STATE_REJECTED = 2;
	public static final int STATE_EXPIRED = 3;
	public static final int STATE_ACCEPTED_BY_MTBOY = 4;
	public static final int STATE_ACCEPTED_BY_USER = 5;
	public static final int STATE_ACKNOWLEDGED_MTBOY = 6;
	public static final int STATE_COLLECTED_BY_MTBOY = 7;
	public static final int STATE_SUPER_USER = 1000;
	
	private static MyMotoboyData sMyMotoboyData;
	private static Context sAppContext;
	private static String sUserName = "";
	private static String sPasswd = "";
	private static int sUserId = 0;
	private static int sCurState = STATE_IDLE;
	private static boolean sIsSuperUser = false;
	private static RequisicaoData [] sRequisicoes;
	private static String sCurReqId;
	private static MotivoData [] sReasonsCancel;
	private static RequisicaoData sRequisicaoFeita;
    private static MotoboyData mDetails = null;

    private static final String sharedPreferencesKeyUser = "art.br.iai.mymotoboy.username";
    private static final String sharedPreferencesKeyPasswd = "art.br.iai.mymotoboy.comp";
    private static final String sharedPreferencesKeySuper = "art.br.iai.mymotoboy.super";
    private static final String sharedPreferencesKeyInactive = "art.br.iai.mymotoboy.inactive";

    // Bundle
    private static final String KEY_PSWD = "art.br.iai.mymotoboy.passwd";
    private static final String KEY_ACTIVE = "art.br.iai.mymotoboy.active";
    private static final String KEY_STATE = "art.br.iai.mymotoboy.state";
    private static final String KEY_SUPER = "art.br.iai.mymotoboy.super";

	private MyMotoboyData(Context appContext) {
		sAppContext = appContext;
		mDetails = new MotoboyData();
	}

	/**
	 * Creates the single instance on the first call only; later calls return that same instance
	 * and ignore their context.
	 */
	public static MyMotoboyData get(Context c) {
		if (sMyMotoboyData == null) {
			sMyMotoboyData = new MyMotoboyData(c.getApplicationContext());
		}

		return sMyMotoboyData;
	}

	public static int getUserId() {
		return sUserId;
	}
	
	public static void setUserId(int userId) {
		sUserId = userId;
	}

	public static boolean isSuperUser() {
		return sIsSuperUser;
	}

	public static void setSuperUser(boolean isSuper) {
		sIsSuperUser = isSuper;
	}

	public static String getUsername() {
		return sUserName;
	}

	public static void setUsername(String userName) {
		sUserName = userName;
	}

	public static String getPasswd() {
		return sPasswd;
	}

	public static void setPasswd(String passwd) {
		sPasswd = passwd;
	}

	public static int getCurState() {
		return sCurState;
	}

	public static void setCurState(int curState) {
		// 1000 marks a super user: it sets the flag and is reduced to 0, which then falls into the
		// idle range below.
		if(STATE_SUPER_USER == curState) {
			curState -= STATE_SUPER_USER;
			sIsSuperUser = true;
		}
		
		// States 0 to 3 and anything above 7 collapse to idle; for example 2 becomes 0, 6 stays 6,
		// and 1005 becomes 0 without touching the super-user flag. Negative values pass through
		// unchanged.
		if ((curState >= STATE_IDLE) && (curState <= STATE_EXPIRED) ||
			(curState > STATE_COLLECTED_BY_MTBOY)) {
			sCurState = STATE_IDLE;
		} else {
			sCurState = curState;
		}
	}

	public static RequisicaoData[] getRequisicoes() {
		return sRequisicoes;
	}

	public static void setRequisicoes(RequisicaoData[] pReq) {
		sRequisicoes = pReq;
	}
	
	public static String getCurReqId() {
		return sCurReqId;
	}
	
	public static MotoboyData getDetails() {
		return mDetails;
	}

	public static void setCurReqId(String pCurReq) {
		sCurReqId = pCurReq;
	}
	
	public static MotivoData [] getReasonsCancel() {
		return sReasonsCancel;
	}
	
	public static void setReasonsCancel(JSONArray reasons) {
		// The array is sized before filling; if an entry lacks id or name, the loop stops at the
		// exception and the remaining slots stay null.
		sReasonsCancel = new MotivoData[reasons.size()];
		try {
			for(int i = 0; i < reasons.size(); i++) {
				JSONObject joR = (JSONObject)reasons.get(i);
				sReasonsCancel[i] = new MotivoData(joR.get("id").toString(), joR.get("name").toString());
			}
		} catch (Exception e) {
			
		}
	}
	
	public static RequisicaoData getRequisicaoFeita() {
		return sRequisicaoFeita;
	}
	
	public static void setRequisicaoFeita(RequisicaoData pReq) {
		sRequisicaoFeita = pReq;
	}
	
	/**
	 * Returns the first request whose id matches ignoring case, or null when nothing matches or no
	 * list was set.
	 */
	public static RequisicaoData getRequisicao(String pReqId) {
		if (sRequisicoes != null) {
			for (RequisicaoData requisicaoData : sRequisicoes) {
				if(requisicaoData.getId().equalsIgnoreCase(pReqId))
					return requisicaoData;
			}

			return null;
		} else {
			return null;
		}
	}

    public static void setData(String pUserName,String pPasswd,JSONObject jo){
        sUserName = pUserName;
        sPasswd = pPasswd;
        sUserId = Util.getInt(jo.get("u"));
        // Any parsing error inside this block is swallowed, so the credentials below are still
        // saved even when status or details are malformed.
        try{
            JSONObject jocd = (JSONObject) jo.get("current_status");
            if (jocd != null){
                int state = Util.getInt(jocd.get("status"));
                setCurState(state);
                // setCurState only ever raises the flag, so a plain state below 1000 has to clear
                // any flag left from a previous login here.
                if(state < STATE_SUPER_USER)
                    sIsSuperUser = false;
                setCurReqId(Util.getString(jocd.get("delivery_id")));
            }
            else{
                setCurState(STATE_IDLE);
                setCurReqId("");
            }
            mDetails.setDetails((JSONObject)jo.get("details"));
        }catch (Exception e){}

        saveLoginState();
    }

	private static void saveStringOnSharedPrefs(String key,String value) {
        // Unlike the other preference helpers, this one reaches the preferences through
        // MainActivity.currentInstace, which must be set whenever credentials are saved.
        SharedPreferences pref = MainActivity.currentInstace.getSharedPreferences(Util.SHARED_PREFERENCES_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
	}

    private static void saveBooleanOnSharedPrefs(String key,boolean value){
        SharedPreferences pref = sAppContext.getSharedPreferences(Util.SHARED_PREFERENCES_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
	
	private static String getSharedPrefString(String key) {
		return sAppContext.getSharedPreferences(Util.SHARED_PREFERENCES_APP, Context.MODE_PRIVATE).getString(key,"");
	}

    private static boolean getSharedPrefBool(String key){
        // Missing booleans read as true, so with nothing stored retrieveState marks the profile
        // active.
        return sAppContext.getSharedPreferences(Util.SHARED_PREFERENCES_APP, Context.MODE_PRIVATE).getBoolean(key,true);
    }

    public static void saveLoginState(){
        saveStringOnSharedPrefs(sharedPreferencesKeyUser,sUserName);
        saveStringOnSharedPrefs(sharedPreferencesKeyPasswd,sPasswd);
    }
    public static void saveInactiveState(){
        // Stores whether the profile is active, the value retrieveState reads back into mDetails.
        saveBooleanOnSharedPrefs(sharedPreferencesKeyInactive,mDetails.isActive());
    }
	
	public static void saveState(Bundle savedInstanceState) {
        saveLoginState();

        // A null Bundle throws here and is swallowed, leaving only the credentials saved.
        try
        {
            savedInstanceState.putBoolean(KEY_ACTIVE,mDetails.isActive());
            savedInstanceState.putInt(KEY_STATE, sCurState);
            savedInstanceState.putBoolean(KEY_SUPER,sIsSuperUser);
        }catch(Exception e){}
	}
	
	public static void retrieveState(Bundle savedInstanceState) {
        sUserName = getSharedPrefString(sharedPreferencesKeyUser);
        sPasswd = getSharedPrefString(sharedPreferencesKeyPasswd);
        // Preference values are read first and a Bundle, when present, overrides the active flag,
        // the super-user flag and the state; without a Bundle the state returns to idle and the
        // super-user flag is cleared whatever the preferences held.
        mDetails.setIsActive(getSharedPrefBool(sharedPreferencesKeyInactive));
        sIsSuperUser = getSharedPrefBool(sharedPreferencesKeySuper);
        if(null != savedInstanceState) {
            mDetails.setIsActive(savedInstanceState.getBoolean(KEY_ACTIVE));
            sIsSuperUser = savedInstanceState.getBoolean(KEY_SUPER);
            sCurState = savedInstanceState.getInt(KEY_STATE);
        } else {
            sCurState = STATE_IDLE;
            sIsSuperUser = false;
        }

	}
	
	public static boolean isUserLogged() {
		// Both credentials must be non-null and non-empty; with nothing stored, retrieveState
		// loads empty strings, so this returns false.
		return (sUserName != null && sPasswd != null && !"".equals(sUserName) && !"".equals(sPasswd));
	}
}

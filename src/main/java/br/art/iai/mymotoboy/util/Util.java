/*
 * Shared constants and small helpers. The constants cover push and screen type codes, registration
 * document codes, intent extra keys, broadcast actions and dialog codes. The helpers turn loosely
 * typed values into int, long, String or boolean, and build DlgActivity intents for alert and
 * success dialogs.
 */
package br.art.iai.mymotoboy.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import br.art.iai.mymotoboy.DlgActivity;

public class Util
{
    public static final String TAG = "MyMotoboy";
    public static final boolean LOG = true;
    public static final boolean DEBUG = false;

    // IDs de chamada e notificacao de tela
    public static final int INT_TYPE_MAIN = 1;
    /**
     * SrvGCMIntentService compares the parsed "type" of each push against these codes. 3 restarts
     * the location alarm, 2 opens EntregaActivity, 4 triggers a request check when no screen is
     * visible, and 5 carries text to show.
     */
    public static final int INT_TYPE_ENTREGA = 2;
    public static final int INT_TYPE_GEOLOC = 3;
    public static final int INT_TYPE_REF = 4;
    public static final int INT_TYPE_NOTSEL = 5;
    
    // Tipos de documentos de cadastro
    public static final int DOC_HAB = 31;
    public static final int DOC_COND = 32;
    public static final int DOC_CMOTOR = 33;
    public static final int DOC_CQUADRO = 34;
    public static final int DOC_END = 35;
    public static final int DOC_PROFILE = 36;

    public static final int LOGIN = 20;

    public static final int VALOR = 40;

    public static final String SHARED_PREFERENCES_APP = "art.br.iai.mymotoboy.motoboyPreferences";

    public static final String INTENT_EXTRA_ID = "art.br.iai.mymotoboy.delivery_id";
    public static final String INTENT_EXTRA_VALUE = "art.br.iai.mymotoboy.delivery_value";
    public static final String INTENT_NOT_TYPE = "art.br.iai.mymotoboy.notification_type";
    public static final String INTENT_MSG_SHOW = "art.br.iai.mymotoboy.msg_show";

    public static final String INTENT_MAPPARAM_LOCAL_LAT = "art.br.iai.mymotoboy.map_local_lat";
    public static final String INTENT_MAPPARAM_LOCAL_LONG = "art.br.iai.mymotoboy.map_local_lng";
    public static final String INTENT_MAPPARAM_EXTRA_JSONREQ = "art.br.iai.mymotoboy.map_json_request";
    public static final String INTENT_MAPPARAM_REQUEST_TYPE = "art.br.iai.mymotoboy.map_req_type";

    public static final String BROADCAST_REFRESH_MAIN = "art.br.iai.mymotoboy.broadcast_refresh_main";
    public static final String BROADCAST_REFRESH_ENTREGA = "art.br.iai.mymotoboy.broadcast_refresh_entrega";

    public static final int DLG_ALERT = 0;
    public static final int DLG_ALT_SUCESS = 1;
    public static final int DLG_PSW = 2;
    public static final int DLG_YESNO = 3;

    /**
     * Check whether the Android API level is at least the given level.
     */
    public static boolean isApiGreaterThan(int versionCode)
    {
        // The API level is logged on every call. The comparison is inclusive, so on level 21 a
        // check for 21 returns true.
        Log.d(Util.TAG, "Current API Lvl: " + Build.VERSION.SDK_INT);
        return (Build.VERSION.SDK_INT >= versionCode);
    }

    public static int getInt(Object ob)
    {
        // Null gives 0; anything else is parsed from its toString. "12" gives 12, while "12.0" or
        // "abc" throws NumberFormatException.
        if(ob == null)
            return 0;
        else
        {
            return Integer.valueOf(ob.toString());
        }
    }

    public static long getLong(Object ob)
    {
        // Same rule as getInt, but parsed as a long, so values beyond the int range such as
        // "3000000000" are accepted.
        if(ob == null)
            return 0;
        else
        {
            return Long.valueOf(ob.toString());
        }
    }

    public static String getString(Object ob)
    {
        String s;
        if(ob == null)
            s = "";
        else
        {
            s = ob.toString();
            // The literal text "null", in any letter case such as "NULL", is also turned into an
            // empty string.
            if(s.equalsIgnoreCase("null"))
                s = "";
        }
        return s;
    }

    public static boolean getBoolean(Object ob)
    {
        boolean v = false;
        // Null gives false, and so do "false" and "0". "true" gives true, as does any other text
        // such as "1" or "yes". Letter case is ignored.
        if(ob != null)
        {
            String s = ob.toString();
            if(s.equalsIgnoreCase("true"))
                v = true;
            else if(s.equalsIgnoreCase("false"))
                v = false;
            else if(s.equalsIgnoreCase("0"))
                v = false;
            else
                v = true;
        }
        return v;
    }

    public static Intent getIntentForAlert(Context ctx, String msg)
    {
        // The intent only carries the alert code and the message; the caller must start it.
        Intent myIntent = new Intent(ctx, DlgActivity.class);
        myIntent.putExtra(DlgActivity.DLG_P_RESPONSECODE, DLG_ALERT);
        myIntent.putExtra(DlgActivity.DLG_P_MESSAGE, msg);
        return myIntent;
    }

    public static Intent getIntentForAlert(Context ctx, int msgId)
    {
        // The string resource is resolved to text and passed to the String overload.
        return getIntentForAlert(ctx, ctx.getResources().getText(msgId).toString());
    }

    public static Intent getIntentForSucess(Context ctx, String msg)
    {
        // This differs from the alert intent only in sending the success code DLG_ALT_SUCESS.
        Intent myIntent = new Intent(ctx, DlgActivity.class);
        myIntent.putExtra(DlgActivity.DLG_P_RESPONSECODE, DLG_ALT_SUCESS);
        myIntent.putExtra(DlgActivity.DLG_P_MESSAGE, msg);
        return myIntent;
    }
}

/*
 * A package-private d method passes its tag and message straight to Log.d.
 */
package br.art.iai.mymotoboy.util;

import android.util.Log;

public class MyLog {

    static void d( String Tag, String msg)
    {
        Log.d(Tag, msg);
    }
}

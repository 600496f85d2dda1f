/*
 * Runs a background task whose String result is an error message, where null means success. On
 * success the no-argument TaskDone callback fires; otherwise the message is shown through an alert
 * activity. It also offers connectivity checks that can raise the same alert. Flags chosen at
 * construction decide whether the progress dialog and the error alerts appear.
 */
package br.art.iai.mymotoboy.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import br.art.iai.mymotoboy.MainActivity;
import br.art.iai.mymotoboy.R;
import br.art.iai.mymotoboy.util.Util;
import br.art.iai.mymotoboy.util.UtilProgressDialog;

import java.lang.ref.WeakReference;

public class DoInBackgroundString extends AsyncTask<Void, Void, String> {
    final WeakReference<Context> mWeakCtx;
    TaskDone mTaskDone;
    private ProgressDialog mPD;
    private boolean mShowPD;
    /**
     * When false, alert(String) shows nothing, and this covers the connectivity alerts too.
     */
    private boolean mShowErr;

    public void setListener(TaskDone listener) {
        mTaskDone = listener;
    }

    public DoInBackgroundString(Context c) {
        mWeakCtx = new WeakReference<>(c);
        mPD = null;
        mShowPD = true;
        mShowErr = true;
    }

    public DoInBackgroundString(Context c, boolean pShowPD) {
        mWeakCtx = new WeakReference<>(c);
        mPD = null;
        mShowPD = pShowPD;
        mShowErr = true;
    }

    public DoInBackgroundString(Context c, boolean pShowPD, boolean pShowErr) {
        mWeakCtx = new WeakReference<>(c);
        mPD = null;
        mShowPD = pShowPD;
        mShowErr = pShowErr;
    }

    @Override
    protected void onPreExecute() {
        if (mShowPD) {
            mPD = UtilProgressDialog.show(mWeakCtx.get(), mWeakCtx.get().getResources().getText(R.string.mmtboy_dlg_title),
                    mWeakCtx.get().getResources().getText(R.string.mmtboy_dlg_msg));
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        // The success value is null, not empty: this empty string reaches onPostExecute as a
        // message to alert, so the listener is not called.
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        if (mPD != null) {
            try {
                mPD.cancel();
            } catch (Exception ex) {
                Log.e("MyMotoboy", "Ilegal cancel of window!!!");
            }
            mPD = null;
        }

        // A null result is the success signal, and taskDone is called with no arguments. Any text,
        // even empty, is treated as an error message.
        if (result == null) {
            if (mTaskDone != null) {
                mTaskDone.taskDone();
            }
        } else {
            alert(result);
        }
    }

    /**
     * On no network this always alerts, and through alert(int) it also asks MainActivity to show
     * its cached order data.
     */
    public boolean isConnected() {
        boolean connected;
        if (Services.isNetworkAvailable(mWeakCtx.get())) {
            connected = true;
        } else {
            alert(R.string.mmtboy_connected);
            connected = false;
        }
        return connected;
    }

    /**
     * Same check, but the caller chooses whether a missing network raises the alert and the
     * follow-up in alert(int).
     */
    public boolean isConnected(boolean alert) {
        boolean connected;
        if (Services.isNetworkAvailable(mWeakCtx.get())) {
            connected = true;
        } else {
            if (alert) {
                alert(R.string.mmtboy_connected);
            }
            connected = false;
        }
        return connected;
    }

    // Mensagem de alerta
    private void alert(String msg) {
        // The alert is an activity started from the weakly held context. Any failure, such as a
        // collected context, is logged and ignored.
        try {
            if (mShowErr) {
                mWeakCtx.get().startActivity(Util.getIntentForAlert(mWeakCtx.get(), msg));
            }
        } catch (Exception ex) {
            Log.d("MyMotoboy", "// Mensagem de alerta private void alert(String msg)");
        }
    }

    /**
     * Resolves the resource text and shows it through alert(String).
     */
    private void alert(int msgId) {
        try {
            alert(mWeakCtx.get().getResources().getText(msgId).toString());
            // Only the no-connection message triggers showCachePedido on MainActivity's current
            // instance, so changing that message's resource id changes this behaviour.
            if (R.string.mmtboy_connected == msgId) {
                MainActivity.currentInstace.showCachePedido();
            }
        } catch (Exception ex) {
            Log.d("MyMotoboy", "// Mensagem de alerta private void alert(int msgId)");
        }
    }
}

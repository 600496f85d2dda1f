/*
 * Static show overloads create a ProgressDialog through the platform's show method, passing null
 * for the title and message given. Each one then replaces the content with the app's
 * progress_dialog layout and stops touches outside the dialog from cancelling it. If creation
 * fails, the method returns null, so callers must check the result. The first three overloads
 * swallow any exception; the four-argument one catches only BadTokenException.
 */
package br.art.iai.mymotoboy.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import br.art.iai.mymotoboy.R;

public class UtilProgressDialog extends ProgressDialog {

    public UtilProgressDialog(Context context) {
        super(context);
    }

    public UtilProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message) {
        ProgressDialog pd = null;
        try {
            pd = ProgressDialog.show(context, null, null);
            pd.setContentView(R.layout.progress_dialog);
            pd.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
        }
        return pd;
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        ProgressDialog pd = null;
        try {
            // Touching outside the dialog never cancels it. The cancelable argument still decides
            // whether the back key can cancel it.
            pd = ProgressDialog.show(context, null, null, indeterminate, cancelable);
            pd.setContentView(R.layout.progress_dialog);
            pd.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
        }
        return pd;
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog pd = null;
        try {
            // cancelListener is passed to the platform dialog as its cancel listener, for example
            // when a cancelable dialog is dismissed with the back key.
            pd = ProgressDialog.show(context, null, null, indeterminate, cancelable, cancelListener);
            pd.setContentView(R.layout.progress_dialog);
            pd.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
        }
        return pd;
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        ProgressDialog pd = null;
        try {
            // Only BadTokenException is caught here, which is thrown when the window token is no
            // longer valid; any other exception reaches the caller.
            pd = ProgressDialog.show(context, null, null, indeterminate);
            pd.setContentView(R.layout.progress_dialog);
            pd.setCanceledOnTouchOutside(false);
        } catch (WindowManager.BadTokenException e) {
        }
        return pd;
    }
}

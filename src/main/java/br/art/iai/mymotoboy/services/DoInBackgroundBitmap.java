/*
 * Runs a background task that yields a Bitmap, optionally showing a progress dialog before the
 * work and dismissing it afterwards. A non-null result goes to the TaskDone listener set through
 * setListener. AsyncTask calls onPreExecute, doInBackground and onPostExecute in that order, and
 * the first and last share the dialog field.
 */
package br.art.iai.mymotoboy.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import br.art.iai.mymotoboy.R;
import br.art.iai.mymotoboy.util.UtilProgressDialog;

import java.lang.ref.WeakReference;

public class DoInBackgroundBitmap extends AsyncTask<Void, Void, Bitmap> {
	/**
	 * Held weakly so a pending task does not keep the context alive; each use calls get(), so the
	 * context must still be reachable whenever the dialog is shown or connectivity is checked.
	 */
	final WeakReference<Context> mWeakCtx;
	TaskDone mTaskDone;
	private ProgressDialog mPD;
	private boolean mShowPD;
	
	public void setListener(TaskDone listener){
		mTaskDone = listener;
	}
	
	public DoInBackgroundBitmap(Context c) {
		mWeakCtx = new WeakReference<Context>(c);
		mPD = null;
		mShowPD = true;
	}
	
	public DoInBackgroundBitmap(Context c, boolean pShowPD) {
		mWeakCtx = new WeakReference<Context>(c);
		mPD = null;
		mShowPD = pShowPD;
	}
	
	@Override
	protected void onPreExecute(){
		if (mShowPD){
			mPD = UtilProgressDialog.show(mWeakCtx.get(),
					mWeakCtx
					.get()
					.getResources()
					.getText(
							R.string.mmtboy_dlg_title),
					mWeakCtx
					.get()
					.getResources()
					.getText(
							R.string.mmtboy_dlg_msg));
								
		}
	}
	
	@Override
	protected Bitmap doInBackground(Void... params) {
		// As written this produces no bitmap, so onPostExecute takes the null branch and only
		// logs.
		return null;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		// The dialog exists only if onPreExecute showed one. cancel can throw if its window is
		// already gone, so the failure is logged and the field is cleared either way.
		if (mPD != null){
			try{
				mPD.cancel();
			}
			catch(Exception ex){
				Log.e("MyMotoboy", "Ilegal cancel of window!!!");
			}
			mPD = null;
		}
		
		if (result!= null){
			// Without a listener a loaded bitmap is simply dropped.
			if (mTaskDone!=null){
				mTaskDone.taskDone(result);
			}
		} else {
			Log.d("MyMotoboy","Coud not load image!");
		}
	}
	
	public boolean isConnected(){
		return Services.isNetworkAvailable(mWeakCtx.get());
	}
	
}

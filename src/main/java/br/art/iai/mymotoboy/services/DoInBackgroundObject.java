/*
 * Same flow as the bitmap task but with an untyped Object result: an optional progress dialog
 * around the work, and a non-null result passed to the TaskDone listener.
 */
package br.art.iai.mymotoboy.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import br.art.iai.mymotoboy.R;
import br.art.iai.mymotoboy.util.UtilProgressDialog;

import java.lang.ref.WeakReference;

public class DoInBackgroundObject extends AsyncTask<Void, Void, Object> {
	/**
	 * Weak reference to the caller's context; get() must still return it when onPreExecute builds
	 * the dialog text from its resources.
	 */
	final WeakReference<Context> mWeakCtx;
	TaskDone mTaskDone;
	private ProgressDialog mPD;
	private boolean mShowPD;
	
	public void setListener(TaskDone listener){
		mTaskDone = listener;
	}
	
	public DoInBackgroundObject(Context c) {
		mWeakCtx = new WeakReference<Context>(c);
		mPD = null;
		mShowPD = true;
	}
	
	public DoInBackgroundObject(Context c, boolean pShowPD) {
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
	protected Object doInBackground(Void... params) {
		// Returns null as written, which makes onPostExecute skip the listener and log.
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		// The dialog is cancelled inside try because its window may already be detached. Clearing
		// mPD makes a repeated post-execute call skip this step.
		if (mPD != null){
			try{
				mPD.cancel();
			}
			catch(Exception ex){
				Log.e("MyMotoboy", "Ilegal cancel of window!!!");
			}
			mPD = null;
		}
		
		// Only non-null results reach the listener; null results are logged and never reported.
		if (result!= null){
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

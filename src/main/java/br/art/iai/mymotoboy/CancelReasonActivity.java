/*
 * Lets the user pick a cancellation reason and cancel the current request. The list comes from
 * MyMotoboyData.getReasonsCancel(), and a tap stores the row index in mPosition and highlights it
 * through the adapter. The confirm image sends that reason's code with the current request id to
 * Services.cancelRequest; the callback either shows the error and stays, or shows the reply and
 * returns to MainActivity.
 */
package br.art.iai.mymotoboy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import br.art.iai.mymotoboy.adapter.AdapterMotivos;
import br.art.iai.mymotoboy.model.MyMotoboyData;
import br.art.iai.mymotoboy.services.MMServiceOperationCompleted;
import br.art.iai.mymotoboy.services.MMServiceResponse;
import br.art.iai.mymotoboy.services.Services;
import br.art.iai.mymotoboy.util.Util;

public class CancelReasonActivity extends Activity {

	private AdapterMotivos mReasonAdapter;
	private ListView       lvReasons;
	private ImageView      imgConcluir;

	/**
	 * Index into getReasonsCancel(); it starts at 0, so confirming without a tap cancels with the
	 * first reason.
	 */
	private int mPosition;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_reason);
        // setFinishOnTouchOutside exists only from API 11, hence the version check; with false, a
        // touch outside the window does not close the screen.
        if (Util.isApiGreaterThan(Build.VERSION_CODES.HONEYCOMB)) {
        	setFinishOnTouchOutside(false);
        }

        mPosition = 0;

        lvReasons = (ListView) findViewById(R.id.lvReasons1);
        mReasonAdapter = new AdapterMotivos(this, R.layout.lista_motivos, MyMotoboyData.getReasonsCancel());
        lvReasons.setAdapter(mReasonAdapter);
        lvReasons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				mPosition = position;
				mReasonAdapter.setSelected(position);
				// Redraws the rows so the new selection shows.
				mReasonAdapter.notifyDataSetChanged();
            }
        });

        imgConcluir = (ImageView) findViewById(R.id.imgConcluir3);
        imgConcluir.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		// The state is set to idle both before the call and again when it completes,
        		// whatever the outcome.
        		MyMotoboyData.setCurState(MyMotoboyData.STATE_IDLE);
        		Services.getInstance(getApplicationContext()).cancelRequest(MyMotoboyData.getCurReqId(), MyMotoboyData.getReasonsCancel()[mPosition].getCodigo(), true, CancelReasonActivity.this,
        		    new MMServiceOperationCompleted<String>() {
        				@Override
        				public void operationCompleted(MMServiceResponse<String> response) {
        					MyMotoboyData.setCurState(MyMotoboyData.STATE_IDLE);
        					if (response.errorMessage != null) {
        						Toast.makeText(CancelReasonActivity.this, response.errorMessage, Toast.LENGTH_LONG).show();
        					}
        					else {
        						Toast.makeText(CancelReasonActivity.this, response.serviceResponse, Toast.LENGTH_LONG).show();
		                        Intent homeIntent = new Intent(CancelReasonActivity.this, MainActivity.class);
		                        // CLEAR_TOP removes activities above an existing MainActivity in
		                        // the task, so the cancel flow is not left on the back stack.
		                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                        startActivity(homeIntent);
		                        finish();
        					}
        				}
        			});
        	}
        });
	}
}

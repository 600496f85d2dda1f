/*
 * Lets the user adjust a money amount, split into whole reais and two-digit cents, before
 * accepting a request. onCreate reads the request id and the value string from the intent extras
 * and parses the value into two ints. Those ints are shown in two EditTexts and kept in step by
 * text watchers and four plus/minus buttons. The continue button sends the rebuilt "reais.cc"
 * string to Services.acceptRequest with a callback that returns RESULT_OK and the starting intent,
 * then closes the screen.
 */
package br.art.iai.mymotoboy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import br.art.iai.mymotoboy.services.Services;
import br.art.iai.mymotoboy.services.TaskDone;
import br.art.iai.mymotoboy.util.Util;

public class ValorActivity extends Activity {

	EditText edtValorCentavos, edtValorReal;
	ImageView ivMaisR, ivMaisC, ivMenosR, ivMenosC, ivCancel, ivContinue;
	/**
	 * The current amount. The watchers and the buttons both write these, and continue reads them
	 * rather than the field text.
	 */
	int mValorCentavos, mValorReais;
	Intent myIntent;
	String reqId;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_valor);
		// setFinishOnTouchOutside only exists from Honeycomb on, so Util's version check gates the
		// call, and the lint suppression covers the newer-API reference.
		if (Util.isApiGreaterThan(Build.VERSION_CODES.HONEYCOMB)) {
			setFinishOnTouchOutside(false);
		}
		myIntent = getIntent();
		reqId = myIntent.getExtras().getString(Util.INTENT_EXTRA_ID);
		if (reqId == null) {
			Log.d("MyMotoboy", "Alterar valor recebeu request id inválido...");
			finish();
		}
		String valor = myIntent.getExtras().getString(Util.INTENT_EXTRA_VALUE);
		if (valor == null) {
			Log.d("MyMotoboy", "Chegou pedido com valor invalido...");
			finish();
		}
		try {
			// Commas are dropped and the text after the point becomes the cents, with a single
			// digit padded. For example, "1,234.5" becomes "1234.5", giving cents "50" and reais
			// 1234. A value with no point gets "00". Text that does not parse sets both parts to
			// 0.
			valor = valor.replace(",", "");
			int indPt = valor.indexOf('.');
			String centavos;
			if (indPt < 0) {
				centavos = "00";
			} else {
				centavos = valor.substring(indPt + 1);
				if (centavos.length() == 1) {
					centavos += "0";
				}
				valor = valor.substring(0, indPt);
			}
			mValorCentavos = Integer.parseInt(centavos);
			mValorReais = Integer.parseInt(valor);
		} catch (Exception e) {
			mValorCentavos = 0;
			mValorReais = 0;
		}
		edtValorReal = (EditText) findViewById(R.id.edtValorReall);
		edtValorReal.setText("" + mValorReais);
		edtValorReal.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Re-parses the whole field on every change, including changes made by the buttons'
			// setText. Empty text gives 0, and text that does not parse also leaves 0, because the
			// field is reset before the parse.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String strEnteredVal = edtValorReal.getText().toString();
				mValorReais = 0;
				if (!strEnteredVal.equals("")) {
					try {
						mValorReais = Integer.parseInt(strEnteredVal);
					} catch (Exception e) {
					}
				}
			}
		});

		edtValorCentavos = (EditText) findViewById(R.id.edtValorCentavosl);
		edtValorCentavos.setText(String.format("%02d", mValorCentavos));
		edtValorCentavos.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String strEnteredVal = edtValorCentavos.getText().toString();
				mValorCentavos = 0;
				if (!strEnteredVal.equals("")) {
					try {
						mValorCentavos = Integer.parseInt(strEnteredVal);
					} catch (Exception e) {
					}
				}
			}
		});

		ivMaisR = (ImageView) findViewById(R.id.ivMaisl);
		ivMaisR.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mValorReais = mValorReais + 1;
				edtValorReal.setText("" + mValorReais);
			}
		});

		ivMenosR = (ImageView) findViewById(R.id.ivMenosl);
		ivMenosR.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reais are clamped so the minus button never goes below zero.
				mValorReais = mValorReais - 1;
				if (mValorReais <= 0) {
					mValorReais = 0;
				}
				edtValorReal.setText("" + mValorReais);
			}
		});

		ivMaisC = (ImageView) findViewById(R.id.ivMais2);
		ivMaisC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mValorCentavos = mValorCentavos + 1;
				// Cents wrap at 100 and carry into reais. For example, 3 reais 99 plus one cent
				// shows 4 and 00.
				if (mValorCentavos >= 100) {
					mValorCentavos = 0;
					mValorReais = mValorReais + 1;
					edtValorReal.setText("" + mValorReais);
				}
				edtValorCentavos.setText(((mValorCentavos < 10) ? "0" : "") + mValorCentavos);
			}
		});

		ivMenosC = (ImageView) findViewById(R.id.ivMenos2);
		ivMenosC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// At zero cents the minus button borrows one real, so 4,00 becomes 3,99. At 0,00
				// nothing changes.
				if (mValorCentavos == 0) {
					if (mValorReais > 0) {
						mValorReais = mValorReais - 1;
						edtValorReal.setText("" + mValorReais);
						mValorCentavos = 99;
						edtValorCentavos.setText((mValorCentavos < 10) ? "0" + mValorCentavos : "" + mValorCentavos);
					}
				} else {
					mValorCentavos = mValorCentavos - 1;
					if (mValorCentavos <= 0) {
						mValorCentavos = 0;
					}
					edtValorCentavos.setText(((mValorCentavos < 10) ? "0" : "") + mValorCentavos);
				}
			}
		});

		ivCancel = (ImageView) findViewById(R.id.ivCancel1);
		ivCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		ivContinue = (ImageView) findViewById(R.id.ivContinue1);
		ivContinue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TaskDone td = new TaskDone() {
					public void taskDone() {
						setResult(Activity.RESULT_OK, myIntent);
						finish();
					}
				};
				// The amount is rebuilt as reais, a point and two-digit cents, so 12 reais and 5
				// cents sends "12.05". The result and finish only happen if acceptRequest invokes
				// td.
				Services.getInstance(getApplicationContext()).acceptRequest(ValorActivity.this, td, reqId, mValorReais + "." + ((mValorCentavos < 10) ? "0" : "") + mValorCentavos);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}

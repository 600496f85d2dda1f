/*
 * Login screen that checks the typed email and password locally, then hands them to
 * Services.loginSequence. On completion it returns RESULT_OK with the intent that launched it and
 * finishes. The forgot-password link opens DlgActivity for a result, and onActivityResult sends
 * any email it returns to forgotPassword and toasts the service's reply or error. The static
 * thisInstance points at this activity only between onResume and onPause. When the static
 * googlePlayServices flag is false, the screen finishes itself on resume.
 */
package br.art.iai.mymotoboy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.art.iai.mymotoboy.services.MMServiceOperationCompleted;
import br.art.iai.mymotoboy.services.MMServiceResponse;
import br.art.iai.mymotoboy.services.Services;
import br.art.iai.mymotoboy.services.TaskDone;
import br.art.iai.mymotoboy.util.Util;

public class LoginActivity extends Activity {

	public static final String LOGIN_P_MAIL = "EmailText";
	public static final String LOGIN_P_PSWD = "PasswsText";
	EditText edtMail;
	EditText edtPwd;
	ImageView btnLogin;
	TextView textViewForget;
	Intent myIntent;
	/**
	 * Non-null only while this activity is resumed: onResume sets it and onPause clears it.
	 */
	public static LoginActivity thisInstance;
	/**
	 * Read in onResume, where false makes the screen finish at once.
	 */
	public static boolean googlePlayServices = true;
	TextView textViewPreCadastro;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// setFinishOnTouchOutside exists only from Honeycomb (API 11), hence the version check and
		// the NewApi suppression.
		if (Util.isApiGreaterThan(Build.VERSION_CODES.HONEYCOMB)) {
			setFinishOnTouchOutside(false);
		}
		// The launching intent is kept so it can be handed back as the result data after a
		// successful login.
		this.myIntent = getIntent();
		
		edtMail = (EditText) findViewById(R.id.edtLogin);
		edtPwd = (EditText) findViewById(R.id.edtPasswd);
		btnLogin = (ImageView) findViewById(R.id.imgLogin1);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				String email = edtMail.getText().toString();
				// Emails shorter than four characters are rejected; for example "a@b" has 3 and
				// fails. Focus moves back to the field.
				if (email == null || email.length() < 4) {
					alert(R.string.mmtboy_err_email);
					edtMail.requestFocus();
					return;
				}
				String passwd = edtPwd.getText().toString();
				// Passwords need at least three characters: "ab" fails and "abc" passes.
				if (passwd == null || passwd.length() < 3) {
					alert(R.string.mmtboy_err_pwd);
					edtPwd.requestFocus();
					return;
				}
				
				TaskDone td = new TaskDone() {
					@Override
					public void taskDone() {
						// Runs when loginSequence reports completion, returning RESULT_OK to the
						// caller together with the original intent.
						setResult(Activity.RESULT_OK, LoginActivity.this.myIntent);
						LoginActivity.this.finish();
					}
				};
				Services.getInstance(getApplicationContext()).loginSequence(LoginActivity.this, td, email, passwd, true);
			}
		});

		textViewForget = (TextView) findViewById(R.id.textViewForget1);
		// Underlines the link text by setting the paint flag directly.
		textViewForget.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		textViewForget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(LoginActivity.this,
						DlgActivity.class);
				// The extra and the request code are both DLG_PSW, and onActivityResult matches on
				// that value.
				myIntent.putExtra(DlgActivity.DLG_P_RESPONSECODE,
						Util.DLG_PSW);
				myIntent.putExtra(DlgActivity.DLG_P_MESSAGE, LoginActivity.this
						.getResources().getString(R.string.mmtboy_err_documento));
				LoginActivity.this.startActivityForResult(myIntent,
						Util.DLG_PSW);
			}
		});

		textViewPreCadastro = (TextView) findViewById(R.id.textViewPreCadastro);
		textViewPreCadastro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginActivity.this.startActivity(new Intent(LoginActivity.this, PreCadastroActivity.class));
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled, so a cancelled dialog does nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case Util.DLG_PSW: {
				// The dialog returns the typed email under DLG_P_RESULT. An empty string sends no
				// request.
				if (data.hasExtra(DlgActivity.DLG_P_RESULT)) {
					String email = data.getStringExtra(DlgActivity.DLG_P_RESULT);
					if (!"".equals(email)) {
						Services.getInstance(LoginActivity.this.getApplicationContext()).forgotPassword(email, true, this, new MMServiceOperationCompleted<String>() {
							@Override
							public void operationCompleted(MMServiceResponse<String> response) {
								// The service returns either an error message or a reply text, and
								// whichever is present is shown as a long toast.
								if (response.errorMessage != null) {
									Toast.makeText(LoginActivity.this, response.errorMessage, Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(LoginActivity.this, response.serviceResponse, Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}
				break;
			}
			default:
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		thisInstance = this;
		if (!googlePlayServices) {
			this.finish();
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		thisInstance = null;
	}

	/**
	 * Shows a message by starting the alert activity that Util builds for it.
	 */
	private void alert(String msg) {
		startActivity(Util.getIntentForAlert(this, msg));
	}

	/**
	 * Resolves a string resource and passes its text to the String overload.
	 */
	private void alert(int msgId) {
		alert(getResources().getText(msgId).toString());
	}
}

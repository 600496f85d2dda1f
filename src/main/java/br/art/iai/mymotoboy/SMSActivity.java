/*
 * Confirms the user's phone number with a code sent by SMS. The first button sends the typed
 * number to Services.pedirCodigoSMS, and the second sends the typed code to confirmarCodigoSMS,
 * each on an AsyncTask behind a progress dialog. A call counts as successful only when it returns
 * null; any returned string, or the text of a thrown exception, is shown as an error. A confirmed
 * code finishes the activity, while Back logs the user out first.
 */
package br.art.iai.mymotoboy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import br.art.iai.commons.TwPhone;
import br.art.iai.mymotoboy.model.MyMotoboyData;
import br.art.iai.mymotoboy.services.Services;

public class SMSActivity extends Activity {
    FrameLayout content_frame 			= null;
    ImageView ivMenu1 					= null;
    ImageView ivInativo1 				= null;
    EditText etTelefone 				= null;
    Button btPedirCodigo 				= null;
    LinearLayout llConfirmarCadastro 	= null;
    EditText etCodigo 					= null;
    Button btConfirmarCadastro          = null;
    TextWatcher tw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);

        etTelefone = (EditText)findViewById(R.id.etTelefone);
        btPedirCodigo = (Button)findViewById(R.id.btPedirCodigo);
        llConfirmarCadastro = (LinearLayout)findViewById(R.id.llConfirmarCadastro);
        etCodigo = (EditText)findViewById(R.id.etCodigo);
        btConfirmarCadastro = (Button)findViewById(R.id.btConfirmarCadastro);

        llConfirmarCadastro.setVisibility(View.VISIBLE);
        // TwPhone is attached to the phone field here, and the instance is kept in tw.
        tw = new TwPhone(etTelefone);
        // The number is prefilled from the stored profile; any exception leaves the field as it
        // was.
        try {
            etTelefone.setText(Services.getInstance(getApplicationContext()).getProfileData().telCel);
        } catch (Exception e) {
        }
        btPedirCodigo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final ProgressDialog progress = ProgressDialog.show(SMSActivity.this,"MyMotoboy","Aguarde...");
                AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... params) {
                        String s;
                        try {
                            s = Services.getInstance(getApplicationContext()).pedirCodigoSMS(etTelefone.getText().toString());
                        } catch (Exception e) {
                            // The exception becomes its string, so onPostExecute reports it like
                            // any other error.
                            s = e.toString();
                        }
                        return s;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // The dialog is cancelled before the branch, so it closes on both
                        // outcomes.
                        progress.cancel();
                        if (result != null) {
                            Toast.makeText(SMSActivity.this, "Erro: " + result, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(SMSActivity.this, "SMS enviado. Digite o código recebido.", Toast.LENGTH_LONG).show();
                            llConfirmarCadastro.setVisibility(View.VISIBLE);
                            etCodigo.requestFocus();
                        }
                    }
                };
                asyncTask.execute();
            }
        });
        btConfirmarCadastro.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final ProgressDialog progress = ProgressDialog.show(SMSActivity.this, "MyMotoboy", "Aguarde...");
                AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... params) {
                        String s;
                        try {
                            s = Services.getInstance(getApplicationContext()).confirmarCodigoSMS(etCodigo.getText().toString());
                        } catch (Exception e) {
                            // As with the code request, a failure here becomes an error string and
                            // not a crash.
                            s = e.toString();
                        }
                        return s;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        progress.cancel();
                        if (result != null) {
                            Toast.makeText(SMSActivity.this, "Erro: " + result, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(SMSActivity.this, "Cadastro confirmardo.", Toast.LENGTH_LONG).show();
                            // Success closes the screen; on failure the screen stays open so the
                            // code can be typed again.
                            SMSActivity.this.finish();
                        }
                    }
                };
                asyncTask.execute();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Leaving without confirming clears the stored password and user id, ends the session and
        // saves that state, and only then does the default back action close the activity.
        MyMotoboyData.setPasswd("");
        MyMotoboyData.setUserId(0);
        Services.getInstance(getApplicationContext()).cleanSession();
        MyMotoboyData.saveLoginState();
        super.onBackPressed();
    }
}

/*
 * Dialog-styled screen that shows a message and, depending on the code in the launching intent,
 * offers OK, a yes/no choice or an e-mail entry for password recovery. onCreate picks the title,
 * alignment and buttons for that code in one switch, then applies the shared visibility and
 * message text. Answers go back through setResult with the same intent, carrying DLG_P_RESULT.
 */
package br.art.iai.mymotoboy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.art.iai.mymotoboy.util.Util;

/**
 * Activity AlertDialog
 */
public class DlgActivity extends Activity {
	/**
	 * Extra keys: the dialog code and message read on launch, and the answer written back on
	 * close.
	 */
	public static final String DLG_P_RESPONSECODE = "ResponseCode";
	public static final String DLG_P_MESSAGE      = "MessageText";
	public static final String DLG_P_RESULT       = "ResultText" ;

	/**
	 * Create activity. 
	 */
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dlg);
        // setFinishOnTouchOutside exists only from API 11, hence the check; with false, a touch
        // outside the window does not close the dialog.
        if (Util.isApiGreaterThan(Build.VERSION_CODES.HONEYCOMB)) {
        	setFinishOnTouchOutside(false);
        }
        
        Intent myIntent     = getIntent();
        // A missing code defaults to DLG_ALERT, the attention alert with a single OK button.
        int    dlgType      = myIntent.getIntExtra(DLG_P_RESPONSECODE, Util.DLG_ALERT);
        String textToShow   = myIntent.getStringExtra(DLG_P_MESSAGE);
        
        TextView   textViewTitle   = (TextView  ) findViewById(R.id.textDlgTitle   );
        TextView   textViewContent = (TextView  ) findViewById(R.id.textViewTxt1   );
        // The gravity set in each case is written into this existing params object of the content
        // view rather than into new params.
        LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) textViewContent.getLayoutParams();  
        TextView   textViewExtra   = (TextView  ) findViewById(R.id.textViewExtra1 );
        EditText   editViewExtra   = (EditText  ) findViewById(R.id.edtExtral      );
        ImageView  imgViewCancel   = (ImageView ) findViewById(R.id.imgCancel1     );
        ImageView  imgViewContinue = (ImageView ) findViewById(R.id.imgContinue1   );
        ImageView  imgViewOk       = (ImageView ) findViewById(R.id.imgOk1         );

        // Both pairs stay hidden unless a case turns them on: vAlt for the cancel and continue
        // images, vAltE for the extra label and edit field.
        int vAlt  = View.GONE;
        int vAltE = View.GONE;
        switch (dlgType)
        {
        // DLG_ALERT and DLG_ALT_SUCESS differ only in title. OK closes without setResult, so the
        // caller gets RESULT_CANCELED.
        case Util.DLG_ALERT:
        case Util.DLG_ALT_SUCESS:
        	{
        		textViewTitle.setText((dlgType == Util.DLG_ALERT ? getResources().getString(R.string.mmtboy_tt_attention) : getResources().getString(R.string.mmtboy_tt_sucesso)));
            	lParams.gravity = Gravity.CENTER; // Center content
            	imgViewOk.setVisibility(View.VISIBLE);
                imgViewOk.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				DlgActivity.this.finish();
        			}
        		});
        	}
        	break;
        // The cancel and continue images are reused with the mmtboy_sim and mmtboy_nao drawables;
        // both return RESULT_OK, with YES or NO in DLG_P_RESULT.
        case Util.DLG_YESNO:
        	vAlt  = View.VISIBLE;
        	textViewTitle.setText(getResources().getString(R.string.mmtboy_tt_attention));
        	lParams.gravity = Gravity.LEFT; // Left content
            imgViewOk.setVisibility(View.GONE);
            imgViewCancel.setImageResource(R.drawable.mmtboy_sim);
            imgViewCancel.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			// The answer is added to the launching intent, which is then returned as the
        			// result data.
        			myIntent.putExtra(DLG_P_RESULT, "YES");
    				DlgActivity.this.setResult(Activity.RESULT_OK, myIntent);
    				DlgActivity.this.finish();
        		}
        	});
            imgViewContinue.setImageResource(R.drawable.mmtboy_nao);
            imgViewContinue.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			myIntent.putExtra(DLG_P_RESULT, "NO");
    				DlgActivity.this.setResult(Activity.RESULT_OK, myIntent);
    				DlgActivity.this.finish();
        		}
        	});
        	break;
        // Any other code, DLG_PSW included, is the forgot-password dialog. The message extra is
        // replaced by a fixed string.
        default:
        	vAlt  = View.VISIBLE;
        	vAltE = View.VISIBLE;
        	textViewTitle.setText(getResources().getString(R.string.mmtboy_tt_forgot_psw));
        	lParams.gravity = Gravity.LEFT; // Left content
        	imgViewOk.setVisibility(View.GONE);
        	textToShow = getResources().getString(R.string.mmtboy_txt_forgot_psw);
        	imgViewCancel.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			// Cancel still returns RESULT_OK, with an empty string, so callers tell it
        			// apart by the result text.
        			myIntent.putExtra(DLG_P_RESULT, "");
    				DlgActivity.this.setResult(Activity.RESULT_OK, myIntent);
    				DlgActivity.this.finish();
        		}
        	});
        	imgViewContinue.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			String str = editViewExtra.getText().toString();
        			// A value passes only if it has at least 4 characters and an @ after the first
        			// character: ab@c passes, while @abc.com and a@b are refused with a toast and
        			// the dialog stays open.
        			if (str == null || str.length() < 4 || str.indexOf('@') < 1) {
        				Toast.makeText(getApplicationContext(), getResources().getText(R.string.mmtboy_err_email), Toast.LENGTH_SHORT).show();
        			}
        			else {
	        			myIntent.putExtra(DLG_P_RESULT, str);
	    				DlgActivity.this.setResult(Activity.RESULT_OK, myIntent);
	    				DlgActivity.this.finish();
        			}
        		}
        	});
        	break;
        }
        // Applied after the switch so every case gets the visibility it chose for these four
        // views.
        imgViewCancel  .setVisibility(vAlt );
        imgViewContinue.setVisibility(vAlt );
        textViewExtra  .setVisibility(vAltE);
        editViewExtra  .setVisibility(vAltE);
    	// Set last so that the default case's replacement text is the one shown.
    	textViewContent.setText(textToShow );
	}


}

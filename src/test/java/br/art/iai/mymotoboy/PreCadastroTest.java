package br.art.iai.mymotoboy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: pre-registration from the login screen, its documents and its terms. */
public class PreCadastroTest extends AppTest {
	PreCadastroActivity open() {
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
		l.findViewById(R.id.textViewPreCadastro).performClick();
		return Robolectric.buildActivity(PreCadastroActivity.class, shadowOf(l).getNextStartedActivity()).setup().get();
	}

	String send(PreCadastroActivity a) {
		a.findViewById(R.id.imgContinuePreCdastro2).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getStringExtra("MessageText");
	}

	/** The sample fill leaves the chassis empty and the terms unchecked, each refused; then it registers. */
	@Test
	public void sampleFormChecksFieldsAndTermsThenRegisters() {
		PreCadastroActivity a = open();
		((EditText) a.findViewById(R.id.etEmail)).setText("fill");
		((EditText) a.findViewById(R.id.etSenha)).setText("Fill");
		assertEquals(null, send(a));
		assertEquals("012.345.678-90", ((EditText) a.findViewById(R.id.edtCPFl)).getText().toString());
		assertEquals(a.getString(R.string.mmtboy_err_preenchimento), send(a));
		((EditText) a.findViewById(R.id.etChassiMotor)).setText("M1");
		((EditText) a.findViewById(R.id.etChassiQuadro)).setText("Q1");
		assertEquals(a.getString(R.string.mmtboy_err_termo), send(a));
		((CheckBox) a.findViewById(R.id.checkBox1)).setChecked(true);
		assertEquals(null, send(a));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.mmtboy_precadastro_sucesso), shadowOf(a).getNextStartedActivity().getStringExtra("MessageText"));
		assertEquals("(11) 9999-0000", backend.motoboy("@teste.example").profile.get("phonecel"));
	}

	/** A picture picked for the profile button is uploaded once and the button reads sent. */
	@Test
	public void photoIsUploadedOnce() throws Exception {
		PreCadastroActivity a = open();
		TextView bt = a.findViewById(R.id.btUploadFoto);
		bt.performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		File f = new File(a.getCacheDir(), "foto.png");
		try (FileOutputStream o = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		Uri u = Uri.parse("content://fotos/7");
		shadowOf(a.getContentResolver()).registerInputStream(u, new FileInputStream(f));
		shadowOf(a.getContentResolver()).setCursor(u, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public String getString(int i) { return f.getPath(); }
			public void close() {}
		});
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(u));
		waitFor(() -> !bt.isEnabled());
		assertEquals(a.getString(R.string.mmtboy_enviado), bt.getText().toString());
		boolean[] idle = {false};
		AsyncTask.SERIAL_EXECUTOR.execute(() -> idle[0] = true);
		waitFor(() -> idle[0]);
		assertEquals(1, backend.images.size());
		assertTrue(backend.motoboy(6).uploads.get("image").length > 0);
	}

	/** The terms link opens the terms page of the server. */
	@Test
	public void termsLinkLoadsTermsPage() {
		PreCadastroActivity a = open();
		a.findViewById(R.id.textViewTermos1).performClick();
		TermosCondicoes t = Robolectric.buildActivity(TermosCondicoes.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals(backend.base() + "motoboy/terms", shadowOf((WebView) t.findViewById(R.id.webViewTerms1)).getLastLoadedUrl());
	}
}

/*
 * Tests pre-registration, reached from LoginActivity: open clicks its link and builds
 * PreCadastroActivity from the intent that click started. send clicks continue and returns the
 * MessageText of the message screen that was started, or null if none was. The document test fakes
 * the content resolver and registers MediaScan under the media store authority, so picking and
 * shooting photos run locally; it then checks that the backend received each file once.
 */
package br.art.iai.mymotoboy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import br.art.iai.mymotoboy.model.PreCadastroData;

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

/** Pre-registration from the login screen, its documents and its terms. */
public class PreCadastroTest extends AppTest {
	PreCadastroActivity open() {
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
		l.findViewById(R.id.textViewPreCadastro).performClick();
		return Robolectric.buildActivity(PreCadastroActivity.class, shadowOf(l).getNextStartedActivity()).setup().get();
	}

	String send(PreCadastroActivity a) {
		a.findViewById(R.id.imgContinuePreCdastro2).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		// A null result means the click opened no message screen, either because the form passed
		// or because it filled itself in.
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
		// The sample fill leaves the chassis fields empty, so the next send reports the fill
		// error.
		assertEquals(a.getString(R.string.mmtboy_err_preenchimento), send(a));
		((EditText) a.findViewById(R.id.etChassiMotor)).setText("M1");
		((EditText) a.findViewById(R.id.etChassiQuadro)).setText("Q1");
		assertEquals(a.getString(R.string.mmtboy_err_termo), send(a));
		((CheckBox) a.findViewById(R.id.checkBox1)).setChecked(true);
		// With the terms checked, the form passes and shows a dialog; its positive button sends
		// the registration.
		assertEquals(null, send(a));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.mmtboy_precadastro_sucesso), shadowOf(a).getNextStartedActivity().getStringExtra("MessageText"));
		// The backend finds the new motoboy by email suffix; the phone number was stored in its
		// formatted form.
		assertEquals("(11) 9999-0000", backend.motoboy("@teste.example").profile.get("phonecel"));
	}

	/** With a camera, a document button offers gallery and camera in one chooser: a picture picked (from a document provider, with no path) and one shot are each uploaded once, and their buttons read sent; the photo's sent mark outlives a restart. */
	@Test
	public void documentsPickedOrShotAreUploadedOnce() throws Exception {
		// With a camera present, the document buttons put the camera intent into the chooser as an
		// extra initial intent.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
		PreCadastroActivity a = open();
		TextView bt = a.findViewById(R.id.btUploadFoto);
		bt.performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		File f = new File(a.getCacheDir(), "foto.png");
		png(f);
		// A content Uri whose cursor gives a null path, so the picture can only be read through
		// the input stream registered for it.
		Uri u = Uri.parse("content://fotos/7");
		shadowOf(a.getContentResolver()).registerInputStream(u, new FileInputStream(f));
		shadowOf(a.getContentResolver()).setCursor(u, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public String getString(int i) { return null; }
			public void close() {}
		});
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(u));
		// The button is disabled once its upload is done, and relabelled as sent.
		waitFor(() -> !bt.isEnabled());
		assertEquals(a.getString(R.string.mmtboy_enviado), bt.getText().toString());

		TextView cnh = a.findViewById(R.id.textViewBtHabilitacao1);
		cnh.performClick();
		Intent shoot = shadowOf(a).getNextStartedActivityForResult().intent;
		// The camera intent is the chooser's first initial intent; its EXTRA_OUTPUT Uri names the
		// file a camera would write, so a PNG is written there and RESULT_OK is returned with no
		// data.
		Intent camera = (Intent) shoot.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		png(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(a).receiveResult(shoot, Activity.RESULT_OK, null);
		waitFor(() -> !cnh.isEnabled());
		// Draining the task queue ensures no second upload is still pending before the uploads are
		// counted.
		finishTasks();
		// One image and one upload under each key show that each document was sent once.
		assertEquals(1, backend.images.size());
		assertTrue(backend.motoboy(6).uploads.get("image").length > 0);
		assertTrue(backend.motoboy(6).uploads.get("file_cnh").length > 0);
		Bundle saved = new Bundle();
		// The flag is cleared before a new activity is created from the saved Bundle, so finding
		// it true again shows it was carried in the saved state.
		a.onSaveInstanceState(saved);
		PreCadastroData.setFotoPerfilEnviado(false);
		Robolectric.buildActivity(PreCadastroActivity.class).create(saved);
		assertTrue(PreCadastroData.isFotoPerfilEnviado());
	}

	static void png(File f) throws Exception {
		try (FileOutputStream o = new FileOutputStream(f)) {
			// A real 40×30 PNG, so the app can decode it as an image.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	/** The media provider's side of a camera intent: Android has it scan the output file, and writes the Uri it answers. */
	public static class MediaScan extends ContentProvider {
		/**
		 * Answers any call with a file Uri for the path arg; every other member returns nothing
		 * useful, so only call matters here.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The terms link opens the terms page of the server. */
	@Test
	public void termsLinkLoadsTermsPage() {
		PreCadastroActivity a = open();
		a.findViewById(R.id.textViewTermos1).performClick();
		TermosCondicoes t = Robolectric.buildActivity(TermosCondicoes.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// The terms page is the base URL set in AppTest plus "terms".
		assertEquals(backend.base() + "motoboy/terms", shadowOf((WebView) t.findViewById(R.id.webViewTerms1)).getLastLoadedUrl());
	}
}

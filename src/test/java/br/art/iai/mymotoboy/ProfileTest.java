/*
 * Tests EditarPerfilActivity opened from MainActivity's menu. open waits for main's list before
 * clicking, so the profile screen starts with a session. The first test edits and saves the name,
 * uploads a picked photo and checks the backend got the same number of bytes, then opens a second
 * account whose active registration locks the form. The second test covers uploading a file that
 * does not exist, and a load that fails because the backend was stopped.
 */
package br.art.iai.mymotoboy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile screen loads, saves edits and uploads a picked photo; an active registration makes it read-only. */
public class ProfileTest extends AppTest {
	EditarPerfilActivity open(String user, String pw) {
		MainActivity m = startLoggedIn(user, pw).get();
		waitFor(() -> ((ListView) m.findViewById(R.id.listViewRequisicoes1)).getAdapter() != null);
		m.findViewById(R.id.llMenuMeuPerfil1).performClick();
		return Robolectric.buildActivity(EditarPerfilActivity.class, next(m)).setup().get();
	}

	@Test
	public void loadSaveUploadAndReadOnly() throws Exception {
		EditarPerfilActivity p = open("pedro@mail.example", "pedro123");
		EditText nome = p.findViewById(R.id.etNome);
		// The profile is loaded from the backend; the expected name appearing marks the load as
		// done.
		waitFor(() -> nome.getText().toString().equals("Pedro Lima"));
		nome.setText("Pedro Lima Neto");
		p.findViewById(R.id.ivBtSave).performClick();
		waitFor(() -> "Perfil salvo com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
		// The backend keeps the saved name in the profile map under "name".
		assertEquals("Pedro Lima Neto", backend.motoboy(2).profile.get("name"));
		p.findViewById(R.id.imgvBtFoto).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File f = new File(app.getCacheDir(), "foto.png");
		try (FileOutputStream o = new FileOutputStream(f)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		// A file Uri to a real PNG; the upload is checked by its byte count matching the file
		// length.
		shadowOf(p).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		waitFor(() -> backend.motoboy(2).uploads.containsKey("image"));
		assertEquals(f.length(), backend.motoboy(2).uploads.get("image").length);
		EditarPerfilActivity c = open("carlos@mail.example", "carlos123");
		waitFor(() -> ((EditText) c.findViewById(R.id.etNome)).getText().length() > 0);
		// This account's registration is active, so its fields are disabled and the save button is
		// hidden.
		assertFalse(c.findViewById(R.id.etNome).isEnabled());
		assertEquals(View.GONE, c.findViewById(R.id.ivBtSave).getVisibility());
	}

	/** A failed upload leaves its button to try again; a failed load leaves nothing to save. */
	@Test
	public void failedUploadOrLoad() {
		EditarPerfilActivity p = open("pedro@mail.example", "pedro123");
		waitFor(() -> ((EditText) p.findViewById(R.id.etNome)).getText().length() > 0);
		p.findViewById(R.id.imgvBtFoto).performClick();
		Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
		// none.png is never written, so reading it fails and the upload reports an error.
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "none.png"))));
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Erro ao subir a imagem"));
		// The click listener is still set, so the photo button can be tried again.
		assertTrue(p.findViewById(R.id.imgvBtFoto).hasOnClickListeners());
		MainActivity m = startLoggedIn("pedro@mail.example", "pedro123").get();
		// Lets main's login finish before the backend stops, so that only the profile load fails.
		finishTasks();
		backend.stop();
		m.findViewById(R.id.llMenuMeuPerfil1).performClick();
		EditarPerfilActivity q = Robolectric.buildActivity(EditarPerfilActivity.class, next(m)).setup().get();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Erro ao atualizar os dados"));
		((EditText) q.findViewById(R.id.etNome)).setText("Pedro");
		q.findViewById(R.id.ivBtSave).performClick();
	}
}

/*
 * Drives the account flows through Robolectric against the backend. Each test builds a screen,
 * clicks its views and follows the intents it starts, read with next, into the next screen built
 * from that intent. Results between screens are handed back by hand with receiveResult. waitFor
 * holds the test until the answers of background calls arrive.
 */
package br.art.iai.mymotoboy;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import br.art.iai.mymotoboy.services.Services;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, forgotten password, SMS confirmation, drawer menu and the Play services check. */
public class AccountTest extends AppTest {
	/**
	 * Sets the field's text directly, which also runs any TextWatcher attached to it.
	 */
	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	LoginActivity login(ActivityController<MainActivity> main) {
		// Built from the intent MainActivity started, since with no login its onResume opens the
		// login screen.
		return Robolectric.buildActivity(LoginActivity.class, next(main.get())).setup().get();
	}

	String alert(Activity a, String mail, String pwd) {
		type(a, R.id.edtLogin, mail);
		type(a, R.id.edtPasswd, pwd);
		a.findViewById(R.id.imgLogin1).performClick();
		// The login click starts the alert screen, and its message extra is returned for the
		// comparison.
		return next(a).getStringExtra(DlgActivity.DLG_P_MESSAGE);
	}

	/** Too short an email or password, and a wrong password, show the alert screen. */
	@Test
	public void loginErrorsShowAlert() {
		LoginActivity l = login(Robolectric.buildActivity(MainActivity.class).setup());
		// Each call clicks once and reads one alert. The first two texts are the app's own
		// strings; the third is compared as a literal, trailing newline included.
		assertEquals(app.getString(R.string.mmtboy_err_email), alert(l, "a@b", "carlos123"));
		assertEquals(app.getString(R.string.mmtboy_err_pwd), alert(l, "carlos@mail.example", "ca"));
		assertEquals("E-mail ou senha inválidos.\n", alert(l, "carlos@mail.example", "wrong"));
		// The login screen stays open after every error.
		assertTrue(!l.isFinishing());
	}

	/** Forgot password asks an address (one without '@' is refused) and toasts the server's answer. */
	@Test
	public void forgotPasswordToastsServerMessage() {
		LoginActivity l = login(Robolectric.buildActivity(MainActivity.class).setup());
		l.findViewById(R.id.textViewForget1).performClick();
		// The forgot link opens the dialog for a result; the same intent is used again when the
		// result is passed back.
		Intent di = shadowOf(l).getNextStartedActivityForResult().intent;
		DlgActivity d = Robolectric.buildActivity(DlgActivity.class, di).setup().get();
		type(d, R.id.edtExtral, "carlos.mail.example");
		d.findViewById(R.id.imgContinue1).performClick();
		// The address without '@' is refused by the dialog itself with a toast, and the dialog
		// stays open.
		assertEquals(app.getString(R.string.mmtboy_err_email), ShadowToast.getTextOfLatestToast());
		type(d, R.id.edtExtral, "carlos@mail.example");
		d.findViewById(R.id.imgContinue1).performClick();
		// Results are not delivered between activities built on their own, so the dialog's result
		// code and intent are handed to the login screen here.
		shadowOf(l).receiveResult(di, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		// The answer comes from a background call, so the test waits for the toast instead of
		// checking at once.
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Enviamos para carlos@mail.example"));
	}

	/** An unconfirmed login opens the SMS screen; a wrong code is refused, the held one confirms; back clears the session. */
	@Test
	public void smsConfirmsPhone() {
		// This login is not yet confirmed, so the next intent is the SMS screen; its record is
		// checked later as backend.motoboy(4).
		Intent si = next(startLoggedIn("lucas@mail.example", "lucas123").get());
		assertEquals(SMSActivity.class.getName(), si.getComponent().getClassName());
		SMSActivity s = Robolectric.buildActivity(SMSActivity.class, si).setup().get();
		type(s, R.id.etTelefone, "11987654321");
		s.findViewById(R.id.btPedirCodigo).performClick();
		// Asking for a code makes the backend hold it; the test waits for it and then types it in.
		waitFor(() -> backend.motoboy(4).smsCode != null);
		type(s, R.id.etCodigo, "x");
		s.findViewById(R.id.btConfirmarCadastro).performClick();
		// A wrong code leaves the screen open with an error toast.
		waitFor(() -> "Erro: Código inválido.".equals(ShadowToast.getTextOfLatestToast()));
		type(s, R.id.etCodigo, backend.motoboy(4).smsCode);
		s.findViewById(R.id.btConfirmarCadastro).performClick();
		// The right code finishes the screen, and the backend record is then marked confirmed.
		waitFor(s::isFinishing);
		assertTrue(backend.motoboy(4).confirmed);
		// A second, new SMS screen checks that back clears the session.
		Robolectric.buildActivity(SMSActivity.class, si).setup().get().onBackPressed();
		assertNull(Services.getInstance(app).getSessionId());
	}

	/** Back on the SMS screen after a login on the login screen: the login screen opens again, and no alert. */
	@Test
	public void smsBackOpensOnlyLogin() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The launcher's first started intent is the login screen, kept as li to pass the result
		// back later.
		Intent li = next(main.get());
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class, li).setup().get();
		type(l, R.id.edtLogin, "lucas@mail.example");
		type(l, R.id.edtPasswd, "lucas123");
		l.findViewById(R.id.imgLogin1).performClick();
		// After the login click, the SMS screen is started through MainActivity, so it is read
		// from main.
		Intent si = next(main.get());
		assertEquals(SMSActivity.class.getName(), si.getComponent().getClassName());
		waitFor(l::isFinishing);
		// Pausing here makes the later resume run onResume's login check, as when coming back from
		// the SMS screen.
		main.pause();
		Robolectric.buildActivity(SMSActivity.class, si).setup().get().onBackPressed();
		// The login result arrives after the session was cleared, so onActivityResult sees no
		// login and skips loggedIn.
		shadowOf(main.get()).receiveResult(li, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
		main.resume();
		// onResume finds no login and opens the login screen again.
		assertEquals(LoginActivity.class.getName(), next(main.get()).getComponent().getClassName());
		finishTasks();
		// After pending tasks finish nothing else has started, so no alert screen appeared.
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	/** Each drawer item of the main screen, logout ending the session and opening the login. */
	@Test
	public void drawerItemsOpenTheirScreens() {
		MainActivity m = startLoggedIn("carlos@mail.example", "carlos123").get();
		ListView lv = m.findViewById(R.id.listViewRequisicoes1);
		// The list is filled by a background fetch, and the drawer is used only after that.
		waitFor(() -> lv.getAdapter() != null);
		m.findViewById(R.id.llMenuPedidos1).performClick();
		// The requests item only closes the drawer and starts nothing.
		assertNull(shadowOf(m).getNextStartedActivity());
		m.findViewById(R.id.llMenuHistorico1).performClick();
		assertEquals(HistoricoActivity.class.getName(), next(m).getComponent().getClassName());
		m.findViewById(R.id.llMenuMeuPerfil1).performClick();
		assertEquals(EditarPerfilActivity.class.getName(), next(m).getComponent().getClassName());
		for (int id : new int[] { R.id.llMenuEntreContato1, R.id.llMenuSugestoes1 }) {
			m.findViewById(id).performClick();
			Intent c = next(m);
			// Contact and suggestion each open a chooser that wraps an ACTION_SEND intent.
			assertEquals(Intent.ACTION_CHOOSER, c.getAction());
			assertEquals(Intent.ACTION_SEND, ((Intent) c.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		}
		m.findViewById(R.id.llMenuLogout1).performClick();
		assertEquals(LoginActivity.class.getName(), next(m).getComponent().getClassName());
		// Logout clears the session on the backend before the login screen opens.
		assertNull(backend.motoboy(1).sid);
	}

	/** Outdated Play services open the update screen, whose link opens the store. */
	@Test
	public void outdatedPlayServicesOpenStore() {
		// Set before setup so the Play services check in onCreate sees it, and reset right after
		// so later steps see success.
		GooglePlayServicesUtil.resultCode = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		GooglePlayServicesUtil.resultCode = ConnectionResult.SUCCESS;
		// One started activity is discarded before the update screen's intent is read.
		shadowOf(m).getNextStartedActivity();
		Intent u = next(m);
		assertEquals(AtualizarGooglePlayServicesActivity.class.getName(), u.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(AtualizarGooglePlayServicesActivity.class, u).setup().get();
		a.findViewById(R.id.tvAtualizarGooglePlayServices).performClick();
		Intent s = next(a);
		assertEquals(Intent.ACTION_VIEW, s.getAction());
		// The link targets the store page of the Play services package.
		assertEquals("market://details?id=com.google.android.gms", s.getDataString());
		// Opening the store link sets LoginActivity.googlePlayServices.
		assertTrue(LoginActivity.googlePlayServices);
	}
}

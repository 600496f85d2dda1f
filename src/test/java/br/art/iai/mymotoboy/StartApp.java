/*
 * Runs the app by hand as a JUnit test. It brings up MainActivity, builds the LoginActivity it
 * started, fills in the u and p system properties (or the default account), taps login and prints
 * each screen reached. If LoginActivity starts another screen instead of finishing, that screen is
 * printed and the run stops. Otherwise the login result is handed back to MainActivity, and its
 * next started screen or its list size is printed.
 */
package br.art.iai.mymotoboy;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here (README): the backend stand-in on loopback, then MainActivity under
 * Robolectric, logging in as -Du=... -Dp=... and printing each screen it reaches.
 */
public class StartApp extends AppTest {
	@Test
	public void start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("screen: MainActivity");
		Intent login = shadowOf(main).getNextStartedActivity();
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		System.out.println("screen: LoginActivity");
		((EditText) l.findViewById(R.id.edtLogin)).setText(System.getProperty("u", "carlos@mail.example"));
		((EditText) l.findViewById(R.id.edtPasswd)).setText(System.getProperty("p", "carlos123"));
		l.findViewById(R.id.imgLogin1).performClick();
		// The wait ends on either outcome, a finished login screen or a screen it started.
		waitFor(() -> l.isFinishing() || shadowOf(l).peekNextStartedActivity() != null);
		if (!l.isFinishing()) {
			System.out.println("screen: " + shadowOf(l).getNextStartedActivity().getComponent().getShortClassName());
			return;
		}
		// Robolectric does not deliver the result itself, so RESULT_OK is handed to MainActivity
		// directly.
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
		ListView lv = main.findViewById(R.id.listViewRequisicoes1);
		// After login, MainActivity either fills the list or starts another screen; either one
		// ends the wait.
		waitFor(() -> lv.getAdapter() != null || shadowOf(main).peekNextStartedActivity() != null);
		Intent next = shadowOf(main).getNextStartedActivity();
		System.out.println(next != null ? "screen: " + next.getComponent().getShortClassName()
				: "screen: MainActivity, " + lv.getAdapter().getCount() + " pedidos");
	}
}

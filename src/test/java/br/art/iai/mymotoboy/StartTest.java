/*
 * Follows a first run: MainActivity starts LoginActivity for a result, and the test types an
 * account in and taps login. It waits for LoginActivity to finish and hands its result code and
 * intent back by hand, since Robolectric does not. The list must then show three requests, and the
 * backend must hold, for motoboy 1, the push token kept in SrvGCM.
 */
package br.art.iai.mymotoboy;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app starts at MainActivity, which asks for a login; the login lists the requests. */
public class StartTest extends AppTest {
	@Test
	public void startOpensLoginThenLoginListsRequests() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The login screen is started for a result, so it is read from the for-result queue.
		Intent login = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		ActivityController<LoginActivity> lc = Robolectric.buildActivity(LoginActivity.class, login).setup();
		LoginActivity l = lc.get();
		((android.widget.EditText) l.findViewById(R.id.edtLogin)).setText("carlos@mail.example");
		((android.widget.EditText) l.findViewById(R.id.edtPasswd)).setText("carlos123");
		l.findViewById(R.id.imgLogin1).performClick();
		waitFor(l::isFinishing);
		shadowOf(main.get()).receiveResult(login, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
		ListView lv = main.get().findViewById(R.id.listViewRequisicoes1);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals(3, lv.getAdapter().getCount());
		// The login must have sent the device's push token to the backend.
		assertEquals(br.art.iai.mymotoboy.services.SrvGCM.getsRegDevId(), backend.motoboy(1).token);
	}
}

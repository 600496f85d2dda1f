/*
 * Drives push messages through the app the way the push service would. Each push sends an ordered
 * RECEIVE broadcast and idles the main looper so the receiver can start its service. It then
 * builds and starts that service by hand, since Robolectric only records started services. The
 * tests check what each message type led to: a started activity, a scheduled alarm, an alert
 * dialog or a notification. MainActivity.isVisible and EntregaActivity.isVisible are static, so
 * each test sets both false before logging in instead of relying on earlier state.
 */
package br.art.iai.mymotoboy;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import br.art.iai.mymotoboy.services.LocationTimer;
import br.art.iai.mymotoboy.services.Services;
import br.art.iai.mymotoboy.services.SrvGCM;
import br.art.iai.mymotoboy.services.SrvGCMIntentService;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages through SrvGCMBroadcastReceiver and SrvGCMIntentService. */
public class PushTest extends AppTest {
	/** Sends a push as the push service does and runs the service the receiver started. */
	private Intent push(String type, String msg) {
		// Delivery id 104 is the id that pushOpensDelivery then expects on the opened delivery
		// screen.
		return push(type, msg, "104");
	}

	private Intent push(String type, String msg, String id) {
		// The extras type, message and delivery_id are what the service routes on; the test routes
		// below use types 1 to 5.
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type)
				.putExtra("message", msg).putExtra("delivery_id", id);
		// A null permission means receivers need no permission to get this broadcast.
		app.sendOrderedBroadcast(i, null);
		// Broadcasts are delivered on the main looper, so idling it is what runs the receiver;
		// without it no service would have been started yet.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// This recorded intent is also what push returns, so callers can check the service's
		// component and the message extra it carries.
		Intent s = shadowOf(app).getNextStartedService();
		// One start command with start id 1 is delivered to a service built from the receiver's
		// own intent, so it sees exactly the extras the push carried.
		Robolectric.buildIntentService(SrvGCMIntentService.class, s).create().startCommand(0, 1);
		return s;
	}

	/** Waits for a started c (with that alert message, unless msg is null). */
	private static Intent started(android.app.Activity a, Class<?> c, String msg) {
		// Matches on the component's class name and, only when msg is not null, also on the
		// MessageText extra, so a null msg accepts any alert text.
		return next(a, i -> i.getComponent().getClassName().equals(c.getName())
				&& (msg == null || msg.equals(i.getStringExtra("MessageText"))));
	}

	/** A push with MainActivity visible: the service starts with the message and type 2 opens the delivery. */
	@Test
	public void pushOpensDelivery() {
		// Both screens start as not visible, so routing depends only on the screens this test
		// brings up.
		MainActivity.isVisible = EntregaActivity.isVisible = false;
		ActivityController<MainActivity> main = startLoggedIn("carlos@mail.example", "carlos123");
		Intent s = push("2", "Nova entrega");
		// The receiver must have started SrvGCMIntentService and passed the message text through
		// unchanged.
		assertEquals(SrvGCMIntentService.class.getName(), s.getComponent().getClassName());
		assertEquals("Nova entrega", s.getStringExtra("message"));
		Intent e = started(main.get(), EntregaActivity.class, null);
		assertEquals("104", e.getStringExtra("art.br.iai.mymotoboy.delivery_id"));
	}

	/** Routing by type and visible screen: alarm, alerts on main and delivery screens, notification, refetch. */
	@Test
	public void routesMessages() {
		// Same reset as above; this account already has a delivery, so its login opens
		// EntregaActivity.
		MainActivity.isVisible = EntregaActivity.isVisible = false;
		ActivityController<MainActivity> main = startLoggedIn("marcos@mail.example", "marcos123");
		// The delivery screen is built from the started intent but not set up, so it does not
		// count as visible until ent.setup() below.
		ActivityController<EntregaActivity> ent = Robolectric.buildActivity(EntregaActivity.class, started(main.get(), EntregaActivity.class, null));
		push("3", "");
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The component is read out of the alarm's PendingIntent, because the alarm only holds the
		// operation, not the intent itself.
		assertEquals(LocationTimer.class.getName(), shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		// Type 5 while MainActivity is up shows the message in a DlgActivity started from
		// MainActivity.
		push("5", "Aviso");
		started(main.get(), DlgActivity.class, "Aviso");
		// Pausing main and setting up the delivery screen moves the visible screen, so the next
		// type 5 alert comes from EntregaActivity, which also finishes.
		main.pause();
		ent.setup();
		push("5", "Cancelado");
		started(ent.get(), DlgActivity.class, "Cancelado");
		assertTrue(ent.get().isFinishing());
		ent.pause();
		// With both screens paused, type 1 becomes a notification whose content text is the
		// message.
		push("1", "Novo pedido");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Novo pedido", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
		// The backend's requests are emptied before the type 4 push; after it no notification is
		// left, so the type 1 notification has been cleared.
		backend.requests.clear();
		push("4", "");
		assertEquals(0, shadowOf(nm).size());
		// Two type 2 pushes for ids 104 and 105: the first notification listed must open the later
		// one, 105.
		push("2", "Entrega 104");
		push("2", "Entrega 105", "105");
		Intent n = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals("105", n.getStringExtra("art.br.iai.mymotoboy.delivery_id"));
	}

	/** A push token saved under another version of the app is replaced on the next position report, and the next login hands the new one to the server. */
	@Test
	public void oldTokenIsRenewed() throws Exception {
		// The saved token is paired with appVersion -1, a version the running build cannot have,
		// so the app takes the token as saved by another version.
		app.getSharedPreferences("art.br.iai.mymotoboy.motoboyPreferences", 0).edit()
				.putString(SrvGCM.PROPERTY_REG_ID, "old").putInt("appVersion", -1).commit();
		startLoggedIn("carlos@mail.example", "carlos123");
		// The session must exist first, so the position report below runs as a logged-in motoboy.
		waitFor(() -> Services.getInstance(app).getSessionId() != null);
		// Resets the last reported position so the new fix set by at() differs from it.
		Services.lastLat = Services.lastLng = 0;
		at(-23.5, -46.6);
		// Runs the timer's receiver directly with a null intent; this is the position report
		// during which the old token is replaced.
		new LocationTimer().onReceive(app, null);
		// Lets the report's background work finish before the second login sends the token.
		finishTasks();
		startLoggedIn("carlos@mail.example", "carlos123");
		waitFor(() -> backend.motoboy(1).token != null);
		// Registering with the same sender id gives the token the app now holds; the backend must
		// have received exactly that from the second login.
		assertEquals(GoogleCloudMessaging.getInstance(app).register("YOUR_GCM_SENDER_ID"), backend.motoboy(1).token);
	}
}

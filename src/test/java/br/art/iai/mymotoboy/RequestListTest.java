/*
 * Exercises the main request list against the test backend: a motoboy's countdown and row actions,
 * a super user's eligibles, the active switch, and the offline cached delivery. It also covers the
 * parsing done by ValorActivity, MyMotoboyData and RequisicaoData. row forces a layout so the list
 * children exist before they are searched. dlg expects the next started activity to be DlgActivity
 * and returns its alert text, and list waits for the adapter to reach a given count. Results are
 * read both from the views and from the backend's in-memory motoboys and requests.
 */
package br.art.iai.mymotoboy;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.art.iai.mymotoboy.model.MyMotoboyData;
import br.art.iai.mymotoboy.model.RequisicaoData;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RequestListTest extends AppTest {
	/** Lays the list out and returns the row of request id (null when not listed). */
	static View row(ListView lv, String id) {
		// A ListView only creates child views for rows that fit, so it is measured and laid out at
		// 1080 by 30000 pixels, tall enough for every row here. Without this, getChildCount stays
		// 0.
		lv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(30000, EXACTLY));
		lv.layout(0, 0, 1080, 30000);
		// Child i is paired with item i; this holds because nothing is scrolled, so the first
		// child is the first item.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (((RequisicaoData) lv.getItemAtPosition(i)).getId().equals(id))
				return lv.getChildAt(i);
		return null;
	}

	static String dlg(MainActivity m) {
		// Reads the next started activity through next and fails unless it is DlgActivity, so a
		// caller gets the alert text or an assertion error.
		Intent i = next(m);
		assertEquals(DlgActivity.class.getName(), i.getComponent().getClassName());
		return i.getStringExtra("MessageText");
	}

	ListView list(MainActivity m, int n) {
		ListView lv = m.findViewById(R.id.listViewRequisicoes1);
		// Waits until an adapter is set and has exactly n rows, so a list of another size keeps
		// the wait going.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == n);
		return lv;
	}

	/** Countdown (on the real monotonic clock, so a real second passes), the inactive mistake, reject, change value and accept of a motoboy's list. */
	@Test
	public void motoboyList() throws InterruptedException {
		ActivityController<MainActivity> main = startLoggedIn("carlos@mail.example", "carlos123");
		MainActivity m = main.get();
		// This account sees three requests, including 101, 102 and 103, which are used below.
		ListView lv = list(m, 3);
		TextView t = row(lv, "101").findViewById(R.id.tvTempoAceite1);
		String before = t.getText().toString();
		// The sleep is what moves the clock the countdown reads; idleFor then runs the tick that
		// has become due, so the text must have changed.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotEquals(before, t.getText().toString());

		// The switch turns the account inactive; accepting is then expected to end in the
		// must-be-active alert. The switch is turned back on afterwards so the later actions are
		// allowed.
		m.findViewById(R.id.ivAtivo1).performClick();
		waitFor(() -> !MyMotoboyData.getDetails().isActive());
		row(lv, "101").findViewById(R.id.imgViewAceitar1).performClick();
		assertEquals(m.getString(R.string.mmtboy_must_be_active), dlg(m));
		m.findViewById(R.id.ivAtivo1).performClick();
		waitFor(() -> MyMotoboyData.getDetails().isActive());

		// Rejecting 103 drops its row, and the backend records motoboy 1 in the request's rejected
		// set.
		row(lv, "103").findViewById(R.id.imgViewRecusar1).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertNull(row(lv, "103"));
		assertTrue(backend.request("103").rejected.contains(1));

		// The change-value button opens ValorActivity for a result with request code 40; its
		// intent is kept so that screen can be run later.
		row(lv, "101").findViewById(R.id.imgViewAlterar1).performClick();
		Intent v = next(m);
		assertEquals(40, shadowOf(m).getNextStartedActivityForResult().requestCode);
		// Accepting 102 sends an offer at its listed value; the alert says it went to the client
		// and the list is taken away (adapter null).
		row(lv, "102").findViewById(R.id.imgViewAceitar1).performClick();
		assertEquals(m.getString(R.string.mmtboy_sent_client), dlg(m));
		waitFor(() -> lv.getAdapter() == null);
		// A pause and resume with the tasks finished must still show no list while the offer is
		// open.
		main.pause().resume();
		finishTasks();
		assertNull(lv.getAdapter());
		// The offer was stored at the request's own value, 32.00.
		assertEquals("32.00", backend.request("102").offer(1).value);

		// Runs the kept change-value screen: ivMaisl, then ivMenos2 (one centavo off, as
		// valorParsingCarryBorrow shows), then continue. The offer on 101 must arrive at 18.99.
		ValorActivity va = Robolectric.buildActivity(ValorActivity.class, v).setup().get();
		va.findViewById(R.id.ivMaisl).performClick();
		va.findViewById(R.id.ivMenos2).performClick();
		va.findViewById(R.id.ivContinue1).performClick();
		waitFor(va::isFinishing);
		assertEquals("18.99", backend.request("101").offer(1).value);
		// The result is handed back to MainActivity by hand, since Robolectric does not deliver
		// it; the list must stay hidden afterwards.
		shadowOf(m).receiveResult(v, shadowOf(va).getResultCode(), shadowOf(va).getResultIntent());
		assertNull(lv.getAdapter());
	}

	/** A super user rejects one eligible, sees the change-value screen, gives the delivery to another. */
	@Test
	public void superUserList() {
		MainActivity m = startLoggedIn("ana@mail.example", "ana123").get();
		ListView lv = list(m, 3);
		// The super user sees two eligibles under 102; the second is opened for a value change and
		// then rejected.
		ViewGroup el = row(lv, "102").findViewById(R.id.llLstElegiveis3);
		assertEquals(2, el.getChildCount());
		assertEquals("Lucas Rocha", ((TextView) el.getChildAt(1).findViewById(R.id.tvNome3)).getText().toString());
		el.getChildAt(1).findViewById(R.id.ivAlterar3).performClick();
		Intent v = next(m);
		assertEquals(ValorActivity.class.getName(), v.getComponent().getClassName());
		// The change-value screen gets that eligible's offered value, 28.50, not the request's
		// 32.00.
		assertEquals("28.50", v.getStringExtra("art.br.iai.mymotoboy.delivery_value"));
		// The row count stays three after the rejection, so the rejection is detected by the
		// adapter being replaced.
		Object a = lv.getAdapter();
		el.getChildAt(1).findViewById(R.id.ivRecusar3).performClick();
		waitFor(() -> lv.getAdapter() != a);
		assertTrue(backend.request("102").rejected.contains(4));
		ViewGroup el2 = row(lv, "102").findViewById(R.id.llLstElegiveis3);
		assertEquals(1, el2.getChildCount());
		// After the rejection one eligible is left; accepting it gives it the delivery.
		el2.getChildAt(0).findViewById(R.id.ivAceitar3).performClick();
		assertEquals(m.getString(R.string.mmtboy_sent_client), dlg(m));
		// Status 5 is accepted, so motoboy 2 now holds request 102.
		waitFor(() -> backend.motoboy(2).status == 5);
		assertEquals(2, backend.request("102").motoboy);
		// Once given, 102 leaves the list, which then holds two requests.
		list(m, 2);
	}

	/** The switch turns the motoboy off and on at the stand-in, and its image follows. */
	@Test
	public void activeSwitch() {
		MainActivity m = startLoggedIn("carlos@mail.example", "carlos123").get();
		list(m, 3);
		ImageView iv = m.findViewById(R.id.ivAtivo1);
		iv.performClick();
		// The backend flag and the switch image are each waited on, because the status call and
		// the image change are not done by the time performClick returns.
		waitFor(() -> !backend.motoboy(1).available);
		waitFor(() -> shadowOf(iv.getDrawable()).getCreatedFromResId() == R.drawable.mmtboy_nao);
		// The inactive preference is read with default true, so this passes only if the app has
		// written false.
		assertFalse(app.getSharedPreferences("art.br.iai.mymotoboy.motoboyPreferences", 0).getBoolean("art.br.iai.mymotoboy.inactive", true));
		iv.performClick();
		waitFor(() -> backend.motoboy(1).available);
		waitFor(() -> shadowOf(iv.getDrawable()).getCreatedFromResId() == R.drawable.mmtboy_sim);
	}

	/** With no network MainActivity opens the delivery cached by Services.getRequest; a request alerts, and a logout leaves no progress dialog up. */
	@Test
	public void offlineShowsCachedDelivery() {
		MainActivity m = startLoggedIn("marcos@mail.example", "marcos123").get();
		// This account already has a delivery, so its login opens EntregaActivity.
		Intent e = next(m);
		assertEquals(EntregaActivity.class.getName(), e.getComponent().getClassName());
		Robolectric.buildActivity(EntregaActivity.class, e).setup();
		// Setting up the delivery screen writes pedidoAtualCache.bin in the files dir; the test
		// waits for it before going offline.
		File f = new File(app.getFilesDir(), "pedidoAtualCache.bin");
		waitFor(f::exists);
		// A null active network makes the app see no connection.
		shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// A fresh MainActivity, now offline, opens PedidoCacheActivity instead of the list.
		m = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent c = next(m);
		assertEquals(PedidoCacheActivity.class.getName(), c.getComponent().getClassName());
		PedidoCacheActivity p = Robolectric.buildActivity(PedidoCacheActivity.class, c).setup().get();
		// The order shown is "#" followed by the request's uuid, as requisicaoParsing shows for
		// 5102.
		assertEquals("#5104", text(p, R.id.tvPedido));
		assertEquals("Farmácia Bem Estar", text(p, R.id.tvCliente1));
		// Tapping the switch while offline opens the cached delivery again and alerts with the
		// mmtboy_connected text.
		m.findViewById(R.id.ivAtivo1).performClick();
		assertEquals(PedidoCacheActivity.class.getName(), next(m).getComponent().getClassName());
		assertEquals(m.getString(R.string.mmtboy_connected), dlg(m));
		m.findViewById(R.id.llMenuLogout1).performClick();
		// The logout must not leave the latest dialog showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Builds ValorActivity for request 101 with the given value text, the same extras the list
	 * screen sends.
	 */
	ValorActivity valor(String value) {
		return Robolectric.buildActivity(ValorActivity.class, new Intent(app, ValorActivity.class)
				.putExtra("art.br.iai.mymotoboy.delivery_id", "101").putExtra("art.br.iai.mymotoboy.delivery_value", value)).setup().get();
	}

	/** ValorActivity: parsing of the value, carry on 99 centavos, borrow on 0 centavos, floor at 0.00. */
	@Test
	public void valorParsingCarryBorrow() {
		// "1,234.5" is read with the comma as a thousands separator, and the single decimal
		// becomes 50 centavos: 1234 and 50.
		ValorActivity v = valor("1,234.5");
		assertEquals("1234", text(v, R.id.edtValorReall));
		assertEquals("50", text(v, R.id.edtValorCentavosl));
		// A value with no decimals gives 00 centavos.
		v = valor("7");
		assertEquals("7", text(v, R.id.edtValorReall));
		assertEquals("00", text(v, R.id.edtValorCentavosl));
		// Carry: 7.99 plus one centavo (ivMais2) gives 8 and 00, and one centavo off gives 7 and
		// 99 back.
		v = valor("7.99");
		v.findViewById(R.id.ivMais2).performClick();
		assertEquals("8", text(v, R.id.edtValorReall));
		assertEquals("00", text(v, R.id.edtValorCentavosl));
		v.findViewById(R.id.ivMenos2).performClick();
		assertEquals("7", text(v, R.id.edtValorReall));
		assertEquals("99", text(v, R.id.edtValorCentavosl));
		// Floor: from 0.01, two centavo steps down and one real step down all stop at 0 and 00
		// rather than going negative.
		v = valor("0.01");
		v.findViewById(R.id.ivMenos2).performClick();
		v.findViewById(R.id.ivMenos2).performClick();
		v.findViewById(R.id.ivMenosl).performClick();
		assertEquals("0", text(v, R.id.edtValorReall));
		assertEquals("00", text(v, R.id.edtValorCentavosl));
		// Text that is not a number gives 0 reais.
		v = valor("abc");
		assertEquals("0", text(v, R.id.edtValorReall));
	}

	/** MyMotoboyData.setCurState: 1000 makes a super user, 0-3 and over 7 are idle, 4-7 kept. */
	@Test
	public void curState() {
		// The super-user flag is static and an earlier login may have set it, so it is cleared
		// first.
		MyMotoboyData.setSuperUser(false);
		// 1000 turns on the super-user flag and stores state 0.
		MyMotoboyData.setCurState(1000);
		assertTrue(MyMotoboyData.isSuperUser());
		assertEquals(0, MyMotoboyData.getCurState());
		// Every state outside 4 to 7, including 8 and 77, becomes 0.
		for (int s : new int[] { 0, 1, 2, 3, 8, 77 }) {
			MyMotoboyData.setCurState(s);
			assertEquals(0, MyMotoboyData.getCurState());
		}
		for (int s = 4; s <= 7; s++) {
			MyMotoboyData.setCurState(s);
			assertEquals(s, MyMotoboyData.getCurState());
		}
	}

	/** RequisicaoData: values, places, pack sizes, times and eligibles of a request as the stand-in sends it. */
	@Test
	public void requisicaoParsing() {
		// Times are plain seconds: expired_at 1900 minus started_at 100 is 1800, and current_time
		// 160 minus 100 is 60.
		RequisicaoData r = new RequisicaoData("{\"id\":\"102\",\"uuid\":5102,\"value\":\"32.00\",\"formattedValue\":\"32,00\",\"motoboyValue\":\"30.00\","
				+ "\"started_at\":100,\"current_time\":160,\"expired_at\":1900,\"maxDuration\":3,\"returnToOrigin\":1,"
				+ "\"payment\":{\"id\":2,\"name\":\"Cart\u00e3o\"},\"pack\":{\"id\":2,\"name\":\"Caixa\",\"hasAttributes\":true},"
				+ "\"attr1\":30,\"attr2\":20,\"attr3\":15,\"attr4\":2500,\"fromPlace\":{\"name\":\"A\",\"keeper\":\"K\",\"lat\":-23.5,\"lng\":-46.6},"
				+ "\"toPlace\":[{\"name\":\"B\"},{\"name\":\"C\",\"obs\":\"Apto 42\"}],\"user\":{\"name\":\"U\"},"
				+ "\"eligibles\":[{\"id\":7,\"value\":\"28.50\",\"motoboy\":{\"name\":\"Lucas\",\"moto\":{\"plate\":\"MNO\"}}}]}");
		// The order number is "#" plus uuid 5102, not id 102.
		assertEquals("#5102", r.getPedidoId());
		assertEquals("32.00", r.getValue());
		assertEquals("32,00", r.getFormatedValue());
		assertEquals("30.00", r.getMotoboyValue());
		assertEquals(1800, r.getExpiredAt() - r.getStartedAt());
		assertEquals(60, r.getCurrentTime() - r.getStartedAt());
		// The pack string uses attr1 to attr3 as cm and attr4 as grams: 30, 20, 15 and 2500.
		assertEquals("(30 cm x 20 cm x 15 cm, Peso: 2500 g)", r.getPack().as_string());
		assertEquals("K", r.getFromPlace().getKeeper());
		// Coordinates come back as strings.
		assertEquals("-23.5", r.getFromPlace().getLat());
		assertEquals(2, r.getToPlaceSize());
		assertEquals("Apto 42", r.getToPlace(1).getObs());
		assertEquals(7, r.getEligibles()[0].getId());
		assertEquals("28.50", r.getEligibles()[0].getValue());
		assertEquals("Lucas", r.getEligibles()[0].getMotoboy().getName());
		assertEquals("MNO", r.getEligibles()[0].getMotoboy().getMotoDetails().getPlate());
		// An empty eligibles array gives null, not an empty array, so callers must check for null.
		assertNull(new RequisicaoData("{\"toPlace\":[],\"eligibles\":[]}").getEligibles());
	}
}

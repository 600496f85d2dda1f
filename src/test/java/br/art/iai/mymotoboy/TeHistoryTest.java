package br.art.iai.mymotoboy;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: the history menu lists accepted and lost requests; rows expand; no history toasts and closes. */
public class TeHistoryTest extends AppTest {
	HistoricoActivity open(String user, String pw) {
		MainActivity m = startLoggedIn(user, pw).get();
		waitFor(() -> ((ListView) m.findViewById(R.id.listViewRequisicoes1)).getAdapter() != null);
		m.findViewById(R.id.llMenuHistorico1).performClick();
		return Robolectric.buildActivity(HistoricoActivity.class, next(m)).setup().get();
	}

	@Test
	public void historyTabsAndExpand() {
		HistoricoActivity h = open("carlos@mail.example", "carlos123");
		ListView lv = h.findViewById(R.id.listViewRequisicoes1);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		System.out.println("STATUS " + ((ImageView) row.findViewById(R.id.imgViewAlterar1)).getVisibility() + " " + shadowOf(((ImageView) row.findViewById(R.id.imgViewAlterar1)).getDrawable()).getCreatedFromResId());
		row.findViewById(R.id.llCelList1).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.llReqBase).getVisibility());
		h.findViewById(R.id.tvPerdidas).performClick();
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Rua Augusta, 1200 - Consolação", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.textViewOrigem1)).getText().toString());
		HistoricoActivity none = open("pedro@mail.example", "pedro123");
		waitFor(none::isFinishing);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Erro ao buscar"));
	}
}

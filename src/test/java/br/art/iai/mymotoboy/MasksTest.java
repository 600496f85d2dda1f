/*
 * Checks the commons input masks by typing into plain EditTexts one character at a time, so each
 * mask reformats after every keystroke, as with a keyboard. type clears the field first, so each
 * call starts from empty under the same mask.
 */
package br.art.iai.mymotoboy;

import android.widget.EditText;

import br.art.iai.commons.TwCEP;
import br.art.iai.commons.TwCNPJ;
import br.art.iai.commons.TwCPF;
import br.art.iai.commons.TwPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The input masks of the commons library on EditTexts. */
@RunWith(RobolectricTestRunner.class)
public class MasksTest {
	static EditText et() {
		return new EditText(RuntimeEnvironment.getApplication());
	}

	static String type(EditText et, String s) {
		et.setText("");
		// Appending one character at a time fires the text watchers on each change, rather than
		// once for the whole string.
		for (char c : s.toCharArray())
			et.append(String.valueOf(c));
		return et.getText().toString();
	}

	/** Typed digits get their separators in place, extra digits are cut, typed punctuation is rebuilt. */
	@Test
	public void masksFormatAndCut() {
		EditText c = et();
		TwCPF cpf = new TwCPF(c);
		assertEquals("123.4", type(c, "1234"));
		// Thirteen digits are typed but a CPF takes eleven, so the last two are cut.
		assertEquals("123.456.789-01", type(c, "1234567890123"));
		assertEquals("123.456.789-01", type(c, "123-456.789/01"));
		// Switching to CNPJ mode reformats the digits already in the field under the CNPJ layout.
		cpf.cnpj_mode();
		assertEquals("12.345.678/901", c.getText().toString());
		EditText n = et();
		new TwCNPJ(n);
		assertEquals("12.345.678/0001-95", type(n, "123456780001959"));
		EditText p = et();
		new TwPhone(p);
		assertEquals("(1", type(p, "1"));
		assertEquals("", type(p, ""));
		// After the area code, eight digits are split 4-4 and nine are split 5-4; a twelfth digit
		// is cut.
		assertEquals("(11) 5555-0000", type(p, "1155550000"));
		assertEquals("(11) 98765-4321", type(p, "119876543210"));
		EditText z = et();
		new TwCEP(z);
		assertEquals("12345-6", type(z, "123456"));
		assertEquals("12345-678", type(z, "12345-6789"));
	}
}

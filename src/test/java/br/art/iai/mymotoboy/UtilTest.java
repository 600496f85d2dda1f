/*
 * Pins how Util converts loosely typed JSON values: null gives 0, false or an empty string, while
 * numbers and numeric strings convert.
 */
package br.art.iai.mymotoboy;

import br.art.iai.mymotoboy.util.Util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class UtilTest {
	/** getInt, getBoolean and getString on null, JSON numbers and texts. */
	@Test
	public void convertsJsonValues() {
		assertEquals(0, Util.getInt(null));
		assertEquals(12, Util.getInt(12L));
		assertEquals(-3, Util.getInt("-3"));
		// getInt parses whole numbers only, so "3.5" throws.
		assertThrows(NumberFormatException.class, () -> Util.getInt("3.5"));
		assertFalse(Util.getBoolean(null));
		assertFalse(Util.getBoolean("FALSE"));
		assertFalse(Util.getBoolean(0L));
		assertTrue(Util.getBoolean("True"));
		assertTrue(Util.getBoolean(1L));
		// Among these inputs only null, 0 and "false" in any case give false; an empty string or
		// "no" is true.
		assertTrue(Util.getBoolean(""));
		assertTrue(Util.getBoolean("no"));
		assertEquals("", Util.getString(null));
		// getString takes the text "NULL" as empty, like null itself.
		assertEquals("", Util.getString("NULL"));
		assertEquals("42", Util.getString(42L));
	}
}

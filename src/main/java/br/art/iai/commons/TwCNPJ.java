package br.art.iai.commons;

import android.widget.EditText;

/**
 * Mascara de entrada de CNPJ
 */
public class TwCNPJ extends TwCPF {
    /**
     * Same watcher as TwCPF, started in CNPJ mode, so 14 digits are kept.
     */
    public TwCNPJ(EditText editText) {
        super(editText, true);
    }
}

/*
 * Masks a typed code as the user edits it: each change to the field is cut to at most eight
 * digits, with a dash after the fifth, then written back with the cursor at the end.
 */
package br.art.iai.commons;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Mascara de entrada de CEP
 */
public class TwCEP implements TextWatcher {
    public EditText et;

    /**
     * Building the watcher is all it takes, since it registers itself on the field it keeps.
     */
    public TwCEP(EditText editText){
        et = editText;
        et.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Detach before setText, or the setText would call this method again without end.
        et.removeTextChangedListener(this);

        String inputCep = format(s.toString());

        et.setText(inputCep);
        // The new text can be shorter or longer than what was typed, so the cursor goes after the
        // last digit or dash.
        et.setSelection(inputCep.length());
        et.addTextChangedListener(this);
    }

    /**
     * Only digits count, at most 8, and the dash goes before the sixth: "12345678" gives
     * "12345-678" and "123456" gives "12345-6".
     */
    String format(String s) {
        s = s.replaceAll("[^\\d]", "");

        // Extra digits are dropped from the end, so a paste of nine digits keeps the first eight.
        if(s.length() > 8)
            s = s.substring(0, 8);

        // Adicionar o traco
        if(s.length() > 5)
            s = s.substring(0, 5) + "-" + s.substring(5);

        return s;
    }
}

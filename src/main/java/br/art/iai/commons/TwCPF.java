/*
 * Masks an EditText as a CPF or CNPJ while the user types. As its TextWatcher, each edit is
 * stripped to digits, cut to the current mode's length, repunctuated by format() and written back
 * with the cursor at the end. cpf_mode() and cnpj_mode() switch the shared isCNPJ and max fields
 * and reformat the text already present.
 */
package br.art.iai.commons;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Mascara de entrada de CPF ou CNPJ
 */
public class TwCPF implements TextWatcher {
    public EditText et;
    public Boolean isCNPJ;
    /**
     * Digit limit for format(): 11 for CPF, 14 for CNPJ.
     */
    public int max;

    public TwCPF(EditText editText) {
        et = editText;
        et.addTextChangedListener(this);
        isCNPJ = false;
        cpf_mode();
    }

    public TwCPF(EditText editText, Boolean cnpj) {
        et = editText;
        et.addTextChangedListener(this);
        isCNPJ = cnpj;
        if(isCNPJ)
            cnpj_mode();
        else
            cpf_mode();
    }

    public void remove() {
        et.removeTextChangedListener(this);
    }

    public void cpf_mode() {
        isCNPJ = false;
        max = 11;
        et.setText(format(et.getText().toString()));
    }

    public void cnpj_mode() {
        isCNPJ = true;
        max = 14;
        et.setText(format(et.getText().toString()));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Detached during setText so the replacement does not re-enter this method.
        et.removeTextChangedListener(this);

        String userInput = s.toString();
        String inputFormat = format(userInput);

        et.setText(inputFormat);
        et.setSelection(inputFormat.length());
        et.addTextChangedListener(this);
    }

    String format(String s) {
        String ret = "";
        s = s.replaceAll("[^\\d]", "");

        // Digits beyond max are dropped rather than rejected.
        if(s.length() > max)
            s = s.substring(0, max);

        // Separators go before the digit at each index, so a CPF of 12345678901 becomes
        // 123.456.789-01 and a CNPJ of 12345678000195 becomes 12.345.678/0001-95.
        for(int i =0; i<s.length(); i++)
        {
            if(isCNPJ)
            {
                // Adicionar os pontos
                if(i == 2 || i == 5)
                    ret+=".";

                // Adicionar a barra
                if(i == 8)
                    ret+="/";

                // Adicionar o traco
                if(i == 12)
                    ret+="-";
            }
            else
            {
                // Adicionar os pontos
                if(i == 3 || i == 6)
                    ret+=".";

                // Adicionar o traco
                if(i == 9)
                    ret+="-";
            }

            ret+= s.charAt(i);
        }

        return ret;
    }
}

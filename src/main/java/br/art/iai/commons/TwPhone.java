/*
 * Masks an EditText as a phone number with a two-digit prefix in parentheses, rebuilding the whole
 * text on each edit and moving the cursor to the end.
 */
package br.art.iai.commons;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Mascara de entrada de celular
 */
public class TwPhone implements TextWatcher {
    public EditText et;

    public TwPhone(EditText editText){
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
        // Removed while the text is replaced so setText does not trigger this method again.
        et.removeTextChangedListener(this);

        String phoneNumber = s.toString();
        String inputPhoneNumber = "";
        int idx;

        // Digits and periods are kept, anything else is dropped, and then at most 11 characters
        // remain.
        phoneNumber = phoneNumber.replaceAll("[^\\d.]", "");

        if(phoneNumber.length() > 11)
            phoneNumber = phoneNumber.substring(0, 11);

        // The hyphen index follows the length: 11987654321 gives (11) 98765-4321, while 1187654321
        // gives (11) 8765-4321.
        idx = (phoneNumber.length() != 11) ? 6 : 7;

        if(phoneNumber.length() > 0)
            inputPhoneNumber += "(";

        for(int i = 0; i < phoneNumber.length(); i++){
            // Bindo o DDD entre parenteses
            if(i == 2)
                inputPhoneNumber += ") ";

            // O traco vai no 6 digito se o telefone tiver 10 digitos
            // e 7 digito se o telefone possuir 11 digitos
            if(i == idx)
                inputPhoneNumber += "-";

            inputPhoneNumber += phoneNumber.charAt(i);

        }

        et.setText(inputPhoneNumber);
        et.setSelection(inputPhoneNumber.length());
        et.addTextChangedListener(this);
    }
}

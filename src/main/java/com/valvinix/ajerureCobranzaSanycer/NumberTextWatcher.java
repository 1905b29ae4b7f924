package com.valvinix.ajerureCobranzaSanycer;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Agrupa los miles con '.' mientras se escribe un importe: "1250000" se muestra "1.250.000".
 * Quien lee el campo quita los '.' antes de convertirlo a numero.
 */
public class NumberTextWatcher implements TextWatcher {

    private EditText editText;

    public NumberTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String texto = s.toString();
        String digitos = texto.replaceAll("[^0-9]", "").replaceFirst("^0+(?=[0-9])", "");
        StringBuilder agrupado = new StringBuilder();
        for (int i = 0; i < digitos.length(); i++) {
            if (i > 0 && (digitos.length() - i) % 3 == 0) {
                agrupado.append('.');
            }
            agrupado.append(digitos.charAt(i));
        }
        if (!agrupado.toString().equals(texto)) {
            // se quita el listener mientras se cambia el texto para no volver a entrar aqui
            editText.removeTextChangedListener(this);
            editText.setText(agrupado.toString());
            editText.setSelection(editText.getText().length());
            editText.addTextChangedListener(this);
        }
    }
}

package com.valvinix.ajerureCobranzaSanycer;

import android.os.Bundle;

/**
 * Lista de bancos (BANCO): "numero  |  descripcion"; con "coduso" 2 devuelve el numero como "datos".
 */
public class BancoActivity extends ListaBusquedaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Iniciar(R.layout.activity_bancos,
                "SELECT RTRIM(NUMBANCO), RTRIM(DESBANCO) FROM BANCO ORDER BY DESBANCO");
    }
}

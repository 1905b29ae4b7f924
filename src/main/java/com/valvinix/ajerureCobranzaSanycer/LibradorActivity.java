package com.valvinix.ajerureCobranzaSanycer;

import android.os.Bundle;

/**
 * Lista de libradores de cheques (LIBRADOR): "numero  |  descripcion"; con "coduso" 2 devuelve el numero como "datos".
 */
public class LibradorActivity extends ListaBusquedaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Iniciar(R.layout.activity_libradores,
                "SELECT RTRIM(NUMLIBRADOR), RTRIM(DESLIBRADOR) FROM LIBRADOR ORDER BY DESLIBRADOR");
    }
}

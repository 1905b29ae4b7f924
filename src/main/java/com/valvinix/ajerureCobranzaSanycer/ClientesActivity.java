package com.valvinix.ajerureCobranzaSanycer;

import android.os.Bundle;

/**
 * Lista de clientes (CLIENTES): "numero  |  descripcion"; con "coduso" 2 devuelve el numero como "datos".
 */
public class ClientesActivity extends ListaBusquedaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Iniciar(R.layout.activity_clientes,
                "SELECT RTRIM(NUMCLIENTE), IFNULL(RTRIM(NOMBRE),'') || ' ' || IFNULL(RTRIM(APELLIDO),'') FROM CLIENTES ORDER BY NOMBRE, APELLIDO");
    }
}

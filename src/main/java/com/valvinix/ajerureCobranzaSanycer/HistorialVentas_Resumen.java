package com.valvinix.ajerureCobranzaSanycer;

import android.os.Bundle;

/**
 * Totales de las cobranzas guardadas por forma de cobro y moneda: "forma  |  moneda  |  total".
 * COBRANZAS tiene una fila por forma de cobro de cada recibo, con su IMPORTECOBRO.
 */
public class HistorialVentas_Resumen extends HistorialLista {

    String user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getIntent().getExtras();
        user = bundle.getString("user");

        Mostrar("RESUMEN DE COBRANZAS - Usuario: " + user,
                "SELECT IFNULL(RTRIM(T.DESFORCOBRO), C.CODFORCOBRO), IFNULL(RTRIM(M.NUMMONEDA), C.CODMONEDA), " +
                "\nSUM(C.IMPORTECOBRO) FROM COBRANZAS C " +
                "\nLEFT JOIN TIPOFORMACOBRO T ON C.CODFORCOBRO = T.CODFORCOBRO " +
                "\nLEFT JOIN MONEDA M ON C.CODMONEDA = M.CODMONEDA " +
                "\nGROUP BY C.CODFORCOBRO, C.CODMONEDA");
    }
}

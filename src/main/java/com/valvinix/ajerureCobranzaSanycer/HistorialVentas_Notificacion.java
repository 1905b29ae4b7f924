/*
 * Feeds HistorialLista a query listing every stored notification with its client and reason.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.os.Bundle;

/**
 * Notificaciones de venta guardadas: "fecha  |  cliente  |  motivo  |  enviado o no".
 * NOTIFICACIONVENTA.CODTIPONOTIFICACION guarda el NUMTIPONOTIFICACION elegido en CobranzaActivity.
 */
public class HistorialVentas_Notificacion extends HistorialLista {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The LEFT JOINs keep notifications whose type or client is missing from the local
        // catalogs. An unknown type falls back to the stored code, and an unknown client shows as
        // a single space. Only ENVIADO = 1 counts as sent.
        Mostrar("NOTIFICACIONES  |  CLIENTE  |  MOTIVO  |  ESTADO",
                "SELECT N.FECGRA, IFNULL(RTRIM(CL.NOMBRE),'') || ' ' || IFNULL(RTRIM(CL.APELLIDO),''), " +
                "\nIFNULL(RTRIM(T.DESTIPONOTIFICACION), N.CODTIPONOTIFICACION), " +
                "\nCASE WHEN N.ENVIADO = 1 THEN 'ENVIADO' ELSE 'NO ENVIADO' END FROM NOTIFICACIONVENTA N " +
                "\nLEFT JOIN TIPONOTIFICACION T ON RTRIM(T.NUMTIPONOTIFICACION) = N.CODTIPONOTIFICACION " +
                "\nLEFT JOIN CLIENTES CL ON N.CODCLIENTE = CL.CODCLIENTE");
    }
}

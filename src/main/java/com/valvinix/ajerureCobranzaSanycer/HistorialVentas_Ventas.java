/*
 * Feeds HistorialLista a query of each local sale that has installments, with its client, currency
 * and summed balance.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.os.Bundle;

/**
 * Facturas con su saldo pendiente: "factura  |  cliente  |  moneda  |  saldo".
 */
public class HistorialVentas_Ventas extends HistorialLista {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inner join drops sales without FACTURACOBRAR rows. Grouping by CODVENTA adds up
        // every installment, so two of 550000 show 1100000.
        Mostrar("FACTURAS  |  CLIENTE  |  MONEDA  |  SALDO",
                "SELECT RTRIM(V.NUMVENTA), IFNULL(RTRIM(CL.NOMBRE),'') || ' ' || IFNULL(RTRIM(CL.APELLIDO),''), " +
                "\nIFNULL(RTRIM(M.NUMMONEDA),''), SUM(FC.SALDOCUOTA) FROM VENTAS V " +
                "\nJOIN FACTURACOBRAR FC ON V.CODVENTA = FC.CODVENTA " +
                "\nLEFT JOIN CLIENTES CL ON V.CODCLIENTE = CL.CODCLIENTE " +
                "\nLEFT JOIN MONEDA M ON V.CODMONEDA = M.CODMONEDA " +
                "\nGROUP BY V.CODVENTA ORDER BY V.NUMVENTA");
    }
}

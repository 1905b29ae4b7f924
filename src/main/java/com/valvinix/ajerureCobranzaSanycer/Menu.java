/*
 * Builds the main menu fragment. It reads the display name and collector code from its arguments
 * and turns each image button into an Intent for one screen. The arguments bundle must contain
 * "user" and "coduser", because onCreateView reads them without a check. The collections and
 * history screens get the collector code. The client, product and collector lists get coduso 1,
 * while LoginActivity opens the collector list with 2 when it needs a pick sent back.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public class Menu extends Fragment {

    private ImageButton cobranzas, productos, cobros, historial, clientes, sincro, responsa;
    private TextView user;
    public String coduser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.fragment_menu, container, false);

        cobranzas = convertView.findViewById(R.id.cobranzas);
        productos = convertView.findViewById(R.id.productos);
        cobros = convertView.findViewById(R.id.cobros);
        historial = convertView.findViewById(R.id.historial);
        clientes = convertView.findViewById(R.id.clientes);
        sincro = convertView.findViewById(R.id.sincro);
        responsa = convertView.findViewById(R.id.responsa);
        user = convertView.findViewById(R.id.user);

        // The label becomes "Usuario:  " plus the argument, and the collections button later sends
        // this prefixed text as "user".
        user.setText("Usuario:  "+getArguments().getString("user"));
        coduser = getArguments().getString("coduser");

        cobranzas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CobranzaActivity.class);
                intent.putExtra("coduser", coduser);
                // Unlike historial, which sends the raw argument, this sends the label text with
                // its prefix, for example "Usuario:  7 - PEREZ".
                intent.putExtra("user", user.getText().toString());
                startActivity(intent);
            }
        });

        clientes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ClientesActivity.class);
                // Mode 1 is the value MonedaActivity treats as browse-only.
                intent.putExtra("coduso", 1);
                startActivity(intent);
            }
        });

        productos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProductosActivity.class);
                intent.putExtra("coduso", 1);
                startActivity(intent);
            }
        });

        sincro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sincronizando is started with no extras.
                Intent intent = new Intent(getActivity(), Sincronizando.class);
                startActivity(intent);
            }
        });

        responsa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CobradoresActivity.class);
                intent.putExtra("coduso", 1);
                startActivity(intent);
            }
        });

        historial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HistorialVentas.class);
                intent.putExtra("coduser", coduser);
                intent.putExtra("user", getArguments().getString("user"));
                startActivity(intent);
            }
        });

        return convertView;
    }
}

/*
 * Settings screen that holds three tabbed fragments in a ViewPager: printing, technical and
 * accounts. It reads the "user" and "coduser" extras, builds the pager adapter with the user and
 * adds the fragments in tab order. It then links the TabLayout to the pager, so the tab titles
 * come from the adapter.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

public class Configuraciones extends AppCompatActivity {

    ViewPager viewPager;
    PagerAdaptercC adapter;

    String user, coduser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuraciones);

        //Configurando el Layout de Tabs
        final TabLayout tabLayout = findViewById(R.id.tabs);
        // The starting intent must carry extras. user is passed to the adapter; coduser is only
        // stored.
        Bundle bundle = this.getIntent().getExtras();
        user = bundle.getString("user");
        coduser = bundle.getString("coduser");

        //iniciar viewpager
        viewPager = findViewById(R.id.pager);
        //crear adapter
        adapter = new PagerAdaptercC(getSupportFragmentManager(), tabLayout.getTabCount(),user);

        //Añadir adapter
        viewPager.setAdapter(adapter);

        ConfigImpresion configImpresion = new ConfigImpresion();
        ConfigTecnicos configTecnicos = new ConfigTecnicos();
        ConfigCuenta configCuenta = new ConfigCuenta();
        adapter.addFragment(configImpresion,"Impresion");
        adapter.addFragment(configTecnicos,"Tecnicos");
        adapter.addFragment(configCuenta,"Cuentas");
        // The fragments are added after setAdapter, so the pager has to be told its data changed
        // before the tabs are linked.
        adapter.notifyDataSetChanged();

        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // setupWithViewPager already switches pages when a tab is selected; these callbacks add
        // nothing to that.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }
}

package com.valvinix.ajerureCobranzaSanycer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pestañas de Configuraciones. Cada fragmento agregado recibe el argumento "user" que leen
 * ConfigImpresion, ConfigTecnicos y ConfigCuenta; la cantidad de pestañas es la de fragmentos
 * agregados.
 */
public class PagerAdaptercC extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragmentos = new ArrayList<>();
    private ArrayList<String> titulos = new ArrayList<>();
    private String user;

    // numeroTabs es tabs.getTabCount() antes de setupWithViewPager; no se usa porque getCount()
    // cuenta los fragmentos agregados
    public PagerAdaptercC(FragmentManager fm, int numeroTabs, String user) {
        super(fm);
        this.user = user;
    }

    public void addFragment(Fragment fragment, String titulo) {
        Bundle datosUsuario = new Bundle();
        datosUsuario.putString("user", user);
        fragment.setArguments(datosUsuario);
        fragmentos.add(fragment);
        titulos.add(titulo);
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentos.get(position);
    }

    @Override
    public int getCount() {
        return fragmentos.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titulos.get(position);
    }
}

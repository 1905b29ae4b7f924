/*
 * Shows the about screen: a fragment whose whole view is the inflated fragment_acercade layout,
 * left unattached so the fragment manager can add it.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Acercade extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.fragment_acercade, container, false);
        return convertView;
    }
}

/*
 * List adapter that shows strings in single-TextView rows and filters them by case-insensitive
 * substring. The constructor stores the given list in two places: cadenas is what the list
 * displays, and mStringFilterList stays the full source that each filter pass searches.
 * ValueFilter builds a new list of matches off the UI thread, and publishResults swaps it into
 * cadenas before refreshing the view.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends BaseAdapter implements Filterable {

    // Declare Variables
    private Activity context;
    private LayoutInflater inflater;
    private ArrayList<String> cadenas = new ArrayList<String>();

    /**
     * The full, unfiltered list. It is set once in the constructor and only read afterwards, so
     * clearing the filter restores every item.
     */
    private ArrayList<String> mStringFilterList;
    private ValueFilter valueFilter;
    public CustomAdapter(Activity context, ArrayList<String> cadenas){
        super();
        this.context=context;
        this.cadenas=cadenas;
        mStringFilterList = cadenas;
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Creates the ValueFilter up front; later getFilter calls return this same instance.
        getFilter();
    }


    @Override
    public int getCount() {
        return cadenas.size();
    }

    @Override
    public String getItem(int position) {
        return cadenas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Declare Variables
        final ViewHolder holder;
        // Rows are inflated once and then recycled. The ViewHolder stored as the tag avoids
        // repeating findViewById when a row is reused.
        if(convertView == null){
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.activity_vacio, null);
            holder.tname = convertView.findViewById(R.id.textView1);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tname.setText("" + cadenas.get(position));
        holder.tname.setTextSize(20);
        holder.tname.setTextColor(Color.BLACK);

        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (valueFilter == null) {

            valueFilter = new ValueFilter();
        }

        return valueFilter;
    }
    public class ViewHolder{
        TextView tname;
    }
    private class ValueFilter extends Filter {

        //Invoked in a worker thread to filter the data according to the constraint.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Example: constraint "an" against ["JUAN", "Ana", "Luis"] upper-cases both sides and
            // keeps "JUAN" and "Ana" in their original order. A null or empty constraint returns
            // the whole source list.
            if (constraint != null && constraint.length() > 0) {
                ArrayList<String> filterList = new ArrayList<String>();
                for (int i = 0; i < mStringFilterList.size(); i++) {
                    if ((mStringFilterList.get(i).toUpperCase())
                            .contains(constraint.toString().toUpperCase())) {


                        filterList.add(mStringFilterList.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = mStringFilterList.size();
                results.values = mStringFilterList;
            }
            return results;
        }


        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Runs on the UI thread. From here on, getCount, getItem and getView work on the
            // filtered list.
            cadenas = (ArrayList<String>) results.values;
            notifyDataSetChanged();
        }

    }

}

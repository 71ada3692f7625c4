package com.dratetix.phonewithcountrycode;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The country spinner's adapter; each row shows the country's name and dial code.
 */
public class CountryAdapter extends ArrayAdapter<Country> {

    public CountryAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}

package com.dratetix.phonewithcountrycode;

import android.content.Context;

/**
 * One line of assets/countries.dat, "Name,dial code,priority", with its line number.
 */
public class Country {

    private final String name;
    private final int countryCode;
    private final int priority;
    private final int num;

    public Country(Context context, String line, int num) {
        String[] parts = line.split(",");
        this.name = parts[0];
        this.countryCode = Integer.parseInt(parts[1].trim());
        this.priority = Integer.parseInt(parts[2].trim());
        this.num = num;
    }

    public int getCountryCode() {
        return countryCode;
    }

    /**
     * The text of the country-code field, e.g. "+44".
     */
    public String getCountryISO() {
        return "+" + countryCode;
    }

    public int getNum() {
        return num;
    }

    /**
     * 0 for the main country of a dial code that several countries share.
     */
    public int getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        return name + " (" + getCountryISO() + ")";
    }
}

/*
 * Plain holder of a key, a display label and an optional value. toString returns the label, so
 * adapters that render items through toString display it.
 */
package com.jalredex.prizebondwallet.util;

public final class NamedValue {
    public String key, label, value;

    public NamedValue(){}

    public NamedValue(String key, String label){
        this.key = key; this.label = label;
    }

    public NamedValue(String key, String label, String value){
        this.key = key; this.label = label; this.value = value;
    }

    @Override
    public final String toString(){
        return label;
    }
}

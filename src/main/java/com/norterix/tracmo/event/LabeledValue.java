/*
 * Plain holder for a key, an int count and a value, all set by its constructor.
 */
package com.norterix.tracmo.event;

public class LabeledValue {
    public String key;
    public int count;
    public String value;

    public LabeledValue(String key, int count, String value){
        this.key=key;
        this.count=count;
        this.value=value;
    }
}

/*
 * Wraps one public text string; it starts null and the constructor overwrites it.
 */
package com.norterix.tracmo.event;

public class TextModel {

    public String text = null;

    public TextModel(String text) {
        super();
        this.text = text;
    }
}

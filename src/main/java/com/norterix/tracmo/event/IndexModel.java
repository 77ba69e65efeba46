/*
 * Holds one public int index, set once by the constructor.
 */
package com.norterix.tracmo.event;

public class IndexModel {
    public int index;

    public IndexModel(int index) {
        super();
        this.index = index;
    }
}

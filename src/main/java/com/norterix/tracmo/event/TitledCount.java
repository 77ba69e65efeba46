/*
 * Pairs a public title with an int total, both set by the constructor.
 */
package com.norterix.tracmo.event;

public class TitledCount {
    public String title;
    public int total;

    public TitledCount(String title, int total){
        this.title=title;
        this.total=total;
    }

}

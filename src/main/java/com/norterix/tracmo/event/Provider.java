/*
 * Declares a describe method whose body throws rather than returning a string.
 */
package com.norterix.tracmo.event;

public class Provider {

    public String describe() {
        throw null;
    }
}

/*
 * Declares an empty public class with no fields or methods.
 */
package com.norterix.tracmo.event;

public class Holder {
}

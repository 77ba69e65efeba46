/*
 * Declares an empty public class; it adds nothing beyond Object.
 */
package com.norterix.tracmo.event;

public class Wrapper {
}

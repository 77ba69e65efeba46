/*
 * Declares an empty public class carrying no state or behavior.
 */
package com.norterix.tracmo.event;

public class PlaceholderModel {
}

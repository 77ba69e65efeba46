/*
 * Declares an empty public class with no members of its own.
 */
package com.norterix.tracmo.event;

public class Token {
}

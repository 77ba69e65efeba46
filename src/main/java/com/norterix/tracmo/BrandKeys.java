/*
 * Holds the shared key string "brand" in a public, non-final static field.
 */
package com.norterix.tracmo;

public class BrandKeys {
    public static String brandKey = "brand";
}

/* Replacement for RxImagePicker (com.mlsdev.rximagepicker, not served here): where a picture comes from. */
package com.mlsdev.rximagepicker;

public enum Sources {
    CAMERA, GALLERY
}

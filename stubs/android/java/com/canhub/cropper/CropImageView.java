// Stand-in for com.canhub.cropper (the served android-image-cropper lacks the CropImage API the app calls): the request size option used with CropImage.
package com.canhub.cropper;

public class CropImageView {

    /** RESIZE_INSIDE: scale the crop down, keeping its aspect, until it fits the requested size. */
    public enum RequestSizeOptions {
        RESIZE_INSIDE
    }
}

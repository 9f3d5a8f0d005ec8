package com.bravonor.common.callback;

/**
 * Result of an asynchronous step: onSuccess, or onError with a message.
 */
public interface MyCallback {

    void onSuccess();

    void onError(String message);
}

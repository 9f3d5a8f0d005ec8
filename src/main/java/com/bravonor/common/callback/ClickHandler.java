package com.bravonor.common.callback;

/**
 * A click on a text span.
 */
public interface ClickHandler {

    void onClick();
}

package com.valbeza.util;

/**
 * Work that can be asked to stop.
 */
public interface Cancelable {

    void setCancel(boolean cancel);

    boolean isCanceled();
}

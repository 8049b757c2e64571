/*
 * Receives one of three outcomes: a result, an empty result, or cancellation.
 */
package com.velvoza.mobile;

public interface ResultCallback<T> {
    void onResult(T result);
    void onEmpty();
    void onCancel();
}

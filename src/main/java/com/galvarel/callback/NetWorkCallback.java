/*
 * Receives the outcome of a network request as an integer code and a data string.
 */
package com.galvarel.callback;

public interface NetWorkCallback {
    void onNetWorkResult(int code, String data);
}

/*
 * Receives a payment's outcome as an integer result code plus a data string.
 */
package com.galvarel.callback;

public interface PaymentCallback {
    void onPaymentResult(int resultCode, String data);
}

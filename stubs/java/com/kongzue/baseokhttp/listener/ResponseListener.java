// Replacement for BaseOkHttp's ResponseListener: the answer's body, or the exception, on the main thread.
package com.kongzue.baseokhttp.listener;

public interface ResponseListener {
    void onResponse(String response, Exception error);
}

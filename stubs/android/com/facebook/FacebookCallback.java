// Stands in for the Facebook SDK's login callback. With the sign-in stand-in every attempt ends in
// onCancel; only a test's own call hands onSuccess a signed-in result.
package com.facebook;

/**
 * Unlike the SDK's callback, this has no onError.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();
}

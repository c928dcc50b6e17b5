/*
 * Listener fired once when every joined sync part has succeeded.
 */
package com.dalravel.fitness.idoo.sync;

public interface OnSuccess {
    void handleSuccess();
}

/*
 * Listener fired once when a joined sync ends in failure.
 */
package com.dalravel.fitness.idoo.sync;

public interface OnFailure {
    void handleFailure();
}

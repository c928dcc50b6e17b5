/*
 * Listener receiving the combined integer progress of a joined sync.
 */
package com.dalravel.fitness.idoo.sync;

public interface OnProgress {
    void handleProgress(int progress);
}

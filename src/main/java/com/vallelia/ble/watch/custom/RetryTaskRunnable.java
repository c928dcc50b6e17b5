/*
 * Runnable that retries the AGPS setup by increasing the setter's retry counter before calling
 * execute again.
 */
package com.vallelia.ble.watch.custom;

class RetryTaskRunnable implements Runnable {

    RetryTaskRunnable(AgpsConfigSetter setter) {
        this.setter = setter;
    }

    private AgpsConfigSetter setter;

    @Override
    public void run() {
        setter.retryCount++;
        setter.execute();
    }
}

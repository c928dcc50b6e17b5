/*
 * Holds a message string, empty by default, which a() returns and setMessage replaces.
 */
package com.vallelia.ble.event.stat.one.faildata;

public class FailLogRecord extends d.a.a.a.a.b.b_2 {

    private String message ="";

    @Override
    public String a() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

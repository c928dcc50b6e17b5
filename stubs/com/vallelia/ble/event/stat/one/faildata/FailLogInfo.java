// Stand-in for the Idoo watch SDK's fail-log entity (a greenDAO entity; vendor SDK, not served).
package com.vallelia.ble.event.stat.one.faildata;

public class FailLogInfo {
    private Long id;
    private String logTime;
    private String content;

    public FailLogInfo() {
    }

    public FailLogInfo(Long id, String logTime, String content) {
        this.id = id;
        this.logTime = logTime;
        this.content = content;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLogTime() {
        return logTime;
    }

    public String getContent() {
        return content;
    }
}

// Stand-in for the background-geolocation SDK's EventBus event for a settings (licence) failure.
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    public final String title;
    public final String message;

    public SettingsFailureEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }
}

// Stand-in for the background-geolocation SDK's geofence and its builder (checks identifier, position and radius).
package com.dorbefen.locationmanager.geofence;

import org.json.JSONObject;

public class TSGeofence {
    public final String identifier;
    public final double latitude;
    public final double longitude;
    public final float radius;
    public final boolean notifyOnEntry;
    public final boolean notifyOnExit;
    public final boolean notifyOnDwell;
    public final int loiteringDelay;
    public final JSONObject extras;

    private TSGeofence(Builder b) {
        identifier = b.identifier;
        latitude = b.latitude;
        longitude = b.longitude;
        radius = b.radius;
        notifyOnEntry = b.notifyOnEntry;
        notifyOnExit = b.notifyOnExit;
        notifyOnDwell = b.notifyOnDwell;
        loiteringDelay = b.loiteringDelay;
        extras = b.extras;
    }

    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    public static class Builder {
        private String identifier;
        private Double latitude;
        private Double longitude;
        private float radius;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        private JSONObject extras;

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setNotifyOnEntry(boolean notify) {
            this.notifyOnEntry = notify;
            return this;
        }

        public Builder setNotifyOnExit(boolean notify) {
            this.notifyOnExit = notify;
            return this;
        }

        public Builder setNotifyOnDwell(boolean notify) {
            this.notifyOnDwell = notify;
            return this;
        }

        public Builder setLoiteringDelay(int delay) {
            this.loiteringDelay = delay;
            return this;
        }

        public Builder setExtras(JSONObject extras) {
            this.extras = extras;
            return this;
        }

        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("geofence needs an identifier");
            }
            if (latitude == null || longitude == null) {
                throw new Exception("geofence " + identifier + " needs a latitude and a longitude");
            }
            if (radius <= 0) {
                throw new Exception("geofence " + identifier + " needs a radius above 0");
            }
            return new TSGeofence(this);
        }
    }
}

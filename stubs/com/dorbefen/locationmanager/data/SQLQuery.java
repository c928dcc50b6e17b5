// Stand-in for the background-geolocation SDK's log query (no filter: all entries).
package com.dorbefen.locationmanager.data;

public class SQLQuery {

    public static SQLQuery create() {
        return new SQLQuery();
    }
}

// Stand-in for the Idoo watch SDK's stored blood pressure sample record (vendor SDK, not served).
package com.vallelia.ble.data.manage.database;

public class HealthBloodPressedItem {
}

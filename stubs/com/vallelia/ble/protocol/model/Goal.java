// Stand-in for the Idoo watch SDK's goal model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class Goal {
    public int sport_step;
}

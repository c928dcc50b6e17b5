// Stand-in for the Idoo watch SDK's downloadable language model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class CanDownLangInfo {
    public int language;
}

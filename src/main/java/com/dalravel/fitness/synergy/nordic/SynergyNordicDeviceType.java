/*
 * Known models, matched by name against the device name in declaration order.
 */
package com.dalravel.fitness.synergy.nordic;

public enum SynergyNordicDeviceType {
    E1800,
    E1900,
    S2400
}

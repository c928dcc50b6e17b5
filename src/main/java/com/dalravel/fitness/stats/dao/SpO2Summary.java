/*
 * Holds a list of SpO2 readings. It starts null, and the getter and setter pass the same reference
 * through.
 */
package com.dalravel.fitness.stats.dao;

import com.vallelia.ble.data.manage.database.HealthSpO2Item;

import java.util.List;

public class SpO2Summary {
    private List<HealthSpO2Item> items;

    public List<HealthSpO2Item> getItems() {
        return items;
    }

    public void setItems(List<HealthSpO2Item> items) {
        this.items = items;
    }
}

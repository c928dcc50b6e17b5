package com.dalravel.fitness.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * "services": Android starts the services that the app asked for since the last time (Robolectric only records
 * the requests), each created and handed its intent; prints "service <class>" for each.
 */
public class ServicesCommand implements Command {
    @Override
    public void run(String rest, Bridge bridge) throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            System.out.println("service " + type.getName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }
}

package com.dalravel.fitness.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * "dfu": Android runs the DfuService starts that the app asked for (Robolectric only records them): each is
 * created and handed its intent, and Nordic's library does the rest on the service's own thread.
 */
public class DfuCommand implements Command {
    @Override
    public void run(String rest, Bridge bridge) throws Exception {
        String dfuService = "com.dalravel.fitness.dfu.DfuService";
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).peekNextStartedService()) != null
                && dfuService.equals(intent.getComponent().getClassName())) {
            shadowOf(app).getNextStartedService();
            System.out.println("service " + dfuService);
            Robolectric.buildService(Class.forName(dfuService).asSubclass(Service.class), intent).create().startCommand(0, 1);
        }
    }
}

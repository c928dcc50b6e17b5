package com.dalravel.fitness.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * "service <class>": Android runs this service of the manifest when the app binds it (Robolectric
 * does not by itself): the service is created and its onBind binder goes to whoever binds it.
 */
public class ServiceCommand implements Command {
    @Override
    public void run(String rest, Bridge bridge) throws Exception {
        Class<? extends Service> serviceClass = Class.forName(rest.trim()).asSubclass(Service.class);
        Application app = (Application) bridge.context().getApplicationContext();
        Intent intent = new Intent(app, serviceClass);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        // As on Android, unbinding does not call onServiceDisconnected (only a crash of the service does).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }
}

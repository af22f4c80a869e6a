/*
 * Announces each concrete service's lifecycle: on creation and destruction it notifies the owning
 * BaseApplication and sends a local broadcast naming the service's class.
 */
package com.pelnonix.android.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class BaseService extends Service {

    private BaseApplication m_application;



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // The cast requires the app's Application class to extend BaseApplication, or service
        // creation fails with a ClassCastException.
        m_application = (BaseApplication)getApplication();
        m_application.onServiceCreated(this);
        sendBroadcast("com.pelnonix.android.SERVICE_CREATE");
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        m_application.onServiceDestroyed(this);
        m_application = null;
        sendBroadcast("com.pelnonix.android.SERVICE_DESTROY");
    }



    private void sendBroadcast(String action) {
        Intent intent = new Intent(action);
        // Receivers can tell services apart by the fully qualified class name in the "serviceName"
        // extra.
        intent.putExtra("serviceName", getClass().getName());
        LocalBroadcast.send(this, intent);
    }
}

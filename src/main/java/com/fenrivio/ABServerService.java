package com.fenrivio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import java.util.ArrayList;

public class ABServerService extends Service {

    /** Keeps track of all current registered clients. */
    ArrayList mClients = new ArrayList();
    /**
     * Command to service to register a client.
     */
    static final int MSG_REGISTER_CLIENT = 1;

    /**
     * Command to service to unregister a client.
     */
    static final int MSG_UNREGISTER_CLIENT = 2;

    static final int MSG_IS_CLIENT = 3;

    static final int MSG_RESPONSE = 4;

    /**
     * Handler of incoming messages from clients.
     */
    final Messenger mMessenger = new Messenger(new ABServerService$IncomingHandler(this));

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("XXX","Bind");
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

}

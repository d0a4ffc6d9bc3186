package com.fenrivio;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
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
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));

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

    /**
     * Created with the service on the main thread, so all messages, and every access to mClients,
     * run on that thread's looper.
     */
    static class IncomingHandler extends Handler {
    	final ABServerService service;

    	IncomingHandler(ABServerService s) {
    		super();
    		service = s;
    	}

    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case ABServerService.MSG_REGISTER_CLIENT:
    			Log.i("XXX", "Register application");
    			// A name is never added twice, so a single unregister removes it completely.
    			if (!service.mClients.contains(msg.getData().getString("application"))) {
    				service.mClients.add(msg.getData().getString("application"));
    			}
    			break;
    		case ABServerService.MSG_UNREGISTER_CLIENT:
    			Log.i("XXX", "UnRegister application");
    			service.mClients.remove(msg.getData().getString("application"));
    			break;
    		case ABServerService.MSG_IS_CLIENT:
    			Log.i("XXX", "Question");
    			int has = service.mClients.contains(msg.getData().getString("application")) ? 1
    					: 0;
    			// The answer travels in arg1: 1 if the name is registered, 0 otherwise. The sender
    			// must set replyTo to receive it.
    			Message m  = Message.obtain(null,ABServerService.MSG_RESPONSE,has,0);
    			try {
    				msg.replyTo.send(m);
    			} catch(RemoteException e) {
    				e.printStackTrace();
    			}
    			break;
    		default:
    			super.handleMessage(msg);
    		}
    	}
    }
}

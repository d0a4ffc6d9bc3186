package com.fenrivio;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

class ABServerService$IncomingHandler extends Handler {
	final ABServerService service;

	ABServerService$IncomingHandler(ABServerService s) {
		super();
		service = s;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case ABServerService.MSG_REGISTER_CLIENT:
			Log.i("XXX", "Register application");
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

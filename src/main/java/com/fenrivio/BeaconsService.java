/*
 * Started service that, for each start with a non-null intent, binds to a background service found
 * by an action and its own package name. Once connected it registers with that service by
 * Messenger, then binds to the iBeacon manager. onIBeaconServiceConnect then, on its own thread,
 * installs a range notifier and ranges every enabled beacon row. When a ranged beacon matches a
 * row within that row's distance label, the row is marked shown and a notification is posted. A
 * polling thread checks once a minute whether any enabled beacon location is in area; when none
 * is, it tears down both bindings and stops the service.
 */
package com.fenrivio;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.util.Collection;
import java.util.Iterator;

public class BeaconsService extends Service implements IBeaconConsumer {
    /**
     * Reassigned by the polling thread on each pass. onIBeaconServiceConnect uses a local variable
     * of the same name instead.
     */
    Cursor beacons;
    /**
     * Stays null until the background service connects, so the ranging setup and unBindBeacons do
     * nothing before then.
     */
    IBeaconManager iBeaconManager;
    
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. unRegisterService calls
     * unbindService only while it is true.
     */
    boolean boundToAbService = false;
    Messenger mService;

    // completes right away with success
    private void beacons(final AppsBuilderApplication.OnJobCompleteListener listener) {
        // Runs the listener at once on the caller's thread, so the callback in onStartCommand
        // finishes before onStartCommand returns.
        listener.callback(AppsBuilderApplication.ABResult.SUCCESS);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through start
        // commands.
        return null;
    }

    @Override
    public void onIBeaconServiceConnect() {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                if (iBeaconManager != null) {
                    // Background mode is switched off only when this consumer is bound. Scan
                    // period and ranging are set either way.
                    if (iBeaconManager.isBound(BeaconsService.this)) {
                        iBeaconManager.setBackgroundMode(BeaconsService.this, false);
                    }

                    iBeaconManager.setForegroundScanPeriod(1000l);
                    iBeaconManager.setRangeNotifier(new RangeNotifier() {

                        @Override
                        public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {

                            // Empty range results open no database. Otherwise one adapter serves
                            // every beacon in this callback and is closed at the end.
                            if (iBeacons.size() > 0) {
                                Iterator<IBeacon> iter = iBeacons.iterator();
                                DBBeaconsAdapter dbBeacons = new DBBeaconsAdapter(getApplicationContext());
                                dbBeacons.open();

                                while (iter.hasNext()) {
                                    IBeacon iBeaconToFind = iter.next();

                                    Cursor beaconFound = dbBeacons.getBeaconAvailable(iBeaconToFind.getProximityUuid(), iBeaconToFind.getMajor(), iBeaconToFind.getMinor());
                                    // Beacons reported with zero or negative accuracy are skipped.
                                    // Each matching row is then judged on its own distance label.
                                    if (beaconFound.getCount() > 0 && iBeaconToFind.getAccuracy() > 0) {
                                        while (beaconFound.moveToNext()) {
                                            int id = beaconFound.getInt(beaconFound.getColumnIndex("_id"));
                                            String message = beaconFound.getString(beaconFound.getColumnIndex("message"));
                                            String distance = beaconFound.getString(beaconFound.getColumnIndex("distance"));
                                            double estimatedDistance = Utilities.calculateDistance(iBeaconToFind.getTxPower(), iBeaconToFind.getRssi());

                                            // A label of long always notifies, and medium notifies
                                            // when the estimate is not above 5.0. Short notifies
                                            // only when it is not above 2.0, and any other label
                                            // always notifies. With an estimate of 3.2, a medium
                                            // row notifies and a short row does not.
                                            if (distance.equalsIgnoreCase("long") || (distance.equalsIgnoreCase("medium")
                                                    ? !(estimatedDistance > 5.0)
                                                    : !distance.equalsIgnoreCase("short") || !(estimatedDistance > 2.0d))) {
                                                // Records the row as shown, passing its timeout
                                                // column, before the notification is posted.
                                                dbBeacons.setBeaconShowed(id, beaconFound.getInt(beaconFound.getColumnIndex("timeout")));
                                                Utilities.generateIbeaconsNotification(getApplicationContext(), message, id);
                                            }
                                        }
                                    }
                                    // Closed for every ranged beacon, matched or not.
                                    beaconFound.close();
                                }

                                dbBeacons.close();
                            }
                        }

                    });

                    // Each enabled row gets its own region, keyed by its _id, with its exact uuid,
                    // major and minor.
                    DBBeaconsAdapter db = new DBBeaconsAdapter(getApplicationContext());
                    db.open();

                    Cursor beacons = db.getAllBeaconsEnabled();
                    while (beacons.moveToNext()) {
                        try {
                            String regionId = beacons.getString(beacons.getColumnIndex("_id"));
                            String uuid = beacons.getString(beacons.getColumnIndex("uuid"));
                            int major = beacons.getInt(beacons.getColumnIndex("major"));
                            int minor = beacons.getInt(beacons.getColumnIndex("minor"));

                            // 36 is the length of a hyphenated UUID string; shorter values are not
                            // ranged.
                            if (uuid.length() >= 36) {
                                iBeaconManager.startRangingBeaconsInRegion(new Region(regionId, uuid, major, minor));
                            }
                        } catch (RemoteException e) {}
                    }
                    beacons.close();
                    db.close();
                }
            }
        };
        new Thread(r).start();
    }

    ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The registration message carries the package name under the key "application", the
            // same key the unregister message uses.
            boundToAbService = true;

            mService = new Messenger(service);
            // register message
            Message msg = Message.obtain(null, ABServerService.MSG_REGISTER_CLIENT);
            Bundle bundle = new Bundle();
            bundle.putString("application", getPackageName());
            msg.setData(bundle);

            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // Binding here, after registering, means onIBeaconServiceConnect runs only after the
            // background service is connected.
            iBeaconManager = IBeaconManager.getInstanceForApplication(getApplicationContext());
            iBeaconManager.bind(BeaconsService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; mService keeps the old Messenger.
            boundToAbService = false;
        }
    };

    /** Unregisters from and unbinds the background service */
    final void unRegisterService() {
        // A null mService means no connection ever completed, so nothing is sent or unbound.
        if (mService != null) {

            // unregister message
            Message msg = Message.obtain(null, ABServerService.MSG_UNREGISTER_CLIENT);
            Bundle bundle = new Bundle();
            bundle.putString("application", getPackageName());
            msg.setData(bundle);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            if (boundToAbService == true) {
                unbindService(mConnection);
            }
        }
    }
    
    /** Unbinds from the beacons service */
    final void unBindBeacons() {
        if (iBeaconManager != null) {
            iBeaconManager.unBind(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int fl, int startId) {
        // The superclass's return value is passed back unchanged.
        int response = super.onStartCommand(intent, fl, startId);
        
        Log.i("XXX", "NEW BeaconsService called");

        // A null intent starts nothing: no binding and no polling thread.
        if (intent != null) {
            beacons(new AppsBuilderApplication.OnJobCompleteListener() {

                @Override
                public void callback(AppsBuilderApplication.ABResult result) {
                    // Restricting the action intent to this package makes the bind resolve only
                    // within this app.
                    Intent i = new Intent("com.appsbuilder.intent.action.background_services").setPackage(getPackageName());
                    bindService(i, mConnection, Context.BIND_AUTO_CREATE);

                    Runnable r = new Runnable() {

                        @Override
                        public void run() {
                            DBBeaconsAdapter db = new DBBeaconsAdapter(getApplicationContext());
                            // The first pass always runs. The loop repeats while at least one
                            // enabled beacon's location is in area.
                            boolean state = true;

                            while (state != false) {
                                state = false;
                                db.open();
                                beacons = db.getAllBeaconsEnabled();

                                while (beacons.moveToNext()) {
                                    double lat = beacons.getDouble(beacons.getColumnIndex("latitude"));
                                    double lon = beacons.getDouble(beacons.getColumnIndex("longitude"));

                                    if (Utilities.inArea(getApplicationContext(), lat, lon, 1) == true) {
                                        state = true;
                                    }
                                }
                                beacons.close();

                                db.close();
                                // When none is in area, teardown runs in order: beacon manager
                                // first, then the background service, then stopSelf. The loop
                                // exits because state is false.
                                if (state == false) {
                                    // Stop background services
                                    Log.i("XXX", "out of range");
                                    
                                    unBindBeacons();
                                    unRegisterService();
                                    
                                    stopSelf();
                                } else {
                                    Log.i("XXX", "Thread is running: " + this.toString());

                                    try {
                                        // Waits 60000 ms, one minute, between area checks. An
                                        // interruption is logged and the next check starts early.
                                        Thread.sleep(60000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }


                        }
                    };
                    // Each start with a non-null intent creates another binding and another
                    // polling thread.
                    new Thread(r).start();
                }
            });
        }

        return response;
    }
}

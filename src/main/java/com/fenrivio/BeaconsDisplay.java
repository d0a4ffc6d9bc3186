/*
 * Shows what a stored beacon entry should trigger for the beacon id passed in the launching
 * intent. For each matching database row, it either shows the row's message in a bar whose OK
 * button brings the main activity forward, or opens the row's redirect in a web-view fragment
 * inside a secondary fragment activity. The database adapter is opened before the query and closed
 * after every row is handled.
 */
package com.fenrivio;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fenrivio.Other.MessageBar;

public class BeaconsDisplay extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);

        setContentView(layout);
        Bundle extras = getIntent().getExtras();
        // Bundle.getInt returns 0 when the "ibeacon" extra is absent, so id 0 is then looked up.
        int beaconId = extras.getInt("ibeacon");

        DBBeaconsAdapter db = new DBBeaconsAdapter(getApplicationContext());
        db.open();

        Cursor beacons = db.getBeaconDetails(beaconId);

        if (beacons.getCount() > 0) {

            while (beacons.moveToNext()) {
                String message = beacons.getString(beacons.getColumnIndex("message"));
                String redirect = beacons.getString(beacons.getColumnIndex("redirect"));

                // An empty redirect selects the message bar; any other value goes to the web-view
                // fragment.
                if (redirect.isEmpty()) {
                    final MessageBar messageBar = MessageBar.getInstance(this);
                    messageBar.init(this, false);
                    messageBar.show(message, "OK", -1, new MessageBar.OnMessageClickListener() {
                        @Override
                        public void onMessageClick() {
                            Intent intent = new Intent(BeaconsDisplay.this, AppsBuilderMain.class);
                            // REORDER_TO_FRONT brings an existing main activity forward instead of
                            // stacking a new copy.
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                        }
                    });
                } else {
                    Fragment fragment = Utilities.prepareWebViewFragmentUrl(getApplicationContext(), redirect);

                    Intent intent = new Intent(this, AppsBuilderFragmentActivity.class);
                    intent.putExtra("isSecondaryActivity", true);
                    // Only the fragment's canonical class name and its argument bundle travel as
                    // extras, not the fragment itself.
                    intent.putExtra("fragmentClass", fragment.getClass().getCanonicalName());
                    intent.putExtras(fragment.getArguments());

                    Utilities.startActivity(this, intent, false, false);
                }
            }
        }

        db.close();
    }
}

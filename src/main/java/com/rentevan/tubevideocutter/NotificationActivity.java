/*
 * Cancels the notification whose id arrives in its launch intent, then finishes at once without
 * setting any layout. getDismissIntent builds the PendingIntent that starts it, which
 * ProcessorActivity attaches to its notification's Dismiss action.
 */
package com.rentevan.tubevideocutter;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class NotificationActivity extends AppCompatActivity {

    public static final String NOTIFICATION_ID = "notification_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //Dismiss the notification

        super.onCreate(savedInstanceState);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //Get notification Id from calling intent
        Intent callerIntent = getIntent();
        // If the extra is missing, the id defaults to -1, and cancel then targets id -1.
        int notificationID = callerIntent.getIntExtra(NOTIFICATION_ID, -1);

        //Doing the dismissing...
        manager.cancel(notificationID);

        finish();
    }

    /**
     * Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent built here and
     * replaces it, so the newest notification id in the extra is the one delivered.
     */
    public static PendingIntent getDismissIntent(int notificationId, Context context) {

        Intent intent = new Intent(context, NotificationActivity.class);

        //Start the NotificationActivity in a new, cleared task
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(NOTIFICATION_ID, notificationId);
        PendingIntent dismissIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return dismissIntent;
    }

}

package com.meltanix.dupdate2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// For processing received notifications to start at boot time
public class BootReceiver extends BroadcastReceiver
{
    /**
     * Starts DuedateService for every broadcast it receives; the intent's action is not checked.
     */
    @Override
    public void onReceive( Context context, Intent intent ) 
    {
        // start the DueDate service
        Intent serviceIntent = new Intent( context, DuedateService.class );
        context.startService( serviceIntent );
    }
}

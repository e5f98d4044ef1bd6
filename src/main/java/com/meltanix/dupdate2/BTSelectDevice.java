/*
 * Lets the user configure one Bluetooth device of a kind given by the "device" intent extra
 * ("Printer", "Infra" or a radio). onCreate loads the saved type, MAC address and name as JSON
 * from DUpdate and wires the buttons. onClick turns Bluetooth on (request 1), opens BTDevices to
 * pick a device (request 2), and onActivityResult saves the choice back with DUpdate.setDevice.
 * Connecting runs on ConnectThread, which sets the shared socket field and posts error and
 * completion runnables to the UI handler. updateButtons recomputes which actions are enabled from
 * the connecting flag, the socket and the MAC address.
 */
package com.meltanix.dupdate2;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.meltanix.shared.JNI;

import app.ui.ConnectDoneRunnable;
import app.ui.DeviceTypeSelectListener;
import app.ui.ShowErrorRunnable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONObject;

/**
 * This activity lets the user pick, connect to and test a Bluetooth device
 */
public class BTSelectDevice extends Activity implements View.OnClickListener
{
    public String    deviceName;
    public String    mac;
    /**
     * Index into typeNames; updateButtons reads typeNames[deviceType], so it must stay within that
     * array's bounds.
     */
    public int       deviceType;
    public String    deviceKind;
    /**
     * Written by the UI thread and by ConnectThread; non-null once a socket is created, even
     * before connect finishes.
     */
    public ConnectThread connectThread;
    public BluetoothSocket socket;
    public int radioType;

    public String[]  infraTypeNames = { "<Empty>", "BT M2C", "BT PUE", "BT M2C V2", "BT ED", "IZAR OH BT2" };
    public String[]  printerTypeNames = { "Porti-S", "ABLE Systems" };
    /**
     * Has a single entry, so for radios deviceType must be 0 to be displayed.
     */
    public String[]  radioTypeNames = { "" };

    public String[]  typeNames;
    public String    typeDialogTitle;

    public TextView  statusText;
    public Button    turnOnButton;
    public Button    selectButton;
    public Button    connectButton;
    public Button    disconnectButton;
    public Button    sendButton;
    public Button    typeButton;

    /**
     * Set before a connect starts so updateButtons disables every action while the thread runs.
     */
    public boolean   connecting = false;

    /**
     * Created with the activity, so runnables posted from ConnectThread run on the UI thread.
     */
    public Handler handler = new Handler();

@Override
public void      onActivityResult( int requestCode, int resultCode, Intent data )
{
    // The codes match those passed to startActivityForResult in onClick; unknown codes return
    // without refreshing the buttons.
    switch ( requestCode )
    {
        case 1:     // REQUEST_ENABLE, do nothing
            break;

        case 2:     // REQUEST_CONNECT_DEVICE, update device name and mac address and save the device
            if ( resultCode == Activity.RESULT_OK )
            {
                // BTDevices returns these two extras; they are saved at once, so the pick persists
                // even if no connection follows.
                deviceName = data.getStringExtra( "device_name" );
                mac = data.getStringExtra( "device_addr" );
                DUpdate.setDevice( deviceKind, deviceType, mac, deviceName );
            }
            break;

        default:
            return;
    }

    updateButtons();
}

@Override
public void      onClick( View view )
{
    if ( view == turnOnButton )
    {
        Intent enableBtIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
        startActivityForResult( enableBtIntent, 1 );
    }
    else if ( view == selectButton )
    {
        startActivityForResult( new Intent( this, BTDevices.class ), 2 );
    }
    else if (view == connectButton)
    {
        // Closes any socket left by an earlier attempt before starting a new thread.
        if ( connectThread != null ) connectThread.closeSocket();
        connecting = true;
        updateButtons();
        connectThread = new ConnectThread( mac );
        // Printers use a secure RFCOMM socket, infrared devices an insecure one, and radios a
        // secure one only when radioType is 5.
        if ( deviceKind.equals( "Printer" ) )
            connectThread.secure = true;
        else if ( deviceKind.equals( "Infra" ) )
            connectThread.secure = false;
        else
            connectThread.secure = ( radioType == 5 );
        connectThread.start();
    }
    else if ( view == disconnectButton )
    {
        disconnect();
        updateButtons();
    }
    else if ( view == sendButton )
        try
        {
            final String
                    loginString = "demouser\r\n",
                    printString = "print test\r\n";

            // Only reachable when the send button is enabled, which updateButtons allows only
            // while socket is non-null.
            OutputStream out = socket.getOutputStream();

            // Sends the login and print lines three times, then three blank lines, and flushes; a
            // write error is shown as a toast.
            for ( int i = 0; i < 3; i++ )
                out.write( ( loginString + printString ).getBytes() );

            for ( int i = 0; i < 3; i++ )
                out.write( "\r\n".getBytes() );
            out.flush();
        } catch ( IOException e )
        {
            showToast( getString( R.string.write ) + e.getMessage() );
        }
    else if ( view == typeButton )
        new AlertDialog.Builder( this )
        .setTitle( typeDialogTitle )
        .setSingleChoiceItems( typeNames, deviceType, new DeviceTypeSelectListener( this ) )
        .show();
}

@Override
public void      onCreate( Bundle savedInstanceState )
{
    super.onCreate( savedInstanceState );

    setContentView( R.layout.bt_select_device );

    // Radios fall back to 0 when the extra is missing.
    radioType = getIntent().getIntExtra( "deviceRType", 0 );
    deviceKind = getIntent().getStringExtra( "device" );
    if ( "Printer".equals( deviceKind ) )
        setTitle( getString( R.string.SelectPrinter ) );
    else if ( "Infra".equals( deviceKind ) )
        setTitle( getString( R.string.SelectInfrared ) );
    else
    {
        setTitle( getString( R.string.SelectRadio ) );
        TextView title = (TextView)findViewById( R.id.title );
        title.setText( getIntent().getStringExtra( "title" ) );
        findViewById( R.id.title ).setVisibility( View.VISIBLE );
    }

    try
    {
        // If the saved JSON is missing or malformed the error is shown and the fields keep their
        // defaults, so the MAC may be null and the connect buttons stay disabled.
        JSONObject device = new JSONObject( DUpdate.getDevice( deviceKind ) );
        deviceType = device.getInt( "type" );
        mac = device.getString( "mac" );
        deviceName = device.getString( "name" );
    } catch ( Exception e ) { JNI.showException( this, e ); }

    statusText = ( TextView ) findViewById( R.id.text );
    turnOnButton = ( Button ) findViewById( R.id.btnTurnOn );
    selectButton = ( Button ) findViewById( R.id.btnSelect );
    connectButton = ( Button ) findViewById( R.id.btnConnect );
    disconnectButton = ( Button ) findViewById( R.id.btnDisconnect );
    sendButton = ( Button ) findViewById( R.id.btnSend );
    typeButton = ( Button ) findViewById( R.id.btnType );

    if ( deviceKind.equals(  "Printer" ) )
    {
        sendButton.setVisibility( View.VISIBLE );
        typeButton.setVisibility( View.VISIBLE );
        typeNames = printerTypeNames;
        typeDialogTitle = getString( R.string.SetPrinterType );
    }
    else if ( deviceKind.equals( "Infra" ) )
    {
        typeButton.setVisibility( View.VISIBLE );
        typeNames = infraTypeNames;
        typeDialogTitle = getString( R.string.SetInfraType );
    }
    else
    {
        typeNames = radioTypeNames;
        typeDialogTitle = getString( R.string.SetRadioType );
    }

    // check that Bluetooth is available on this device
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // Checked after the views are found but before listeners are set, so finish leaves no live
    // buttons.
    if ( adapter == null )
    {
        Toast.makeText( this, getString(R.string.BluetoothNotAvail), Toast.LENGTH_LONG ).show();
        finish();
        return;
    }

    turnOnButton.setOnClickListener( this );
    selectButton.setOnClickListener( this );
    connectButton.setOnClickListener( this );
    disconnectButton.setOnClickListener( this );
    sendButton.setOnClickListener( this );
    typeButton.setOnClickListener( this );

    updateButtons();
}

public void      updateButtons()
{
    // E.g. with Bluetooth on, not connecting, no socket and a saved MAC, select, connect and type
    // are enabled while disconnect and send are not.
    statusText.setText( deviceName + "\n" + mac );
    final boolean enabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
    turnOnButton.setEnabled( !enabled );
    final boolean ready = enabled && !connecting;
    selectButton.setEnabled( ready && ( socket == null ) );
    connectButton.setEnabled( ready && ( socket == null ) && ( mac != null ) && !mac.isEmpty() );
    disconnectButton.setEnabled( ready && ( socket != null ) );
    sendButton.setEnabled( ready && ( socket != null ) );
    typeButton.setEnabled( ready && ( mac != null ) && !mac.isEmpty() );
    typeButton.setText( getString( R.string.Type ) + typeNames[ deviceType ] );
}

public void      disconnect()
{
    // The socket is closed and cleared first, so the thread's closeSocket then finds null and only
    // the thread reference is dropped.
    if ( socket != null )
    {
        try { socket.close(); }
        catch ( IOException e ) { showToast( e.getMessage() ); }
        socket = null;
    }

    if ( connectThread != null )
    {
        connectThread.closeSocket();
        connectThread = null;
    }
}

public void      showToast( String msg )
{
    Toast.makeText( this, msg, Toast.LENGTH_LONG ).show();
}

@Override
public void      onDestroy()
{
    super.onDestroy();
    disconnect();     // close the device socket
}

/**
 * This thread runs while attempting to make an outgoing connection to a device specified by the user
 */
public class     ConnectThread extends Thread
{
    public BluetoothAdapter adapter;
    public BluetoothDevice device;
    public boolean secure = false;

    public BTSelectDevice getActivity()
    {
        return BTSelectDevice.this;
    }

    public ConnectThread( String mac )
    {
        // Runs on the UI thread; discovery is cancelled because it slows a connect.
        adapter = BluetoothAdapter.getDefaultAdapter();

        // Cancel discovery before connecting.
        adapter.cancelDiscovery();

        device = adapter.getRemoteDevice( mac );
    }

    /**
     * Works on the activity's socket field, not a private one; close errors go to the UI thread
     * through the handler, and the field is cleared while holding the activity's lock.
     */
    public void closeSocket()
    {
        if ( socket != null )        {
            try         {
                socket.close();
            }
            catch ( final IOException e )
            {
                handler.post( new ShowErrorRunnable( this, e.getMessage() ) );
            }

            synchronized ( BTSelectDevice.this )            {
                socket = null;
            }
        }
    }

    @Override
    public void run() {
        // Any socket left from a previous attempt is closed before a new one is made.
        if ( socket != null )
            closeSocket();

        // Make a connection to the BluetoothSocket
        if ( ( adapter != null ) && adapter.isEnabled() && ( device != null ) )
        {
            setName( "ConnectThread" );

            // Create a socket to connect with
            try
            {
                if ( secure )
                    socket = device.createRfcommSocketToServiceRecord( UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" ) );
                else
                    socket = device.createInsecureRfcommSocketToServiceRecord( UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" ) );

                // connect; a failure is reported through the handler
                if ( socket != null )
                    socket.connect();
            }
            catch ( Exception e )
            {
                closeSocket();
                handler.post( new ShowErrorRunnable( this, e.getMessage() ) );
            }
        }

        // Posted on every path, including when Bluetooth is off, so the UI always learns the
        // attempt has ended.
        handler.post( new ConnectDoneRunnable( this ) );
    }
}
}

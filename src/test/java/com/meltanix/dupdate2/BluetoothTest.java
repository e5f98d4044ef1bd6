/*
 * Robolectric tests of the Bluetooth device screens. They cover picking a paired printer through
 * BTDevices, setting its type, connecting, printing a test and disconnecting; the socket kind
 * chosen for radio and infrared types; the screen with Bluetooth off or unsupported; and discovery
 * of unpaired devices. Each test starts from the launched DUpdate activity with the database
 * cleared and the adapter enabled. A BTSelectDevice is built from the intent that a menu click
 * started, and connect threads are joined before the main looper is idled so their posted UI
 * updates run.
 */
package com.meltanix.dupdate2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.InputStream;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private DUpdate main;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // The launcher activity must be DUpdate, because the menu clicks below go through it.
        main = (DUpdate) Apps.launch().get();
        // Clears the database before each test, so state stored by an earlier test does not carry
        // over.
        NDK.deleteDB();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Every test starts with Bluetooth on; the off case switches it off itself.
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Robolectric only records the started intent, so the screen is built and set up from it here.
     */
    private BTSelectDevice select(int menuItem) {
        shadowOf(main).clickMenuItem(menuItem);
        return Robolectric.buildActivity(BTSelectDevice.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * The name and bond state are set through the device's shadow.
     */
    private static BluetoothDevice device(String name, String mac, int bond) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bond);
        return device;
    }

    @Test
    public void aPrinterIsPickedTypedConnectedTestedAndDisconnected() throws Exception {
        // Resets the stored printer to type 0 with no address, so the screen opens with nothing to
        // connect to and connect is disabled.
        DUpdate.setDevice("Printer", 0, "", "");
        BTSelectDevice screen = select(R.id.mnuSelectPrinter);
        assertEquals("Printer", screen.deviceKind);
        assertFalse(screen.connectButton.isEnabled());

        screen.selectButton.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // Request code 2 is the device pick; the same code is passed back to onActivityResult
        // below.
        assertEquals(2, pick.requestCode);
        // The bonded set is given before BTDevices is built, so its paired list is filled from it
        // at setup.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device("Porti", "00:11:22:33:44:55", BluetoothDevice.BOND_BONDED)));
        BTDevices devices = Robolectric.buildActivity(BTDevices.class, pick.intent).setup().get();
        ListView paired = devices.findViewById(R.id.paired_devices);
        // Each paired entry is shown as name, newline, MAC.
        assertEquals("Porti\n00:11:22:33:44:55", paired.getAdapter().getItem(0));
        shadowOf(paired).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
        Intent picked = shadowOf(devices).getResultIntent();
        assertEquals("Porti", picked.getStringExtra("device_name"));
        // The result is delivered by hand because the two activities were built separately.
        screen.onActivityResult(2, Activity.RESULT_OK, picked);
        assertEquals("Porti\n00:11:22:33:44:55", screen.statusText.getText().toString());
        // The pick is stored right away as JSON with the MAC under mac.
        assertTrue(DUpdate.getDevice("Printer").contains("\"mac\":\"00:11:22:33:44:55\""));

        screen.typeButton.performClick();
        // Type item 1 is shown after the Type label and stored as type 1 at the start of the JSON.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(screen.getString(R.string.Type) + "ABLE Systems", screen.typeButton.getText().toString());
        assertTrue(DUpdate.getDevice("Printer").startsWith("{\"type\":1,"));

        screen.connectButton.performClick();
        // A printer of type 1 connects through a secure socket, and select stays disabled while
        // connecting.
        assertTrue(screen.connectThread.secure);
        assertFalse(screen.selectButton.isEnabled());
        // The thread runs for real, so it is joined first and the main looper is then idled,
        // letting its posted results reach the buttons.
        screen.connectThread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.sendButton.isEnabled());
        assertTrue(screen.disconnectButton.isEnabled());

        // The shadow socket's output sink shows exactly what was written.
        InputStream printed = shadowOf(screen.socket).getOutputStreamSink();
        screen.sendButton.performClick();
        // The test print is two CRLF-ended lines repeated three times, then three bare CRLFs.
        byte[] expected = ("demouser\r\nprint test\r\n".repeat(3) + "\r\n".repeat(3)).getBytes();
        byte[] got = new byte[expected.length];
        // readNBytes waits for the full expected length, so a short print fails on the count.
        assertEquals(expected.length, printed.readNBytes(got, 0, got.length));
        assertEquals(new String(expected), new String(got));

        screen.disconnectButton.performClick();
        // Disconnecting drops the socket and makes connect usable again.
        assertNull(screen.socket);
        assertTrue(screen.connectButton.isEnabled());
    }

    @Test
    public void radioAndInfraredChooseTheirSocketKind() throws Exception {
        shadowOf(main).clickMenuItem(R.id.mnuSelectRadio);
        // Item 2 of the radio dialog sends deviceRType 5 and the third entry of radio_titles.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent radio = shadowOf(main).getNextStartedActivity();
        assertEquals("Radio", radio.getStringExtra("device"));
        assertEquals(5, radio.getIntExtra("deviceRType", 0));
        assertEquals(main.getResources().getTextArray(R.array.radio_titles)[2], radio.getStringExtra("title"));

        // A stored radio lets the new screen show it without a pick.
        DUpdate.setDevice("Radio", 0, "00:11:22:33:44:66", "Receiver");
        BTSelectDevice screen = Robolectric.buildActivity(BTSelectDevice.class, radio).setup().get();
        assertEquals("Receiver\n00:11:22:33:44:66", screen.statusText.getText().toString());
        screen.connectButton.performClick();
        // Radio type 5 connects through a secure socket.
        assertTrue(screen.connectThread.secure);
        // Each connect thread is joined so it has ended before the next screen starts.
        screen.connectThread.join(5000);
        // The same intent is reused with only the type changed; type 1 connects through an
        // insecure socket.
        radio.putExtra("deviceRType", 1);
        screen = Robolectric.buildActivity(BTSelectDevice.class, radio).setup().get();
        screen.connectButton.performClick();
        assertFalse(screen.connectThread.secure);
        screen.connectThread.join(5000);

        DUpdate.setDevice("Infra", 4, "00:11:22:33:44:77", "Reader");
        screen = select(R.id.mnuSelectInfra);
        // Infrared type 4 is shown as BT ED and also connects insecurely.
        assertEquals(screen.getString(R.string.Type) + "BT ED", screen.typeButton.getText().toString());
        screen.connectButton.performClick();
        assertFalse(screen.connectThread.secure);
        screen.connectThread.join(5000);
    }

    @Test
    public void bluetoothOffOrMissing() throws Exception {
        // With the adapter off, only Turn on is usable and select and type are disabled.
        shadowOf(adapter).setEnabled(false);
        BTSelectDevice screen = select(R.id.mnuSelectPrinter);
        assertTrue(screen.turnOnButton.isEnabled());
        assertFalse(screen.selectButton.isEnabled());
        assertFalse(screen.typeButton.isEnabled());
        screen.turnOnButton.performClick();
        ShadowActivity.IntentForResult enable = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        // Request code 1 is the enable request; once it returns OK with the adapter on, select
        // becomes usable.
        screen.onActivityResult(1, Activity.RESULT_OK, null);
        assertTrue(screen.selectButton.isEnabled());

        // Without Bluetooth support the screen shows a toast and finishes at once.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        screen = select(R.id.mnuSelectPrinter);
        assertEquals(screen.getString(R.string.BluetoothNotAvail), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void discoveryAddsNamedUnpairedDevicesOnce() throws Exception {
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        BTDevices devices = Robolectric.buildActivity(BTDevices.class).setup().get();
        ListView paired = devices.findViewById(R.id.paired_devices);
        // With no bonded devices the paired list holds a single message row.
        assertEquals(devices.getString(R.string.none_paired), paired.getAdapter().getItem(0));
        // the message entry is no device
        shadowOf(paired).performItemClick(0);
        // Clicking the message row sets no OK result and leaves the screen open.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(devices).getResultCode());
        assertFalse(devices.isFinishing());

        devices.findViewById(R.id.button_scan).performClick();
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = device("Meter Reader", "AA:BB:CC:DD:EE:01", BluetoothDevice.BOND_NONE);
        // found is sent twice, then a device with no name and a bonded one.
        for (BluetoothDevice d : new BluetoothDevice[] { found, found, device(null, "AA:BB:CC:DD:EE:02", BluetoothDevice.BOND_NONE),
                device("Paired", "AA:BB:CC:DD:EE:03", BluetoothDevice.BOND_BONDED) }) {
            Apps.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        }
        Apps.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Idling runs the receivers for the broadcasts before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The duplicate, the unnamed device and the bonded device are all left out, so one row
        // remains.
        assertEquals(1, devices.newDevicesAdapter.getCount());
        shadowOf((ListView) devices.findViewById(R.id.new_devices)).performItemClick(0);
        // A new-device pick returns the name and address as extras.
        assertEquals("Meter Reader", shadowOf(devices).getResultIntent().getStringExtra("device_name"));
        assertEquals("AA:BB:CC:DD:EE:01", shadowOf(devices).getResultIntent().getStringExtra("device_addr"));

        BTDevices empty = Robolectric.buildActivity(BTDevices.class).setup().get();
        empty.findViewById(R.id.button_scan).performClick();
        Apps.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        // When discovery ends with nothing found, the none_found message is put in the new list.
        assertEquals(empty.getString(R.string.none_found), empty.newDevicesAdapter.getItem(0));
    }
}

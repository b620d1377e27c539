/*
 * Switches the default Bluetooth adapter on or off.
 */
package su.lanravex.krenometr.utils;

import android.bluetooth.BluetoothAdapter;

public class BluetoothUtil {
	/**
	 * включает или выключает блютуз
	 */
	public static boolean setBluetooth(boolean enable) {
		boolean isEnabled = false;
		try {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			isEnabled = bluetoothAdapter.isEnabled();
			// Returns true once a change was requested. Already on, or any exception such as no
			// adapter, gives false.
			if (enable && !isEnabled) {
				bluetoothAdapter.enable();
				return true;
			} else if (!enable) {
				bluetoothAdapter.disable();
				return true;
			}
		} catch (Exception ext) {
		}
		return false;
	}
}

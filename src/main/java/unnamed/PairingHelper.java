package unnamed;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PairingHelper {

	/**
	 * Try to create bond to bluetooth device through reflection.
	 * 
	 * @return true if already bonded, else the result of createBond.
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	public static boolean createBond(Class btClass, BluetoothDevice btDevice)
			throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {

		if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
			return true;
		}

		Method createBondMethod = btClass.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue;
	}

	/**
	 * Send a confirmation to device to confirm the pair request.
	 * 
	 * @throws IllegalAccessException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	public static void confirmPairing(Class btClass, BluetoothDevice btDevice)
			throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		Class[] paramTypes = new Class[1];
		paramTypes[0] = boolean.class;
		Method method = btDevice.getClass().getMethod("setPairingConfirmation",
				paramTypes);
		Object arglist[] = new Object[1];
		arglist[0] = true;
		Boolean returnValue = (Boolean) method.invoke(btDevice, arglist);
		Logger.log("setPairingConfirmation returnValue = " + returnValue);
	}

	/**
	 * Set the pairing pin of the bluetooth device through reflection.
	 * 
	 * @return always true.
	 */
	public static boolean setPin(Class btClass, BluetoothDevice btDevice,byte[] pin) {
		
		Boolean result=false;
		try {
			Method setPin = btClass.getDeclaredMethod("setPin", byte[].class);
			result = (Boolean) setPin.invoke(btDevice, new Object[] { pin });

		} catch (SecurityException e1) {
			e1.printStackTrace();

		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.log("setPin returnValue = " + result);
		return true;
	}

}

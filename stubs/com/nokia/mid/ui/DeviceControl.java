package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, a device's class that no registry serves.
 * The emulated phone has no back light to set.
 */
public class DeviceControl
{
	public static void setLights(int num, int level)
	{
	}
}

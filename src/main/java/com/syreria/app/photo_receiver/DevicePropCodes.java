/*
 * Two public fields, a long and an int, with no behavior.
 */
package com.syreria.app.photo_receiver;

public class DevicePropCodes {
	public long 	numberOfDevicePropCode;
	public int 	devicePropCodes;	
}

package com.alterel.base.util;

/**
 * Another name of com.alterel.common.device.DeviceCompat.
 */
public class DeviceCompat extends com.alterel.common.device.DeviceCompat {
}

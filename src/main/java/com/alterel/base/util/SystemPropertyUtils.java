package com.alterel.base.util;

/**
 * Another name of com.alterel.common.util.SystemProperties.
 */
public class SystemPropertyUtils extends com.alterel.common.util.SystemProperties {
}

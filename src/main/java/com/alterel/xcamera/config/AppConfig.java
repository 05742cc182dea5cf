package com.alterel.xcamera.config;

/**
 * Another name of ConfigStore.
 */
public class AppConfig extends ConfigStore {
}

/*
 * Names the three environments that PersistenceManager.setEnvironment stores by name.
 */
package com.sylatia.commonlib;

public enum Environment {
    PRODUCTION,
    TEST,
    CUSTOM
}

package com.sylatia.commonlib;

/**
 * Holds a resource id of the library.
 **/
public final class ResourceIds {
    /**
     * Set once in the static block and never changed.
     */
    public static final int id;

    static{
        id = 2131034234;
    }
}

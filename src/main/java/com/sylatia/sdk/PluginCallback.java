package com.sylatia.sdk;

/**
 * The host game's callback, handed to Sylatia.init.
 */
public interface PluginCallback {
    /**
     * init has finished, whether the app status could be fetched or not.
     */
    void pluginReady();

    /**
     * Called once a second after init, and when the purchase dialog closes.
     */
    void pluginStateChanged();
}

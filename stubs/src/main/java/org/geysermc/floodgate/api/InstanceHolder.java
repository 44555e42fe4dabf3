// Stand-in of Floodgate's class org.geysermc.floodgate.api.InstanceHolder, written for the
// stand-in server: holds the API instance the "floodgate" companion plug-in sets when enabled.
package org.geysermc.floodgate.api;

public final class InstanceHolder {
    private static volatile FloodgateApi api;

    private InstanceHolder() {
    }

    public static FloodgateApi getApi() {
        return api;
    }

    public static void set(FloodgateApi instance) {
        api = instance;
    }
}

// Stand-in of Floodgate's interface org.geysermc.floodgate.api.FloodgateApi, written for the
// stand-in server (answered by the "floodgate" companion plug-in for players who joined as
// Bedrock players).
package org.geysermc.floodgate.api;

import java.util.UUID;

public interface FloodgateApi {
    /** The running Floodgate's API, or null when Floodgate is not enabled. */
    static FloodgateApi getInstance() {
        return InstanceHolder.getApi();
    }

    boolean isFloodgatePlayer(UUID uuid);
}

// Stand-in for the Minecraft server's API (Spigot 1.21), written for this project: only what the plugin calls.
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable {

    List<MetadataValue> getMetadata(String metadataKey);
}

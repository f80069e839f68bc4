package net.beltaza.cosmetics.lib.storage;

import java.util.Map;

/**
 * Records of text fields under a key, grouped in namespaces. A failure to read or write surfaces as
 * a {@link RuntimeException}, so the caller can keep what it could not store and try again.
 */
public interface Storage {

    /** The fields stored under the key; an empty map when there are none. */
    Map<String, String> read(String namespace, String key);

    /** Stores the fields under the key, replacing what was there. */
    void write(String namespace, String key, Map<String, String> fields);

    /** Every key of the namespace with its fields. */
    Map<String, Map<String, String>> readAll(String namespace);

    /** Makes what was written durable. */
    void flush();

    /** Flushes and lets go. */
    void close();
}

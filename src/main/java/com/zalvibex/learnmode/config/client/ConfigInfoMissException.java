/*
 * Written for this project from its callers (ConfigUtil), in place of the absent in-house
 * config-client library.
 */
package com.zalvibex.learnmode.config.client;

/** Thrown when server.txt does not name the requested host. */
public class ConfigInfoMissException extends Exception {

    /**
     * The message names server.txt and what was missing or unreadable.
     */
    public ConfigInfoMissException(String message) {
        super(message);
    }
}

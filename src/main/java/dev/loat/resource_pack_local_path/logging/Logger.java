/*
 * Static wrapper around one SLF4J logger; setLoggerClass must be called before any logging method,
 * because each one calls INSTANCE directly.
 */
package dev.loat.resource_pack_local_path.logging;

import net.fabricmc.api.ModInitializer;

import org.slf4j.LoggerFactory;

public class Logger {
    /**
     * Shared by every caller and replaced on each setLoggerClass call.
     */
    private static org.slf4j.Logger INSTANCE;

    public static void setLoggerClass(Class<? extends ModInitializer> classInstance) {
        INSTANCE = LoggerFactory.getLogger(classInstance);
    }

    public static void debug(String message) {
        INSTANCE.debug(message);
    }

    public static void info(String message) {
        INSTANCE.info(message);
    }

    public static void warning(String message) {
        INSTANCE.warn(message);
    }

    public static void error(String message) {
        INSTANCE.error(message);
    }
}

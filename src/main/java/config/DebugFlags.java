/*
 * Three writable static debug switches, all false at start.
 */
package config;

public class DebugFlags {
    public static boolean isEmulator = false;
    public static boolean DEBUG = false;
    public static boolean DEFAULT_ENABLE_DEBUG_VIEW = false;
}

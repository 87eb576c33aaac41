/*
 * Immutable result value. success() carries no message and no error, while failure(message, error)
 * carries both. The private constructor means instances come only from these two factory methods.
 */
package config;

/**
 * The outcome of processing a downloaded module package.
 */
public class ModuleResult {
    private final boolean success;
    private final String message;
    private final Throwable error;

    private ModuleResult(boolean success, String message, Throwable error) {
        this.success = success;
        this.message = message;
        this.error = error;
    }

    public static ModuleResult success() {
        return new ModuleResult(true, null, null);
    }

    public static ModuleResult failure(String message, Throwable error) {
        return new ModuleResult(false, message, error);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getError() {
        return error;
    }
}

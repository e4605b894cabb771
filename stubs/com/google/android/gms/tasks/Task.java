/*
 * Stand-in for the Google Play services class Task.
 * Here a task is always already complete: it holds either a result or the exception it failed with.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.android.gms.tasks;

public final class Task<T> {

    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** Stand-in plumbing: a task that succeeded with this result. */
    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    /** Stand-in plumbing: a task that failed with this exception. */
    public static <T> Task<T> forFailure(Exception exception) {
        return new Task<>(null, exception);
    }

    /**
     * Returns the result, or throws the failure: as itself when it is an X, otherwise wrapped in
     * an IllegalStateException.
     */
    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (exception == null) {
            return result;
        }
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        // Play services throws RuntimeExecutionException here, not IllegalStateException.
        throw new IllegalStateException(exception);
    }
}

/*
 * Carries one outcome from compute to deliverResult. Each constructor fills only its own field, so
 * the other stays null, and a non-null error is what marks a failure.
 */
package com.quanoren.aw.android.ui.task;

import com.quanoren.aw.android.api.error.ApiException;

/**
 * Holds the result from a task so that we can return a value
 * @param <T>
 */
public class TaskResult<T> {
    private T value;
    private ApiException error;

    /**
     * Create a new result wrapping a successful outcome of type T
     */
    public TaskResult(T value) {
        // A null value is still a success; callers pass (Void) null so that this constructor is
        // chosen over the error one.
        this.value = value;
    }

    /**
     * Create a new result wrapping a failed outcome
     */
    public TaskResult(ApiException error) {
        this.error = error;
    }

    /**
     * Get the result value if we have one
     */
    public T getValue() {
        return value;
    }

    /**
     * Get the error value if we have one
     */
    public ApiException getError() {
        return error;
    }
}

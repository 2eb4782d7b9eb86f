package net.talveren.asdk.core.loader;

/**
 * The outcome of a load: either its result or the exception that stopped it.
 */
public class ResultOrException<T, E extends Exception> {
    private final T result;
    private final E exception;

    public ResultOrException(T result) {
        this.result = result;
        this.exception = null;
    }

    public ResultOrException(E exception) {
        this.result = null;
        this.exception = exception;
    }

    public boolean hasResult() {
        return exception == null;
    }

    public T getResult() {
        return result;
    }

    public E getException() {
        return exception;
    }
}

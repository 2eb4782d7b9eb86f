package net.talveren.asdk.core.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.Loader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A loader that runs loadInBackground on an executor and delivers its outcome on the main thread.
 * The outcome is kept, so a restarted loader delivers it again without loading twice.
 */
public abstract class ExecutorServiceLoader<T> extends Loader<ResultOrException<T, Exception>> {
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ResultOrException<T, Exception> data;
    private Object pending;

    public ExecutorServiceLoader(Context context) {
        super(context);
    }

    protected abstract ResultOrException<T, Exception> loadInBackground();

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        } else if (pending == null) {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        final Object load = new Object();
        pending = load;
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final ResultOrException<T, Exception> result = loadInBackground();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A reset or a newer load makes this outcome stale.
                        if (pending != load) return;
                        pending = null;
                        data = result;
                        if (isStarted()) deliverResult(result);
                    }
                });
            }
        });
    }

    @Override
    protected void onReset() {
        pending = null;
        data = null;
    }
}

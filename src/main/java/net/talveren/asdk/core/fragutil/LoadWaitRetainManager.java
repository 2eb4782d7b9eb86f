package net.talveren.asdk.core.fragutil;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import net.talveren.asdk.core.loader.ResultOrException;

/**
 * Runs a loader behind a progress dialog and keeps its result in a retained fragment, so a
 * restarted activity gets the result without loading again.
 */
public class LoadWaitRetainManager<T> {
    // =============================== Variables ===============================
    private static final String MY_NAME = LoadWaitRetainManager.class.getSimpleName();
    private static final String LOG_TAG = MY_NAME;
    private static final boolean LOG_DEBUG = false;

    private final int loaderId;
    private final FragmentActivity activity;
    private final ProgressDialogFragmentFactory factory;
    private final LoaderManager.LoaderCallbacks<ResultOrException<T, Exception>> callbacks;
    private final String dialogFragTag;
    private final String retainerFragTag;
    
    private SimpleProgressDialogFragment dialogFragment;
    
    // =============================== Constructors ===============================
    /**
     * <p>Creates a new LoadWaitRetainManager</p>
     * 
     * @param loaderId The ID of the loader to which we control access
     * @param activity The FragmentActivity whose fragment and loader managers are used
     * @param factory A factory that can produce ProgressDialogFragments as needed
     * @param callbacks The callbacks whose methods will be invoked if/when the loaded content loads properly
     */
    public LoadWaitRetainManager(int loaderId, FragmentActivity activity, ProgressDialogFragmentFactory factory, LoaderManager.LoaderCallbacks<ResultOrException<T, Exception>> callbacks) {
        super();
        if (activity == null) {
            throw new IllegalArgumentException(MY_NAME + " requires a non-null activity");
        } else if (factory == null) {
            throw new IllegalArgumentException(MY_NAME + " requires a non-null factory");
        } else if (callbacks == null) {
            throw new IllegalArgumentException(MY_NAME + " requires a non-null callbacks");
        }
        
        this.loaderId = loaderId;
        this.activity = activity;
        this.factory = factory;
        this.callbacks = callbacks;
        // Both tags embed loaderId, so managers with different loader ids in one activity never
        // find each other's fragments.
        this.dialogFragTag = "progress-dialog-" + loaderId;
        this.retainerFragTag = "lwr-retainer-" + loaderId;
    }

    // =============================== Public Methods ===============================
    /**
     * <p>Initiates the loading process. If the data has been loaded previously and a retainer fragment has
     * cached the result, that result will be returned. Otherwise, a progress dialog will be created and the
     * data loading process will be initiated.</p>
     * 
     * <p>If the data has not been loaded, the callbacks that were passed into the constructor will be
     * invoked via an internal wrapper. If the data has been loaded, the passed-in callback methods are
     * not invoked.</p>
     * 
     * @return The result, if available. Otherwise, null.
     */
    public ResultOrException<T, Exception> load() {
        ResultOrException<T, Exception> result = null;
        FragmentManager fm = activity.getSupportFragmentManager();
        
        // A retainer is only added in onLoadFinished, so its presence means the load already
        // finished.
        RetainedObjectFragment retainer = (RetainedObjectFragment) fm.findFragmentByTag(retainerFragTag);
        if (retainer != null) {
            // The cached result is returned directly; the wrapped callbacks are not called again
            // for it.
            result = (ResultOrException<T, Exception>) retainer.getRetainedObject();
        } else {
            // initLoader reuses an existing loader with this id, so calling load again while
            // loading does not start a second load.
            activity.getSupportLoaderManager().initLoader(loaderId, null, new MyLoaderCallbacks(callbacks));
        
            // If there's already a progress dialog fragment (i.e., the activity has restarted since we started
            // the loader), use the existing instance, which should be attached to the new activity and fragment manager
            dialogFragment = (SimpleProgressDialogFragment) fm.findFragmentByTag(dialogFragTag);
            if (dialogFragment == null) {
                dialogFragment = factory.newFragment();
                dialogFragment.show(fm, dialogFragTag);
            }
        }
        
        return result;
    }
    
    /**
     * <p>Discards all loaded values and pending dialog fragments. The loader with <code>loaderId</code> will
     * be destroyed, any dialog fragment will be dismissed and destroyed, and any retainer fragment will be
     * removed.</p>
     * 
     * <p>Once this method is invoked, the {@link #load()} method will behave as if the user was visiting the
     * load-block-retain path for the first time.</p>
     */
    public void abandon() {
        // Destroying the loader first keeps a pending result from adding a new retainer after this
        // cleanup.
        activity.getSupportLoaderManager().destroyLoader(loaderId);
        
        if (dialogFragment != null) {
            dialogFragment.dismiss();
            dialogFragment = null;
        }

        FragmentManager fmgr = activity.getSupportFragmentManager();
        Fragment existing = fmgr.findFragmentByTag(retainerFragTag);
        if (existing != null) {
            // Without this removal, load would keep returning the old result.
            fmgr.beginTransaction().remove(existing).commit();
        }
    }

    private class MyLoaderCallbacks implements LoaderManager.LoaderCallbacks<ResultOrException<T, Exception>> {
        // =============================== Variables =========================================
        private final LoaderManager.LoaderCallbacks<ResultOrException<T, Exception>> wrapped;

        // =============================== Constructors ======================================
        public MyLoaderCallbacks(LoaderManager.LoaderCallbacks<ResultOrException<T, Exception>> wrapped) {
            super();
            this.wrapped = wrapped;
        }

        // =============================== Public Methods ====================================
        @Override
        public Loader<ResultOrException<T, Exception>> onCreateLoader(int id, Bundle args) {
            return wrapped.onCreateLoader(id, args);
        }

        @Override
        public void onLoadFinished(Loader<ResultOrException<T, Exception>> loader, ResultOrException<T, Exception> data) {
            // Cache the result in a headless, retained fragment so that it survives configuration changes
            RetainedObjectFragment retainer = RetainedObjectFragment.newInstance(data);
            // commitAllowingStateLoss because a load can finish after the activity has saved its
            // state, where commit would throw.
            activity.getSupportFragmentManager().beginTransaction().add(retainer, retainerFragTag).commitAllowingStateLoss();
            // The result now lives in the retainer; destroying the loader keeps it from delivering
            // the result again.
            activity.getSupportLoaderManager().destroyLoader(loaderId);

            if (dialogFragment != null) {
                // Also allows state loss, for the same reason as the commit above.
                dialogFragment.dismissAllowingStateLoss();
            }
            dialogFragment = null;
            
            // Caching and dialog cleanup happen first, so the wrapped callback already sees the
            // dialog gone and the retainer queued.
            wrapped.onLoadFinished(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<ResultOrException<T, Exception>> loader) {
            wrapped.onLoaderReset(loader);
        }
    }
}

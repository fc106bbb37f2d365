/*
 * Forwards every activity lifecycle event to an optional ActivityLifecycleListener and, for resume
 * and pause only, also to an optional OnResumePauseListener. Each callback checks its listener for
 * null first, so either one may be left unset. Setting a listener replaces the previous one, and
 * setting null stops its events.
 */
package pelronor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Hears every activity's lifecycle and hands it on: all of it to the ActivityLifecycleListener,
 * resume and pause to the OnResumePauseListener.
 */
public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * Narrower target for code that only needs an activity's resume and pause.
     */
    public interface OnResumePauseListener {
        void onResume(Activity activity);

        void onPause(Activity activity);
    }

    /**
     * Adds nothing to the platform callbacks; it only gives the forwarding target its own type.
     */
    public interface ActivityLifecycleListener extends Application.ActivityLifecycleCallbacks {
    }

    /**
     * Each listener is a single slot, not a list, so only the latest one set receives events.
     */
    private OnResumePauseListener onResumePauseListener;
    private ActivityLifecycleListener activityLifecycleListener;

    public void setOnResumePauseListener(OnResumePauseListener listener) {
        this.onResumePauseListener = listener;
    }

    public void setActivityLifecycleListener(ActivityLifecycleListener listener) {
        this.activityLifecycleListener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activityLifecycleListener != null)
            activityLifecycleListener.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activityLifecycleListener != null)
            activityLifecycleListener.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The full listener hears resume before the OnResumePauseListener does; pause keeps the
        // same order.
        if (activityLifecycleListener != null)
            activityLifecycleListener.onActivityResumed(activity);
        if (onResumePauseListener != null)
            onResumePauseListener.onResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activityLifecycleListener != null)
            activityLifecycleListener.onActivityPaused(activity);
        if (onResumePauseListener != null)
            onResumePauseListener.onPause(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activityLifecycleListener != null)
            activityLifecycleListener.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (activityLifecycleListener != null)
            activityLifecycleListener.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activityLifecycleListener != null)
            activityLifecycleListener.onActivityDestroyed(activity);
    }
}

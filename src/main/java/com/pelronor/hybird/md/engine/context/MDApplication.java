/*
 * Application subclass that installs an uncaught-exception handler, keeps itself in a static field
 * for global access, checks the configuration version and registers an ActivityLifecycleHandler.
 * The handler's resume and pause callbacks forward "resume" and "pause" events, with an empty
 * payload, to the fragment manager of MDActivity instances; other activities are ignored.
 * Listeners added through setActivityLifecycleListener reach the same handler.
 */
package com.pelronor.hybird.md.engine.context;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDUncatchExHandler;
import com.pelronor.hybird.md.engine.window.MDActivity;

import pelronor.ActivityLifecycleHandler;

/**
 * <pre>
 *     desc   : Application扩展类，需要在程序的AndroidManifest中配置
 * </pre>
 */
public class MDApplication extends Application{
    //全局上下文
    private static MDApplication instacne;
    ActivityLifecycleHandler activityLifecycleHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        MDUncatchExHandler.getAppExceptionHandler().init(getApplicationContext());
        // Set before init runs, so calls made from init can already reach getInstance and
        // getContext.
        instacne = this;
        init();


    }

    private void init(){
        MDConfigLoad.checkVersion();
        activityLifecycleHandler = new ActivityLifecycleHandler();
        registerActivityLifecycleCallbacks(activityLifecycleHandler);
        activityLifecycleHandler.setOnResumePauseListener(new ActivityLifecycleHandler.OnResumePauseListener() {
            @Override
            public void onResume(Activity activity) {
                if(activity != null && (activity instanceof MDActivity)){
                    ((MDActivity)activity).getMdFragmentManager().dispatchEvent("resume","");
                }
            }

            @Override
            public void onPause(Activity activity) {
                if(activity != null && (activity instanceof MDActivity)){
                    ((MDActivity)activity).getMdFragmentManager().dispatchEvent("pause","");
                }
            }
        });
    }

    public static MDApplication getInstance(){return instacne;}

    public static Context getContext(){
        // Throws NullPointerException if called before onCreate has stored the instance.
        return instacne.getApplicationContext();
    }

    public void setActivityLifecycleListener(ActivityLifecycleHandler.ActivityLifecycleListener activityLifecycleListener) {
        // The handler exists only once onCreate has run; a listener set before that is dropped
        // without notice.
        if(activityLifecycleHandler != null){
            activityLifecycleHandler.setActivityLifecycleListener(activityLifecycleListener);
        }
    }
}

/*
 * Hosts every engine window in the content area through a single MDFragmentManager. A fresh start
 * opens the root window on the config's startPage. After a recreation it only rebuilds the
 * manager's list of window names from the back stack the system restored.
 */
package com.pelronor.hybird.md.engine.window;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;

/**
 * The launcher: it holds the window stack and opens the root window on the config's start page.
 * Back goes back a window; at the root it leaves.
 */
public class MDActivity extends FragmentActivity {
    public static final String ROOT = "root";
    private MDFragmentManager mdFragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is built anew on every create, including a recreation, so its name list has
        // to be refilled below.
        mdFragmentManager = new MDFragmentManager(this, android.R.id.content);
        if (savedInstanceState == null) {
            mdFragmentManager.startWindow(new WindowParam(ROOT, MDConfigLoad.getConfig(this).optString("startPage")));
        } else {
            // recreated: the restored back stack's entries carry the window names
            FragmentManager restored = getSupportFragmentManager();
            for (int i = 0; i < restored.getBackStackEntryCount(); i++)
                mdFragmentManager.addWindowName(restored.getBackStackEntryAt(i).getName());
        }
    }

    public MDFragmentManager getMdFragmentManager() {
        return mdFragmentManager;
    }

    @Override
    public void onBackPressed() {
        // More than one entry means a window sits above the root. With one entry or none, the
        // activity finishes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            mdFragmentManager.back();
        } else {
            finish();
        }
    }
}

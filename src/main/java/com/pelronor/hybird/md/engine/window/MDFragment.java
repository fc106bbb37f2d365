/*
 * A hook for reopening a fragment that is already on top. By default the new bundle is the
 * fragment's current arguments and nothing is done with it.
 */
package com.pelronor.hybird.md.engine.window;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Base of the engine's fragments: a fragment asked to open again while on top gets its bundle
 * through onNewBundle.
 */
public class MDFragment extends Fragment {

    public Bundle getNewBundle() {
        return getArguments();
    }

    public void onNewBundle(Bundle bundle) {
    }
}

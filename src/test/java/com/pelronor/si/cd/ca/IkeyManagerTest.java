/*
 * Checks that IkeyManager refuses the CA licence here: setCaBaseInfo on the "user" save directory
 * must throw an IKeyException whose message starts with "setLicense error".
 */
package com.pelronor.si.cd.ca;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IkeyManagerTest {

    @Test
    public void theCaLicenceIsRefused() {
        IkeyManager manager = IkeyManager.getInstance(RuntimeEnvironment.getApplication());
        try {
            manager.setCaBaseInfo(manager.getCaSaveDir("user"));
            fail();
        } catch (IKeyException e) {
            // The message is also the assertion text, so an unexpected one is shown.
            assertTrue(e.getErrMsg(), e.getErrMsg().startsWith("setLicense error"));
        }
    }
}

/*
 * Checks that SharedPreferenceUtil keeps the service URL and app key in the "yhauth.properties"
 * preferences without showing them in plain text, and still returns them intact later. Reflection
 * clears the util's static fields so that the getters must work from the stored entries.
 */
package com.pelronor.bcpcs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferenceUtilTest {

    @Test
    public void urlAndAppKeyAreStoredEncryptedAndReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferenceUtil.saveURL("http://127.0.0.1:8080/si", context);
        SharedPreferenceUtil.saveAPPKEY("key-01", context);

        SharedPreferences sp = context.getSharedPreferences("yhauth.properties", Context.MODE_PRIVATE);
        // The raw entries under "yhul" and "yhky" must not contain the plain host or key.
        assertFalse(sp.getString("yhul", "").contains("127.0.0.1"));
        assertFalse(sp.getString("yhky", "").contains("key-01"));

        for (String name : new String[] {"YHAUTH_URL", "YHAUTH_EKY", "AESKEY"}) {
            Field field = SharedPreferenceUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            // Clearing YHAUTH_URL, YHAUTH_EKY and AESKEY stops the getters from answering with
            // values held since the save calls.
            field.set(null, null);
        }
        assertEquals("http://127.0.0.1:8080/si/?", SharedPreferenceUtil.getURL(context));
        assertEquals("key-01", SharedPreferenceUtil.getAPPKEY(context));
    }
}

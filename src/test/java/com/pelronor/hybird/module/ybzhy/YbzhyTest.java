/*
 * Covers screens and helpers of the ybzhy module: IntroduceActivity's three-step guide and the
 * result codes it sets, SettingData saving and reloading every stored setting, and HttpHandler
 * dispatching messages with its loading dialog and error toast. Timed UI changes are run by
 * advancing the main looper's clock rather than by real waiting.
 */
package com.pelronor.hybird.module.ybzhy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Message;

import com.pelronor.hybird.module.ybzhy.data.SettingData;
import com.pelronor.hybird.module.ybzhy.http.HttpHandler;
import com.pelronor.hybird.module.ybzhy.ui.IntroduceActivity;
import com.pelronor.hysb.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YbzhyTest {

    private static void pass(Activity activity) {
        // Advances the main looper's clock by one second and runs whatever becomes due, so the
        // page change after a click finishes before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void introduceGoesThroughThreePagesOrIsSkippedOrCancelled() {
        Activity intro = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
        TextView next = intro.findViewById(R.id.induceNext);
        // Each next click shows the following step; this first one moves from step 1 to step 2.
        next.performClick();
        pass(intro);
        assertFalse(intro.findViewById(R.id.induceStep1).isShown());
        assertTrue(intro.findViewById(R.id.induceStep2).isShown());
        next.performClick();
        pass(intro);
        assertTrue(intro.findViewById(R.id.induceStep3).isShown());
        // On the last step the button shows the finish label.
        assertEquals("完 成", next.getText().toString());
        // A third click closes the guide with RESULT_OK.
        next.performClick();
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());

        intro = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
        // The skip view ends the guide from its first step, also with RESULT_OK.
        intro.findViewById(R.id.inducePass).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());

        intro = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
        // Back ends the guide with RESULT_CANCELED instead.
        intro.onBackPressed();
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(intro).getResultCode());
    }

    @Test
    public void settingDataSavesAndReloadsEveryStoredField() {
        SettingData data = new SettingData();
        data.updateData(RuntimeEnvironment.getApplication());
        data.setServerAddr("http://127.0.0.1:1/api");
        data.setPoseNum(5);
        data.setFirstMotion(2);
        data.setTimeout(40);
        data.setSideTimeout(7);
        data.setLostFace(3);
        data.setAliveLevel(3);
        data.setAlive(false);
        data.setVoice(false);
        data.setQuality(true);
        data.setSideMotion(true);
        data.setIntroduce(false);
        data.setLanguage(SettingData.LANGUAGE_ENGLISH);
        data.setSingleAliveMotionTime(9);
        data.setCameraId(0);
        data.setAliveMotionNum(4);
        // saveData returns true when the values were written.
        assertTrue(data.saveData(RuntimeEnvironment.getApplication()));

        SettingData loaded = new SettingData();
        // A fresh instance that loads from storage must see every value set above.
        loaded.updateData(RuntimeEnvironment.getApplication());
        // All values are compared in one string in setter order; for example,
        // setLanguage(LANGUAGE_ENGLISH) reads back as 1, and setFirstMotion(2) is read through
        // getAliveFirstMotion.
        assertEquals("http://127.0.0.1:1/api 5 2 40 7 3 3 false false true true false 1 9 0 4",
                loaded.getServerAddr() + " " + loaded.getPoseNum() + " " + loaded.getAliveFirstMotion() + " "
                        + loaded.getTimeout() + " " + loaded.getSideTimeout() + " " + loaded.getLostFace() + " "
                        + loaded.getAliveLevel() + " " + loaded.isAlive() + " " + loaded.isVoice() + " "
                        + loaded.isQuality() + " " + loaded.isSideMotion() + " " + loaded.isIntroduce() + " "
                        + loaded.getLanguage() + " " + loaded.getSingleAliveMotionTime() + " "
                        + loaded.getCameraId() + " " + loaded.getAliveMotionNum());
    }

    @Test
    public void httpHandlerDispatchesStartResultAndError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        // Only start and succeed are overridden, so the error case uses HttpHandler's own
        // handling.
        HttpHandler handler = new HttpHandler(activity) {
            @Override
            protected void start() {
                calls.add("start");
            }

            @Override
            protected void succeed(String msg) {
                calls.add("succeed " + msg);
            }
        };
        // The loading dialog is shown first so the test can see the success message dismiss it.
        handler.showLoadingDialog();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // what 0 calls start, what 2 calls succeed with the message object as its text, and what 1
        // is the error case sent below.
        handler.sendEmptyMessage(0);
        handler.sendMessage(Message.obtain(handler, 2, "{\"ok\":1}"));
        shadowOf(Looper.getMainLooper()).idle();
        // Messages are handled in the order they were sent.
        assertEquals("[start, succeed {\"ok\":1}]", calls.toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        handler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The error message shows a network-error toast.
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
    }
}

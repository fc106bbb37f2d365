/*
 * Drives SiLogin and SiForgetPwd through their visible texts. The tests cover the field checks
 * before login, the failed-login result broadcast when the user backs out, the phone-rebinding
 * mode and the link to the forgotten-password page. Views are found by walking the decor view, so
 * the helpers depend on layout order. The CA step that follows a complete form fails here with a
 * setLicense error toast.
 */
package com.pelronor.si.cd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelronor.bcpcs.util.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SiLoginTest {

    /**
     * Collects views of the given type depth-first, parent before children and children in index
     * order; the tests pick fields by this order: 0 card, 1 password, 2 phone, 3 the field shown
     * with it.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /**
     * Returns the first TextView, Buttons included, whose text equals the argument exactly, so
     * label spacing matters; a call whose result is unused only asserts that the text is shown.
     */
    static TextView text(Activity activity, String text) {
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class))
            if (text.equals(view.getText().toString()))
                return view;
        throw new AssertionError("no view shows " + text);
    }

    private static String latestBroadcastResult() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is read, and its action must be the login result action.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.si.cd.login", last.getAction());
        return last.getStringExtra("result");
    }

    @Test
    public void loginFormChecksItsFieldsThenMeetsTheCaCheck() throws Exception {
        // A saved user name must appear prefilled in the card field.
        SharedPreferenceUtil.saveUserName("51000012", RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(SiLogin.class).setup().get();
        text(activity, "社保账户登录");
        text(activity, "忘记查询密码?");
        assertTrue(text(activity, "重新绑定手机号").isShown());
        // The first ImageView in walk order is the logo.
        ImageView logo = views(activity.getWindow().getDecorView(), ImageView.class).get(0);
        assertNotNull(logo.getBackground());
        List<EditText> fields = views(activity.getWindow().getDecorView(), EditText.class);
        EditText card = fields.get(0), password = fields.get(1);
        assertEquals("51000012", card.getText().toString());
        Button login = (Button) text(activity, "登录");

        // An empty card number is checked first, then the password, each with its own toast.
        card.setText("");
        login.performClick();
        assertEquals("请输入社保卡编号", ShadowToast.getTextOfLatestToast());
        card.setText("51000012");
        login.performClick();
        assertEquals("请输入社保卡查询密码", ShadowToast.getTextOfLatestToast());
        password.setText("123456");
        // With both fields filled, a dialog is shown and the CA step fails with a setLicense error
        // toast, leaving the screen open.
        login.performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("CA异常：setLicense error"));
        assertFalse(activity.isFinishing());

        // loginData that is not JSON is rejected with a format-error toast once login is pressed,
        // even with a password typed.
        activity = Robolectric.buildActivity(SiLogin.class, new Intent().putExtra("loginData", "not json")).setup().get();
        views(activity.getWindow().getDecorView(), EditText.class).get(1).setText("123456");
        text(activity, "登录").performClick();
        assertEquals("输入的参数格式有误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backButtonAndBackKeyReportAFailedLogin() throws Exception {
        Activity activity = Robolectric.buildActivity(SiLogin.class).setup().get();
        text(activity, "返回").performClick();
        assertTrue(activity.isFinishing());
        // The back button finishes the screen and broadcasts a result with yad907 set to -1.
        assertEquals(-1, new JSONObject(latestBroadcastResult()).getInt("yad907"));

        activity = Robolectric.buildActivity(SiLogin.class).setup().get();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        // The back key also finishes the screen, and the result carries the failure text in
        // yad908.
        assertEquals("登录失败", new JSONObject(latestBroadcastResult()).getString("yad908"));
    }

    @Test
    public void rebindModeAsksForThePhoneAndGoesBackToTheForm() {
        Activity activity = Robolectric.buildActivity(SiLogin.class).setup().get();
        List<EditText> fields = views(activity.getWindow().getDecorView(), EditText.class);
        EditText phone = fields.get(2);
        // The phone field stays hidden until rebind mode is chosen.
        assertFalse(phone.isShown());
        text(activity, "重新绑定手机号").performClick();
        assertTrue(phone.isShown() && fields.get(3).isShown());
        // In rebind mode the submit button starts disabled and the forgot-password link is hidden,
        // while the rebind link stays visible.
        assertFalse(text(activity, "提  交").isEnabled());
        assertTrue(text(activity, "重新绑定手机号").isShown());
        assertFalse(text(activity, "忘记查询密码?").isShown());

        fields.get(0).setText("51000012");
        fields.get(1).setText("123456");
        phone.setText("2381234567");
        text(activity, "获取验证码").performClick();
        // A number starting with 2 is refused with a phone-number toast; the 11-digit number
        // starting with 13 gets past that check to the CA step.
        assertEquals("您输入的手机号码有误", ShadowToast.getTextOfLatestToast());
        phone.setText("13812345678");
        text(activity, "获取验证码").performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("CA异常：setLicense error"));

        // In rebind mode the back key leaves the mode instead of finishing: the phone field hides
        // again and the login button is enabled.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        assertFalse(phone.isShown());
        assertTrue(text(activity, "登  录").isEnabled());
    }

    @Test
    public void forgottenPasswordScreenShowsTheWayToReset() {
        Activity login = Robolectric.buildActivity(SiLogin.class).setup().get();
        text(login, "忘记查询密码?").performClick();
        // The link starts SiForgetPwd, and that same intent is used below to build the page.
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(SiForgetPwd.class.getName(), started.getComponent().getClassName());

        Activity forget = Robolectric.buildActivity(SiForgetPwd.class, started).setup().get();
        text(forget, "找回密码");
        // The page text must match exactly, including its leading full-width spaces.
        text(forget, "　　本人持社保卡、身份证（户口本）原件到成都市任意社保经办机构申请重置查询密码");
        text(forget, "返回").performClick();
        assertTrue(forget.isFinishing());
    }
}

/*
 * A login screen for CdSi built entirely in code: it collects a card number and password, sends
 * them through CdSi.callBusiness, and reports success or failure to the host app as both a
 * broadcast and an activity result. onCreate builds the view tree, then reads callBackId and
 * loginData from saved state or from the launching intent. loginData is a JSON request template
 * that handleLogin fills with the credentials. The field back selects the mode: by default the
 * main button logs in, and after the rebind link is tapped the same button submits a phone change,
 * using extra phone and SMS-code rows. A successful SMS request starts a countdown driven by the
 * handler, and handleBack either returns from rebind mode to login mode or reports failure and
 * closes.
 */
package com.pelronor.si.cd.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelronor.bcpcs.auth.Callback;
import com.pelronor.bcpcs.auth.CdSi;
import com.pelronor.bcpcs.util.BitmapUtil;
import com.pelronor.bcpcs.util.DensityUtil;
import com.pelronor.bcpcs.util.PhoneVerify;
import com.pelronor.bcpcs.util.SharedPreferenceUtil;
import com.pelronor.bcpcs.util.UIHelper;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RtlHardcoded is suppressed because the link row sets Gravity.LEFT and Gravity.RIGHT directly.
 */
@SuppressLint("RtlHardcoded")
public class SiLogin extends Activity {
    /**
     * These codes are passed as the code argument of sendLoginBroadcastReciver; the intent it
     * builds carries only the output string under "result".
     */
    private static String  CODE_LOGIN_SUCESS                 = "1";
    private static String  CODE_LOGIN_FALID                  = "-1";
    private static final String LOGIN_NO_REGISGER = "-3";
    private static final String CODE_SUCESS="1";

    /**
     * Values for back; the mode decides what the main button and the Back key do.
     */
    private static final int Flag_Defalult = 0;
    private static final int Flag_Rebinid = 1;
    private static final int Flag_Regis = 2;

    /**
     * Flag_Rebinid is set by hidleRebind and cleared by showRebind. With Flag_Regis, handleBack
     * does nothing.
     */
    private int back = Flag_Defalult;
    private Button btnLogin;
    private Button btnRegiser;
    private EditText etUserName;
    private EditText etUserPwd;
    private LinearLayout layoutPhone;
    private EditText etPhone;
    private LinearLayout layoutSmsCode;
    private Button btnGetSmsCode;
    private EditText etSmsCode;
    /**
     * Scrollable column holding the logo, input rows, main button and link row; it is built before
     * the root so onCreate can wrap it in the ScrollView.
     */
    private LinearLayout contanier;
    private View rebind;
    /**
     * Replaced on every request; each callback dismisses whatever dialog this field holds when it
     * runs.
     */
    private Dialog loadingDialog;
    private TextView tvTitle;
    /**
     * Captured from the inputs when a request starts; the login callback saves siid as the
     * remembered user name, and handleRegister sends both values as they were last captured.
     */
    private String siid;
    private String sipwd;
    /**
     * Countdown length in seconds; count is decremented by the handler and reset to this value at
     * zero.
     */
    private int defalutCount = 90;
    private int count = defalutCount;

    /**
     * Both strings are filled by getIntentData and written to the saved state, so they survive
     * recreation of the activity.
     */
    private String callBackId = "";
    private String loginData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Built first because rows are added to it after the scroll view and root exist; the
        // assignments inside addView below keep references for the mode switches.
        contanier = createContanier();
        LinearLayout vg = createViewGroup();
        setContentView(vg);
        vg.addView(createTitle());
        ScrollView scrollView = new ScrollView(getApplicationContext());
        LayoutParams psc = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        scrollView.setPadding(0, 0, 0,
                DensityUtil.dip2px(getApplicationContext(), 10));
        scrollView.setLayoutParams(psc);
        scrollView.addView(contanier);
        vg.addView(scrollView);
        // Rows are stacked top to bottom in this order; the phone and SMS rows sit between the
        // password row and the main button, so showing them pushes the button down.
        contanier.addView(createCdSiLogo());
        contanier.addView(createLinearLayoutUserName());
        contanier.addView(createLinearLayoutUserPwd());
        contanier.addView(layoutPhone = createLinearLayoutPhone());
        contanier.addView(layoutSmsCode = createLinearLayoutPhoneCode());
        contanier.addView(btnLogin = createLoginButton());
        contanier.addView(rebind = createLinearLayoutForgetPwd());
        // The phone and SMS rows start hidden; only hidleRebind shows them.
        layoutPhone.setVisibility(View.GONE);
        layoutSmsCode.setVisibility(View.GONE);
        // Must run after btnLogin is assigned above, or setting the listener would fail on a null
        // button.
        initListener();
        // Saved state wins over the intent. On a first launch without extras, both fields keep
        // their initial empty strings.
        if (savedInstanceState != null) {
            getIntentData(savedInstanceState);
        }else{
            if(getIntent()!=null&&getIntent().getExtras()!=null)
                getIntentData(getIntent().getExtras());
        }
    }

    /**
     * Missing keys fall back to empty strings, which handleLogin treats as "no template".
     */
    private void getIntentData(Bundle bundle){
        callBackId = bundle.getString("callBackId", "");
        loginData = bundle.getString("loginData", "");
    }

    /**
     * Writes the same keys that getIntentData and onRestoreInstanceState read.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("callBackId", callBackId);
        outState.putString("loginData", loginData);
    }

    /**
     * Runs after onCreate, so these values replace the ones getIntentData already read from the
     * same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        callBackId = savedInstanceState.getString("callBackId");
        loginData = savedInstanceState.getString("loginData");
    }

    private void initListener() {
        // One button serves both modes; back is read at click time, so a mode switch needs no new
        // listener.
        btnLogin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (back == Flag_Rebinid) {
                    handleRebind();
                } else {
                    handleLogin();
                }
            }
        });
    }

    /**
     * Root column that fills the window: the title bar on top, then the scroll view.
     */
    private LinearLayout createViewGroup() {
        LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(p);
        return linearLayout;
    }

    /**
     * The 16dp side padding sets the inset for every row inside the container.
     */
    private LinearLayout createContanier() {
        LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = DensityUtil.dip2px(getApplicationContext(), 16);
        linearLayout.setPadding(padding, 0, padding, 0);
        linearLayout.setLayoutParams(p);
        return linearLayout;
    }

    /**
     * Logo block: an 89 by 113 dp image loaded from the classpath, with a caption below it.
     */
    private LinearLayout createCdSiLogo() {
        LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        LayoutParams prarams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setLayoutParams(prarams);

        int imgW = DensityUtil.dip2px(getApplicationContext(), 89);
        int imgH = DensityUtil.dip2px(getApplicationContext(), 113);

        ImageView imageView = new ImageView(getApplicationContext());
        LayoutParams imgP = new LayoutParams(imgW, imgH);
        imgP.topMargin = DensityUtil.dip2px(getApplicationContext(), 15);
        imageView.setLayoutParams(imgP);
        // createDrawable returns null if the stream cannot be read, which leaves the image view
        // without a background.
        imageView.setBackgroundDrawable(createDrawable("ic_si_logo.png"));
        linearLayout.addView(imageView);

        TextView tvLogo = new TextView(getApplicationContext());
        LayoutParams ptvLogo = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        ptvLogo.bottomMargin = DensityUtil.dip2px(getApplicationContext(), 5);
        tvLogo.setLayoutParams(ptvLogo);
        tvLogo.setGravity(Gravity.CENTER);
        tvLogo.setTextColor(Color.parseColor("#333333"));
        tvLogo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tvLogo.setText("成都市人力资源和社会保障局");
        linearLayout.addView(tvLogo);
        return linearLayout;
    }

    /**
     * Shared base for all inputs. The background is removed so the editext_bg frame of the
     * enclosing row shows instead, and its LinearLayout.LayoutParams are reused by
     * createPhoneCode.
     */
    private EditText createDefaultEditText() {
        LayoutParams prarams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        EditText editText = new EditText(getApplicationContext());
        editText.setLayoutParams(prarams);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        editText.setTextColor(Color.parseColor("#333333"));
        editText.setHintTextColor(Color.parseColor("#A7A7A7"));
        editText.setBackgroundDrawable(null);
        editText.setSingleLine(true);
        return editText;
    }

    /**
     * Digits only, up to 20 characters.
     */
    private EditText createIdEditText() {
        EditText editText = createDefaultEditText();
        editText.setHint("请输入社保卡编号");
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                20) });
        return editText;
    }

    private EditText createPwdEditText() {
        EditText editText = createDefaultEditText();
        editText.setHint("请输入社保查询密码");
        // The number-password variation masks the digits; input is capped at 10.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                10) });
        return editText;
    }

    private EditText createPhoneEditText() {
        EditText editText = createDefaultEditText();
        editText.setHint("请输入手机号码");
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Capped at 11 digits; PhoneVerify checks the full number later.
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                11) });
        return editText;
    }

    /**
     * Reuses the MATCH_PARENT params from createDefaultEditText. Because the same object is passed
     * to setLayoutParams, setting weight afterwards still takes effect at the next layout.
     */
    private EditText createPhoneCode() {
        EditText editText = createDefaultEditText();
        LinearLayout.LayoutParams prarams = (LinearLayout.LayoutParams) editText
                .getLayoutParams();
        editText.setLayoutParams(prarams);
        prarams.weight = 1;
        editText.setHint("请输入短信验证码");
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Six digits, matching the length check in handleRebind and handleRegister.
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        return editText;
    }

    /**
     * Minimum 100 by 48 dp, so the countdown text ("89s" and so on) fits without resizing the row.
     */
    private Button createPhoneCodeButton() {
        Button btn = new Button(getApplicationContext());
        LayoutParams prarams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        btn.setLayoutParams(prarams);
        btn.setMinWidth(DensityUtil.dip2px(getApplicationContext(), 100));
        btn.setMinHeight(DensityUtil.dip2px(getApplicationContext(), 48));
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        btn.setTextColor(Color.WHITE);
        btn.setText("获取验证码");
        btn.setBackgroundDrawable(BitmapUtil.createRoundCornerShapeDrawable());
        return btn;
    }

    private Button createLoginButton() {
        Button btn = new Button(getApplicationContext());
        LayoutParams prarams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        prarams.topMargin = DensityUtil.dip2px(getApplicationContext(), 10);
        btn.setLayoutParams(prarams);
        btn.setMinHeight(DensityUtil.dip2px(getApplicationContext(), 48));
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        btn.setTextColor(Color.WHITE);
        btn.setText("登录");
        btn.setBackgroundDrawable(BitmapUtil.createRoundCornerShapeDrawable());
        return btn;
    }

    /**
     * Starts disabled with the disabled drawable. The SMS success path enables btnRegiser if that
     * field holds a button.
     */
    private Button createRegisterButton() {
        Button btn = new Button(getApplicationContext());
        LayoutParams prarams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        prarams.topMargin = DensityUtil.dip2px(getApplicationContext(), 30);
        btn.setLayoutParams(prarams);
        btn.setMinHeight(DensityUtil.dip2px(getApplicationContext(), 48));
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        btn.setTextColor(Color.WHITE);
        btn.setText("提 交");
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleRegister();
            }
        });
        btn.setBackgroundDrawable(BitmapUtil.createRoundDisableDrawable());
        btn.setEnabled(false);
        return btn;
    }

    private LinearLayout createLinearLayoutUserName() {
        LinearLayout layout = createInputLinearLayout();

        int imgWH = DensityUtil.dip2px(getApplicationContext(), 15);
        layout.addView(createImageView("ic_login_user.png", imgWH, imgWH));
        layout.addView(createDividerView());
        etUserName = createIdEditText();
        // Prefills the card number remembered from the last successful login; an empty value
        // leaves the hint showing.
        String userName = SharedPreferenceUtil.getUserName(getApplicationContext());
        if(!TextUtils.isEmpty(userName))
            etUserName.setText(userName);
        layout.addView(etUserName);
        return layout;
    }

    private LinearLayout createLinearLayoutUserPwd() {
        LinearLayout layout = createInputLinearLayout();
        int imgWH = DensityUtil.dip2px(getApplicationContext(), 15);
        layout.addView(createImageView("ic_login_pwd.png", imgWH, imgWH));
        layout.addView(createDividerView());
        etUserPwd = createPwdEditText();
        layout.addView(etUserPwd);
        return layout;
    }

    /**
     * Phone row for rebind mode; its hint is replaced after the base hint is set.
     */
    private LinearLayout createLinearLayoutPhone() {
        LinearLayout layout = createInputLinearLayout();
        int imgWH = DensityUtil.dip2px(getApplicationContext(), 15);
        layout.addView(createImageView("ic_login_phone.png", imgWH, imgWH));
        layout.addView(createDividerView());
        etPhone = createPhoneEditText();
        etPhone.setHint("请输入新手机号码");
        layout.addView(etPhone);
        return layout;
    }

    /**
     * Same as createLinearLayoutPhone but with a 40dp top margin. It also assigns etPhone, so
     * whichever phone builder runs last owns that field.
     */
    private LinearLayout createLinearLayoutRegisterPhone() {
        LinearLayout layout = createInputLinearLayout();
        ((LinearLayout.LayoutParams) layout.getLayoutParams()).topMargin = DensityUtil
                .dip2px(getApplicationContext(), 40);
        int imgWH = DensityUtil.dip2px(getApplicationContext(), 15);
        layout.addView(createImageView("ic_login_phone.png", imgWH, imgWH));
        layout.addView(createDividerView());
        etPhone = createPhoneEditText();
        layout.addView(etPhone);
        return layout;
    }

    /**
     * Row with the forgot-password link on the left, which opens SiForgetPwd, and the rebind link
     * from createRebindPhone on the right; hidleRebind hides the whole row.
     */
    private LinearLayout createLinearLayoutForgetPwd() {
        LinearLayout group = new LinearLayout(getApplicationContext());
        LayoutParams prarams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        group.setOrientation(LinearLayout.HORIZONTAL);
        group.setGravity(Gravity.CENTER_VERTICAL);
        prarams.topMargin = DensityUtil.dip2px(getApplicationContext(), 10);
        group.setLayoutParams(prarams);
        TextView textView = new TextView(getApplicationContext());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                DensityUtil.dip2px(getApplicationContext(), 40));
        textView.setGravity(Gravity.LEFT);
        textView.setLayoutParams(params);
        textView.setText("忘记查询密码?");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(Color.parseColor("#333333"));
        textView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SiLogin.this, SiForgetPwd.class);
                startActivity(intent);
            }
        });
        group.addView(textView);
        group.addView(createRebindPhone());
        return group;
    }

    /**
     * Horizontal row pairing the SMS-code input with the send button.
     */
    private LinearLayout createLinearLayoutPhoneCode() {
        LinearLayout group = new LinearLayout(getApplicationContext());
        LayoutParams prarams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        group.setOrientation(LinearLayout.HORIZONTAL);
        group.setGravity(Gravity.CENTER_VERTICAL);
        prarams.topMargin = DensityUtil.dip2px(getApplicationContext(), 10);
        group.setLayoutParams(prarams);

        LinearLayout layout = createInputLinearLayout();
        int imgWH = DensityUtil.dip2px(getApplicationContext(), 15);
        layout.addView(createImageView("ic_login_phone.png", imgWH, imgWH));
        layout.addView(createDividerView());
        // The input row's params are reused. WRAP_CONTENT width with weight 1 lets it take the
        // space the button leaves. Its top margin is cleared because the outer group already has
        // 10dp, and the right margin separates it from the button.
        LinearLayout.LayoutParams smParams = (LinearLayout.LayoutParams) layout
                .getLayoutParams();
        smParams.width = LayoutParams.WRAP_CONTENT;
        smParams.weight = 1;
        smParams.topMargin = 0;
        smParams.rightMargin = DensityUtil.dip2px(getApplicationContext(), 10);
        layout.setLayoutParams(smParams);
        etSmsCode = createPhoneCode();
        layout.addView(etSmsCode);

        btnGetSmsCode = createPhoneCodeButton();
        btnGetSmsCode.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                handleGetSmsCode();
            }
        });

        group.addView(layout);
        group.addView(btnGetSmsCode);
        return group;
    }

    /**
     * 48dp title bar. The back button and the centred title overlap inside the RelativeLayout, and
     * tvTitle is kept so mode switches can change the title text.
     */
    private RelativeLayout createTitle() {
        RelativeLayout layout = new RelativeLayout(getApplicationContext());
        RelativeLayout.LayoutParams prarams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(
                        getApplicationContext(), 48));
        layout.setBackgroundColor(Color.parseColor("#003f98"));
        layout.setLayoutParams(prarams);
        Button btnLeft = new Button(getApplicationContext());
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        btnLeft.setLayoutParams(btnParams);
        btnLeft.setTextColor(Color.WHITE);
        btnLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        btnLeft.setText("返回");
        btnLeft.setBackgroundDrawable(null);
        btnLeft.setMinWidth(DensityUtil.dip2px(getApplicationContext(), 80));
        btnLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        layout.addView(btnLeft);

        tvTitle = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams tvtitleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        tvTitle.setLayoutParams(tvtitleParams);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvTitle.setText("社保账户登录");
        layout.addView(tvTitle);
        return layout;
    }

    /**
     * Right-aligned link that fills the rest of the row; tapping it switches to rebind mode.
     */
    private TextView createRebindPhone() {
        TextView textView = new TextView(getApplicationContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                DensityUtil.dip2px(getApplicationContext(), 40));
        textView.setGravity(Gravity.RIGHT);
        textView.setLayoutParams(params);
        textView.setText("重新绑定手机号");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(Color.parseColor("#333333"));
        textView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hidleRebind();
            }
        });
        return textView;
    }

    /**
     * Validates the two inputs, merges them into the loginData template and calls
     * CdSi.callBusiness. Success needs yad907 equal to 1 and yad909.code equal to 1; then the card
     * number is saved, the whole response is broadcast and the screen closes. Example: loginData
     * {"yad906":{"x":1}} becomes
     * {"yad906":{"x":1,"caToken":siid,"queryPass":sipwd,"currentUser":siid}}.
     */
    private void handleLogin() {
        siid = etUserName.getText().toString();
        sipwd = etUserPwd.getText().toString();
        if (TextUtils.isEmpty(siid)) {
            showToast("请输入社保卡编号");
            return;
        }

        if (TextUtils.isEmpty(sipwd)) {
            showToast("请输入社保卡查询密码");
            return;
        }

        JSONObject tem = null;
        try {
            // loginData is empty when the screen opens without it, and can be null after
            // onRestoreInstanceState, because getString there has no default. In both cases a
            // new, empty request object is used.
            if (!TextUtils.isEmpty(loginData)) {
                tem = new JSONObject(loginData);
            } else {
                tem = new JSONObject();
            }
            JSONObject obj;
            // An existing yad906 object is filled in place, so other keys inside it are kept;
            // otherwise a new one is attached to the template.
            if(tem.optJSONObject("yad906")!=null){
                obj = tem.optJSONObject("yad906");
            }else{
                obj = new JSONObject();
                tem.put("yad906",obj);
            }
            // The card number goes into both caToken and currentUser.
            obj.put("caToken",siid);
            obj.put("queryPass",sipwd);
            obj.put("currentUser",siid);

        } catch (JSONException e1) {
            // Malformed loginData: the login is not sent.
            showToast("输入的参数格式有误");
            return;
        }
        // A new dialog is created per request. Every callback path dismisses it before anything
        // else.
        loadingDialog = createLoadingDialog();
        loadingDialog.show();
        CdSi.callBusiness(getApplicationContext(), tem, new Callback() {

            @SuppressLint("CommitPrefEdits")
            @Override
            public void onSucess(String data) {
                loadingDialog.dismiss();
                // An empty response only closes the dialog: no toast, and the screen stays open.
                if(!TextUtils.isEmpty(data)){
                    try {

                        JSONObject obj = new JSONObject(data);
                        // optInt gives 0 when yad907 is absent, so such a response shows yad908
                        // (an empty toast if that is absent too).
                        if(obj.optInt("yad907")==1){
                            JSONObject busObj = obj.optJSONObject("yad909");
                            // If yad909 is missing, the dialog closes and nothing is shown.
                            if(busObj!=null){
                                // An absent code reads as -1 and takes the failure branch with the
                                // msg text or the fallback message.
                                int code = busObj.optInt("code",-1);
                                if(code==1){
                                    //缓存用户名
                                    SharedPreferenceUtil.saveUserName(siid, getApplicationContext());
                                    // The raw response string is forwarded unchanged as the
                                    // result.
                                    sendLoginBroadcastReciver(SiLogin.CODE_LOGIN_SUCESS,data);
                                    finish();
                                }else{
                                    String msg = busObj.optString("msg");
                                    if(TextUtils.isEmpty(msg)){
                                        msg ="登录失败";
                                    }
                                    showToast(msg);
                                }

                            }
                        }else{
                            showToast(obj.optString("yad908"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String data) {
                // The error payload is expected to be JSON with yad908. Invalid JSON or a missing
                // yad908 throws, and that is only logged.
                loadingDialog.dismiss();
                try {
                    JSONObject rsp = new JSONObject(data);
                    showToast(rsp.getString("yad908"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Validates the phone and a 6-digit code, then sends jybh "sdkreg" with siid and sipwd as
     * captured by the last login or SMS request, not read from the inputs here.
     */
    private void handleRegister() {
        String phone = etPhone.getText().toString();
        String smdCode = etSmsCode.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            showToast("请输入手机号码");
            return;
        }

        if (!PhoneVerify.verify(phone)) {
            showToast("您输入的手机号码有误");
            return;

        }

        // The code must be exactly 6 characters: "12345" and "1234567" are both rejected before
        // any request.
        if (TextUtils.isEmpty(smdCode) || smdCode.length() != 6) {
            showToast("您输入的验证码有误");
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("aac001", siid);
            obj.put("password", sipwd);
            obj.put("tel", phone);
            obj.put("checkcode", smdCode);
            obj.put("jybh", "sdkreg");
        } catch (JSONException e1) {
        }
        loadingDialog = createLoadingDialog();
        loadingDialog.show();
        CdSi.callBusiness(getApplicationContext(), obj, new Callback() {

            /*
             * code 不等于1为错误，原因为yad908
             */
            @SuppressLint("CommitPrefEdits")
            @Override
            public void onSucess(String data) {
                loadingDialog.dismiss();
                if(!TextUtils.isEmpty(data)){
                    try {
                        JSONObject rsp = new JSONObject(data);
                        // getString throws when code is absent, so such a response ends in the
                        // catch with only a log. Any value other than "1" shows yad908.
                        if (rsp.getString("code").equals("1")) {
                            String token = rsp.getString("token");
                            // The token is stored in preferences and removed before rsp is
                            // forwarded, so the broadcast result omits it.
                            SharedPreferenceUtil.saveSiToken(token,
                                    getApplicationContext());
                            rsp.remove("token");
                            sendLoginBroadcastReciver(CODE_LOGIN_SUCESS, rsp.toString());
                            finish();
                            return;
                        }
                        showToast(rsp.getString("yad908"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


            }

            @Override
            public void onError(String data) {
                loadingDialog.dismiss();
                try {
                    JSONObject rsp = new JSONObject(data);
                    showToast(rsp.getString("yad908"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Rebind submit: checks card number, password, phone, PhoneVerify and the 6-digit code in that
     * order, stopping at the first failure. It then sends jybh "sdkchangetel".
     */
    private void handleRebind() {
        siid = etUserName.getText().toString();
        sipwd = etUserPwd.getText().toString();

        String phone = etPhone.getText().toString();
        String smsCode = etSmsCode.getText().toString();
        if (TextUtils.isEmpty(siid)) {
            showToast("请输入社保卡编号");
            return;
        }

        if (TextUtils.isEmpty(sipwd)) {
            showToast("请输入社保卡查询密码");
            return;
        }

        if (TextUtils.isEmpty(phone)) {
            showToast("请输入手机号码");
            return;
        }

        if (!PhoneVerify.verify(phone)) {
            showToast("您输入的手机号码有误");
            return;

        }

        if (TextUtils.isEmpty(smsCode) || smsCode.length() != 6) {
            showToast("您输入的验证码有误");
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("aac001", siid);
            obj.put("password", sipwd);
            obj.put("tel", phone);
            obj.put("checkcode", smsCode);
            obj.put("jybh", "sdkchangetel");
            // currentUser is also placed in a nested yad906 object, as handleLogin does for login.
            obj.put("yad906", new JSONObject().put("currentUser", siid));
        } catch (JSONException e1) {

        }

        loadingDialog = createLoadingDialog();
        loadingDialog.show();
        CdSi.callBusiness(getApplicationContext(), obj, new Callback() {
            @Override
            public void onSucess(String data) {
                loadingDialog.dismiss();
                if(!TextUtils.isEmpty(data)){
                    try {
                        JSONObject rsp = new JSONObject(data);
                        // On success the screen shows a toast and closes without setResult or a
                        // broadcast, unlike a login.
                        if (rsp.getString("code").equals("1")) {
                            showToast("更换手机号码成功");
                            finish();
                            return;
                        }
                        showToast(rsp.getString("yad908"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onError(String data) {
                loadingDialog.dismiss();
                try {
                    JSONObject rsp = new JSONObject(data);
                    showToast(rsp.getString("yad908"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests an SMS code with jybh "sdkcheckcode". The card number and password are required
     * only in rebind mode; otherwise they are sent as typed, possibly empty.
     */
    private void handleGetSmsCode() {
        siid = etUserName.getText().toString();
        sipwd = etUserPwd.getText().toString();
        String phone = etPhone.getText().toString();
        if (back == Flag_Rebinid) {
            if (TextUtils.isEmpty(siid)) {
                showToast("请输入社保卡编号");
                return;
            }

            if (TextUtils.isEmpty(sipwd)) {
                showToast("请输入社保卡查询密码");
                return;
            }
        }
        if (TextUtils.isEmpty(phone)) {
            showToast("请输入手机号码");
            return;
        }

        if (!PhoneVerify.verify(phone)) {
            showToast("您输入的手机号码有误");
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("aac001", siid);
            obj.put("tel", phone);
            obj.put("password", sipwd);
            obj.put("jybh", "sdkcheckcode");
            obj.put("yad906", new JSONObject().put("currentUser", siid));
        } catch (JSONException e1) {

        }
        // Uses its own loading message instead of the default one.
        loadingDialog = createLoadingDialog("验证码获取中...");
        loadingDialog.show();
        CdSi.callBusiness(getApplicationContext(), obj, new Callback() {

            @Override
            public void onSucess(String data) {
                loadingDialog.dismiss();
                if(!TextUtils.isEmpty(data)){
                    try {
                        JSONObject rsp = new JSONObject(data);
                        if (rsp.getString("code").equals("1")) {
                            // Starts the countdown that disables the send button. The submit
                            // buttons are enabled here, so in rebind mode the user can submit only
                            // after a code was sent.
                            countDown();
                            showToast("验证码发送成功");
                            // Each button is enabled only if its field holds a button.
                            if (btnLogin != null) {
                                btnLogin.setEnabled(true);
                                btnLogin.setBackgroundDrawable(BitmapUtil.createRoundCornerShapeDrawable());
                            }
                            if (btnRegiser != null) {
                                btnRegiser.setEnabled(true);
                                btnRegiser.setBackgroundDrawable(BitmapUtil.createRoundCornerShapeDrawable());
                            }
                            return;
                        }
                        showToast(rsp.getString("yad908"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void onError(String data) {
                loadingDialog.dismiss();
                try {
                    JSONObject rsp = new JSONObject(data);
                    showToast(rsp.getString("yad908"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Shared by the title back button and the hardware Back key. In rebind mode it returns to
     * login mode and stays open. In Flag_Regis mode it does nothing. Otherwise it sends a failure
     * result with error info -1 and closes.
     */
    private void handleBack() {
        if (back == Flag_Rebinid) {
            showRebind();
        } else if (back != Flag_Regis) {
            sendLoginBroadcastReciver(CODE_LOGIN_FALID,UIHelper.crateErrorInfo(-1, "登录失败"));
            finish();
        }
    }

    /**
     * Returns the form to login mode: hides the phone and SMS rows, shows the link row again and
     * re-enables the main button that hidleRebind disabled.
     */
    private void showRebind() {
        back = Flag_Defalult;
        rebind.setVisibility(View.VISIBLE);
        layoutPhone.setVisibility(View.GONE);
        layoutSmsCode.setVisibility(View.GONE);
        btnLogin.setBackgroundDrawable(BitmapUtil.createRoundCornerShapeDrawable());
        btnLogin.setEnabled(true);
        btnLogin.setText("登  录");
        tvTitle.setText("用户登录");
    }

    /**
     * Switches to rebind mode. The main button becomes a disabled submit button until
     * handleGetSmsCode gets a success response, so a phone change cannot be sent before a code was
     * requested.
     */
    private void hidleRebind() {
        back = Flag_Rebinid;
        rebind.setVisibility(View.GONE);
        layoutPhone.setVisibility(View.VISIBLE);
        layoutSmsCode.setVisibility(View.VISIBLE);
        btnLogin.setText("提  交");
        btnLogin.setBackgroundDrawable(BitmapUtil.createRoundDisableDrawable());
        btnLogin.setEnabled(false);
        tvTitle.setText("重新绑定手机号");
    }

    /**
     * Common input frame: 48dp high, full width, 10dp top margin, with 2dp vertical padding inside
     * the editext_bg background.
     */
    private LinearLayout createInputLinearLayout() {
        LinearLayout layout = new LinearLayout(getApplicationContext());
        LayoutParams prarams = new LayoutParams(LayoutParams.MATCH_PARENT,
                DensityUtil.dip2px(getApplicationContext(), 48));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        int padding = DensityUtil.dip2px(getApplicationContext(), 2);
        layout.setPadding(0, padding,0, padding);

        prarams.topMargin = DensityUtil.dip2px(getApplicationContext(), 10);
        layout.setLayoutParams(prarams);
        layout.setBackgroundDrawable(createDrawable("editext_bg.png"));
        return layout;
    }

    /**
     * Row icon with a 17dp left margin. The margin is set after setLayoutParams on the same params
     * object, so it still applies.
     */
    private ImageView createImageView(String imgName, int width, int height) {
        ImageView imageView = new ImageView(getApplicationContext());
        LayoutParams imgP = new LayoutParams(width, height);
        imageView.setLayoutParams(imgP);
        int imgMargin = DensityUtil.dip2px(getApplicationContext(), 17);
        imgP.leftMargin = imgMargin;
        imageView.setBackgroundDrawable(createDrawable(imgName));
        return imageView;
    }

    /**
     * A 1 by 21 dp grey bar with 17dp on each side, separating a row's icon from its input.
     */
    private View createDividerView() {

        int imgWH = DensityUtil.dip2px(getApplicationContext(), 21);
        View divderView = new View(getApplicationContext());
        LayoutParams divderP = new LayoutParams(DensityUtil.dip2px(getApplicationContext(),
                1), imgWH);
        int rlMarging = DensityUtil.dip2px(getApplicationContext(), 17);
        divderP.rightMargin = rlMarging;
        divderP.leftMargin = rlMarging;
        divderView.setLayoutParams(divderP);
        divderView.setBackgroundDrawable(new ColorDrawable(0xffa6a6a6));
        return divderView;
    }

    /**
     * Images are loaded as Java classpath resources under com/pelronor/si/cd/drawable, not from the
     * app's res folder.
     */
    private Drawable createDrawable(String imgName) {
        // try-with-resources closes the stream; an IOException yields null, which callers pass on
        // as no background.
        try (InputStream in = getClass().getResourceAsStream("/com/pelronor/si/cd/drawable/" + imgName)) {
            return Drawable.createFromStream(in, null);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Long toasts centred on screen, used for every validation and server message.
     */
    private void showToast(String messge) {
        Toast toast = Toast.makeText(getApplicationContext(), messge,
                Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Both builders make a ProgressDialog that a touch outside does not close; this one uses the
     * default verifying message.
     */
    @SuppressWarnings("deprecation")
    private Dialog createLoadingDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage("验证中...");
        return dialog;
    }

    @SuppressWarnings("deprecation")
    private Dialog createLoadingDialog(String message) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(message);
        return dialog;
    }

    /**
     * The Back key is consumed and routed to handleBack, so in rebind mode it returns to login
     * instead of closing, and in Flag_Regis mode it does nothing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The same intent is set as the activity result and sent as a broadcast limited to this app's
     * package via setPackage, so a caller can get the result either way.
     */
    private void sendLoginBroadcastReciver(String code, String output) {
        Intent intent = new Intent(CdSi.CDSILOGIN_ACTION);
        intent.setPackage(getPackageName());
        intent.putExtra("result", output);
        setResult(RESULT_OK,intent);
        sendBroadcast(intent);
    }

    private void countDown() {
        // Schedules only the first tick; handleMessage schedules every later one. A pending tick
        // is replaced, so a second send within the first second keeps a single chain.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 1000l);
    }

    /**
     * Pending ticks are removed so the handler does not update the code button after the activity
     * is destroyed.
     */
    @Override
    protected void onDestroy() {
        handler.removeMessages(1);
        super.onDestroy();
    }

    /**
     * Countdown driver. With count at 90, the first tick one second after countDown sets 89,
     * schedules the next tick, disables the button and shows "89s". The 90th tick reaches 0,
     * resets count to 90, re-enables the button and schedules nothing, ending the chain.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                count--;
                // No new tick is scheduled at zero, so the chain stops until the next successful
                // SMS request.
                if (count == 0) {
                    count = defalutCount;
                    btnGetSmsCode.setText("重新获取");
                    btnGetSmsCode.setEnabled(true);
                    btnGetSmsCode.setBackgroundDrawable(BitmapUtil.createRoundCornerShapeDrawable());
                } else {
                    countDown();
                    // The button is disabled and restyled only on the first tick; later ticks just
                    // update the text.
                    if (btnGetSmsCode.isEnabled()) {
                        btnGetSmsCode.setEnabled(false);
                        btnGetSmsCode
                                .setBackgroundDrawable(BitmapUtil.createRoundDisableDrawable());
                    }
                    btnGetSmsCode.setText(count + "s");
                }
            }
        }

    };
}

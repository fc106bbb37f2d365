/*
 * Receives status messages for an HTTP request on the handler's thread and turns them into calls
 * to overridable hooks. handleMessage reads msg.what: 0 calls start, 2 dismisses any loading
 * dialog and passes msg.obj as a String to succeed, and 1 dismisses the dialog and calls
 * connectError, which shows a toast; other codes are ignored. showLoadingDialog has to be called
 * before the request so that code 1 or 2 has a dialog to close.
 */
package com.pelronor.hybird.module.ybzhy.http;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class HttpHandler extends Handler {
    private Context      context;
    private Dialog       progressDialog;
    public HttpHandler(Context context){
        this.context = context;
    }

    /**
     * The dialog cannot be closed by an outside touch or by back, so it stays up until
     * handleMessage receives code 1 or 2.
     */
    public void showLoadingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        progressDialog = builder.create();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected void start(){

    }

    protected void succeed(JSONObject map){

    }
    protected void succeed(String msg){
        System.out.println(msg+"=============================");
    }

    protected void failed(JSONObject map){

    }

    protected void RequestFailed(String status){

    }


    protected void connectError(Message msg){

        Toast.makeText(context, "网络异常", Toast.LENGTH_LONG).show();
    }


    public final static String removeBOM(String content) {
        if (TextUtils.isEmpty(content)) {

            return  content;

        }

        if(content.startsWith("\ufeff")){

            content = content.substring(1);

        }
        return  content;

    }

    @Override
    public void handleMessage(Message msg){
        switch(msg.what){
            // connection started
            case 0:
                Log.d(context.getClass().getSimpleName(),"http connection start...");
                start();
                break;
            // response received
            case 2:
                if (progressDialog!=null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                // The sender must put a String in obj; any other non-null type throws
                // ClassCastException here.
                String resultMsg = (String)msg.obj;
                Log.e(context.getClass().getSimpleName(),"http connection return."+resultMsg);
                succeed(resultMsg);
                break;
            // connection error
            case 1:
                if (progressDialog!=null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                connectError(msg);
                break;
        }
    }

}

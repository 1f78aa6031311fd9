/*
 * Entry point for a host game: it keeps one shared instance that stores the game's Activity and
 * listeners. init must run first, because it wires up preferences, login, device ids, the floating
 * window and payment, then asks the server for update info. Later calls such as Pay, setGameInfo
 * and the lifecycle hooks all use that stored Activity.
 */
package com.dalreno.sdk;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.dalreno.sdk.floatwindow.ACTFloat;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpManger;
import com.dalreno.sdk.http.LogOutListener;
import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.http.PayListener;
import com.dalreno.sdk.hybrid.HybridHttp;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.pay.PayActivity;
import com.dalreno.sdk.utils.DeviceUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.SharedPreferencesUtils;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public class VqsManager {

    /**
     * Set only by init; the lifecycle hooks and Pay use it, so calling them before init passes
     * null along.
     */
    private Activity activity;
    private PayListener payListener;
    private LogOutListener logoutListener;

    public void setLogOutListerner(LogOutListener logoutListener) {
        this.logoutListener = logoutListener;
    }

    //注销监听事件
    public void LogOut() {
        // Does nothing when no logout listener is registered, so the floating window also stays up
        // in that case.
        if (!OtherUtils.isEmpty(logoutListener)) {
            logoutListener.LogOut("success");
            ACTFloat.getInstance().cancel();
        }
    }

    public static String PAY_STYLE = "0";

    public static VqsManager vqsManager;

    /**
     * Creates the instance lazily on the first call, then returns that same object every time
     * after.
     */
    public static VqsManager getInstance() {
        if (OtherUtils.isEmpty(vqsManager)) {
            vqsManager = new VqsManager();
        }
        return vqsManager;
    }


    public Activity getActivity() {
        return activity;
    }

    public PayListener getPayListener() {
        return payListener;
    }

    public LogOutListener getLogOutListener() {
        return logoutListener;
    }

    //初始化
    public void init(Activity activity, LoginListener loginListener, PayListener payListener) {
        this.activity = activity;
        this.payListener = payListener;
        // Preferences are set up before the login manager and device lookups that follow, which
        // run in this order.
        SharedPreferencesUtils.initSharedPreferences(this.activity);
        LoginManager.getInstance().init(activity, loginListener);

        DeviceUtils.getGameAndAppId(activity);
        ACTFloat.getInstance().init(activity);
        HybridHttp.payInit(activity);
        // Runs the update check last, after the device ids and channel it reads have been filled
        // in.
        Update();
    }

    private void Update() {
        // Uses the channel from HybridHttp when it is non-empty, otherwise the one from
        // DeviceUtils.
        String channel = "";
        if (!OtherUtils.isEmpty(HybridHttp.CHANNEL)) {
            channel = HybridHttp.CHANNEL;
        } else {
            channel = DeviceUtils.channel;
        }
        HttpEntity httpEntity = Encrypt.encryptWithABC(DeviceUtils.gameid, channel, DeviceUtils.getAppVersionName(activity));
        HttpManger.getInstance().post(Constants.UPDATE, new HttpCallBackInterface() {
            @Override
            public void onSuccess(String responseData) {
                try {
                    // The response body is decoded before JSON parsing; any decode or parse
                    // failure lands in the empty catch, so the update dialog is simply skipped.
                    JSONObject jsonObject = new JSONObject(Encrypt.decode(responseData));
                    String error = jsonObject.getString("error");
                    // The data object is read only when the error field is non-empty. The dialog
                    // then appears only if version, title and url are all present.
                    if (!OtherUtils.isEmpty(error)) {
                        JSONObject object = jsonObject.getJSONObject("data");
                        String version = object.getString("version");
                        String title = object.getString("title");
                        String url = object.getString("url");
                        if (!OtherUtils.isEmpty(version) && !OtherUtils.isEmpty(title) && !OtherUtils
                                .isEmpty(url)) {
                            LoginManager.getInstance().getUpdateView().show(title, version, url);
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(String reason) {
            }
        }, httpEntity);
    }

    //登录
    public void login() {
        LoginManager.getInstance().login();
    }

    //调用支付
    public void Pay(String money, String productname, String paygameorder,
                    String customparameter) {
        UserInfo userInfo = LoginManager.getInstance().getUserInfo();
        // A missing member id means no login has happened yet, so the user gets a toast and no
        // payment screen opens.
        if (OtherUtils.isEmpty(userInfo.getMemberid())) {
            Toast.makeText(activity, "请先登录才能支付", Toast.LENGTH_SHORT).show();
            return;
        }
        // The four payment values are passed as string extras under these keys, for PayActivity to
        // read.
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("money", money);
        intent.putExtra("productname", productname);
        intent.putExtra("paygameorder", paygameorder);
        intent.putExtra("customparameter", customparameter);
        activity.startActivity(intent);
    }

    //设置游戏属性信息
    public void setGameInfo(String playerid, String nickname, String profession, String lvl,
                            String gang, String diamonds, String viplvl, String gamename, String servicename) {
        UserInfo userInfo = LoginManager.getInstance().getUserInfo();
        // The stored player id from login is sent ahead of the caller's own playerid, followed by
        // the role fields in their given order. Both the success and failure results are ignored.
        HttpEntity httpEntity = Encrypt.encryptWithABC(userInfo.getPlayerid(), playerid, nickname, profession, lvl, gang, diamonds, viplvl, gamename, servicename);
        HttpManger.getInstance().post(Constants.GAME_GATHER, new HttpCallBackInterface() {
            @Override
            public void onSuccess(String responseData) {

            }

            @Override
            public void onFailure(String reason) {

            }
        }, httpEntity);
    }

    //OnResume 周期加入
    public void onResume() {
        // These hooks forward to HybridHttp with the Activity that init stored, so they should be
        // called from the matching lifecycle methods of that Activity.
        HybridHttp.onResume(activity);
    }

    //OnPause 周期加入
    public void onPause() {
        HybridHttp.onPause(activity);
    }

    //OnStop 周期加入
    public void onStop() {
        HybridHttp.onStop(activity);
    }

    //OnDestroy 周期加入
    public void onDestroy() {
        HybridHttp.onDestroy(activity);
        // Removes the floating window when the game is destroyed; in contrast, LogOut only cancels
        // it.
        ACTFloat.getInstance().remove();
    }

}

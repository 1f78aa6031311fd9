/*
 * Holds the SDK's shared string constants: a storage root, resource-type names, and server
 * endpoint URLs. Each URL is built once, at class initialization, by appending a path to one
 * shared base address.
 */
package com.dalreno.sdk;

import android.os.Environment;

public class Constants {

    /**
     * Read once at class load from the primary external storage directory, so later changes to
     * storage are not reflected here.
     */
    public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    public final class Resouce {
        public static final String LAYOUT = "layout";
        public static final String ID = "id";
        public static final String STYLE = "style";
        public static final String DRAWABLE = "drawable";
        public static final String COLOR = "color";
    }

    /**
     * Taken from the system property sdk.http, with a built-in default; every endpoint below
     * appends its path directly, so the base must end with a slash or the host and path run
     * together.
     */
    public static final String HTTP = System.getProperty("sdk.http", "http://api.sdkvendor.example/");

    /**
     * All endpoints are fixed during static initialization, so setting sdk.http after this class
     * has loaded changes none of them.
     */
    public static final String LOGIN = HTTP + "login";
    public static final String SEND_MSG = HTTP + "sendmsg";
    public static final String PHONE_REGISTER = HTTP + "register";
    public static final String NICKNAME_REGISTER = HTTP + "registernts";
    public static final String BIND_PHONE = HTTP + "bindingmobile";
    public static final String UNBIND_PHONE = HTTP + "unbindingmobile";
    public static final String UNBIND_PHONE_BY_ACCOUNT = HTTP + "unbindingmobilebyaccount";
    public static final String CHANGE_PWD = HTTP + "changepwd";
    public static final String FORGET_PWD = HTTP + "forgetpwd";
    public static final String MY_PAY = HTTP + "mypay";
    public static final String QQ_SERVER = HTTP + "qqserver";

    public static final String GIFT_LIST = HTTP + "gift";
    public static final String GET_GIFT = HTTP + "getgift";

    public static final String OPEN_LIST = HTTP + "openlist";

    public static final String MY_MSG = HTTP + "message";
    public static final String GETORDERMESSAGE_URL = HTTP + "payinfo";
    public static final String GET_COIN = HTTP + "usercoin";

    public static final String UPDATE = HTTP + "version";
    public static final String PROTOCOL = HTTP + "protocol";//用户协议URL

    public static final String CHECKDEVICE = HTTP + "checkdevice";

    public static final String GAME_GATHER = HTTP + "game_gather";

    public static final String CHECK_REAL = HTTP + "checkreal";

    // 实名认证检测
    public static final String CHECK_ACCOUNT = HTTP + "api/Account/check_account";


    // 生成实名认证链接
    public static final String CHECK_REAL_WEB = HTTP + "api/Account/member_auth?";

}

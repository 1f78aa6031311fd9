/*
 * Turns a server error string into a short toast for the user. A numeric code is mapped to a fixed
 * message, a non-numeric string is shown as it is, and an empty input becomes the generic "error"
 * text. The method returns nothing and only ever produces one toast.
 */
package com.dalreno.sdk;

import android.content.Context;
import android.widget.Toast;

import com.dalreno.sdk.utils.OtherUtils;

public class ErrorUtils {
    /**
     * The context is used only to show the toast, so any Context works, not just an Activity.
     */
    public static void Error(Context activity, String error) {
        // Sentinel used when the input is empty, so the switch below falls to the generic "error"
        // text.
        int code = 999999;
        if (!OtherUtils.isEmpty(error)) {
            try {
                // Anything Integer cannot parse throws here, including text, surrounding spaces
                // and numbers too large for an int such as 99999999999; all of these are shown as
                // the raw string.
                code = Integer.valueOf(error);
            } catch (Exception e) {
                // Returning here keeps the switch from running, so exactly one toast is shown for
                // non-numeric input.
                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Codes in the 7102xx range appear to match server responses; the 404 case gives a
        // network-connection-failure message.
        switch (code) {
            case 999999:
                error = "error";
                break;
            case 404:
                error = "网络链接失败";
                break;
            case 710201:
                error = "游戏ID不能为空";
                break;
            case 710202:
                error = "游戏不存在";
                break;
            case 710203:
                error = "	系统错误";
                break;
            case 710204:
                error = "注册频率过快,休息一会吧";
                break;
            case 710205:
                error = "	发送频率太快";
                break;
            case 710206:
                error = "短信发送已达上限";
                break;
            case 710207:
                error = "手机号不能为空";
                break;
            case 710208:
                error = "验证码不能为空";
                break;
            case 710209:
                error = "密码不能为空";
                break;
            case 710210:
                error = "短信验证码ID不能为空";
                break;
            case 710211:
                error = "短信验证码错误";
                break;
            case 710212:
                error = "渠道不存在";
                break;
            case 710213:
                error = "此渠道未引入此游戏";
                break;
            case 710214:
                error = "此渠道已被关闭";
                break;
            case 710215:
                error = "游戏已下线";
                break;
            case 710216:
                error = "渠道禁止新增";
                break;
            case 710217:
                error = "渠道不能为空";
                break;
            case 710218:
                error = "账号不能为空";
                break;
            case 710219:
                // Codes 710219 and 710220 deliberately show the same wrong-account-or-password
                // text, so the user cannot tell which of the two failed.
                error = "账号或密码不正确";
                break;
            case 710220:
                error = "账号或密码不正确";
                break;
            case 710221:
                error = "账号已存在";
                break;
            case 710222:
                error = "账号ID不能为空";
                break;
            case 710223:
                error = "此手机号已被绑定";
                break;
            case 710224:
                error = "此账号已绑定过手机";
                break;
            case 710225:
                error = "手机号与绑定手机号不符";
                break;
            case 710226:
                error = "此手机号未绑定过任何账号";
                break;
            case 710227:
                error = "	此游戏没有礼包";
                break;
            case 710228:
                error = "礼包类型ID不能为空";
                break;
            case 710229:
                error = "此礼包不存在";
                break;
            case 710230:
                error = "礼包已被领取完";
                break;
            case 710231:
                error = "无开服信息";
                break;
            case 710232:
                error = "开服类型不能为空";
                break;
            case 710233:
                error = "没有数据";
                break;
            case 710234:
                error = "暂无客服信息";
                break;
            case 710235:
                error = "旧密码不能为空";
                break;
            case 710236:
                error = "新密码不能为空";
                break;
            case 710237:
                error = "旧密码错误";
                break;
            case 710238:
                error = "手动注册不能纯数字码错误";
                break;
            case 710239:
                error = "发送验证码接口调用类型字段缺失或错误";
                break;
            case 710240:
                error = "礼包尚未开期";
                break;
            case 710241:
                error = "礼包已经结束";
                break;
            case 710242:
                error = "礼包领取完";
                break;
            case 710243:
                error = "礼包领取失败";
                break;
            case 710244:
                error = "解绑账户的账号是手机号";
                break;
            case 710245:
                error = "用户游戏角色ID不能为空";
                break;
            case 710246:
                error = "支付方式参数为空";
                break;
            case 710247:
                error = "支付金额参数缺失";
                break;
            case 710248:
                error = "订单名称参数缺失";
                break;
            case 710249:
                error = "商家订单号缺失";
                break;
            case 710250:
                error = "支付对象参数缺失";
                break;
            case 710251:
                error = "订单号生成失败";
                break;
            case 710252:
                error = "支付金额非法";
                break;
            case 710253:
                error = "用户角色不存在";
                break;
            case 710254:
                error = "用户角色和游戏不匹配";
                break;
            case 710255:
                error = "用户账户ID和角色中账户ID不匹配";
                break;
            case 710256:
                error = "支付方式不存在";
                break;
            case 710257:
                error = "支付方式未启用";
                break;
            case 710258:
                error = "支付失败";
                break;
            case 710259:
                error = "支付回调MD5生成失败";
                break;
            case 710260:
                error = "订单入库失败";
                break;
            case 710261:
                error = "平台币不足";
                break;
            case 710262:
                error = "平台币扣除失败";
                break;
            // There is no case for 710263, so that code falls to default and is shown as the bare
            // number.
            case 710264:
                error = "支付记录查询错误";
                break;
            case 710265:
                error = "账号已存在";
                break;
            case 710266:
                error = "账号已存在";
                break;
            case 710267:
                error = "当前设备码不同";
                break;
            case 710268:
                error = "主账户不存在";
                break;
            case 710269:
                error = "账户入库失败";
                break;
            case 710270:
                error = "手机唯一标识不能为空";
                break;
            // Codes 710271 through 710277 all collapse to the same generic payment-failed message,
            // so the specific code is not visible to the user.
            case 710271:
                error = "支付失败";
                break;
            case 710272:
                error = "支付失败";
                break;
            case 710273:
                error = "支付失败";
                break;
            case 710274:
                error = "支付失败";
                break;
            case 710275:
                error = "支付失败";
                break;
            case 710276:
                error = "支付失败";
                break;
            case 710277:
                error = "支付失败";
                break;
            // These cases, and 710282 below, set the text to the code itself, which gives the same
            // result as leaving them to default.
            case 710278:
                error = "710278";
                break;
            case 710279:
                error = "710279";
                break;
            case 710280:
                error = "710280";
                break;
            case 710281:
                error = "账号只允许字母数字下划线4-16位";
                break;
            case 710282:
                error = "710282";
                break;

            // Any numeric code not listed keeps the original string, so an input of 123 is shown
            // as "123".
            default:
                break;
        }
        // Shows the mapped text, or the raw input when no case matched.
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }
}

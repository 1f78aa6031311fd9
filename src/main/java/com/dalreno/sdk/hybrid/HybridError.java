/*
 * Turns a numeric server error code in msg into a fixed message and shows it as a short Toast;
 * text that is not one of the listed codes is shown unchanged.
 */
package com.dalreno.sdk.hybrid;

import android.content.Context;
import android.widget.Toast;

import com.dalreno.sdk.utils.OtherUtils;

public class HybridError {
	/**
	 * 根据服务端返回的错误码弹出对应提示
	 */
	public static void Error(Context activity, String msg) {
		// The sentinel matches no case, so an empty or non-numeric msg such as "abc" falls through
		// and is shown as given.
		int code = 999999;
		if (!OtherUtils.isEmpty(msg)) {
			try {
				code = Integer.valueOf(msg);
			} catch (Exception e) {
			}
		}
		switch (code) {
		// Codes 10000-10010 cover login and channel checks, 10011-10025 payment, and 10026-10029
		// upgrade; 10005 and 10016 share the same text.
		case 10000:
			msg = "第三方融合未上传用户ID";
			break;
		case 10001:
			msg = "第三方融合未上传验签";
			break;
		case 10002:
			msg = "第三方融合未上传渠道信息";
			break;
		case 10003:
			msg = "未上传用户设备信息";
			break;
		case 10004:
			msg = "未上传游戏ID";
			break;
		case 10005:
			msg = "游戏不存在";
			break;
		case 10006:
			msg = "渠道信息不存在";
			break;
		case 10007:
			msg = "渠道已禁止登录";
			break;
		case 10008:
			msg = "渠道未引入该游戏";
			break;
		case 10009:
			msg = "该渠道下的此游戏已禁止登录";
			break;
		case 10010:
			msg = "验签未通过";
			break;

		// 充值
		case 10011:
			msg = "未上传用户角色ID";
			break;
		case 10012:
			msg = "未上传支付金额";
			break;
		case 10013:
			msg = "未上传订单名称";
			break;
		case 10014:
			msg = "未上传商家订单号";
			break;
		case 10015:
			msg = "订单生产失败";
			break;
		case 10016:
			msg = "游戏不存在";
			break;
		case 10017:
			msg = "用户角色不存在";
			break;
		case 10018:
			msg = "用户角色与游戏不符";
			break;
		case 10019:
			msg = "服务端签名生成失败";
			break;
		case 10020:
			msg = "订单入库失败";
			break;
		case 10021:
			msg = "渠道封停注册";
			break;
		case 10022:
			msg = "渠道下该游戏禁止注册";
			break;
		case 10023:
			msg = "渠道非法";
			break;
		case 10024:
			msg = "该渠道禁止充值";
			break;
		case 10025:
			msg = "渠道下该游戏禁止充值";
			break;

		// 升级
		case 10026:
			msg = "未上传版本号参数";
			break;
		case 10027:
			msg = "升级地址不存在";
			break;
		case 10028:
			msg = "已是最新版本";
			break;
		case 10029:
			msg = "升级网页签名验证失败";
			break;
		default:
			// Any other numeric code, such as "20000", is shown as the bare number.
			break;
		}
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}
}

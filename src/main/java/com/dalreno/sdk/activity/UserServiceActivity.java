/*
 * Shows customer-service contacts, fetched once in onCreate, and makes each contact label
 * tappable. getQQ fills the qq1, qq2 and phone fields and their labels from the decoded reply. The
 * click listeners read those fields, so taps made before the reply arrives, or on a missing value,
 * do nothing. The back label is the only view handled by the activity's own onClick.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpManger;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.UserServiceUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserServiceActivity extends Activity implements View.OnClickListener{
	
	private TextView vqs_userservice_activity_back_tv, vqs_userserver_qq1,
			vqs_userserver_qq2, vqs_userserver_phone;
	
	private String qq1, qq2, phone;

	// 启动这个Activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getIdByName(this, "layout", "vqs_userservice_activity"));
		// 初始化
		initView();
		// 获取QQ号多少、电话
		getQQ();
	}

	// 初始化控件
	private void initView() {
		vqs_userservice_activity_back_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_userservice_activity_back_tv");// 返回
		vqs_userserver_qq1 = (TextView) ViewUtils.find(this, "id", "vqs_userserver_qq1");// QQ1
		vqs_userserver_qq2 = (TextView) ViewUtils.find(this, "id", "vqs_userserver_qq2");// QQ2
		vqs_userserver_phone = (TextView) ViewUtils
				.find(this, "id", "vqs_userserver_phone");// 电话
		vqs_userservice_activity_back_tv.setOnClickListener(this);
		
		vqs_userserver_phone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!OtherUtils.isEmpty(phone)) {
					UserServiceUtils.startPhone(UserServiceActivity.this, phone);
				}
			}
		});
		
		vqs_userserver_qq1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!OtherUtils.isEmpty(qq1)) {
					UserServiceUtils.startQQ(UserServiceActivity.this, qq1);
				}
			}
		});

		vqs_userserver_qq2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!OtherUtils.isEmpty(qq2)) {
					UserServiceUtils.startQQ(UserServiceActivity.this, qq2);
				}
			}
		});

	}

	// 点击事件
	public void onClick(View v) {
		if (OtherUtils.isclicked(v, vqs_userservice_activity_back_tv)) {
			finish();
		}
	}

	// 获取QQ号和电话
	private void getQQ() {
		// 开始请求
		HttpManger.getInstance().post(Constants.QQ_SERVER,
				new HttpCallBackInterface() {

					@Override
					public void onSuccess(String result) {
						try {
							JSONObject json = new JSONObject(Encrypt
									.decode(result));
							// 获取状态码
							String error = json.getString("error");
							if (!OtherUtils.isEmpty(error)
									&& error.equals("0")) {
								JSONObject data = json.getJSONObject("data");
								JSONArray qq = data.getJSONArray("qq");
								// The first array entry fills qq1 and the second fills qq2;
								// further entries are ignored. So
								// [{"qq":"a"},{"qq":"b"},{"qq":"c"}] shows a and b only, and a
								// one-entry array leaves the second label untouched.
								if (!OtherUtils.isEmpty(qq) && qq.length() > 0) {
									qq1 = qq.getJSONObject(0).getString("qq");
									vqs_userserver_qq1.setText("客服QQ1 : "+qq1);
									if (qq.length() > 1) {
										qq2 = qq.getJSONObject(1).getString("qq");
										vqs_userserver_qq2.setText("客服QQ2 : "+qq2);
									}
								}
								// A missing hotline key throws and lands in the catch, after the
								// QQ labels have already been set.
								phone = data.getString("hotline");
								if (!OtherUtils.isEmpty(phone)) {
									vqs_userserver_phone.setText("24小时热线 : "+phone);
								}
							} else {
								// A non-zero error shows the server's msg through ErrorUtils when
								// it is non-empty.
								String msg = json.getString("msg");
								if (!OtherUtils.isEmpty(msg)) {
									ErrorUtils.Error(UserServiceActivity.this,
											msg);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Network failures are ignored, leaving the layout's default labels and null
					// contact fields, so the taps stay inert.
					@Override
					public void onFailure(String errorID) {

					}
				});
	}

}

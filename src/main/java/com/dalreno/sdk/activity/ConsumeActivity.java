/*
 * Shows the signed-in member's payment records in a list, filtered by record type (all, top-up,
 * consumption) and time window (week, month, three months). Clicks on the filter buttons update
 * choose_type and choose_time and re-highlight the buttons. Choosing a type parks the time at 99,
 * so nothing is fetched until a time is picked. Choosing a time calls getConsume, which clears the
 * list, posts the member id, type and time to MY_PAY and fills items from the decoded JSON reply.
 * The asked counter tags each request so only the latest reply touches the items list that
 * mAdapter reads.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpManger;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConsumeActivity extends Activity implements View.OnClickListener {
	/**
	 * Shared by getConsume's callbacks and mAdapter: it is cleared when a request starts and
	 * appended to on success, and the adapter reads it directly, so every change is followed by
	 * notifyDataSetChanged.
	 */
	private List<Item> items = new ArrayList<ConsumeActivity.Item>();

	private TextView vqs_consume_choose_type_all_tv;
	private TextView vqs_consume_choose_type_pay_tv;
	private TextView vqs_consume_choose_type_consume_tv;
	private TextView vqs_consume_choose_time_week_tv;
	private TextView vqs_consume_choose_time_month_tv;
	private TextView vqs_consume_choose_time_threemonth_tv;
	private TextView vqs_consume_activity_back_tv;
	private TextView vqs_consume_activity_title_tv;
	private ImageView vqs_consume_activity_choose_iv;
	private ImageView vqs_consume_activity_nonitem;
	private ProgressBar vqs_consume_activity_loading;

	private LinearLayout vqs_consume_activity_choose_ll;

	private ListView listview;
	/*
	 * 0: 全部记录 1：充值记录 2：消费记录
	 */
	private int choose_type = 0;
	/*
	 * 1: 最近一周 2：最近一月 3：最近3个月
	 */
	private int choose_time = 1;

	/**
	 * Whether the filter panel is showing; showChoose flips it together with the panel visibility
	 * and the icon, and getConsume closes an open panel.
	 */
	private boolean ischooes_click = false;
	// 最近一次请求的序号
	private int asked = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getIdByName(this, "layout",
				"vqs_consume_activity"));
		// initView must come first because getConsume uses the loading bar, the empty image and
		// the adapter; with the defaults (type 0, time 1) the first load asks for all records of
		// the last week.
		initView();
		getConsume();
	}
	private void initView() {
		vqs_consume_choose_type_all_tv = (TextView) ViewUtils.find(this, "id", "vqs_consume_choose_type_all_tv");
		vqs_consume_choose_type_pay_tv = (TextView) ViewUtils.find(this, "id", "vqs_consume_choose_type_pay_tv");
		vqs_consume_choose_type_consume_tv = (TextView) ViewUtils.find(this, "id", "vqs_consume_choose_type_consume_tv");
		vqs_consume_choose_time_week_tv = (TextView) ViewUtils.find(this, "id", "vqs_consume_choose_time_week_tv");
		vqs_consume_choose_time_month_tv = (TextView) ViewUtils.find(this, "id", "vqs_consume_choose_time_month_tv");
		vqs_consume_choose_time_threemonth_tv = (TextView) ViewUtils.find(this, "id", "vqs_consume_choose_time_threemonth_tv");
		vqs_consume_activity_back_tv = (TextView) ViewUtils.find(this, "id", "vqs_consume_activity_back_tv");
		vqs_consume_activity_choose_iv = (ImageView) ViewUtils.find(this, "id", "vqs_consume_activity_choose_iv");
		vqs_consume_activity_choose_ll = (LinearLayout) ViewUtils.find(this, "id", "vqs_consume_activity_choose_ll");
		vqs_consume_activity_title_tv = (TextView) ViewUtils.find(this, "id", "vqs_consume_activity_title_tv");
		listview = (ListView) ViewUtils.find(this, "id", "vqs_consume_activity_listview");
		vqs_consume_activity_nonitem = (ImageView) ViewUtils.find(this, "id", "vqs_consume_activity_nonitem");
		vqs_consume_activity_loading = (ProgressBar) ViewUtils.find(this, "id", "vqs_consume_activity_loading");
		vqs_consume_choose_type_all_tv.setOnClickListener(this);
		vqs_consume_choose_type_pay_tv.setOnClickListener(this);
		vqs_consume_choose_type_consume_tv.setOnClickListener(this);
		vqs_consume_choose_time_week_tv.setOnClickListener(this);
		vqs_consume_choose_time_month_tv.setOnClickListener(this);
		vqs_consume_choose_time_threemonth_tv.setOnClickListener(this);
		vqs_consume_activity_back_tv.setOnClickListener(this);
		vqs_consume_activity_choose_iv.setOnClickListener(this);
		// The adapter field is declared further down; it is created here, before the first
		// getConsume call needs it.
		adapter = new mAdapter();
		listview.setAdapter(adapter);
		
	}
	/**
	 * 改变TextView的是否点击状态
	 * @param tv
	 * @param isclick
	 */
	private void changeText(TextView tv,boolean isclick) {
		// Selected buttons get white text on the vqs_consume_text_bg drawable, unselected ones a
		// text color from resources on a white background.
		if (isclick) {
			tv.setTextColor(Color.WHITE);
			tv.setBackground(getResources().getDrawable(ViewUtils.getIdByName(this, "drawable", "vqs_consume_text_bg")));
		}else {
			tv.setTextColor(getResources().getColor(2131099648));
			tv.setBackgroundColor(Color.WHITE);

		}
	}
	/**
	 * 所有的类型都设置为未点击状态
	 */
	private void nonType() {
		changeText(vqs_consume_choose_type_all_tv,false);
		changeText(vqs_consume_choose_type_pay_tv,false);
		changeText(vqs_consume_choose_type_consume_tv,false);
	}
	/**
	 * 所有的时间都设置为未点击状态
	 */
	private void nonTime() {
		changeText(vqs_consume_choose_time_week_tv,false);
		changeText(vqs_consume_choose_time_month_tv,false);
		changeText(vqs_consume_choose_time_threemonth_tv,false);

	}
	/**
	 * Each filter branch acts only when its value differs from the current one, so tapping the
	 * choice already in force does nothing.
	 */
	@Override
	public void onClick(View v) {
		if (OtherUtils.isclicked(v, vqs_consume_choose_type_all_tv)) {
			if (choose_type!=0) {
				choose_type = 0;
				// 99 is outside 1..3, so no time button is highlighted and getConsume's time < 4
				// guard would skip it; no request is sent here and the old rows stay until a time
				// is tapped, e.g. tap top-up (type 1, time 99), then week (1 != 99) to fetch with
				// type "1" and time "1".
				choose_time = 99;
				nonType();
				nonTime();
				changeText(vqs_consume_choose_type_all_tv, true);
			}
		}else if (OtherUtils.isclicked(v, vqs_consume_choose_type_pay_tv)) {
			if (choose_type!=1) {
				choose_type = 1;
				choose_time = 99;
				nonType();
				nonTime();
				changeText(vqs_consume_choose_type_pay_tv, true);
			}
		}else if (OtherUtils.isclicked(v, vqs_consume_choose_type_consume_tv)) {
			if (choose_type!=2) {
				choose_type = 2;
				choose_time = 99;
				nonType();
				nonTime();
				changeText(vqs_consume_choose_type_consume_tv, true);
			}
		}else if (OtherUtils.isclicked(v, vqs_consume_choose_time_week_tv)) {
			// After a type change choose_time is 99, so even the window that was selected before
			// counts as a new choice and triggers a fetch.
			if (choose_time!=1) {
				choose_time = 1;
				nonTime();
				changeText(vqs_consume_choose_time_week_tv, true);
				getConsume();
			}
		}else if (OtherUtils.isclicked(v, vqs_consume_choose_time_month_tv)) {
			if (choose_time!=2) {
				choose_time = 2;
				nonTime();
				changeText(vqs_consume_choose_time_month_tv, true);
				getConsume();
			}
		}else if (OtherUtils.isclicked(v, vqs_consume_choose_time_threemonth_tv)) {
			if (choose_time!=3) {
				choose_time = 3;
				nonTime();
				changeText(vqs_consume_choose_time_threemonth_tv, true);
				getConsume();
			}
		}else if (OtherUtils.isclicked(v, vqs_consume_activity_back_tv)) {
			finish();
		}else if (OtherUtils.isclicked(v, vqs_consume_activity_choose_iv)) {
			showChoose();
		}
		
	}
	/**
	 * 是否显示选择条件
	 */
	private void showChoose() {
		if (ischooes_click) {
			ischooes_click = false;
			vqs_consume_activity_choose_ll.setVisibility(View.INVISIBLE);
			vqs_consume_activity_choose_iv.setImageDrawable(getResources().getDrawable(ViewUtils.getIdByName(this, "drawable", "vqs_consume_choose_unclick")));
		}else {
			ischooes_click = true;
			vqs_consume_activity_choose_ll.setVisibility(View.VISIBLE);
			vqs_consume_activity_choose_iv.setImageDrawable(getResources().getDrawable(ViewUtils.getIdByName(this, "drawable", "vqs_consume_choose_clicked")));
		}
	}
	/**
	 * 设置标题
	 */
	private void setText() {
		// Both parts start empty, so an unmatched value adds nothing; e.g. time 2 and type 1 give
		// "近一个月的充值记录".
		String timeText="",typeText="";
		switch (choose_time) {
		case 1:
			timeText = "最近一周的";
			break;
		case 2:
			timeText = "近一个月的";
			break;
		case 3:
			timeText = "近三个月的";
			break;
		}
		switch (choose_type) {
		case 0:
			typeText = "全部记录";
			break;
		case 1:
			typeText = "充值记录";
			break;
		case 2:
			typeText = "消费记录";
			break;
		}
		vqs_consume_activity_title_tv.setText(timeText+typeText);
	}
	/**
	 * 获取消费记录
	 */

	private void getConsume() {
		// Skips the 99 placeholder set by a type change, so no request goes out without a chosen
		// window.
		if (choose_time<4) {
			setText();
			vqs_consume_activity_loading.setVisibility(View.VISIBLE);
			vqs_consume_activity_nonitem.setVisibility(View.INVISIBLE);
			if (ischooes_click) {
				showChoose();
			}
			// Cleared before the request so old rows vanish while loading; the notify keeps the
			// ListView's row count in step with the emptied list.
			items.clear();
			adapter.notifyDataSetChanged();
			// Member id, type and time go into the encrypted body as strings, in that order.
			HttpEntity entity = Encrypt.encryptWithABC(LoginManager.getInstance().getUserInfo().getMemberid(),
					choose_type + "", choose_time + "");
			// asked is bumped for every request and ask keeps this one's number; e.g. a week
			// request (ask 1) followed by a month request (ask 2) makes the late week reply see 1
			// != 2 and drop out.
			final int ask = ++asked;
			HttpManger.getInstance().post(Constants.MY_PAY, new HttpCallBackInterface() {

				@Override
				public void onSuccess(String result) {
					if (ask != asked) {
						return; // the records of a filter chosen before the last one
					}
					try {
						// Hidden before parsing so the spinner also goes away if decoding or
						// parsing throws.
						vqs_consume_activity_loading.setVisibility(View.GONE);
						JSONObject json = new JSONObject(Encrypt.decode(result));
						String error = json.getString("error");
						// An error value of "0" means the data array holds the records; each
						// entry's gamename, pay_money and paytime are copied as strings into a new
						// Item.
						if (error.equals("0")) {
							JSONArray data = json.getJSONArray("data");
							for (int i = 0; i < data.length(); i++) {
								JSONObject json_item = data.getJSONObject(i);
								Item item = new Item();
								item.setTitle(json_item.getString("gamename"));
								item.setRmb(json_item.getString("pay_money"));
								item.setTime(json_item.getString("paytime"));
								items.add(item);
							}
							if (items.size() == 0) {
								vqs_consume_activity_nonitem.setVisibility(View.VISIBLE);
							}else {
								vqs_consume_activity_nonitem.setVisibility(View.INVISIBLE);
							}
							adapter.notifyDataSetChanged();
						} else {
							// Any other error value shows the empty image and, if the server sent
							// a message, passes it to ErrorUtils.
							vqs_consume_activity_nonitem.setVisibility(View.VISIBLE);
							String msg = json.getString("msg");
							if (!OtherUtils.isEmpty(msg))
								ErrorUtils.Error(ConsumeActivity.this, msg);
						}
					} catch (Exception e) {
						// A failed decode, bad JSON or a missing key ends up here and shows the
						// empty image with an error that has an empty message.
						vqs_consume_activity_nonitem.setVisibility(View.VISIBLE);
						ErrorUtils.Error(ConsumeActivity.this,"");
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(String errorID) {
					// A network failure hides the spinner, shows the empty image and reports the
					// fixed code "404".
					vqs_consume_activity_loading.setVisibility(View.GONE);
					vqs_consume_activity_nonitem.setVisibility(View.VISIBLE);
					ErrorUtils.Error(ConsumeActivity.this, "404");
				}
			}, entity);


		}

	}
	private mAdapter adapter;
	/**
	 * Reads items directly, so its count and rows always reflect the list's current contents.
	 */
	class mAdapter extends BaseAdapter{
		TextView title_tv,rmb_tv,time_tv;
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when the ListView offers no view to reuse.
			if (OtherUtils.isEmpty(convertView)) {
				convertView = View.inflate(ConsumeActivity.this, ViewUtils.getIdByName(ConsumeActivity.this, "layout", "vqs_consume_item_layout"), null);
			}
			// look the views up in the row being bound, which may be a recycled one
			title_tv = (TextView) ViewUtils.find(convertView, "id", "vqs_consume_item_title");
			rmb_tv = (TextView) ViewUtils.find(convertView, "id", "vqs_consume_item_rmb");
			time_tv = (TextView) ViewUtils.find(convertView, "id", "vqs_consume_item_time");
			title_tv.setText(items.get(position).getTitle());
			rmb_tv.setText(items.get(position).getRmb());
			time_tv.setText(items.get(position).getTime());
			return convertView;
		}

	}
	
	/**
	 * Holds one record's game name, amount and pay time as the text received from the server.
	 */
	class Item{
		String title;
		String rmb;
		String time;
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getRmb() {
			return rmb;
		}
		public void setRmb(String rmb) {
			this.rmb = rmb;
		}
		public String getTime() {
			return time;
		}
		public void setTime(String time) {
			this.time = time;
		}
	}
}

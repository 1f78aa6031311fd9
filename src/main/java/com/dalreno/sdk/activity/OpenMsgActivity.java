/*
 * Shows a game's server-opening schedule split into today and tomorrow lists, each with its own
 * ListView, Item list and adapter. onCreate builds the views, then sends two posts to
 * Constants.OPEN_LIST: flag "1" asks for today and "0" for tomorrow. Each reply is decoded, parsed
 * and appended to the matching list, and both adapters are then refreshed. The two tab images in
 * onClick switch which list is visible, and show the nonitem image when the chosen list is empty.
 * Only the today request changes list visibility on load, so the tomorrow list first appears
 * through its tab.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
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
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpManger;
import com.dalreno.sdk.utils.DeviceUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.ImageUtils;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 开服信息页面
 * 
 * 
 */
public class OpenMsgActivity extends Activity implements View.OnClickListener {

	private TextView vqs_openmsg_activity_back_tv;
	private LinearLayout vqs_openmsg_tom_ll;
	private LinearLayout vqs_vqs_openmsg_today_ll;
	private ImageView vqs_openmsg_tom_iv;
	private ImageView vqs_openmsg_today_iv;
	private ListView vqs_openmsg_today_listview;
	private ListView vqs_openmsg_tom_listview;
	private ImageView nonitem;
	private ProgressBar loading;
	/**
	 * Backing lists that the adapters read directly; the shown code only ever appends to them, so
	 * rows from a reply add to what is already there rather than replacing it.
	 */
	private List<Item> todaylist = new ArrayList<OpenMsgActivity.Item>();
	private List<Item> tomlist = new ArrayList<OpenMsgActivity.Item>();
	private TodayAdapter todayAdapter;
	private TomAdapter tomAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and view ids are resolved by name through ViewUtils, so these resource names must
		// match the packaged layout exactly.
		setContentView(ViewUtils.getIdByName(this, "layout",
				"vqs_openmsg_activity"));
		// initView must run before the requests, because their callbacks touch loading, both lists
		// and both adapters that it creates.
		initView();
		// The two requests run independently and may finish in either order; whichever answers
		// first hides the shared loading spinner.
		getData("1");
		getData("0");
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		vqs_openmsg_activity_back_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_openmsg_activity_back_tv");
		vqs_openmsg_tom_ll = (LinearLayout) ViewUtils.find(this, "id",
				"vqs_openmsg_tom_ll");
		vqs_vqs_openmsg_today_ll = (LinearLayout) ViewUtils.find(this, "id",
				"vqs_vqs_openmsg_today_ll");
		vqs_openmsg_tom_iv = (ImageView) ViewUtils.find(this, "id",
				"vqs_openmsg_tom_iv");
		vqs_openmsg_today_iv = (ImageView) ViewUtils.find(this, "id",
				"vqs_openmsg_today_iv");
		vqs_openmsg_today_listview = (ListView) ViewUtils.find(this, "id",
				"vqs_openmsg_today_listview");
		vqs_openmsg_tom_listview = (ListView) ViewUtils.find(this, "id",
				"vqs_openmsg_tom_listview");
		nonitem = (ImageView) ViewUtils.find(this, "id", "nonitem");
		loading = (ProgressBar) ViewUtils.find(this, "id", "loading");
		vqs_openmsg_activity_back_tv.setOnClickListener(this);
		vqs_openmsg_today_iv.setOnClickListener(this);
		vqs_openmsg_tom_iv.setOnClickListener(this);
		loading.setVisibility(View.VISIBLE);
		todayAdapter = new TodayAdapter();
		tomAdapter = new TomAdapter();
		// Adapters are attached while the lists are still empty, so rows appended later only show
		// after notifyDataSetChanged.
		vqs_openmsg_today_listview.setAdapter(todayAdapter);
		vqs_openmsg_tom_listview.setAdapter(tomAdapter);
	}

	@Override
	public void onClick(View v) {
		// Back finishes the activity; the other two branches act as day tabs.
		if (OtherUtils.isclicked(v, vqs_openmsg_activity_back_tv)) {
			finish();
		} else if (OtherUtils.isclicked(v, vqs_openmsg_today_iv)) {
			// 选中今天，则显示今天的列表
			vqs_openmsg_tom_listview.setVisibility(View.INVISIBLE);
			// The tab strips swap, so the strip of the chosen day is hidden and the other day's
			// strip is shown.
			vqs_openmsg_tom_ll.setVisibility(View.VISIBLE);
			vqs_vqs_openmsg_today_ll.setVisibility(View.INVISIBLE);
			// The empty state is rechecked on every tap, so rows that arrived after loading are
			// picked up: zero today rows hide the list and show nonitem instead.
			if (todaylist.size() > 0) {
				vqs_openmsg_today_listview.setVisibility(View.VISIBLE);
				nonitem.setVisibility(View.INVISIBLE);
			} else {
				vqs_openmsg_today_listview.setVisibility(View.INVISIBLE);
				nonitem.setVisibility(View.VISIBLE);
			}
		} else if (OtherUtils.isclicked(v, vqs_openmsg_tom_iv)) {
			// 选中明天，则显示明天的列表
			vqs_openmsg_today_listview.setVisibility(View.INVISIBLE);
			vqs_openmsg_tom_ll.setVisibility(View.INVISIBLE);
			vqs_vqs_openmsg_today_ll.setVisibility(View.VISIBLE);
			if (tomlist.size() > 0) {
				vqs_openmsg_tom_listview.setVisibility(View.VISIBLE);
				nonitem.setVisibility(View.INVISIBLE);
			} else {
				vqs_openmsg_tom_listview.setVisibility(View.INVISIBLE);
				nonitem.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 获取开服列表的数据
	 * 
	 * @param isToday
	 */
	private void getData(final String isToday) {
		// The game id and the day flag go into the encrypted request body; any flag other than "1"
		// is treated as tomorrow when the reply is filed.
		HttpEntity httpEntity = Encrypt.encryptWithABC(DeviceUtils.gameid,
				isToday);
		HttpManger.getInstance().post(Constants.OPEN_LIST,
				new HttpCallBackInterface() {

					@Override
					public void onSuccess(String responseString) {
						try {
							// Hidden on any reply, even the second one, so the spinner covers only
							// the wait for the first answer.
							loading.setVisibility(View.INVISIBLE);
							responseString = Encrypt.decode(responseString);
							JSONObject jsonObject = new JSONObject(
									responseString);
							String error = jsonObject.getString("error");
							// An empty or non-"0" error code ends the reply; only the today
							// request then shows the empty image, and a tomorrow refusal leaves
							// the screen unchanged.
							if (OtherUtils.isEmpty(error)
									|| !error.equals("0")) {
								if (isToday.equals("1")) {
									vqs_openmsg_today_listview
											.setVisibility(View.INVISIBLE);
									nonitem.setVisibility(View.VISIBLE);
								}
								return;
							}
							// Reply shape: data.gameinfo holds one gamename and one gameicon
							// shared by every row, and data.openinfo is an array of per-server
							// entries. A missing key throws JSONException into the catch below.
							JSONObject data = jsonObject.getJSONObject("data");
							JSONObject gameinfo = data
									.getJSONObject("gameinfo");
							String gamename = gameinfo.getString("gamename");
							String gameicon = gameinfo.getString("gameicon");
							JSONArray open = data.getJSONArray("openinfo");
							for (int i = 0; i < open.length(); i++) {
								Item item = new Item();
								String open_time = open.getJSONObject(i)
										.getString("open_time");
								String server_name = open.getJSONObject(i)
										.getString("server_name");
								String qufu = open.getJSONObject(i).getString(
										"qufu");
								// Every row gets the same icon and title; only time and info
								// differ from entry to entry.
								item.setIcon(gameicon);
								item.setTitle(gamename);
								item.setTime(open_time);
								// Two spaces separate the fields, so server_name "S1" and qufu "A"
								// display as "S1  A".
								item.setInfo(server_name + "  " + qufu);
								if (isToday.equals("1")) {
									todaylist.add(item);
								} else {
									tomlist.add(item);
								}
								// Both adapters are refreshed after each appended row, whichever
								// list changed.
								todayAdapter.notifyDataSetChanged();
								tomAdapter.notifyDataSetChanged();
							}
							// Only the today list's visibility is set here; an openinfo array of
							// length 0 leaves todaylist empty and shows the empty image.
							if (isToday.equals("1")) {
								if (todaylist.size() > 0) {
									vqs_openmsg_today_listview
											.setVisibility(View.VISIBLE);
								} else {
									vqs_openmsg_today_listview
											.setVisibility(View.INVISIBLE);
									nonitem.setVisibility(View.VISIBLE);
								}
							}
						} catch (Exception e) {
							// Parse failures, including a decoded body that is not JSON, get the
							// same empty state as an error code. Rows appended before the failure
							// stay in the list.
							if (isToday.equals("1")) {
								vqs_openmsg_today_listview
										.setVisibility(View.INVISIBLE);
								nonitem.setVisibility(View.VISIBLE);
							}
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String errorInfo) {
						// A network failure also ends the loading state; again only the today
						// request updates the visible list.
						loading.setVisibility(View.INVISIBLE);
						if (isToday.equals("1")) {
							vqs_openmsg_today_listview.setVisibility(View.INVISIBLE);
							nonitem.setVisibility(View.VISIBLE);
						}
					}
				}, httpEntity);

	}

	/**
	 * 今天的适配器
	 * 
	 */
	class TodayAdapter extends BaseAdapter {
		/**
		 * Row views are held in adapter fields and overwritten on every getView call, so they
		 * refer to the last bound row only.
		 */
		ImageView icon;
		TextView title;
		ImageView hot;
		TextView time;
		TextView info;

		@Override
		public int getCount() {
			return todaylist.size();
		}

		@Override
		public Object getItem(int position) {
			return todaylist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when OtherUtils.isEmpty reports no convertView to reuse;
			// otherwise the recycled row is bound again with the new position's values.
			if (OtherUtils.isEmpty(convertView)) {
				convertView = View.inflate(OpenMsgActivity.this, ViewUtils
						.getIdByName(OpenMsgActivity.this, "layout",
								"vqs_openmsg_list_item"), null);
			}
			// look up the views of the row being bound, which may be a recycled one
			icon = (ImageView) ViewUtils.find(convertView, "id",
					"vqs_openmsg_item_icon");
			title = (TextView) ViewUtils.find(convertView, "id",
					"vqs_openmsg_item_title");
			hot = (ImageView) ViewUtils.find(convertView, "id",
					"vqs_openmsg_item_hot");
			time = (TextView) ViewUtils.find(convertView, "id",
					"vqs_openmsg_item_time");
			info = (TextView) ViewUtils.find(convertView, "id",
					"vqs_openmsg_item_info");
			// All shown values are read from todaylist at position; getCount returning
			// todaylist.size() keeps position in range.
			ImageUtils.setImage(icon, todaylist.get(position).getIcon());
			title.setText(todaylist.get(position).getTitle());
			time.setText(todaylist.get(position).getTime());
			info.setText(todaylist.get(position).getInfo());
			return convertView;
		}

	}

	/**
	 * 明天的适配器
	 * 
	 */
	class TomAdapter extends BaseAdapter {
		/**
		 * Same binding as TodayAdapter but over tomlist; both inflate vqs_openmsg_list_item, so a
		 * change to that layout affects both lists.
		 */
		ImageView icon;
		TextView title;
		ImageView hot;
		TextView time;
		TextView info;

		@Override
		public int getCount() {
			return tomlist.size();
		}

		@Override
		public Object getItem(int position) {
			return tomlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (OtherUtils.isEmpty(convertView)) {
				convertView = View.inflate(OpenMsgActivity.this, ViewUtils
						.getIdByName(OpenMsgActivity.this, "layout",
								"vqs_openmsg_list_item"), null);
			}
			// look up the views of the row being bound, which may be a recycled one
			icon = (ImageView) ViewUtils.find(convertView, "id",
					"vqs_openmsg_item_icon");
			title = (TextView) ViewUtils.find(convertView, "id",
					"vqs_openmsg_item_title");
			hot = (ImageView) ViewUtils.find(convertView, "id",
					"vqs_openmsg_item_hot");
			time = (TextView) ViewUtils.find(convertView, "id",
					"vqs_openmsg_item_time");
			info = (TextView) ViewUtils.find(convertView, "id",
					"vqs_openmsg_item_info");
			ImageUtils.setImage(icon, tomlist.get(position).getIcon());
			title.setText(tomlist.get(position).getTitle());
			time.setText(tomlist.get(position).getTime());
			info.setText(tomlist.get(position).getInfo());
			return convertView;
		}

	}

	/**
	 * Row model filled by getData: icon and title come from gameinfo, time from open_time, and
	 * info from server_name and qufu.
	 */
	class Item {
		String icon;
		String title;
		String hot;
		String time;
		String info;

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public String getInfo() {
			return info;
		}

		public void setInfo(String info) {
			this.info = info;
		}

		public String getHot() {
			return hot;
		}

		public void setHot(String hot) {
			this.hot = hot;
		}
	}
}

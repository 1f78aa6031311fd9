/*
 * Lists the user's game gifts and lets the user claim a gift or view an already claimed code in a
 * dialog that has a copy-to-clipboard button. getList posts the member id and game id, decodes the
 * JSON reply, and rebuilds the shared list from data.gift, attaching the single gameinfo icon to
 * each kept entry. GiftAdapter binds each row and routes both row buttons to showDg. For an
 * unclaimed gift, showDg sends a claim request through getGift at once; when a code comes back it
 * stores the code on the item and calls getList again to refresh the rows. The codedialog field
 * holds the most recently built dialog, and all dialog callbacks cancel whatever it holds.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpManger;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.DeviceUtils;
import com.dalreno.sdk.utils.DialogUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.ImageUtils;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MygiftActivity extends Activity implements View.OnClickListener {

	private ListView vqs_mygift_activity_listview;
	private TextView vqs_mygift_activity_back_tv;
	private GiftAdapter adapter;
	private ProgressBar vqs_mygift_activity_loading;
	private ImageView vqs_mygift_activity_nonitem;
	/**
	 * Backing list for GiftAdapter and showDg; getList clears and refills it, so positions
	 * captured earlier refer to the rebuilt order.
	 */
	private List<GiftItem> list = new ArrayList<MygiftActivity.GiftItem>();
	private ClipboardManager myClipboard;
	/**
	 * Reassigned on each showDg call; network callbacks cancel whichever dialog is current when
	 * they run.
	 */
	private Dialog codedialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getIdByName(this, "layout", "vqs_mygift_activity"));
		initView();
		getList();
	}

	private void initView() {
		vqs_mygift_activity_back_tv = (TextView) ViewUtils.find(this, "id", "vqs_mygift_activity_back_tv");
		vqs_mygift_activity_listview = (ListView) ViewUtils.find(this, "id", "vqs_mygift_activity_listview");
		vqs_mygift_activity_nonitem = (ImageView) ViewUtils.find(this, "id", "vqs_mygift_activity_nonitem");
		vqs_mygift_activity_loading = (ProgressBar) ViewUtils.find(this, "id", "vqs_mygift_activity_loading");
		vqs_mygift_activity_back_tv.setOnClickListener(this);
		myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		adapter = new GiftAdapter();
		vqs_mygift_activity_listview.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		if (OtherUtils.isclicked(v, vqs_mygift_activity_back_tv)) {
			finish();
		}
	}

	/**
	 * Copies the gift fields in a fixed order, and a missing key's JSONException is caught here,
	 * so that field and every later one stay null. For example, a gift without remain leaves
	 * remain, isreceive and giftcode null, and the equals call in getList then throws into its
	 * catch.
	 */
	private void setdata(JSONObject dt, GiftItem item) {
		try {
			item.setId(dt.getString("gift_id"));
			item.setGift_name(dt.getString("gift_name"));
			item.setGift_content(dt.getString("gift_content"));
			item.setEnd_time(dt.getString("end_time"));
			item.setRemain(dt.getString("remain"));
			item.setIsreceive(dt.getString("isreceive"));
			item.setGiftcode(dt.getString("giftcode"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created while the activity is constructed, so it is bound to that thread's looper; getList's
	 * success path posts through it to refresh the adapter there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
		}
	};

	private void getList() {
		// Clearing and notifying before the request removes stale rows at once, so the list is
		// empty while the reply is pending.
		list.clear();
		adapter.notifyDataSetChanged();
		// The body pairs the logged-in member id with DeviceUtils.gameid; getUserInfo's result is
		// dereferenced directly, so a user must already be logged in.
		HttpEntity postdata = Encrypt.encryptWithABC(LoginManager.getInstance().getUserInfo().getMemberid(), DeviceUtils.gameid);
		HttpManger.getInstance().post(Constants.GIFT_LIST, new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				try {
					// Cleared again inside the callback, so each reply rebuilds the list from
					// scratch instead of appending to rows from an earlier reply.
					list.clear();
					vqs_mygift_activity_loading.setVisibility(View.INVISIBLE);
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					// Only an error equal to "0" is success; any other value hides the list, shows
					// the empty image and passes the server's msg to ErrorUtils.Error.
					if (!OtherUtils.isEmpty(error) && error.equals("0")) {
						JSONObject data = json.getJSONObject("data");
						JSONObject gameinfo = data.getJSONObject("gameinfo");
						JSONArray gift = data.getJSONArray("gift");
						// With remain "0" and isreceive "1" the gift stays, so its code can still
						// be viewed; with both "0" it is dropped.
						for (int i = 0; i < gift.length(); i++) {
							GiftItem item = new GiftItem();
							setdata(gift.getJSONObject(i), item);
							// keep a gift unless it is sold out and was never received
							if (!item.getRemain().equals("0") || !item.getIsreceive().equals("0")) {
								item.setGameicon(gameinfo.getString("gameicon"));
								list.add(item);
							}
						}
						// The refresh is queued on the handler, while the empty-state check below
						// runs at once on the current thread.
						handler.sendEmptyMessage(0);
						if (list.size() < 1) {
							vqs_mygift_activity_nonitem.setVisibility(View.VISIBLE);
							vqs_mygift_activity_listview.setVisibility(View.INVISIBLE);
						}
					} else {
						vqs_mygift_activity_nonitem.setVisibility(View.VISIBLE);
						vqs_mygift_activity_listview.setVisibility(View.INVISIBLE);
						String msg = json.getString("msg");
						ErrorUtils.Error(MygiftActivity.this, msg);
					}

				} catch (Exception e) {
					vqs_mygift_activity_nonitem.setVisibility(View.VISIBLE);
					vqs_mygift_activity_listview.setVisibility(View.INVISIBLE);
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(String errorID) {
				vqs_mygift_activity_nonitem.setVisibility(View.VISIBLE);
				vqs_mygift_activity_listview.setVisibility(View.INVISIBLE);
				vqs_mygift_activity_loading.setVisibility(View.INVISIBLE);
			}
		}, postdata);
	}

	/**
	 * Binds each row from the list by position; the view fields are overwritten on every call.
	 */
	class GiftAdapter extends BaseAdapter {
		ImageView vqs_gift_item_icon, vqs_gift_getgift, vqs_gift_lookgift;
		TextView vqs_gift_item_title, vqs_gift_item_time, vqs_gift_item_count;

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (OtherUtils.isEmpty(convertView)) {
				convertView = View.inflate(MygiftActivity.this, ViewUtils.getIdByName(MygiftActivity.this, "layout", "vqs_gift_list_item"), null);
			}
			vqs_gift_item_icon = (ImageView) ViewUtils.find(convertView, "id", "vqs_gift_item_icon");
			vqs_gift_item_title = (TextView) ViewUtils.find(convertView, "id", "vqs_gift_item_title");
			vqs_gift_item_time = (TextView) ViewUtils.find(convertView, "id", "vqs_gift_item_time");
			vqs_gift_item_count = (TextView) ViewUtils.find(convertView, "id", "vqs_gift_item_count");

			vqs_gift_getgift = (ImageView) ViewUtils.find(convertView, "id", "vqs_gift_getgift");
			vqs_gift_lookgift = (ImageView) ViewUtils.find(convertView, "id", "vqs_gift_lookgift");

			ImageUtils.setImage(vqs_gift_item_icon, list.get(position).getGameicon());
			vqs_gift_item_title.setText(list.get(position).getGift_name());
			vqs_gift_item_time.setText("有效期 : " + list.get(position).getEnd_time());
			vqs_gift_item_count.setText(list.get(position).getRemain());
			// Both buttons call showDg with this row's position; only one of them is visible at a
			// time, chosen below by isreceive.
			vqs_gift_getgift.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDg(position);
				}
			});

			vqs_gift_lookgift.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDg(position);
				}
			});

			// An isreceive of "0" shows vqs_gift_getgift; any other value, e.g. "1", shows
			// vqs_gift_lookgift.
			if (list.get(position).getIsreceive().equals("0")) {
				vqs_gift_getgift.setVisibility(View.VISIBLE);
				vqs_gift_lookgift.setVisibility(View.INVISIBLE);
			} else {
				vqs_gift_getgift.setVisibility(View.INVISIBLE);
				vqs_gift_lookgift.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	/**
	 * Posts the member id and gift id to Constants.GET_GIFT and leaves all reply handling to the
	 * caller's callback.
	 */
	private void getGift(String giftid, HttpCallBackInterface callback) {
		HttpEntity postdata = Encrypt.encryptWithABC(LoginManager.getInstance().getUserInfo().getMemberid(), giftid);
		HttpManger.getInstance().post(Constants.GET_GIFT, callback, postdata);
	}

	/**
	 * Builds the dialog for the gift at position before showing it; item is captured so that the
	 * copy button reads the code stored on that object even after getList replaces the list's
	 * contents.
	 */
	private void showDg(final int position) {
		View codedialog_view = View.inflate(MygiftActivity.this, ViewUtils.getIdByName(MygiftActivity.this, "layout", "vqs_gift_layout"), null);
		ImageView vqs_gift_dialog_cancel = (ImageView) ViewUtils.find(codedialog_view, "id", "vqs_gift_dialog_cancel");
		ImageView vqs_gift_dialog_icon_iv = (ImageView) ViewUtils.find(codedialog_view, "id", "vqs_gift_dialog_icon_iv");
		TextView vqs_gift_dialog_title_tv = (TextView) ViewUtils.find(codedialog_view, "id", "vqs_gift_dialog_title_tv");
		TextView vqs_gift_dialog_time_tv = (TextView) ViewUtils.find(codedialog_view, "id", "vqs_gift_dialog_time_tv");
		TextView vqs_gift_dialog_count_tv = (TextView) ViewUtils.find(codedialog_view, "id", "vqs_gift_dialog_count_tv");
		TextView vqs_gift_dialog_content = (TextView) ViewUtils.find(codedialog_view, "id", "vqs_gift_dialog_content");
		final TextView vqs_gift_dialog_code_tv = (TextView) ViewUtils.find(codedialog_view, "id", "vqs_gift_dialog_code_tv");
		TextView vqs_gift_dialog_copy_tv = (TextView) ViewUtils.find(codedialog_view, "id", "vqs_gift_dialog_copy_tv");
		codedialog = DialogUtils.build(MygiftActivity.this, codedialog_view, true);
		final GiftItem item = list.get(position);
		ImageUtils.setImage(vqs_gift_dialog_icon_iv, list.get(position).getGameicon());
		vqs_gift_dialog_title_tv.setText(list.get(position).getGift_name());
		vqs_gift_dialog_time_tv.setText("有效期 : " + list.get(position).getEnd_time());
		vqs_gift_dialog_content.setText(list.get(position).getGift_content());

		vqs_gift_dialog_count_tv.setText("剩余数量 : " + list.get(position).getRemain());

		// For an unclaimed gift the claim request goes out as soon as the dialog is built; the
		// code text fills in only when the reply arrives, by which time the dialog is already
		// showing.
		if (list.get(position).getIsreceive().equals("0")) {
			getGift(list.get(position).getId(), new HttpCallBackInterface() {
				@Override
				public void onSuccess(String result) {
					try {
						JSONObject json = new JSONObject(Encrypt.decode(result));
						String error = json.getString("error");
						if (!OtherUtils.isEmpty(error) && error.equals("0")) {
							JSONObject data = json.getJSONObject("data");
							String giftcode = data.getString("giftcode");
							// An empty giftcode in a success reply leaves the code text unset and
							// skips the refresh.
							if (!OtherUtils.isEmpty(giftcode)) {
								item.setGiftcode(giftcode);
								vqs_gift_dialog_code_tv.setText("激活码 : " + giftcode);
								// getList rebuilds the list with new objects carrying the server's
								// updated remain and isreceive, while item keeps the code for the
								// copy button.
								getList();
							}
						} else {
							codedialog.cancel();
							ErrorUtils.Error(MygiftActivity.this, json.getString("msg"));
						}
					} catch (Exception e) {
						codedialog.cancel();
						// A parse failure closes the dialog and reports an empty message; a
						// network failure below reports "404".
						ErrorUtils.Error(MygiftActivity.this, "");
					}
				}

				@Override
				public void onFailure(String errorID) {
					codedialog.cancel();
					ErrorUtils.Error(MygiftActivity.this, "404");
				}
			});
		} else {
			vqs_gift_dialog_code_tv.setText("激活码 : " + list.get(position).getGiftcode());
		}

		vqs_gift_dialog_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				codedialog.cancel();
			}
		});
		vqs_gift_dialog_copy_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Copies item's giftcode; for an unclaimed gift this is the value from the list
				// until the claim reply sets a new one.
				ClipData myClip = ClipData.newPlainText("text", item.getGiftcode());
				myClipboard.setPrimaryClip(myClip);
				Toast.makeText(MygiftActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
				codedialog.cancel();
			}
		});
		codedialog.show();
	}

	/**
	 * String holder for one gift as received; remain and isreceive are compared as text against
	 * "0", not parsed as numbers.
	 */
	class GiftItem {
		String gameicon, id, gift_name, gift_content, end_time, remain, isreceive, giftcode;

		public String getGameicon() {
			return gameicon;
		}

		public void setGameicon(String gameicon) {
			this.gameicon = gameicon;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getGift_name() {
			return gift_name;
		}

		public void setGift_name(String gift_name) {
			this.gift_name = gift_name;
		}

		public String getGift_content() {
			return gift_content;
		}

		public void setGift_content(String gift_content) {
			this.gift_content = gift_content;
		}

		public String getEnd_time() {
			return end_time;
		}

		public void setEnd_time(String end_time) {
			this.end_time = end_time;
		}

		public String getRemain() {
			return remain;
		}

		public void setRemain(String remain) {
			this.remain = remain;
		}

		public String getIsreceive() {
			return isreceive;
		}

		public void setIsreceive(String isreceive) {
			this.isreceive = isreceive;
		}

		public String getGiftcode() {
			return giftcode;
		}

		public void setGiftcode(String giftcode) {
			this.giftcode = giftcode;
		}
	}

}

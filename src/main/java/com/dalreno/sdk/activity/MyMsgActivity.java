/*
 * Shows a list of messages fetched from the server and opens the tapped one in a web page.
 * onCreate inflates the layout by resource name, initView binds the views and the adapter, and
 * getData then posts a request and fills the shared list from the decoded JSON reply. MsgAdapter
 * and the item click listener both read that same list by position, so a row index always maps to
 * the MsgItem at that index. Every failure path (a network failure, an error field other than "0",
 * or a parse exception) hides the spinner and shows the empty-state image.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpManger;
import com.dalreno.sdk.utils.DeviceUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyMsgActivity extends Activity implements View.OnClickListener {

	private ListView vqs_mymsg_activity_listview;
	private MsgAdapter adapter;
	private TextView vqs_mymsg_activity_back_tv;
	private ProgressBar vqs_mymsg_activity_loading;
	private ImageView vqs_mymsg_activity_nonitem;
	/**
	 * Shared backing store for the adapter and the click listener; only getData's success callback
	 * adds to it.
	 */
	private List<MsgItem> list=new ArrayList<MyMsgActivity.MsgItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getIdByName(this, "layout", "vqs_mymsg_activity"));
		initView();
		// getData must run after initView because its callbacks touch the spinner, empty image and
		// adapter that initView assigns.
		getData();
	}

	private void initView() {
		vqs_mymsg_activity_back_tv = (TextView) ViewUtils.find(this, "id", "vqs_mymsg_activity_back_tv");
		vqs_mymsg_activity_listview = (ListView) ViewUtils.find(this, "id", "vqs_mymsg_activity_listview");
		vqs_mymsg_activity_nonitem = (ImageView) ViewUtils.find(this, "id", "vqs_mymsg_activity_nonitem");
		vqs_mymsg_activity_loading = (ProgressBar) ViewUtils.find(this, "id", "vqs_mymsg_activity_loading");
		vqs_mymsg_activity_back_tv.setOnClickListener(this);
		adapter = new MsgAdapter();
		vqs_mymsg_activity_listview.setAdapter(adapter);
		vqs_mymsg_activity_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the list directly, the same way MsgAdapter.getItem does, so
				// the tapped row's url and title are passed on.
				OtherUtils.startWeb(MyMsgActivity.this, list.get(position).getUrl(), list.get(position).getTitle());
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (OtherUtils.isclicked(v, vqs_mymsg_activity_back_tv)) {
			finish();
		}
	}

	private void getData() {
		vqs_mymsg_activity_loading.setVisibility(View.VISIBLE);
		// Encrypt.encryptWithABC builds the body from DeviceUtils.gameid and DeviceUtils.channel;
		// the reply is passed through Encrypt.decode before JSON parsing.
		HttpEntity postdata = Encrypt.encryptWithABC(DeviceUtils.gameid,DeviceUtils.channel);
		HttpManger.getInstance().post(Constants.MY_MSG, new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					// Only an error field equal to "0" counts as success; any other value,
					// including an empty one, goes to the empty-state branch.
					if (!OtherUtils.isEmpty(error) && error.equals("0")) {
						vqs_mymsg_activity_loading.setVisibility(View.INVISIBLE);
						JSONArray data=json.getJSONArray("data");
						// Each element must carry id, title and url strings; a missing key throws
						// into the catch below, which shows the empty state, while rows added
						// before it remain in the list.
						for (int i = 0; i < data.length(); i++) {
							MsgItem item=new MsgItem();
							item.setId(data.getJSONObject(i).getString("id"));
							item.setTitle(data.getJSONObject(i).getString("title"));
							item.setUrl(data.getJSONObject(i).getString("url"));
							list.add(item);
						}
						// A success reply with an empty array, e.g. "data":[], leaves the list at
						// size 0 and shows the empty image instead of refreshing the adapter.
						if (list.size()==0) {
							vqs_mymsg_activity_nonitem.setVisibility(View.VISIBLE);
							vqs_mymsg_activity_loading.setVisibility(View.INVISIBLE);
						}else {
							adapter.notifyDataSetChanged();
						}
					} else {
						vqs_mymsg_activity_nonitem.setVisibility(View.VISIBLE);
						vqs_mymsg_activity_loading.setVisibility(View.INVISIBLE);
					}
				} catch (Exception e) {
					vqs_mymsg_activity_nonitem.setVisibility(View.VISIBLE);
					vqs_mymsg_activity_loading.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onFailure(String errorID) {
				vqs_mymsg_activity_nonitem.setVisibility(View.VISIBLE);
				vqs_mymsg_activity_loading.setVisibility(View.INVISIBLE);
			}
		}, postdata);
	}

	/**
	 * Adapter over the activity's list; its view fields are reassigned on every getView call and
	 * hold only the last bound row.
	 */
	class MsgAdapter extends BaseAdapter {
		TextView vqs_mymsg_content;
		ImageView vqs_mymsg_enter_iv;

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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when OtherUtils.isEmpty reports no view to reuse;
			// otherwise the supplied row is rebound.
			if (OtherUtils.isEmpty(convertView)) {
				convertView = View.inflate(MyMsgActivity.this, ViewUtils.getIdByName(MyMsgActivity.this, "layout", "vqs_mymsg_layout"), null);
			}
			// look up the views of the row being bound, which may be a recycled one
			vqs_mymsg_content = (TextView) ViewUtils.find(convertView, "id", "vqs_mymsg_content");
			vqs_mymsg_enter_iv = (ImageView) ViewUtils.find(convertView, "id", "vqs_mymsg_enter_iv");
			vqs_mymsg_content.setText(list.get(position).getTitle());
			return convertView;
		}
	}

	/**
	 * Holder for one message: the id, the title shown in the row, and the url opened on tap.
	 */
	class MsgItem {
		String id, title, url;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}

}

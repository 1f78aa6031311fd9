/*
 * Lists cached accounts in the login dialog's drop-down, one row per UserInfo, showing its user
 * name. Picking a row puts that account into the login view, and the delete icon removes the
 * stored ID and updates the login view through LoginManager. updata must be called before the list
 * is shown, because getCount reads dataList directly.
 */
package com.dalreno.sdk.login;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalreno.sdk.UserInfo;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.ViewUtils;

import java.util.List;

/**
 * 登录模块 已登陆账号列表适配器类
 *
 */
public class PopAdapter extends BaseAdapter {
	private List<UserInfo> dataList;
	private Activity activity;

	public PopAdapter(Activity activity) {
		this.activity = activity;
	}

	public void updata(List<UserInfo> dataList) {
		this.dataList = dataList;

	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(activity, ViewUtils.getIdByName(
					activity, "layout", "vqs_login_list_item"), null);
			holder = new ViewHolder();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The row views are found again on every bind, recycled or not, and the holder only keeps
		// the latest references.
		holder.vqs_pop_item_content_tv = (TextView) ViewUtils.find(convertView, "id","vqs_pop_item_content_tv");
		holder.vqs_pop_item_delete_iv = (ImageView) ViewUtils.find(convertView, "id","vqs_pop_item_delete_iv");

		holder.vqs_pop_item_content_tv.setText(dataList.get(position).getUsername());

		holder.vqs_pop_item_delete_iv.setTag(position);

		holder.vqs_pop_item_content_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginManager.getInstance().getLoginView().setID(dataList.get(position));
				LoginManager.getInstance().getLoginView().removePop();
			}
		});
		holder.vqs_pop_item_delete_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deleting any row also clears the native ID. If the first row was removed, the
				// login view moves to the entry at index 1 of this adapter's list. If that was the
				// only entry, the login view clears its ID and shows one-key play instead.
				IDUtils.deleteID(position);
				IDUtils.setNativeID("", "");
				if (position == 0) {
					if (dataList.size() == 1) {
						LoginManager.getInstance().getLoginView().setID(null);
						LoginManager.getInstance().getLoginView().showOnekeyplay();
					} else {
						LoginManager.getInstance().getLoginView().setID(dataList.get(1));
					}
				}
				LoginManager.getInstance().getLoginView().refreshList();
				LoginManager.getInstance().getLoginView().removePop();
			}
		});

		return convertView;
	}

	class ViewHolder {
		TextView vqs_pop_item_content_tv;
		ImageView vqs_pop_item_delete_iv;
	}

}

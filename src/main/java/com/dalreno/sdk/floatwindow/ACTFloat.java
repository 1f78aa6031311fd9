/*
 * Shows a draggable floating icon over the host activity that opens UserActivity when tapped, and
 * docks it two-thirds off the left edge three seconds after it is shown or released. getInstance
 * keeps one shared instance. init must run before show or cancel, because initFloat creates the
 * window manager, layout and layout params that the handler and the touch listener both change.
 * remove detaches the view and clears the shared instance, so the next getInstance builds a new
 * one.
 */
package com.dalreno.sdk.floatwindow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalreno.sdk.activity.UserActivity;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

/**
 * 浮窗，点击进入用户中心
 */
public class ACTFloat {
	/**
	 * Icon side length in pixels, set in initFloat to one sixteenth of the screen diagonal; the
	 * docking offset and the bottom clamp are both derived from it.
	 */
	public int width = 0;
	private ImageView mFloatView;
	/**
	 * Screen size in pixels, read in initFloat; afterwards only sh is used, to keep the docked
	 * icon above the bottom edge.
	 */
	private int sw, sh;
	/**
	 * Raw screen coordinates of the last ACTION_DOWN, the origin that each later move is measured
	 * from to decide whether a drag has started.
	 */
	private float downX, downY;
	public Activity activity = null;
	private RelativeLayout mFloatLayout;
	private WindowManager manager; // 窗口管理类
	private WindowManager.LayoutParams wmParams;
	public static ACTFloat actFloat;

	public static ACTFloat getInstance() {
		// A new instance is built whenever the shared one is empty, which includes after remove
		// has cleared it.
		if (OtherUtils.isEmpty(actFloat)) {
			actFloat = new ACTFloat();
		}
		return actFloat;
	}

	public void init(Activity activity) {
		this.activity = activity;
		initFloat();
	}

	public void show() {
		// Needs init first, since mFloatLayout is null until then; showing also restarts the
		// three-second docking timer.
		mFloatLayout.setVisibility(View.VISIBLE);
		toLeft();
	}

	public void cancel() {
		// GONE only hides the view and keeps it attached to the window manager, so a pending
		// docking message still repositions it.
		mFloatLayout.setVisibility(View.GONE);
	}

	// 将浮窗收回到屏幕左侧边缘
	Handler handler = new Handler() {
		// Runs on the looper of the thread that built this instance. Example for a 1080x1920
		// screen: width 137, y is capped at 1920 - 205 = 1715 once it passes 1714.5, and x =
		// -274/3 = -91, so about two-thirds of the icon sits past the left edge.
		public void handleMessage(android.os.Message msg) {
			try {
				if (wmParams.y < 0) {
					wmParams.y = 0;
				}
				if (wmParams.y > sh - (width * 1.5)) {
					wmParams.y = sh - (int) (width * 1.5);
				}
				wmParams.x = -width * 2 / 3;
				manager.updateViewLayout(mFloatLayout, wmParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);
		};
	};

	private void toLeft() {
		// Removing the pending message first means repeated shows or releases restart the
		// three-second delay instead of queuing several moves.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 3000);
	}

	/** 删除悬浮窗口 */
	public void remove() {
		try {
			manager.removeViewImmediate(mFloatLayout);
			mFloatLayout = null;
			manager = null;
			// Clearing the static reference makes the next getInstance create a fresh instance,
			// which must be initialised again.
			actFloat = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 初始化悬浮窗并添加控件
	 */
	private void initFloat() {
		// 移除之前添加的浮窗
		try {
			// On the first init manager is still null, so this throws and the exception is
			// printed. On a repeat init it detaches the earlier layout so that two icons are not
			// added.
			manager.removeView(mFloatLayout);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		manager = activity.getWindowManager();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		sw = dm.widthPixels;
		sh = dm.heightPixels;
		// Example: on 1080x1920 the diagonal is sqrt(4852800) ≈ 2202.9, and dividing by 16 and
		// truncating gives 137 px.
		width = (int) (Math.sqrt(sw * sw + sh * sh) / 16);
		mFloatLayout = (RelativeLayout) View.inflate(activity,
				ViewUtils.getIdByName(activity, "layout", "vqs_float_layout"),
				null);
		mFloatView = (ImageView) ViewUtils.find(mFloatLayout, "id", "iv_float");
		mFloatView.setLayoutParams(new RelativeLayout.LayoutParams(width, width));
		wmParams = new WindowManager.LayoutParams();
		wmParams.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
		wmParams.format = PixelFormat.RGBA_8888;
		// Not focusable, so keys and input go to the activity; FLAG_LAYOUT_NO_LIMITS lets the
		// negative x used for docking place the icon partly off screen.
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		wmParams.width = width;
		wmParams.height = width;
		wmParams.x = 0;
		// Starts flush with the left edge, 300 px below the top.
		wmParams.y = 300;
		manager.addView(mFloatLayout, wmParams);

		mFloatLayout.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The threshold is the squared half width, using integer division. A measured
				// width of 137 gives 68 * 68 = 4624, so the icon follows the finger only after it
				// moves more than 68 px from the down point.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = event.getRawX();
					downY = event.getRawY();
				}
				// 移动距离超过半个图标宽度才开始拖动
				if (((event.getRawX() - downX) * (event.getRawX() - downX))
						+ ((event.getRawY() - downY) * (event.getRawY() - downY)) > (mFloatView
						.getMeasuredWidth())
						/ 2
						* (mFloatView.getMeasuredWidth() / 2)) {
					// Centres the icon horizontally under the finger and puts it one full icon
					// width above the touch point.
					wmParams.x = (int) event.getRawX()
							- mFloatView.getMeasuredWidth() / 2;
					wmParams.y = (int) event.getRawY()
							- mFloatView.getMeasuredWidth();
				}
				if (event.getAction() == MotionEvent.ACTION_UP)
					toLeft();
				manager.updateViewLayout(mFloatLayout, wmParams);
				// Returning false passes the event on to the layout's own touch handling, which is
				// what delivers the click listener set below.
				return false;
			}
		});

		mFloatLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, UserActivity.class);
				// The activity starts in a new task that is kept out of the recent-apps list.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				activity.startActivity(intent);
			}
		});
	}
}

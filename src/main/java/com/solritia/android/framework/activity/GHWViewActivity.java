/*
 * Inflates a layout resource once and appends it as the last child of a caller-given ViewGroup,
 * calling overridable hooks before and after the insertion.
 */
package com.solritia.android.framework.activity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * 提供显示内容载入视图对象 attachToView方法负责将该对象的视图加入内容容器
 * viewWillAppear方法用于向外部提供事件监听 viewDidAppear方法负责向外部提供已创建了实例对象的事件监听
 * 
 */
public class GHWViewActivity {

	// 活动对象
	private Activity activity = null;
	// 加载活动布局ID
	private int layoutResId = 0;
	// 加载活动视图对象
	private ViewGroup view = null;

	public GHWViewActivity(Activity parentActivity) {
		this.activity = parentActivity;
	}

	// 设置布局ID
	public GHWViewActivity setLayoutResourceId(int resId) {
		layoutResId = resId;
		return this;
	}

	// getter activity
	public Activity getActivity() {
		return activity;
	}

	// 得到context句柄
	public Context getContext() {
		return activity;
	}

	// 可以使用datas将数据引用
	public Object datas = null;

	// 渲染视图对象并加入到父视图中
	public void attachToView(ViewGroup viewRef) {
		// 确认加载
		if (view == null) {
			// Runs only while view is null, so repeated calls neither re-inflate nor add a second
			// copy. setLayoutResourceId must be called before the first call.
			LayoutInflater inflater = (LayoutInflater) getContext()
			        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// 将目标视图添加到父视图中
			// 加入到父布局的最后一位
			view = (ViewGroup) inflater.inflate(layoutResId, viewRef, false);
			// viewWillAppear sees the inflated view before it is added; viewDidLoad and then
			// viewDidAppear run after it is added.
			viewWillAppear(view);
			viewRef.addView(view, viewRef.getChildCount());
			viewDidLoad(view);
			viewDidAppear(view);
		}
	}

	public ViewGroup getView() {
		// 返回
		return view;
	}

	// 用于外部监听事件的工作
	protected void viewWillAppear(ViewGroup view) {
	}

	protected void viewDidAppear(ViewGroup view) {
	}

	// 视图加载完成事件工作
	protected void viewDidLoad(ViewGroup view) {
	}
}

/*
 * Builds the fragment's view once, caches it in the view field and hands the same object back
 * after each return from the back stack. setLayoutResourceId must be called before the view is
 * first created, because onCreateView inflates that id. hidesBackButton is read every time the
 * view is returned, so a change takes effect on the next return.
 */
package com.solritia.android.framework.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.solritia.android.framework.activity.GHWFragmentActivity;

/**
 * 由 GHWFragmentActivity 管理的页面
 * 视图为 FragmentBar [id 70391143] 加上 setLayoutResourceId 指定的布局
 * viewDidLoad 在视图创建时执行一次，viewDidAppear 在每次显示时执行 [包括从回退栈返回时]
 */
public class GHWFragment extends Fragment {
	// 加载布局ID
	private int layoutResId = 0;

	// 根页面时隐藏 FragmentBar 的左边按钮
	public boolean hidesBackButton = false;

	protected GHWFragmentBar fragmentBar = null;

	// FragmentBar 与已加载布局的容器
	protected ViewGroup view = null;

	/**
	 * Returns this so the call can be chained onto the constructor, and the caller casts the
	 * result back to its own subclass.
	 */
	public GHWFragment setLayoutResourceId(int resId) {
		layoutResId = resId;
		return this;
	}

	public GHWFragmentActivity getFragmentActivity() {
		return (GHWFragmentActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 视图只创建一次，回退栈返回时重用
		if (view == null) {
			LinearLayout linearLayout = new LinearLayout(getActivity());
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			fragmentBar = new GHWFragmentBar(getActivity());
			fragmentBar.setId(GHWFragmentActivity.fragmentBarId);
			linearLayout.addView(fragmentBar, new LinearLayout.LayoutParams(
			        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// The layout is inflated with attachToRoot false so its own layout params are kept,
			// then added by hand below the bar. The cast means the layout's root must be a
			// ViewGroup.
			ViewGroup internalView = (ViewGroup) inflater.inflate(layoutResId, linearLayout, false);
			linearLayout.addView(internalView);
			view = linearLayout;
			viewDidLoad(linearLayout, internalView, savedInstanceState);
		} else if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		// Runs on both paths, so a cached view also gets the current hidesBackButton value.
		fragmentBar.getLeftButton().setVisibility(hidesBackButton ? View.GONE : View.VISIBLE);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		viewDidAppear(view);
	}

	// 视图创建完成
	protected void viewDidLoad(ViewGroup rootParent, ViewGroup internalParent, Bundle savedInstanceState) {
	}

	// 视图显示
	protected void viewDidAppear(ViewGroup contentView) {
	}
}

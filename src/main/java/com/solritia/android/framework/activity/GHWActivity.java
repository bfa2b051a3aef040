/*
 * Base activity whose back press closes it through dismiss(true), which finishes the activity and
 * then, when animated, swaps the default close transition for the enter-in and enter-out
 * animations named in Configure and looked up as anim resources of the configured package.
 */
package com.solritia.android.framework.activity;

import android.app.Activity;

import com.solritia.android.framework.Configure;

/**
 * Activity基类
 * <p>
 * 继承与Activity，主要设置了返回事件
 * </p>
 */
public class GHWActivity extends Activity {

	/**
	 * 返回事件改为带动画关闭当前Activity
	 */
	public void onBackPressed() {
		dismiss(true);
	}

	/**
	 * 返回（关闭当前Activity）
	 */
	protected void dismiss(Boolean animated) {
		finish();

		if (animated) {
			// 获取配置文件中的动画资源ID
			Configure config = Configure.instance();
			String packageName = config.getString("package.name");
			String enterInAnimationName = config.getString("fragment.anim.enter.in");
			String enterOutAnimationName = config.getString("fragment.anim.enter.out");
			// This must come right after finish so Android applies it to this closing. An unknown
			// name resolves to 0, which means no animation for that slot.
			this.overridePendingTransition(
			        getResources().getIdentifier(enterInAnimationName,
			                "anim", packageName),
			        getResources().getIdentifier(enterOutAnimationName,
			                "anim", packageName));
		}
	}
}

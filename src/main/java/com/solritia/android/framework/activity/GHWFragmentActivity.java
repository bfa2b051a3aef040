/*
 * Hosts a stack of GHWFragment pages in a vertical LinearLayout built in code. onCreate resolves
 * the page animations once, turning Configure names into anim resource ids. Root and pushed pages
 * both go through addFragment, which replaces the container content and records one back-stack
 * entry, so the root holds the first entry. Back presses and the pop methods read the entry count
 * to pop pages while keeping that root, and the activity finishes once only the root is left. The
 * title-bar helpers find the bar by a fixed view id, so they work only while a view with that id
 * is in the layout.
 */
package com.solritia.android.framework.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solritia.android.framework.Configure;
import com.solritia.android.framework.ui.GHWButton;
import com.solritia.android.framework.ui.GHWFragment;
import com.solritia.android.framework.ui.GHWFragmentBar;

/**
 * 继承Activity [Activity中可添加／管理Fragment实例]
 * <p>
 * getFragmentLeftButton方法用于获取左边按钮的实例
 * getFragmentRightButton方法用于获取右边按钮的实例
 * pushFragment和setRootFragment方法用于在页面容器中加入Fragment实例
 * 当Activity接收到回退事件时将判断回退栈中Fragment实例的数量，如果当前Fragment实例是根实例，
 * 则Activity按照正常方式结束，否则将推出栈顶的Fragment实例
 * </p>
 */
public abstract class GHWFragmentActivity extends FragmentActivity {
	// 回退栈监听中查找Fragment所用的id
	private static final int identify = 312021556;

	// FragmentBar的id
	public static final int fragmentBarId = 70391143;

	// 内容容器的id [LinearLayout]
	private static final int layoutId = 54661684;

	// fragment进入动画资源ID
	private int enterInAnimationResId = -1;

	// fragment退出的动画资源ID
	private int enterOutAnimationResId = -1;

	// fragment出栈后，进入动画资源ID
	private int popInAnimationResId = -1;

	// fragment出栈后，退出动画资源ID
	private int popOutAnimationResId = -1;

	/**
	 * activity创建时执行，用于向activity加入布局对象
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取配置文件中的动画资源ID
		Configure config = Configure.instance();
		// getIdentifier returns 0 when a name is not an anim resource of the configured package.
		// setCustomAnimations treats 0 as no animation for that slot.
		String packageName = config.getString("package.name");
		String enterInAnimationName = config
		        .getString("fragment.anim.enter.in");
		String enterOutAnimationName = config
		        .getString("fragment.anim.enter.out");
		String popInAnimationName = config.getString("fragment.anim.pop.in");
		String popOutAnimationName = config.getString("fragment.anim.pop.out");
		enterInAnimationResId = this.getResources().getIdentifier(
		        enterInAnimationName, "anim", packageName);
		enterOutAnimationResId = this.getResources().getIdentifier(
		        enterOutAnimationName, "anim", packageName);
		popInAnimationResId = this.getResources().getIdentifier(
		        popInAnimationName, "anim", packageName);
		popOutAnimationResId = this.getResources().getIdentifier(
		        popOutAnimationName, "anim", packageName);

		// 创建LinearLayout对象，作为Fragment的内容容器
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		// 设置LinearLayout对象的布局和id
		// width和height均为 match_parent模式
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.MATCH_PARENT,
		        LinearLayout.LayoutParams.MATCH_PARENT));
		// addFragment and reloadCurrentFragment address the container by this fixed id, so it has
		// to stay unique in the layout.
		linearLayout.setId(layoutId);
		// 向activity中加入已创建好的的LinearLayout
		setContentView(linearLayout);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// 注册Fragment栈（回退栈）发生改变时的监听事件
		listener = new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				FragmentManager fragmentManager = getSupportFragmentManager();
				Fragment fragment = fragmentManager.findFragmentById(identify);

				if (fragment instanceof GHWFragment) {
				}
			}
		};
		fragmentManager.addOnBackStackChangedListener(listener);
	}

	// 通过Activity的findViewById来获取FragmentBar对象并设置其背景
	public void setFragmentBarBackground(int resId) {
		// Needs a view with fragmentBarId to be present, since findViewById returns null
		// otherwise.
		View fragmentBar = findViewById(fragmentBarId);
		fragmentBar.setBackgroundResource(resId);
	}

	// 得到已显示fragment中的fragmentBar对象
	// 通过该对象可以动态改变控件的属性
	public GHWFragmentBar getFragmentBar() {
		return (GHWFragmentBar) findViewById(fragmentBarId);
	}

	// 为Activity初始化根页面
	// 如果再次调用，该方法会再次覆盖掉已存在的GHWFragment实例
	public GHWFragmentActivity initWithRootFragment(GHWFragment fragment) {
		// Adds the page without animation and with hidesBackButton set. Each call replaces the
		// container content and adds one more back-stack entry; earlier entries are not cleared.
		// Returns this so calls can be chained.
		addFragment(fragment, false, true);
		return this;
	}

	// 添加根页面
	// 传递一个GHWFragment实例到该方法中将自动注册为根页面，多次调用 也只是覆盖rootFragment
	public void setRootFragment(GHWFragment fragment) {
		this.addFragment(fragment, false, true);
	}

	// 向activity页面容器中加入GHWFragment实例
	// animated为true，将使用已注册的动画资源运行动画
	public void pushFragment(GHWFragment fragment, Boolean animated) {
		// Pushed pages keep their back button. The new back-stack entry lets onBackPressed or
		// popFragment return to the page below.
		addFragment(fragment, animated, false);
	}

	// 向activity加入GHWFragment实例
	// 使用tag区分Fragment实例，并以replace方式放入内容容器，同时加入回退栈
	private void addFragment(GHWFragment fragment, Boolean animated,
	        Boolean hidesBackButton) {
		// 获取FragmentManage对象和FragmentTransaction事件对象
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
		        .beginTransaction();

		// 配置动画资源
		if (animated) {
			// The four ids cover entering, leaving, and the reverse pair played when this entry is
			// later popped.
			fragmentTransaction.setCustomAnimations(enterInAnimationResId,
			        enterOutAnimationResId, popInAnimationResId,
			        popOutAnimationResId);
		}

		// 加入Fragment的tag参数
		String displayName = fragment.getTag() == null
		        ? fragment.getClass().getSimpleName()
		        : fragment.getTag();
		// The tag and the back-stack name are the fragment's own tag or, if it has none, its
		// simple class name. For example, an untagged DetailFragment is named DetailFragment, so
		// two pushes of the same untagged class share a name.
		Fragment f = fragmentManager.findFragmentByTag(displayName);
		// Removal happens only when some fragment already holds that name and this instance is
		// itself already added. A fresh instance goes straight to replace.
		if (f != null && fragment.isAdded()) {
			// 移除已存在得fragment
			fragmentTransaction.remove(fragment);
		}

		// 保存状态
		fragment.hidesBackButton = hidesBackButton;

		// Fragment对象加入事务对象，替换内容容器中的内容
		fragmentTransaction.replace(layoutId, fragment, displayName)
		        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

		// 加入Fragment对象到事务的回退栈中
		// 后退/返回事件触发时，将弹出时最后一个加入回退栈的GHWFragment实例
		fragmentTransaction.addToBackStack(displayName);

		// 提交事务，使用commitAllowingStateLoss来替代commit
		fragmentTransaction.commitAllowingStateLoss();
	}

	// 获取页面容器fragment的左边按钮对象
	public GHWButton getFragmentLeftButton() {
		// The left, right and title helpers all read through getFragmentBar, so each needs the bar
		// view on screen.
		GHWFragmentBar fragmentBar = getFragmentBar();
		return fragmentBar.getLeftButton();
	}

	// 获取页面容器fragment的右边按钮对象
	public GHWButton getFragmentRightButton() {
		GHWFragmentBar fragmentBar = getFragmentBar();
		return fragmentBar.getRightButton();
	}

	// 设置页面容器fragment的文本内容
	public void setFragmentTitle(String title) {
		GHWFragmentBar fragmentBar = getFragmentBar();
		fragmentBar.getTitleTextView().setText(title);
	}

	// 监听fragmentBackEntry变化事件的监听器
	private FragmentManager.OnBackStackChangedListener listener = null;

	// 回退键触发时执行的事件
	public void onBackPressed() {
		// 通过FragmentManage的getBackStackEntryCount方法
		// 来获得返回栈中fragment的数量
		// 如果只有一个，表明当前页面就是根页面
		// 所以回退事件将调用该Activity实例的finish方法来结束该GHWFragmentActivity实例
		// 如果有多个，即正常调用父类FragmentActivity的onBackPressed方法
		// 弹出堆栈尾部的最后一个fragment

		// 需要注意的是，当activity实例化后并没有添加任何fragment时
		// 返回栈中是没有任何fragment的
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		// Every page, the root included, owns one back-stack entry, so a count of 1 means only the
		// root remains. With the root plus two pushed pages the count is 3, and back pops to 2. A
		// count of 0, before anything was added, also finishes.
		if (fragmentManager.getBackStackEntryCount() > 1) {
			super.onBackPressed();
		} else {
			finish();
		}
	}

	// 回退fragment
	// 前提条件见onBackPressed
	public void popFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Unlike onBackPressed, this never finishes the activity when only the root is left.
		if (fragmentManager.getBackStackEntryCount() > 1)
			fragmentManager.popBackStack();
	}

	// 回退fragment到根页面
	// 前提条件见onBackPressed
	public void popFragmentToRoot() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// popBackStack is asynchronous, so the count re-read in the loop condition does not drop
		// during the loop. With 4 entries this queues 3 pops and leaves the root.
		for (int i = 0; i < fragmentManager.getBackStackEntryCount() - 1; i++) {
			fragmentManager.popBackStack();
		}
	}

	// 回退fragment到指定的位置
	// index为入栈顺序，根页面为0
	public void popFragmentToIndex(int index) {
		FragmentManager fragmentManager = getSupportFragmentManager();

		// Entries are indexed from 0 at the root, so the top is last - 1. Example: with last 4 and
		// index 1, the loop pops at i 0 and 1 (tops 3 and 2) and stops at i 2. An index equal to
		// the top pops nothing. An index outside 1 to last - 1 never matches and pops back to the
		// root.
		int last = fragmentManager.getBackStackEntryCount();
		for (int i = 0; i < last - 1; i++) {
			if (index == last - 1 - i) {
				break;
			}
			fragmentManager.popBackStack();
		}
	}

	/**
	 * 刷新当前的fragment， 更新其生命周期
	 */
	public void reloadCurrentFragment() {
		FragmentManager fm = this.getSupportFragmentManager();
		// Takes the fragment currently in the container. Detaching and attaching it in one
		// transaction tears down and rebuilds its view, rerunning those lifecycle callbacks.
		Fragment fragment = fm.findFragmentById(GHWFragmentActivity.layoutId);
		FragmentTransaction ft = fm.beginTransaction();
		ft.detach(fragment);
		ft.attach(fragment);
		ft.commitAllowingStateLoss();
	}

	// 打开一个新的Activity，animated为true时使用已注册的进入动画
	public void presentModalActivity(Class<?> to, Bundle extras,
	        boolean animated) {
		Intent intent = new Intent();
		intent.setClass(this, to);
		if (extras != null) {
			intent.putExtras(extras);
		}

		startActivity(intent);

		if (animated) {
			Activity activity = this;
			// When this activity is nested in a parent activity, the transition is set on the
			// parent. It must follow startActivity to apply to this launch.
			if (activity.getParent() != null) {
				activity = activity.getParent();
			}
			activity.overridePendingTransition(enterInAnimationResId,
			        enterOutAnimationResId);
		}
	}
}

package com.solritia.android.framework.database;

/**
 * sql查询抽象基类
 * <p>
 * 用于创建一个统一的查询抽象对象，上层的接口与底层的实现都使用统一的编码规则
 * </p>
 *
 */
public abstract class CriteriaElement {

	/**
	 * 排序
	 * @example order by id desc
	 */
	public String orderBy = null;
	
	/**
	 * 分组
	 * @example name,parent
	 */
	public String groupBy = null;
	
	/**
	 * 查询数量起始点
	 */
	public int start;
	
	/**
	 * 查询数量上限
	 */
	public int limit;
	
	public abstract String render();

	public abstract String renderLdap();

	public abstract String renderWhere();

}

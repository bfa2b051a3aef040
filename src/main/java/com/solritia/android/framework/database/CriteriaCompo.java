/*
 * Joins Criteria objects with stored AND/OR words into one parenthesised SQL condition, or into a
 * prefix-style filter through renderLdap. elements and conditions grow together, so each
 * criterion's connective sits at the same index. The first connective is never printed.
 */
package com.solritia.android.framework.database;

import java.util.ArrayList;
import java.util.List;

/**
 * sqlite查询组驱动
 */
public class CriteriaCompo extends CriteriaElement {

	private List<Criteria> elements = new ArrayList<Criteria>();

	private List<String> conditions = new ArrayList<String>();

	public CriteriaCompo() {}

	/**
	 * 
	 * @param criteria Criteria对象
	 * @param condition 条件 AND/OR/NOT
	 */
	public CriteriaCompo(Criteria criteria, String condition) {
		elements.add(criteria);
		conditions.add(condition);
	}

	/**
	 * 
	 * @param criteria Criteria对象
	 */
	public CriteriaCompo(Criteria criteria) {
		this(criteria, "AND");
	}

	/**
	 * 
	 * @param criteria Criteria对象
	 */
	public void add(Criteria criteria) {
		this.add(criteria, "AND");
	}

	/**
	 * 
	 * @param criteria Criteria对象
	 * @param condition 条件 AND/OR/NOT
	 */
	public void add(Criteria criteria, String condition) {
		elements.add(criteria);
		conditions.add(condition);
	}

	public String render() {
		String where = new String();
		
		// 渲染
        Integer count = elements.size();
        
        if(count > 0)
        {
        	where = elements.get(0).render();
        	for(int i = 1; i < count; i++)
        	{
        		// 跳过渲染为空的条件及其AND/OR
        		String part = elements.get(i).render();
        		// An empty part is dropped together with its connective, and a part that follows
        		// an empty start goes in bare. Example: `a` = 'x', an empty part with AND, and `b`
        		// = 'y' with OR render as ( `a` = 'x' OR `b` = 'y').
        		if(part.length() > 0)
        			where += where.length() == 0 ? part : String.format(" %s %s", 
        				conditions.get(i),
        				part);
        	}
        	
        	if(where.length() > 0)
        	    where = String.format("( %s)", where);
        }

        return where;
	}

	/**
	 * ldap渲染，输出filter结构语句
	 * @return
	 */
	public String renderLdap() {
		String filter = new String();
		
		// 渲染
        Integer count = elements.size();
        
		if(count > 0)
		{
			filter = elements.get(0).renderLdap();
			for(int i = 1; i < count; i++)
			{
				// Folds left, and any connective other than AND, NOT included, becomes |. Empty
				// parts are not skipped here. Three criteria p, q, r joined by AND then OR give (
				// | ( & p q ) r ).
				filter = String.format("( %s %s %s )", 
						conditions.get(i).toUpperCase().equals("AND") ? "&" : "|",
						filter,
						elements.get(i).renderLdap());
			}
		}

		return filter;
	}
	
	/**
	 * sqlite驱动渲染模式，输出where结构语句
	 * @return
	 */
	public String renderWhere() {
		// 返回Where子条件
				String where = this.render();

				// 判断是否有效
				if(where.length() == 0)
				    return where;
				
				return String.format("WHERE %s", where);
	}
}

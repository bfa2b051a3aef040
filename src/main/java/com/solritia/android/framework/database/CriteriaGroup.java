/*
 * Applies the same joining rules as CriteriaCompo one level up, combining whole CriteriaCompo
 * groups with AND/OR words into a nested SQL condition or filter.
 */
package com.solritia.android.framework.database;

import java.util.ArrayList;
import java.util.List;

/**
 * sqlite查询多组驱动
 */
public class CriteriaGroup extends CriteriaElement {

	private List<CriteriaCompo> elements = new ArrayList<CriteriaCompo>();

	private List<String> conditions = new ArrayList<String>();

	public CriteriaGroup() {}

	/**
	 * 
	 * @param criteria CriteriaCompo多组对象
	 * @param condition AND/OR/NOT
	 */
	public CriteriaGroup(CriteriaCompo criteria, String condition) {
		elements.add(criteria);
		conditions.add(condition);
	}

	/**
	 * 
	 * @param criteria CriteriaCompo多组对象
	 */
	public CriteriaGroup(CriteriaCompo criteria) {
		this(criteria, "AND");
	}

	/**
	 * 
	 * @param criteria CriteriaCompo多组对象
	 */
	public void add(CriteriaCompo criteria) {
		this.add(criteria, "AND");
	}

	/**
	 * 
	 * @param criteria CriteriaCompo多组对象
	 * @param condition AND/OR/NOT
	 */
	public void add(CriteriaCompo criteria, String condition) {
		elements.add(criteria);
		conditions.add(condition);
	}

	/**
	 * sqlite驱动渲染模式，输出条件语句
	 * @return
	 */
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
        		// Example: groups ( `a` = '1') and ( `b` = '2') joined by OR render as ( ( `a` =
        		// '1') OR ( `b` = '2')). An empty group is dropped together with its connective.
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
	 * ldap驱动渲染模式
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
				// Each step wraps the previous result, so the last group ends up at the outermost
				// level. Any word other than AND becomes |.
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
				else
				    return String.format("WHERE %s", where);
	}
}

/*
 * Holds one column condition and renders it as an SQL WHERE fragment, or through renderLdap as a
 * parenthesised filter term; CriteriaCompo and CriteriaGroup combine these. render quotes values
 * of NORMAL type and inserts values of SPECIAL type raw. IN and NOT IN are handed to renderLdap to
 * build the value list.
 */
package com.solritia.android.framework.database;

/**
 * sqlite查询驱动
 */
public class Criteria extends CriteriaElement {

	public enum TYPE {
		NORMAL, SPECIAL
	};

	private String column = null;

	private String operator = null;

	private Object value = null;

	private TYPE type = TYPE.NORMAL;

	/**
	 * 
	 * @param column 字段名称
	 * @param value 值
	 * @param operator 操作符
	 * @param type 类型 @see TYPE
	 */
	public Criteria(String column, Object value, String operator, TYPE type) {
		this.column = column;
		this.value = value;
		this.operator = operator;
		this.type = type;
	}

	/**
	 * 
	 * @param column 字段名称
	 * @param value 值
	 * @param operator 操作符
	 */
	public Criteria(String column, Object value, String operator) {
		this(column, value, operator , TYPE.NORMAL);
	}

	/**
	 * 
	 * @param column 字段名称
	 * @param value 值
	 */
	public Criteria(String column, Object value) {
		this(column, value, "=", TYPE.NORMAL);
	}

	public String render() {
		String whereFrag = null;
		// sqlite驱动
        
        
		/* 判断操作符为IN、NOT IN时，特殊处理 */
		String operator = this.operator.toUpperCase();
		// Example: operator "in" with value "(a,b)" gives `col` in ('a','b'). The operator is
		// printed as given; upper case is used only for this comparison.
		if("IN".equals(operator) || "NOT IN".equals(operator))
		{
            whereFrag = this.renderLdap();
		}
		else
		{
			// 判断实参是否为空
	        if(this.value == null)
	            return new String();
	        
			// 判断是否为数字类型
	        if (this.value instanceof Number) {
	            this.value = this.value.toString();
	        }
	        
			// 去掉实参左右两侧空格
			String tvalue = this.value.toString().trim();
			// 去掉值中的换号符
			tvalue = tvalue.replaceAll("\n", "");
			
			// 判断实参有效性
			if(tvalue.length() == 0)
			    return new String();
			
			whereFrag = tvalue;
			
			// 处理value是否需要用单引号包括
			String value = null;
			// NORMAL doubles single quotes and wraps the value, so O'Neil becomes 'O''Neil' and
			// the number 5 becomes '5'. SPECIAL inserts the trimmed text as is. A null or blank
			// value yields an empty string, which renderWhere and the combining classes skip.
			if(type == TYPE.NORMAL)
			{
				value = whereFrag.replace("'", "''");
				
				value = String.format("'%s'", value);
			}
			else
			{
				value = whereFrag;
			}
			
			whereFrag = value;
		}

		// 格式化条件
        return String.format("`%s` %s %s", column, this.operator, whereFrag);
	}
	
	/**
	 * Changes the stored operator from > to >= and from < to <=, so a later render of the same
	 * object prints the widened operator.
	 */
	public String renderLdap() {
		// 特殊处理 >、<
		if(operator.equals(">"))
			operator = ">=";
		
		if(operator.equals("<"))
			operator = "<=";
		
		if (this.value instanceof Number) {
	        this.value = this.value.toString();
	    }
        
		// ldap驱动
		String whereFrag = null;

		// 转义!=、<>
		if(operator.equals("!=") || operator.equals("<>"))
			whereFrag = String.format("(!(%s = %s))", column, value);
		else if("IN".equals(operator.toUpperCase()) || "NOT IN".equals(operator.toUpperCase()))
		{
			// Parentheses are stripped and the rest is split on commas without trimming, so "(a,
			// b)" yields ('a',' b'). Each element has its single quotes doubled.
			String values = this.value.toString().replace("(", "").replace(")", "").replace("(", "");
			String result = new String();
			String[] elements = values.split(",");
			for(int i = 0; i < elements.length; i++)
			{
                result = result.concat(String.format("'%s',", elements[i].replace("'", "''")));
			}

			if(result.length() > 0)
			    result = result.substring(0, result.length() - 1);

            whereFrag = String.format("(%s)", result);
		}
		else
			whereFrag = String.format("(%s %s %s)", column, operator, value);

		return whereFrag;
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
		    return new String();
		
		// Returns an empty string when render is empty; otherwise the condition is prefixed with
		// WHERE.
		return String.format("WHERE %s", where);
	}
}

package com.solritia.android.framework.database;

import android.database.Cursor;

/**
 * 数据帮助器接口 
 */
public interface IDatabaseHelper
{
    /**
     * 打开数据库文件
     */
    public void open();
    
    /**
     * 关闭数据库文件
     */
    public void close();
    
    /**
     * 执行一个SQL语句
     * @param sql 操作数据库SQL语句
     * @return 操作结果，如失败返回false,反之true
     * @throws DatabaseHelperException
     */
    public boolean execute(String sql) throws DatabaseHelperException;
    
    /**
     * 执行一个查询语句
     * @param sql 查询语句
     * @return 一个游标对象
     * @throws SqliteHelperException
     */
    public Cursor query(String sql) throws SqliteHelperException;
    
    /**
     * 返回最近插入的主键ID
     */
    public int insertedId() throws SqliteHelperException;
}

package com.solritia.android.framework.database;

import android.database.Cursor;
import android.util.Log;

import com.solritia.android.framework.IGHWHandler;
import com.solritia.android.framework.dataobject.DataObject;
import com.solritia.android.framework.dataobject.DataObject.DataType;
import com.solritia.android.framework.dataobject.DataObject.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据库操作对象
 */
public class DatabaseHandler extends IGHWHandler
{
    public DatabaseHandler(DataObject dbConfigObject)
    {
        // invincibleSql, reload and the insert, update and delete methods test helper for null
        // before they use it, and each has its own answer for that case.
        this.helper = DatabaseChooser.instance().helperWithName(dbConfigObject);
    }

    @Override
    public boolean reload()
    {
        // error starts false, so a null helper skips both calls and the method reports success.
        boolean error = false;
        
        try
        {
            if (this.helper != null)
            {
                // The connection is closed and then opened again in this order; an exception from
                // either call sets error and the method returns false.
                this.helper.close();
                this.helper.open();
            }
        } catch (Exception exception)
        {
            error = true;
        }
        
        return (error == false);
    }

    @Override
    public boolean renewable()
    {
        return false;
    }

    /**
     * 数据库帮助器
     */
    private IDatabaseHelper helper = null;

    /**
     * 当前操作的表名称
     */
    private String tableName = null;

    /**
     * 设置当前操作的表名称
     * @param name 表名称
     */
    public void setTableName(String name)
    {
        this.tableName = name;
        // The previous table's mappings and key are cleared first, so a table with no primary key
        // leaves primaryKey null instead of keeping the old table's key.
        this.typeMappings.clear();
        this.primaryKey = null;
        this.schemas = this.invincibleSql(String.format("pragma table_info (`%s`)", name));
        
        for (DataObject col : this.schemas)
        {
            String colName = (String)col.getVariable("name");
            this.typeMappings.put(colName, this.sqliteType2DataType((String)col.getVariable("type")));
            
            // Only a pk value of exactly 1 marks the key column; for example, a column declared id
            // INTEGER PRIMARY KEY reports pk "1" and becomes primaryKey, while an ordinary column
            // reports "0".
            if (Integer.parseInt((String)col.getVariable("pk")) == 1)
            {
                System.out.println(colName + "=" + (String)col.getVariable("pk") + "=" + Boolean.valueOf((String)col.getVariable("pk")));
                this.primaryKey = colName;
            }
        }
    }

    /**
     * 表字段及其对应的类型列表
     */
    private ArrayList<DataObject> schemas = new ArrayList<DataObject> ();

    /**
     * 字段属性映射
     */
    private HashMap<String, DataObject.DataType> typeMappings = new HashMap<String, DataObject.DataType>();

    /**
     * 当前表主键字段名称
     */
    private String primaryKey = null;
    
    /**
     * 根据SQLite的字段类型，返回Java格式的类型
     * @param sqliteType SQLite数据类型
     * @return Java数据类型
     */
    private DataType sqliteType2DataType(String sqliteType)
    {
        // The whole lowercased declared type must match a name, so "INTEGER" maps to INT, but
        // "VARCHAR(20)" or "DECIMAL(10,2)" fall through to STRING.
        sqliteType = sqliteType.toLowerCase();

        // "boolean" and "numeric" count as integers too, so columns of those types are later read
        // with Cursor.getInt.
        if (sqliteType.equals("integer") == true ||
            sqliteType.equals("int") == true ||
            sqliteType.equals("tinyint") == true ||
            sqliteType.equals("smallint") == true ||
            sqliteType.equals("mediumint") == true ||
            sqliteType.equals("bitint") == true ||
            sqliteType.equals("unsigned big int") == true ||
            sqliteType.equals("int2") == true ||
            sqliteType.equals("int8") == true ||
            sqliteType.equals("boolean") == true ||
            sqliteType.equals("numeric") == true)
        {
            return DataType.INT;
        }
        else if (sqliteType.equals("real") == true ||
                 sqliteType.equals("double") == true ||
                 sqliteType.equals("double precision") == true ||
                 sqliteType.equals("float") == true)
        {
            return DataType.FLOAT;
        }
        else if (sqliteType.equals("blob") == true)
        {
            return DataType.BLOB;
        }
        else
        {
            // Any declared type not listed above, including an empty one, is treated as text and
            // read with getString.
            return DataType.STRING;
        }
    }
    
    /**
     * 执行一条SQL <tt>String</tt>
     * 1. 对于insert、update、delete类型的SQL，成功返回空列表，失败返回null
     * 2. 对于其他类型的SQL，返回查询得到的行对象列表
     * 执行出错时返回空列表，帮助器为空时返回null
     * @param sql 需要执行的语句
     */
    public ArrayList<DataObject> invincibleSql(String sql)
    {
        try
        {
            // A missing helper is the case reported as null; read errors further down return an
            // empty list instead.
            if (this.helper == null)
            {
                Log.e("DataObjectHandler", "helper is null");
                return null;
            }
            
            ArrayList<DataObject> result = new ArrayList<DataObject> ();
            
            // Statements are sorted by their first six characters, lowercased, so "INSERT INTO
            // ..." and "insert into ..." take the same path. A statement shorter than six
            // characters makes substring throw, and the generic catch below turns that into an
            // empty list.
            if (sql.toLowerCase().substring(0, 6).equals("insert") == true ||
                sql.toLowerCase().substring(0, 6).equals("update") == true ||
                sql.toLowerCase().substring(0, 6).equals("delete") == true)
            {
                // The SqliteHelper version of execute returns false on a constraint violation;
                // that failure is passed on as null, and success as an empty list.
                if (this.helper.execute(sql) == true)
                {
                    return result;
                }
                else
                {
                    return null;
                }
            }
            else
            {
                Cursor cursor = this.helper.query(sql);
                if (cursor != null)
                {
                    int curColumn = 0;
                    
                    // An empty result set cannot move to its first row, so it reaches the
                    // DatabaseHelperException catch below and the caller receives an empty list.
                    if (cursor.moveToFirst() == false)
                    {
                        cursor.close();
                        throw new DatabaseHelperException("move curosr to first fail");
                    }
                    
                    // The loop runs once per row and advances the cursor at the end of each pass.
                    for (int i = 0; i < cursor.getCount(); ++i)
                    {
                        DataObject row = new DataObject ();
                        
                        for (curColumn = 0; curColumn < cursor.getColumnCount(); ++curColumn)
                        {
                            String curColumnName = cursor.getColumnName(curColumn);
                            
                            if (this.typeMappings.size() == 0)
                            {
                                row.initVariable(curColumnName,
                                                 DataType.STRING,
                                                 cursor.getString(curColumn));
                                continue;
                            }
                            
                            // With a table set, values are read by the type learned from the
                            // schema; for example, with typeMappings {id=INT, name=STRING}, the
                            // row (3, 'a') becomes id as int 3 and name as "a".
                            DataObject.DataType curColumnType = this.typeMappings.get(curColumnName);
                            if (curColumnType == DataType.INT)
                            {
                                row.initVariable(curColumnName,
                                                 curColumnType,
                                                 cursor.getInt(curColumn));
                            }
                            if (curColumnType == DataType.FLOAT)
                            {
                                row.initVariable(curColumnName,
                                                 curColumnType,
                                                 cursor.getFloat(curColumn));
                            }
                            if (curColumnType == DataType.BLOB)
                            {
                                row.initVariable(curColumnName,
                                                 curColumnType,
                                                 cursor.getBlob(curColumn));
                            }
                            if (curColumnType == DataType.STRING)
                            {
                                row.initVariable(curColumnName,
                                                 curColumnType,
                                                 cursor.getString(curColumn));
                            }
                        }
                        
                        // Rows read from the database are marked OLD, so passing one to
                        // insertByDataObject later issues an UPDATE for it rather than an INSERT.
                        row.setStatus(Status.OLD);
                        result.add(row);
                        cursor.moveToNext();
                    }
                    
                    // The cursor is closed only after every row has been copied into DataObjects,
                    // so the returned list does not depend on it.
                    cursor.close();
                    
                    return result;
                }
                else
                {
                    throw new DatabaseHelperException("cursor is null");
                }
            }
        } catch (DatabaseHelperException exception)
        {
            // Both catches print the message and return an empty list, so a failed query looks
            // like one with no rows; null comes back only for a missing helper or a write that
            // execute reports as failed.
            System.out.println("query fail, reason = " + exception.getMessage());
            return new ArrayList<DataObject> ();
        } catch (Exception exception)
        {
            System.out.println("query fail, reason = " + exception.getMessage());
            return new ArrayList<DataObject> ();
        }
    }

    /**
     * 根据主键查询特定列对象
     * @param privateKey 私有键值，要求为整形或者字符串型
     * @return 存在返回行对象，否则返回null
     */
    public DataObject getDataByPrivateKey(Object privateKey)
    {
        // Numbers are turned into strings, so 5 and "5" give the same clause, WHERE `id` = '5'.
        if (privateKey instanceof Number)
        {
            privateKey = privateKey.toString();
        }

        // Single quotes in the key are doubled, so O'Neil is sent as 'O''Neil'. tableName and
        // primaryKey come from setTableName, which must have run first.
        ArrayList<DataObject> result = this.invincibleSql(String.format("SELECT * FROM `%s` WHERE `%s` = '%s'",
                                                                        this.tableName,
                                                                        this.primaryKey,
                                                                        String.valueOf(privateKey).replace("'", "''")));

        // No match and several matches are both treated as not found and give null.
        if (result != null && result.size() == 1)
        {
            return result.get(0);
        }
        else
        {
            System.out.println("object count not equal 1");
        }

        return null;
    }

    /**
     * Transaction control goes through execute, whose SqliteHelper version accepts BEGIN, END and
     * ROLLBACK with or without a trailing semicolon. A failure is only printed, so the caller gets
     * no signal.
     */
    public void begin()
    {
        try
        {
            this.helper.execute("BEGIN;");
        } catch (DatabaseHelperException exception)
        {
            System.out.println("transaction begin fail.");
        }
    }

    public void end()
    {
        try
        {
            // END is SQLite's synonym for COMMIT, so this commits the transaction opened by begin.
            this.helper.execute("END;");
        } catch (DatabaseHelperException exception)
        {
            System.out.println("transaction end fail.");
        }
    }

    public void rollback()
    {
        try
        {
            // Written without a semicolon; the pattern in SqliteHelper.execute accepts both forms.
            this.helper.execute("ROLLBACK");
        } catch (DatabaseHelperException exception)
        {
            System.out.println("transaction rollback fail.");
        }
    }
    
    /**
     * 获取指定条件的数据对象
     * @param criteria 条件对象
     * @return 返回数据对象列表
     */
    public ArrayList<DataObject> getDataByCriteria(CriteriaElement criteria)
    {
        // With a null criteria the query is a bare SELECT * over the whole table, with no WHERE
        // and no ORDER BY.
        String sql = String.format("SELECT * FROM `%s`", this.tableName);
        
        if (criteria != null)
        {
            sql = sql.concat(criteria.renderWhere());
            
            if (criteria.groupBy != null)
            {
                // Backticks inside the group name are doubled so it stays one quoted identifier;
                // a`b becomes `a``b`.
                sql = sql.concat(String.format(" GROUP BY `%s`", criteria.groupBy.replace("`", "``")));
            }
            
            if (criteria.orderBy != null)
            {
                sql = sql.concat(String.format(" ORDER BY %s", criteria.orderBy));
            }
            else
            {
                // Without an explicit order, rows come sorted by primary key ascending when the
                // table has one, so repeated calls return rows in the same order.
                if (this.primaryKey != null)
                {
                    sql = sql.concat(String.format(" ORDER BY `%s` ASC", this.primaryKey));
                }
            }
        }
         
        System.out.println(sql);

        return this.invincibleSql(sql);
    }
    
    /**
     * 获取指定条件数据数量
     * @param criteria 条件对象
     */
    public int getCount(CriteriaElement criteria)
    {
        // The criteria's WHERE text is appended after a space, for example SELECT COUNT(*) FROM
        // `user` followed by the rendered condition.
        String sql = String.format("SELECT COUNT(*) FROM `%s`", this.tableName);

        if (criteria != null)
        {
            sql = sql.concat(String.format(" %s", criteria.renderWhere()));
        }

        int result = 0;
        
        try
        {
            // The helper is queried directly rather than through invincibleSql, because the single
            // COUNT(*) column has no entry in typeMappings and is read here as an int at index 0.
            Cursor cursor = this.helper.query(sql);
            
            if (cursor.moveToFirst() == false)
            {
                result = 0;
            }
            else
            {
                result = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception exception)
        {
            // Any exception leaves result at 0, so 0 means either no matching rows or a failed
            // query.
            System.out.println("query count fail");
        }

        return result;
    }
    
    /**
     * 插入一个数据行
     * @param object 数据行对象
     * @return true成功，false失败
     */
    public boolean insertByDataObject(DataObject object)
    {
        String sql = null;
        
        // The table name and helper must both be set, so setTableName has to run before any insert
        // or update.
        if (this.tableName == null || this.helper == null)
        {
            System.out.println("table name is null");
            return false;
        }
        
        HashMap<String, Object> properties = object.getVariables();
        
        // A NEW object becomes an INSERT that covers every schema column; any other status becomes
        // an UPDATE keyed on the primary key.
        if (object.getStatus() == Status.NEW)
        {
            String column = new String();
            String value = new String();
            
            // Columns come from schemas, not from the object, so properties with no matching
            // column are ignored and absent ones are inserted as empty strings.
            for (DataObject col : this.schemas)
            {
                String name = (String)col.getVariable("name");
                Object curValue = properties.get(name);
                
                // Numbers are turned into text so every value is written in the same quoted form.
                if (curValue instanceof Number)
                {
                    curValue = curValue.toString();
                }

                String curValueString = (String)curValue;
                
                if (curValueString == null)
                {
                    curValueString = "";
                }
                
                // An empty or absent primary key is written as NULL so SQLite assigns it; for an
                // INTEGER PRIMARY KEY column this gives the next rowid.
                if (name.equals(this.primaryKey) == true && curValueString.length() == 0)
                {
                    column = column.concat(String.format("`%s`,", name));
                    value = value.concat("NULL,");
                    continue;
                }
                
                System.out.println("te2t" + column);
                
                column = column.concat(String.format("`%s`,", name));
                // For example, id absent and name O'Neil build the lists `id`,`name`, and
                // NULL,'O''Neil', each ending in a comma.
                value = value.concat(String.format("'%s',", curValueString.replace("'", "''")));
            }
            
            System.out.println("=====");
            
            // The trailing comma is removed from both lists; an empty schema leaves both empty.
            column = column.length() > 0 ? column.substring(0, column.length() - 1) : column;
            value = value.length() > 0 ? value.substring(0, value.length() - 1) : value;
            sql = String.format("INSERT INTO `%s` (%s) VALUES (%s)", this.tableName, column, value);
            
            System.out.println("sql" + sql);
        }
        else
        {
            String condition = new String();
            String primaryCondition = null;
            
            for (DataObject col : this.schemas)
            {
                String name = (String)col.getVariable("name");
                Object curValue = properties.get(name);
                
                if (curValue instanceof Number)
                {
                    curValue = curValue.toString();
                }
                
                // Null and any value that is neither text nor a number are skipped, so those
                // columns keep their stored values.
                String curValueString = curValue instanceof String ? (String)curValue : null;
                
                if (curValueString == null)
                {
                    continue;
                }
                
                // The primary key goes into the WHERE clause and every other column into SET.
                if (name.equals(this.primaryKey) == true)
                {
                    primaryCondition = String.format("`%s` = '%s'", name, curValueString.replace("'", "''"));
                }
                else
                {
                    condition = condition.concat(String.format("`%s` = '%s',", name, curValueString.replace("'", "''")));
                }
            }
            
            condition = condition.length() > 0 ? condition.substring(0, condition.length() - 1) : condition;
            // For example, {id=3, name="a"} gives UPDATE `user` SET `name` = 'a' WHERE `id` = '3';
            sql = String.format("UPDATE `%s` SET %s WHERE %s;", this.tableName, condition, primaryCondition);
        }

        try
        {
            if (this.helper.execute(sql) == false)
                return false;

            // After a successful INSERT, the id from insertedId is written back to the object's
            // primary-key property; insertedId has to run right after the INSERT on the same
            // helper.
            if (object.getStatus() == Status.NEW)
                object.setVariable(this.primaryKey, this.helper.insertedId());
            return true;
        } catch (DatabaseHelperException exception)
        {
            System.out.println("fail : " + sql);
            return false;
        }
    }

    /**
     * 根据条件修改
     * 只处理数值和字符串类型的值，其他值被忽略
     * @param condition 需要修改的字段及其新值
     * @param criteria 条件对象
     * @return 修改成功true,失败false
     */
    public boolean updateByHashMap(HashMap<String, Object> condition, CriteriaElement criteria)
    {
        if (this.tableName == null || this.helper == null)
        {
            System.out.println("table name is null");
            return false;
        }
        
        String sql = String.format("UPDATE `%s` SET ", this.tableName);

        // An empty map is refused before any SQL is built.
        if (condition.isEmpty() == true)
        {
            System.out.println("condition is empty");
            return false;
        }

        // Numbers are written without quotes and strings with quotes, single quotes doubled; for
        // example, {age=30, name="it's"} adds `age` = 30,`name` = 'it''s', in the map's iteration
        // order.
        for (Map.Entry<String, Object> entry : condition.entrySet())
        {
            if (entry.getValue() instanceof Number)
            {
                sql = sql.concat(String.format("`%s` = %s,", entry.getKey(), entry.getValue()));
            }
            else if (entry.getValue() instanceof String)
            {
                sql = sql.concat(String.format("`%s` = '%s',", entry.getKey(), entry.getValue().toString().replace("'", "''")));
            }
        }

        // Removes the last character, which is the comma left by the loop.
        sql = sql.length() != 0 ? sql.substring(0, sql.length() - 1) : sql;

        // With no criteria the UPDATE has no WHERE clause and changes every row.
        if (criteria != null)
        {
            sql = sql.concat(" ").concat(criteria.renderWhere());
        }

        try
        {
            return this.helper.execute(sql);
        } catch (DatabaseHelperException exception)
        {
            System.out.println("fail : " + sql);
            return false;
        }
    }

    /**
     * 删除特定的数据行
     * @param object 数据行对象，按主键删除
     */
    public boolean deleteByDataObject(DataObject object)
    {
        if (this.tableName == null || this.helper == null)
        {
            System.out.println("table name is null");
            return false;
        }
        
        // The key column is the one setTableName found, so the object only needs its primary-key
        // property set.
        Object primaryValue = object.getVariable(this.primaryKey);
        
        // For example, id 7 gives DELETE FROM `user` WHERE `id` = '7'; a missing value gives =
        // NULL, which SQL never treats as true, so no row is deleted.
        String sql = String.format("DELETE FROM `%s` WHERE `%s` = %s;",
                                   this.tableName,
                                   this.primaryKey,
                                   primaryValue == null
                                       ? "NULL"
                                       : String.format("'%s'", String.valueOf(primaryValue).replace("'", "''")));
        
        try
        {
            return this.helper.execute(sql);
        } catch (DatabaseHelperException exception)
        {
            System.out.println("fail : " + sql);
            return false;
        }
    }

    /**
     * 根据条件删除
     * @param criteria 条件，如果为空则删除整个表中的数据
     * @return 删除是否成功 true成功，false失败
     */
    public boolean deleteByCriteria(CriteriaElement criteria)
    {
        if (this.tableName == null || this.helper == null)
        {
            System.out.println("table name is null");
            return false;
        }
        
        // The statement starts with "DELETE", so SqliteHelper.execute accepts it as a write.
        String sql = String.format("DELETE FROM `%s`", this.tableName);

        if (criteria != null)
        {
            sql = sql.concat(String.format(" %s", criteria.renderWhere()));
        }

        try
        {
            return this.helper.execute(sql);
        }
        catch (DatabaseHelperException exception)
        {
            System.out.println("fail : " + sql);
            return false;
        }
    }
}

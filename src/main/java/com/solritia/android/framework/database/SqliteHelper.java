/*
 * Wraps an Android SQLiteDatabase opened read-write on an existing file. execute takes writes and
 * transaction control, and query takes everything else. The constructor refuses a missing file and
 * opens the database at once, so a new helper starts with a live handler that close and open can
 * later cycle. Constraint violations become a false or null result, while the wrong kind of
 * statement or a null handler throws SqliteHelperException.
 */
package com.solritia.android.framework.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

/**
 * SQLite数据库访问助手
 */
public class SqliteHelper implements IDatabaseHelper
{
    /**
     * 构造函数
     * @param filePath 数据库文件路径
     */
    public SqliteHelper (String filePath) throws SqliteHelperException, SQLiteException
    {
        File databaseFile = new File (filePath);
        
        // The file must already exist, because opening with OPEN_READWRITE alone does not create a
        // database file.
        if (databaseFile.exists() == false)
        {
            throw new SqliteHelperException ("databse file not found.");
        }
        
        this.filePath = filePath;
        this.open();
    }

    /**
     * 数据库文件路径
     */
    private String filePath = null;

    /**
     * 数据库句柄
     */
    public SQLiteDatabase handler = null;

    @Override
    public void open()
    {
        try
        {
            // Any failure, including an exception from openDatabase, is rethrown as the unchecked
            // SQLiteException, so open and close need no throws clause.
            this.handler = SQLiteDatabase.openDatabase(this.filePath, null, SQLiteDatabase.OPEN_READWRITE);
            if (this.handler == null) throw new SQLiteException ("open database fail.");
        } catch (Exception exception)
        {
            throw new SQLiteException ("open database fail.");
        }
    }

    @Override
    public void close()
    {
        try
        {
            if (this.handler != null)
                this.handler.close();
        } catch (Exception exception)
        {
            throw new SQLiteException ("close database file.");
        }
    }

    @Override
    public boolean execute(String sql) throws SqliteHelperException
    {
        if (this.handler == null)
        {
            throw new SqliteHelperException ("execute: handler is null");
        }

        // Allowed statements are BEGIN, END or ROLLBACK in any case with an optional semicolon,
        // and statements starting with insert, update or delete; for example, "ROLLBACK" passes
        // and "select 1" throws.
        if (sql.matches("(?i)(begin|end|rollback);?") == false &&
            sql.toLowerCase().substring(0, 6).equals("insert") == false &&
            sql.toLowerCase().substring(0, 6).equals("update") == false &&
            sql.toLowerCase().substring(0, 6).equals("delete") == false)
        {
            throw new SqliteHelperException ("execute: this method can't use for insert or update");
        }

        try
        {
            // Only SQLiteConstraintException is turned into false; other SQLiteException types
            // pass up to the caller.
            this.handler.execSQL(sql);
        } catch (SQLiteConstraintException sqliteConstraitException)
        {
            Log.e(this.getClass().getName(), "sql exception : " + sql);
            return false;
        }
        return true;
    }

    @Override
    public Cursor query(String sql) throws SqliteHelperException
    {
        if (this.handler == null)
        {
            throw new SqliteHelperException ("handler is null");
        }

        if (sql.toLowerCase().substring(0, 6).equals("insert") == true ||
            sql.toLowerCase().substring(0, 6).equals("update") == true ||
            sql.toLowerCase().substring(0, 6).equals("delete") == true)
        {
            throw new SqliteHelperException ("this method only use for select");
        }

        try
        {
            Cursor cursor = this.handler.rawQuery(sql, null);
            return cursor;
        } catch (SQLiteConstraintException sqliteConstraitException)
        {
            Log.e(this.getClass().getName(), "sql exception : " + sql);
            return null;
        }
    }

    @Override
    public int insertedId() throws SqliteHelperException
    {
        // last_insert_rowid() is tracked per connection, so this reads the id of the latest INSERT
        // made through this handler.
        Cursor cursor = this.query("SELECT last_insert_rowid();");
        if (!cursor.moveToFirst())
        {
            Log.e(this.getClass().getName(), "get inserted Id fail");
        }

        if (cursor.getCount() == 0)
        {
            Log.e(this.getClass().getName(), "get inserted cursor count fail");
        }

        int id = cursor.getInt(0);
        cursor.close();
        
        return id;
    }
}

/*
 * SQLite-specific DatabaseHelperException thrown by SqliteHelper; catching the parent type also
 * catches it.
 */
package com.solritia.android.framework.database;

/**
 * SQLite数据库异常
 * 
 */
public class SqliteHelperException extends DatabaseHelperException
{
    private static final long serialVersionUID = 0x1L;

    public SqliteHelperException(String description)
    {
        super(description);
    }
}

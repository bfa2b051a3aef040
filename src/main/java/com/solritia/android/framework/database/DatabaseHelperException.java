/*
 * Checked exception for database helper failures; each construction writes its stack trace and
 * description to the Android log.
 */
package com.solritia.android.framework.database;

import android.util.Log;

/**
 * 数据帮助器异常
 * 
 */
public class DatabaseHelperException extends Exception
{
    private static final long serialVersionUID = 0x1L;

    public DatabaseHelperException(String description)
    {
        super(description);

        Log.e(this.getClass().getName(), String.format("%s : %s", Log.getStackTraceString(this), description));
    }
}

/*
 * Builds one DatabaseHandler for each table and view of a configured database. generator reads the
 * db, path, helper, type and save hints into a config DataObject and lists sqlite_master through a
 * handler with no table set. It then makes one handler per entry, named ghw.db.<db>.<table>, with
 * setTableName already applied; a missing hint gives an empty list.
 */
package com.solritia.android.framework.database;

import com.solritia.android.framework.IGHWHandler;
import com.solritia.android.framework.IHandlerGenerator;
import com.solritia.android.framework.dataobject.DataObject;

import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseHandlerGenerator implements IHandlerGenerator
{
    @Override
    public ArrayList<IGHWHandler> generator(HashMap<String, String> hint)
    {
        final String name = hint.get("db");
        final String path = hint.get("path");
        final String helper = hint.get("helper");
        final String type = hint.get("type");
        final String save = hint.get("save");
        
        if (name == null ||
            path == null ||
            helper == null ||
            type == null ||
            save == null)
        {
            System.out.println("one of the (dbName & dbPath & dbHelper & dbType & dbSavePath) not set");
            return new ArrayList<IGHWHandler> ();
        }
        
        DataObject config = new DataObject ();
        config.initVariable("db", name);
        config.initVariable("path", path);
        config.initVariable("helper", helper);
        config.initVariable("type", type);
        config.initVariable("save", save);

        DatabaseHandler handler = new DatabaseHandler (config);
        
        // This probe handler has no table set, so every column of each sqlite_master row comes
        // back as a string, and name is read by casting to String.
        ArrayList<DataObject> tables = handler.invincibleSql("select * from sqlite_master where ( type = 'table' or type = 'view' )");

        ArrayList<IGHWHandler> result = new ArrayList<IGHWHandler> ();
        
        for (DataObject table : tables)
        {
            final String tableName = (String)table.getVariable("name");

            // For example, db "main" and table "user" give the identify ghw.db.main.user.
            final String identify = String.format("ghw.db.%s.%s", name, tableName);
            
            // Each table gets its own handler because setTableName stores the schema, type
            // mappings and primary key on the handler.
            DatabaseHandler curHandler = new DatabaseHandler (config);
            curHandler.setIdentify(identify);
            curHandler.setTableName(tableName);
            
            result.add(curHandler);
        }

        return result;
    }

}

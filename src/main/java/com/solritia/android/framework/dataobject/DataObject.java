/*
 * Keeps a set of named values, each stored with a declared DataType and a required flag, plus a
 * NEW or OLD status. Each key maps to its own small map holding type, value and flag under the
 * three private key strings. initVariable defines or redefines an entry, while setVariable only
 * swaps its value. Values are read back as a single value, as a list of values or as a fresh
 * key-to-value map. allowable() checks the stored values against their declared types.
 */
package com.solritia.android.framework.dataobject;

import android.util.Log;

import com.solritia.android.framework.IGHWObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * IGHWObject : DataObject<br>
 * <br>
 * p.s.<br>
 * varaibles : HashMap<br>
 *       | key :  variable key<br>
 *       | value : {key_dtype : DataType, key_value : value, key_required : boolean}<br>
 *              use to initVariable<br>
 * objectStatus : Status<br>
 *
 */
public class DataObject extends IGHWObject implements Serializable {

    /**
     * Description:
     * enum DataObject.Status
     *
     */
    public enum Status {NEW, OLD}

    /**
     * Description:
     * enum DataObject.DataType
     *
     */
    public enum DataType {STRING, INT, FLOAT, BLOB}

    /**
     * Inner keys of each per-variable map; they only need to differ from one another, since they
     * are private and never reach callers.
     */
    private static String DATA_OBJ_DTYPE_KEY = "DATA_OBJ_DTYPE_KEY";
    private static String DATA_OBJ_REQUIRE_KEY = "DATA_OBJ_REQUIRE_KEY";
    private static String DATA_OBJ_VALUE_KEY = "DATA_OBJ_VALUE_KEY";
    /**
     * Aliases so callers can write DataObject.NEW or DataObject.OLD instead of going through the
     * Status enum.
     */
    public static Status NEW = Status.NEW;
    public static Status OLD = Status.OLD;

    /**
     * Outer key is the variable name; the inner map holds type, value and required flag. Being a
     * HashMap, the order of getValues and getVariables follows hashing, not the order of
     * initVariable calls.
     */
    private HashMap<String, HashMap<String, Object>> variables = new HashMap<String, HashMap<String, Object>>();
    /**
     * Starts as NEW; only setStatus changes it.
     */
    private Status objectStatus = Status.NEW;

    public DataObject() {

    }

    /**
     * initVariable
     *
     * @param key  : variavle key
     * @param type : DataObject.DataType
     */
    public void initVariable(String key, DataType type) {
        // Defaults are an empty string value and required true, so a fresh variable reads back as
        // "" rather than null.
        this.initVariable(key, type, new String(), true);
    }

    /**
     * initVariable
     *
     * @param key  : variavle key
     * @param type : DataObject.DataType
     * @param val  : value
     */
    public void initVariable(String key, DataType type, Object val) {
        this.initVariable(key, type, val, true);
    }

    /**
     * initVariable
     *
     * @param key  : variable key
     * @param val  : value
     */
    public void initVariable(String key, Object val){
        // Without a type the variable is declared STRING, even when val is a number, so
        // allowable() will then reject a non-String val such as an Integer 5.
        this.initVariable(key, DataType.STRING, val, true);
    }

    /**
     * initVariable
     *
     * @param key      : variavle key
     * @param type     : DataObject.DataType
     * @param val      : value
     * @param required : is required
     */
    public void initVariable(String key, DataType type, Object val,
                             boolean required) {

        // An existing entry is reused, so calling again on the same key overwrites type, value and
        // flag in place rather than adding a second entry.
        HashMap<String, Object> subVariables = variables.get(key);

        if (subVariables == null) {
            subVariables = new HashMap<String, Object>();
        }

        subVariables.put(DATA_OBJ_DTYPE_KEY, type);
        subVariables.put(DATA_OBJ_VALUE_KEY, val);
        subVariables.put(DATA_OBJ_REQUIRE_KEY, required);

        variables.put(key, subVariables);
    }

    /**
     * initVariables
     *
     * @param stringValues : HashMap<String, Object>
     */
    public void initVariables(HashMap<String, Object> stringValues) {
        // Every entry goes through the two-argument form, so all of them are typed STRING and
        // marked required.
        for (String key : stringValues.keySet()) {
            this.initVariable(key, stringValues.get(key));
        }
    }

    /**
     * setStatus
     *
     * @param status : DataObject.Status
     */
    public void setStatus(Status status) {
        objectStatus = status;
    }

    /**
     * getStatus
     *
     * @return DataObject.Status
     */
    public Status getStatus() {
        return objectStatus;
    }

    /**
     * setVariable
     *
     * @param key   : variable key
     * @param value : value
     */
    public void setVariable(String key, Object value) {
        // Unknown keys are created on the fly via initVariable(key, value), which types them as
        // STRING; the lookup is then repeated to get the new inner map.
        HashMap<String, Object> subVariables = variables.get(key);
        if (subVariables == null) {
            this.initVariable(key, value);
            subVariables = variables.get(key);
        }

        // Null is stored as an empty string, so getVariable never returns null for a key set here,
        // and allowable() skips such empty values.
        Object objectValue = value == null ? new String() : value;

        subVariables.put(DATA_OBJ_VALUE_KEY, objectValue);
    }

    /**
     * setVariables
     *
     * @param keys   : List<String> key list
     * @param values : List<?> object list
     */
    public void setVariables(List<String> keys, List<?> values) {
        // 紀錄 value
        String logTag = this.getClass().toString();
        String logMessage = null;

        // valuse 和 keys 的數量需符合
        if (keys.size() != values.size()) {

            // A count mismatch logs the current stack trace and returns before any key is set; for
            // example, three keys with two values leave the object unchanged.
            logMessage = String.format("%s : key and value count not match",
                    Log.getStackTraceString(new Throwable()));
            Log.e(logTag, logMessage);

            return;
        }

        // Pairs keys and values by index, each going through setVariable, so unknown keys are
        // created and nulls become empty strings.
        for (int i = 0; i < keys.size(); i++) {
            this.setVariable(keys.get(i), values.get(i));
        }
    }

    /**
     * getVariable
     *
     * @param key : variable key
     * @return Object
     */
    public Object getVariable(String key) {
        HashMap<String, Object> variable = variables.get(key);
        // Returns null both for an unknown key and for a key whose stored value is null, which
        // only initVariable can store.
        return variable == null ? variable : variables.get(key).get(
                DATA_OBJ_VALUE_KEY);
    }

    /**
     * getValues
     *
     * @return List<Object>
     */
    public List<Object> getValues() {
        List<Object> values = new ArrayList<Object>();

        // Iterates a copy of the inner maps; the list holds values only, without keys, in hash
        // order.
        for (HashMap<String, Object> subVariables : new ArrayList<HashMap<String, Object>>(
                variables.values())) {
            values.add(subVariables.get(DATA_OBJ_VALUE_KEY));
        }

        return values;
    }

    /**
     * getVariables
     *
     * @return HashMap<String, Object>
     */
    public HashMap<String, Object> getVariables() {
        // Builds a new map on each call, so changes to the result do not reach the stored
        // variables, though the value objects themselves are the same references.
        HashMap<String, Object> variablesObj = new HashMap<String, Object>();
        for (String key : new ArrayList<String>(variables.keySet())) {
            Object value = variables.get(key).get(DATA_OBJ_VALUE_KEY);
            variablesObj.put(key, value);
        }
        return variablesObj;
    }

    /**
     * removeVariable
     *
     * @param key : variable key
     */
    public void removeVariable(String key) {
        // variable == null return
        if (variables.get(key) == null) {
            return;
        }
        variables.remove(key);
    }

    /**
     * allowable
     *
     * @return boolean
     */
    public boolean allowable() {
        // 做型態檢查
        for (String key : new ArrayList<String>(variables.keySet())) {
            Object value = variables.get(key).get(DATA_OBJ_VALUE_KEY);
            Object valueType = variables.get(key).get(DATA_OBJ_DTYPE_KEY);

            // Null values and values whose toString() is empty pass whatever their declared type,
            // so an unset variable never fails the check.
            if (value == null || value.toString().equals("")) {
                continue;
            }

            // INT accepts any Number subclass: a Float 1.5 passes, but the String "12" fails and
            // returns false at once.
            if ((valueType == DataType.INT)
                    && (value instanceof Number == false)) {
                String logMessage = String.format(
                        "%s : value type not equal Number, Value instance is %s",
                        Log.getStackTraceString(new Throwable()),
                        value.getClass().getName());
                Log.e(this.getClass().getName(), logMessage);
                return false;
            }

            // STRING needs an actual String; FLOAT and BLOB entries are checked by neither test.
            if ((valueType == DataType.STRING)
                    && (value instanceof String == false)) {
                String logMessage = String
                        .format("%s : value type not equal String, Value instance is %s",
                                Log.getStackTraceString(new Throwable()), value.getClass().getName());
                Log.e(this.getClass().getName(), logMessage);
                return false;
            }
        }

        // Reached only when no entry failed, including when there are no variables at all.
        return true;
    }

}

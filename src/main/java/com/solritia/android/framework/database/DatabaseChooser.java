/*
 * A singleton that maps a data object's db name to one cached IDatabaseHelper, created on first
 * request. The helper class is found by reflection in this package from the object's helper
 * setting. It is constructed with the file path that DatabaseDeployer returns after copying the
 * bundled database into place.
 */
package com.solritia.android.framework.database;

import com.solritia.android.framework.dataobject.DataObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * 数据库分管器
 * <p>
 * 本类是数据库系统的准入，根据实体数据对象的配置来选择并创建相应的数据库助手
 * </p>
 */
public class DatabaseChooser {
	/** 单例实体引用 */
	private static DatabaseChooser instance = new DatabaseChooser();
	/** 数据库助手列表 */
	private HashMap<String,IDatabaseHelper> helpers = null;

	/** 空私有构造函数 */
	private DatabaseChooser() {
		helpers = new HashMap<String,IDatabaseHelper>();
	}

	/** 获取单例的引用 
	 * @return DatabaseChooser 单例对象 */
	public static DatabaseChooser instance()
	{
		return instance;
	}
	
	/**
	 * 通过动态类加载来定位实体数据对应的数据库助手
	 * @param object 实体类对象的元数据类(@see DataObject)，
	 * 通过其中的配置找到正确的数据库系统；
	 * @return IDatabaseHelper 数据库操作助手参考
	 */
	public IDatabaseHelper helperWithName(DataObject object) {
		// 检查参数
		String db = (String) object.getVariable("db");
		// All four settings are cast to String. The cache is keyed by db alone, so later objects
		// with the same db get the first helper even if path, save or helper differ.
		String path = (String) object.getVariable("path");
		String save = (String) object.getVariable("save");
		String helper = (String) object.getVariable("helper");

		// 查找引用可用的对象
		IDatabaseHelper ret = helpers.get(db);

		if(ret != null)
		    return ret;

		// 创建类实体
		try {
			String _className = null;
			// Capitalises the first letter: helper "sqlite" gives Sqlite, so SqliteHelper in this
			// package is tried first, then Sqlite. An empty helper name throws
			// StringIndexOutOfBoundsException, which none of the handlers below catch.
			String _target = helper.substring(0, 1).toUpperCase() + helper.substring(1);
			
			_className = String.format("%s.%sHelper", getClass().getPackage().getName(), _target);
			if(!classExists(_className))
			{
				_className = String.format("%s.%s", getClass().getPackage().getName(), _target);
				if(!classExists(_className))
				    throw new ClassNotFoundException("helper class not instanceof IDatabaseHelper");
			}
			
			// Deployment runs before the class is loaded. The class needs a constructor taking one
			// String, which receives the deployed file path.
			String saveFile = DatabaseDeployer.deploy(path, save);
			Class<?> t = Class.forName(_className);
			Object instance = t.getDeclaredConstructor(String.class).newInstance(saveFile);
			if(instance instanceof IDatabaseHelper)
			    helpers.put(db, (IDatabaseHelper) instance);
			else
                throw new ClassNotFoundException("helper class not instanceof IDatabaseHelper");
		} catch (ClassNotFoundException e) {
			// Each listed failure returns null and caches nothing, so the next call tries again.
			// Only the first three handlers print their message.
			System.out.println(e.getMessage());
			return null;
		} catch (InstantiationException e) {
			System.out.println(e.getMessage());
			return null;
		} catch (IllegalAccessException e) {
			System.out.println(e.getMessage());
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		} catch (InvocationTargetException e) {
			return null;
		} catch (NoSuchMethodException e) {
			return null;
		} catch(DatabaseDeployerException e) {
			return null;
		} catch (IOException e) {
			return null;
		}

		return helpers.get(db);
	}

	/**
	 * 检查类实体是否存在
	 * @param className 类名
	 * @return 如果类存在返回true，否则返回false
	 */
	private boolean classExists(String className) {
		try {
			// Class.forName also initialises the class when it exists.
			Class.forName(className);
			
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}

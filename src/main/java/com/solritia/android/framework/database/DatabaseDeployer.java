/*
 * Copies a database file bundled as a class resource to a storage path built from a save setting
 * and returns that path. The copy happens once; an existing file is left as it is. The first
 * segment of the save directory may be a placeholder for the app data area or for external
 * storage. Any other directory is used as written.
 */
package com.solritia.android.framework.database;

import android.os.Environment;

import com.solritia.android.framework.Configure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 数据库部署类
 *  
 * 负责将数据包中的数据库释放到存储空间中去
 * 
 */
public class DatabaseDeployer {
	
	/*
	 * 程序存储空间，外部存储空间
	 * {$ApplicationStorage} 程序存储空间
	 * {$ExternalStorage} 外部存储空间,SD卡存储空间
	 */
	
	/**
	 * 程序存储区
	 */
	public final static String APPLICATION_STORAGE = "ApplicationStorage";
	/**
	 * 外部存储区,SD卡存储区(如果存在的话)
	 */
	public final static String EXTERNAL_STORAGE = "ExternalStorage";
	
	/**
	 * 部署数据库文件
	 * @param path 实体数据库文件
	 * @param save 存储地址
	 * @return 返回已存到磁盘中的数据库文件路径
	 */
	public static String deploy(String path, String save) throws DatabaseDeployerException, IOException {
		// 提取文件名
		File saveFile = new File(save);
		String name = saveFile.getName();
		
		// 提取磁盘路径分布
		String parent = saveFile.getParent();
		if(parent == null)
		    throw new DatabaseDeployerException("save path error, please check settings");

		// 分析并提取磁盘路径，区分是内存还是外部存储空间
		String[] paths = parent.split("/");
		// A parent of "/" splits into no segments, so a save such as /app.db is rejected here.
		if(paths.length == 0)
		    throw new DatabaseDeployerException("save path can't be root, please check settings");
		
		// 提取子目录结构
		String presentPath = null;
		// Example: {$ApplicationStorage}/databases/app.db has parent segments
		// {$ApplicationStorage} and databases. presentPath is then databases, and the file becomes
		// <data dir>/data/<package.name>/databases/app.db. With no subdirectory, presentPath is
		// empty.
		if(paths.length > 1)
		    presentPath = parent.replace(paths[0] + "/", "");
		else
		    presentPath = "";
		
		// 提取数据库文件存储路径
		// prefix=[{$ExternalStorage}] [{$ApplicationStorage}] [{}]
		String pathPrefix;
		if(paths[0].equals("{$" + APPLICATION_STORAGE + "}"))
			pathPrefix = String.format("%s/data/%s/%s", Environment.getDataDirectory(), Configure.instance().getString("package.name"), presentPath);
		else if(paths[0].equals("{$" + EXTERNAL_STORAGE + "}"))
		{
			// 检查外部存储是否可用
			if(Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState()))
			    throw new DatabaseDeployerException("SD Card has been remove");
			else
				pathPrefix = String.format("%s/%s", Environment.getExternalStorageDirectory(), presentPath);
		}
		else
			pathPrefix = String.format("%s", new File(String.format("%s", parent)));

		// 创建磁盘路径
		File pathFile = new File(pathPrefix);
		// Missing directories are created in one mkdirs call. If it fails, the method stops before
		// any file is opened.
		if(!pathFile.exists())
		{
			if(!pathFile.mkdirs())
			    throw new DatabaseDeployerException("mkdir fail");
		}

		// 在指定路径生成文件
		File dbFile = new File(pathFile, name);

		// 检查数据库文件是否在磁盘中存在
		if(dbFile.exists())
		    return dbFile.toString();

		// 加载实体数据库文件
		InputStream source = DatabaseDeployer.class.getResourceAsStream(path);

		// The resource is looked up relative to this class unless path starts with /. An existing
		// target file was already returned above without copying, so a changed bundled database
		// never replaces it.
		if(source == null)
		    throw new DatabaseDeployerException("db file not exists");

		byte[] buffer = new byte[1024];
		int c;
		
		// 写入文件到磁盘
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(dbFile);
		
			// 读取-写入文件
			c = source.read(buffer, 0, 1024);
			// read returns -1 at end of stream, and each pass writes exactly the c bytes just
			// read.
			while(c >= 0)
			{
				out.write(buffer, 0, c);
				c = source.read(buffer, 0, 1024);
			}
		}
		catch(IOException e)
		{
			// 删除写了一半的文件
			dbFile.delete();
			// The partial file is deleted before rethrowing, so a later deploy does not find it
			// and return a truncated database.
			throw e;
		}
		finally
		{
			// 关闭IO
			source.close();
			if(out != null)
				out.close();
		}
		
		return dbFile.toString();
	}
}

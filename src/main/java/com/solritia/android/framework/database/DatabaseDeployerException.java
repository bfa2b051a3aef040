/*
 * Raised by DatabaseDeployer.deploy when the save path, target directory or bundled database file
 * cannot be used.
 */
package com.solritia.android.framework.database;

/**
 * 数据库部署异常
 */
public class DatabaseDeployerException extends DatabaseHelperException {

	private static final long serialVersionUID = 1L;

	public DatabaseDeployerException(String detailMessage) {
		super(detailMessage);
	}
}

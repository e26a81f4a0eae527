/*
 * Builds a DataSource from a ResourceBundle in one of two ways: as a DBCP pool from its jdbc.*
 * keys, or by a JNDI lookup. It also closes pools that are DBCP pools.
 */
package com.alrelio.util;

import com.alrelio.exception.JdbcException;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.BasicDataSourceFactory;

/**
 * 获取数据源的工厂
 */
public class DataSourceFactory {
	
	/**
	 * 创建基本数据源
	 * @param resource 一个ResourceBundle
	 * @return 创建好的数据源
	 */
	public static DataSource createBasicDataSource(ResourceBundle resource) throws Exception {
		Properties properties = new Properties();
		Enumeration<String> enumkey = resource.getKeys();
		while (enumkey.hasMoreElements()) {
			String key = enumkey.nextElement();			
			// Keys are cut after the first dot, so jdbc.url becomes url and jdbc.a.b becomes a.b,
			// which are the property names DBCP's factory reads; keys without the jdbc. prefix are
			// ignored.
			if (key.startsWith("jdbc.")) {	      //只取数据库连接配置信息
				String value = resource.getString(key);
				key = key.substring(key.indexOf(".")+1);
				properties.setProperty(key, value);
			}
		}
		return BasicDataSourceFactory.createDataSource(properties);
	}
	
	/**
	 * 创建JNDI数据源
	 * @param resource 一个ResourceBundle
	 * @return 通过JNDI获取到的数据源
	 */
	public static DataSource createJndiDataSource(ResourceBundle resource) throws NamingException {
		// getString throws MissingResourceException when jndi.jndiName is absent.
		String jndiName = resource.getString("jndi.jndiName");
		Context initCtx = new InitialContext();
		return (DataSource) initCtx.lookup(jndiName);
	}
	
	/**
	 * 关闭数据源
	 */
	public static void closeDataSource(DataSource dataSource) {
		// Only DBCP pools are closed; other DataSource types, such as ones looked up through JNDI,
		// are left alone.
		if (dataSource != null && dataSource instanceof BasicDataSource) {
			try {
				((BasicDataSource) dataSource).close();
			} catch (SQLException e) {
				// The failure is printed and then rethrown unchecked.
				e.printStackTrace();
				throw new JdbcException(e);
			}
		}
	}
	
}

/*
 * Unchecked exception for JDBC failures; each message, or each wrapped cause, gets a fixed label
 * in front of it.
 */
package com.alrelio.exception;

/**
 * 当使用JDBC操作数据库发生异常的时候，可以抛出此异常
 */
public class JdbcException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public JdbcException(String message) {
		super("JDBC \u9351\u8679\u5e47\u95bf\u6b12\ue1e4: " + message);
	}
	
	public JdbcException(Throwable cause) {
		super("JDBC \u9351\u8679\u5e47\u95bf\u6b12\ue1e4", cause);
	}
	
}

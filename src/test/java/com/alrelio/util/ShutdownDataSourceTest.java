package com.alrelio.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alrelio.exception.JdbcException;

import java.sql.SQLException;

import org.junit.Test;

/**
 * shutdownDataSource ends the pools for the whole JVM; surefire runs each test class in its own
 * fork, so this can't break the other tests.
 */
public class ShutdownDataSourceTest {

    @Test
    public void afterShutdownNoMainContextCanBeOpened() {
        JdbcContext.currentContext().close();
        JdbcContext.shutdownDataSource();
        try {
            JdbcContext.currentContext();
            fail("context opened on a closed pool");
        } catch (JdbcException e) {
            assertTrue(e.getCause() instanceof SQLException);
        }
    }
}

/*
 * Checks DataSourceFactory against bundles built from inline properties text: a dbcp pool takes
 * only the keys under the jdbc prefix, a JNDI source is refused with MissingResourceException when
 * its JNDI name is absent, and closeDataSource closes dbcp pools while passing over null and other
 * kinds of DataSource.
 */
package com.alrelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.dbcp.BasicDataSource;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

public class DataSourceFactoryTest {

    /**
     * Reads the bundle straight from the given text, so each test carries its own settings with no
     * resource file.
     */
    private static ResourceBundle bundle(String text) throws IOException {
        return new PropertyResourceBundle(new StringReader(text));
    }

    @Test
    public void basicDataSourceKeepsOnlyJdbcKeysWithoutThePrefix() throws Exception {
        BasicDataSource pool = (BasicDataSource) DataSourceFactory.createBasicDataSource(bundle(
                "jdbc.driverClassName=org.h2.Driver\njdbc.url=jdbc:h2:mem:factory\nusername=intruder\n"));
        assertEquals("jdbc:h2:mem:factory", pool.getUrl());
        assertNull(pool.getUsername());
        try (Connection connection = pool.getConnection()) {
            assertTrue(connection.isValid(1));
        }
        DataSourceFactory.closeDataSource(pool);
    }

    @Test(expected = MissingResourceException.class)
    public void jndiDataSourceNeedsJndiName() throws Exception {
        DataSourceFactory.createJndiDataSource(bundle("jdbc.url=jdbc:h2:mem:factory\n"));
    }

    @Test
    public void closeDataSourceClosesPoolsAndLeavesNullAndOtherSourcesAlone() throws SQLException {
        BasicDataSource pool = new BasicDataSource();
        pool.setUrl("jdbc:h2:mem:factory");
        // Opening and closing one connection puts the pool in use, so closeDataSource is tested on
        // a started pool.
        pool.getConnection().close();
        DataSourceFactory.closeDataSource(pool);
        assertTrue(pool.isClosed());

        DataSourceFactory.closeDataSource(null);

        JdbcDataSource plain = new JdbcDataSource();
        plain.setURL("jdbc:h2:mem:factory");
        DataSourceFactory.closeDataSource(plain);
        // An H2 data source has no pool to end, so it must still hand out open connections after
        // closeDataSource.
        try (Connection connection = plain.getConnection()) {
            assertFalse(connection.isClosed());
        }
    }
}

/*
 * Tests JdbcContext's per-thread contexts against two in-memory H2 databases, main and report, and
 * checks each result through separate DriverManager connections rather than through the context
 * under test. The table is created once in both databases, and after each test all of the thread's
 * contexts are closed and the rows deleted. The cases cover the main context, a connection given
 * by the caller, the named report context with manual commit, closeCurrentAll, and a fresh load of
 * the class on settings with no type.
 */
package com.alrelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alrelio.exception.JdbcException;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs JdbcContext on the shared test settings: META-INF/front-jdbc.properties points through
 * datasource.properties at main-datasource (a dbcp pool on H2), which names the JNDI source "report".
 */
public class JdbcContextTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps each in-memory database alive after its last connection closes;
     * without it the table made in createTables would vanish before the tests run.
     */
    private static final String MAIN_URL = "jdbc:h2:mem:main;DB_CLOSE_DELAY=-1";
    private static final String REPORT_URL = "jdbc:h2:mem:report;DB_CLOSE_DELAY=-1";

    @BeforeClass
    public static void createTables() throws SQLException {
        executeOnBoth("CREATE TABLE item (id INT PRIMARY KEY)");
    }

    @After
    public void closeAll() throws SQLException {
        // Closing the thread's contexts before deleting the rows lets the next test on this thread
        // start with no registered context and an empty table.
        JdbcContext.closeCurrentAll();
        executeOnBoth("DELETE FROM item");
    }

    private static void executeOnBoth(String sql) throws SQLException {
        for (String url : new String[] {MAIN_URL, REPORT_URL}) {
            // These connections come from DriverManager, not from JdbcContext, so setup and
            // counting open no context of their own.
            try (Connection plain = DriverManager.getConnection(url, "sa", "");
                 Statement stmt = plain.createStatement()) {
                stmt.execute(sql);
            }
        }
    }

    @Test
    public void mainContextIsOnePerThreadAutoCommitsAndCloseUnregistersIt() throws Exception {
        final JdbcContext context = JdbcContext.currentContext();
        assertSame(context, JdbcContext.currentContext());
        assertTrue(JdbcContext.hasCurrentContext());
        final AtomicReference<JdbcContext> inOtherThread = new AtomicReference<JdbcContext>();
        // The main context is held per thread, so a second thread must get a different one; it
        // closes it so that nothing stays open.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                inOtherThread.set(JdbcContext.currentContext());
                JdbcContext.currentContext().close();
            }
        });
        thread.start();
        thread.join();
        assertNotSame(context, inOtherThread.get());

        // The connection auto-commits, so the insert is counted by another connection with no
        // commit call.
        assertTrue(context.getConnection().getAutoCommit());
        insert(context.getConnection(), 1);
        assertEquals(1, count(MAIN_URL));

        context.close();
        assertFalse(JdbcContext.hasCurrentContext());
        // After close the old context still returns its closed connection, while currentContext
        // builds a new one because none is registered.
        assertTrue(context.getConnection().isClosed());
        assertNotSame(context, JdbcContext.currentContext());
    }

    @Test
    public void givenConnectionIsUsedAsIsAndNullIsRefused() throws SQLException {
        try {
            // The cast picks the Connection overload, since a bare null would also match the
            // String one.
            JdbcContext.currentContext((Connection) null);
            fail("null connection accepted");
        } catch (JdbcException expected) {
        }
        Connection given = DriverManager.getConnection(MAIN_URL, "sa", "");
        // Auto-commit is switched off first, to show that the context keeps the connection's own
        // setting.
        given.setAutoCommit(false);
        JdbcContext context = JdbcContext.currentContext(given);
        assertSame(given, context.getConnection());
        assertFalse(given.getAutoCommit());
        // While the thread has a context, another given connection is ignored.
        Connection another = DriverManager.getConnection(MAIN_URL, "sa", "");
        assertSame(context, JdbcContext.currentContext(another));
        another.close();
    }

    // The named source is the JNDI one, so this also proves that it hands out working connections.
    @Test
    public void namedContextWaitsForCommitOrRollbackAndUnknownNamesAreRefused() throws SQLException {
        // The report name is already listed from the settings before any context for it is opened.
        assertTrue(JdbcContext.otherContextSet().contains("report"));
        assertFalse(JdbcContext.hasCurrentContext("report"));
        JdbcContext report = JdbcContext.currentContext("report");
        assertTrue(JdbcContext.hasCurrentContext("report"));
        assertSame(report, JdbcContext.currentContext("report"));
        assertFalse(report.getConnection().getAutoCommit());

        insert(report.getConnection(), 1);
        // Traced: row 1 is rolled back, giving count 0; row 2 is committed, giving count 1; main
        // stays at 0, so the two sources are separate databases.
        report.rollback();
        assertEquals(0, count(REPORT_URL));
        insert(report.getConnection(), 2);
        report.commit();
        assertEquals(1, count(REPORT_URL));
        assertEquals(0, count(MAIN_URL));

        try {
            // A name the settings don't declare is refused with JdbcException, and the failed
            // attempt leaves nothing registered.
            JdbcContext.currentContext("unknown");
            fail("unknown source accepted");
        } catch (JdbcException expected) {
        }
        assertFalse(JdbcContext.hasCurrentContext("unknown"));
    }

    @Test
    public void closeCurrentAllClosesMainAndNamedContextsAndThenDoesNothing() throws SQLException {
        Connection main = JdbcContext.currentContext().getConnection();
        Connection report = JdbcContext.currentContext("report").getConnection();
        JdbcContext.closeCurrentAll();
        assertTrue(main.isClosed());
        assertTrue(report.isClosed());
        assertFalse(JdbcContext.hasCurrentContext());
        assertFalse(JdbcContext.hasCurrentContext("report"));

        // A second call with nothing open must neither throw nor register a context.
        JdbcContext.closeCurrentAll();
        assertFalse(JdbcContext.hasCurrentContext());
        assertFalse(JdbcContext.hasCurrentContext("report"));
    }

    // Loads JdbcContext afresh, in a class loader of its own, on settings with no datasource.type:
    // the class must load with no main source, so the main context is refused.
    @Test
    public void settingsWithoutTypeLeaveNoMainSource() throws Exception {
        // The untyped directory comes first, so its settings shadow the shared ones; the second
        // entry is where JdbcContext's own classes live.
        URL[] urls = {getClass().getResource("/untyped/"),
                JdbcContext.class.getProtectionDomain().getCodeSource().getLocation()};
        // The parent sits above the application class path, so JdbcContext is defined and
        // initialized anew by this loader rather than found through the test's loader.
        ClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
        Class<?> untyped = Class.forName(JdbcContext.class.getName(), true, loader);
        try {
            untyped.getMethod("currentContext").invoke(null);
            fail("main context without a source");
        } catch (InvocationTargetException expected) {
            // Names are compared because the thrown JdbcException belongs to the new loader and is
            // a different class from the imported one.
            assertEquals(JdbcException.class.getName(), expected.getCause().getClass().getName());
        }
    }

    private static void insert(Connection connection, int id) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO item (id) VALUES (?)")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
    }

    private static int count(String url) throws SQLException {
        try (Connection plain = DriverManager.getConnection(url, "sa", "");
             Statement stmt = plain.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM item")) {
            // COUNT(*) always yields exactly one row, so the result of next() needs no check.
            rs.next();
            return rs.getInt(1);
        }
    }
}

/*
 * Keeps one JDBC connection per thread for the main data source and, separately, one per thread
 * for each named extra source. All of these sources are built once in the static block from the
 * META-INF/front-jdbc bundle. A currentContext overload opens the connection when a thread first
 * asks for it and caches the context in a thread-local, so the same thread gets it back until
 * close() removes it. The main connection runs in auto-commit mode, while named connections need
 * an explicit commit or rollback. closeCurrentAll ends the calling thread's contexts, and
 * shutdownDataSource closes the pools themselves.
 */
package com.alrelio.util;

import com.alrelio.exception.JdbcException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.sql.DataSource;

/**
 * JDBC上下文<br/>
 * 在同一个线程中，获取的始终是同一个上下文对象
 */
public class JdbcContext {

    /**
     * 返回当前是否存在session(非多数据源模式)
     */
    public static boolean hasCurrentContext() {
        // Only reads the thread-local, so unlike currentContext() it never opens a connection.
        return jdbcSession.get() != null;
    }

    /**
     * 获取所有的(除前缀数据源)数据源key的集合
     */
    public static Set<String> otherContextSet() {
        // otherSource stays null when the configuration has no datasource.other.* keys, so an
        // empty set is returned in that case.
        if (otherSource != null) {
            return otherSource.keySet();
        } else {
            return new HashSet<String>();
        }
    }

    /**
     * 返回当前是否存在session(多数据源模式)
     * @param  name 数据源的key
     */
    public static boolean hasCurrentContext(String name) {
        // otherSession is created only together with otherSource, so with no extra sources
        // configured no named context can exist.
        if (otherSession == null) return false;
        Map<String, JdbcContext> other = otherSession.get();
        if (other == null) return false;
        if (other.containsKey(name)) return true;
        else                         return false;
    }

    /**
     * 获取一个JDBC上下文，并创建数据源链接
     * @return 该JDBC上下文
     */
    public static JdbcContext currentContext() {
        JdbcContext context = jdbcSession.get();
        // The first call on a thread opens a connection from the main source; later calls return
        // the cached context until close() clears it.
        if (context == null) {
            context = new JdbcContext();
            jdbcSession.set(context);
        }
        return context;
    }

    /**
     * 获取一个JDBC上下文, 同时指定连接实例
     * @param  connection 指定的连接实例
     * @return            该JDBC上下文
     */
    public static JdbcContext currentContext(Connection connection) {
        // If this thread already holds a context, the given connection is ignored and the existing
        // context is returned.
        JdbcContext context = jdbcSession.get();
        if (context == null) {
            context = new JdbcContext(connection);
            jdbcSession.set(context);
        }
        return context;
    }

    /**
     * 获取一个JDBC上下文, 并创建指定的数据源链接
     * @param  name 数据源配置的key
     * @return 该上下文
     */
    public static JdbcContext currentContext(String name) {
        if (otherSession == null) {
            throw new JdbcException("\u672a\u63d0\u4f9b\u591a\u6570\u636e\u6e90\u914d\ufffd? " + name);
        }
        // The per-thread map of named contexts is created on first use.
        Map<String, JdbcContext> other = otherSession.get();
        if (other == null) {
            other = new HashMap<String, JdbcContext>();
            otherSession.set(other);
        }
        JdbcContext context = other.get(name);
        // A name that is not configured makes the constructor throw before anything is cached, so
        // the map never holds a half-built context.
        if (context == null) {
            context = new JdbcContext(name);
            other.put(name, context);
        }
        return context;
    }

    /**
     * 关闭dataSource连接池
     */
    public synchronized static void shutdownDataSource() {
        // Closes the pools only; contexts still cached in thread-locals are not cleared here.
        DataSourceFactory.closeDataSource(dataSource);
        if (otherSource != null) {
            Iterator<Map.Entry<String, DataSource>> iter = otherSource.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, DataSource> entry = iter.next();
                DataSourceFactory.closeDataSource(entry.getValue());
            }
        }
    }

    private String name = null;
    private Connection connection = null;
    public static JdbcContext context = null;
    //对于同一个线程，多次获取JdbcContext的时候，获取到的是同一个对象(除多数据源模式)
    private static final ThreadLocal<JdbcContext> jdbcSession = new ThreadLocal<>();
    /**
     * Stays null until createDataSource finds extra sources; several methods treat this null as
     * meaning that no extra sources exist.
     */
    private static ThreadLocal<Map<String, JdbcContext>> otherSession = null;
    private static final DataSource dataSource;         //多数据源模式下的主数据源
    /**
     * Maps each datasource.other.* suffix to its pool.
     */
    private static Map<String, DataSource> otherSource = null;

    //创建数据源
    static {
        // The null initializers above run before this block because static initializers execute in
        // textual order; moving this block above them would let those initializers overwrite the
        // maps that createDataSource fills. Any failure here aborts class initialization, which
        // leaves JdbcContext unusable.
        try {
            ResourceBundle resource = ResourceBundle.getBundle("META-INF/front-jdbc");
            dataSource = createDataSource(resource);
        } catch (Exception e) {
            e.printStackTrace();
            throw new JdbcException(e);
        }
    }

    //构造方法————————————————————————————————————————————————————————————————

    private JdbcContext() {
        // dataSource is null when datasource.type is missing or is neither jdbc nor jndi.
        if (dataSource == null) {
            throw new JdbcException("未提供数据源配置");
        }
        try {
            connection = dataSource.getConnection();
            // The main connection commits each statement on its own, so commit() is not needed for
            // it.
            connection.setAutoCommit(true);
        }catch (SQLException e) {
            e.printStackTrace();
            throw new JdbcException(e);
        }
    }

    private JdbcContext(String name) {
        this.name = name;
        if (otherSource != null && otherSource.containsKey(name)) {
            try {
                connection = otherSource.get(name).getConnection();
                // A named connection keeps its work in one transaction until commit() or
                // rollback() is called.
                connection.setAutoCommit(false);
            } catch (SQLException e) {
                e.printStackTrace();
                throw new JdbcException(e);
            }
        } else {
            throw new JdbcException("\u672a\u63d0\u4f9b\u591a\u6570\u636e\u6e90\u914d\ufffd? " + name);
        }
    }

    private JdbcContext(Connection connection) {
        if (connection == null) {
            throw new JdbcException("未提供数据库连接实例");
        }
        // The supplied connection's auto-commit setting is left as the caller set it.
        this.connection = connection;
    }

    //实例方法————————————————————————————————————————————————————————————————

    /**
     * 提交JdbcContext内的操作
     */
    public void commit() {
        try {
            connection.commit();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new JdbcException(e);
        }
    }

    /**
     * 回滚JdbcContext内的操作
     */
    public void rollback() {
        try {
            connection.rollback();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new JdbcException(e);
        }
    }

    /**
     * 关闭该JdbcContext上下文可以提早回收资源
     */
    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new JdbcException(e);
        } finally {
            // Runs even if closing fails, so the thread never keeps a context whose connection may
            // already be closed; name tells which thread-local holds the context.
            if (name == null) {
                jdbcSession.remove();
            } else {
                Map<String, JdbcContext> other = otherSession.get();
                other.remove(name);
                // Dropping the empty map means the thread no longer holds it, and the next
                // currentContext(name) starts a fresh one.
                if (other.size() == 0) {
                    otherSession.remove();
                }
            }
        }
    }

    /**
     * 获取到当前的连接
     * @return 当前线程的连接
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * 关闭当前所有数据源Context
     */
    public static void closeCurrentAll() {
        // Each check comes before currentContext, which would otherwise open a new connection just
        // to close it.
        if (hasCurrentContext()) {
            currentContext().close();
        }
        // The loop iterates the configured names, not this thread's map, so close() removing
        // entries from that map does not disturb it.
        Iterator<String> iter = otherContextSet().iterator();
        while (iter.hasNext()) {
            String name = iter.next();
            if (hasCurrentContext(name)) {
                currentContext(name).close();
            }
        }
    }

    private void closeStatement(Statement stmt) {
        try {
            // Close failures are only printed here, unlike in the public methods, so this cleanup
            // never throws.
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void closeResultSet(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    //private static——————————————————————————————————————————————————————————————————————————————

    /**
     * 创建数据源
     */
    private static DataSource createDataSource(ResourceBundle resource) throws Exception {
        DataSource dataSource = null;
        String type = null;
        // A type set in the outer bundle is kept unless the redirected bundle sets its own.
        if (resource.containsKey("datasource.type")) {
            type = resource.getString("datasource.type");
        }
        //在配置文件中加入datasource.properties则用它配置的文件来创建主数据源，否则使用默认配置的参数作为主数据源
        if (resource.containsKey("datasource.properties")) {
            // From here on the redirected bundle replaces the outer one, so its jdbc.*, jndi.* and
            // datasource.other.* keys are the ones used.
            resource = ResourceBundle.getBundle(resource.getString("datasource.properties"));
            if (resource.containsKey("datasource.type")) {
                type = resource.getString("datasource.type");
            }
        }
        //创建主数据源
        if ("jdbc".equalsIgnoreCase(type)) {
            dataSource = DataSourceFactory.createBasicDataSource(resource);
        } else if ("jndi".equalsIgnoreCase(type)) {
            dataSource = DataSourceFactory.createJndiDataSource(resource);
        }
        //加入多数据源
        Map<String,DataSource> otherMap = null;
        // keySet includes keys inherited from parent bundles.
        for (String key : resource.keySet()) {
            if (key.startsWith("datasource.other.")) {
                // 17 is the length of "datasource.other.", so datasource.other.report gives the
                // name report; the key's value names another bundle, which the recursive call
                // builds.
                String name = key.substring(17);
                if (otherMap == null) otherMap = new HashMap<String,DataSource>();
                otherMap.put(name, createDataSource(ResourceBundle.getBundle(resource.getString(key))));
            }
        }
        if (otherMap != null) {
            // Nested bundles may register their own extra sources during the recursion, so an
            // existing map is merged into rather than replaced, and the thread-local is created
            // only once, with the first map.
            if (otherSource == null) {
                otherSource = otherMap;
                otherSession = new ThreadLocal<>();
            } else {
                otherSource.putAll(otherMap);
            }
        }
        return dataSource;
    }

}

package com.alrelio.example;

import com.alrelio.util.JdbcContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Plays the library's caller: its settings are META-INF/front-jdbc.properties and the bundles
 * it names under src/test/resources, with H2 in memory and simple-jndi in place of the caller's
 * database and application server.
 */
public class Example {

    public static void main(String[] args) throws SQLException {
        // The main context, on the dbcp pool, auto-commits each statement.
        Connection main = JdbcContext.currentContext().getConnection();
        main.createStatement().execute("CREATE TABLE IF NOT EXISTS book (id INT PRIMARY KEY, title VARCHAR(100))");
        insert(main, 1, "First book");
        insert(main, 2, "Second book");
        print("main", main);

        // The named source "report", served through JNDI, waits for commit or rollback.
        JdbcContext report = JdbcContext.currentContext("report");
        Connection other = report.getConnection();
        other.createStatement().execute("CREATE TABLE IF NOT EXISTS book (id INT PRIMARY KEY, title VARCHAR(100))");
        report.commit();
        insert(other, 1, "Rolled back");
        report.rollback();
        insert(other, 2, "Committed");
        report.commit();
        print("report", other);

        JdbcContext.closeCurrentAll();
        JdbcContext.shutdownDataSource();
    }

    private static void insert(Connection connection, int id, String title) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO book (id, title) VALUES (?, ?)")) {
            ps.setInt(1, id);
            ps.setString(2, title);
            ps.executeUpdate();
        }
    }

    private static void print(String source, Connection connection) throws SQLException {
        try (ResultSet rs = connection.createStatement().executeQuery("SELECT id, title FROM book ORDER BY id")) {
            while (rs.next()) {
                System.out.println(source + ": " + rs.getInt(1) + " " + rs.getString(2));
            }
        }
    }
}

// Stand-in for the host platform: SQL on an embedded in-memory H2 database whose tables upgrade-schema.sql creates.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.standin.Rows;

public class DB {
    private static Connection connection;

    /** Every route leads to the one database; unquoted names are kept in lower case, as the code reads them. */
    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            // DB_CLOSE_DELAY=-1 keeps this in-memory H2 database, with its tables and rows, until
            // the JVM exits, so data lasts across calls but never across runs. The schema script
            // runs only once, on first use.
            connection = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
            connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/upgrade-schema.sql'");
        }
        return connection;
    }

    public static synchronized boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = prepare(sql, new Object[0])) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * algoKey and route are ignored in this stub, unlike the host, which picks the database by
     * route. Rows are read at once into memory, with lower-cased column labels as keys.
     */
    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Row> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    values.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(new Rows(values));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return new DataSet(rows);
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof Character ? p.toString() : p instanceof Date ? new java.sql.Timestamp(((Date) p).getTime()) : p);
        }
    }
}

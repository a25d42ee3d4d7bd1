// Stand-in for the platform's kd.bos.db.DB: SQL on H2 in memory, one database per route key. As the
// platform's SQL layer does, it provides KSQL_USERTABLES(KSQL_TABNAME) and the "select top n,m" form.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;

public class DB {

    /**
     * Rewrites for H2: select top 10,20 x becomes select x limit 10 offset 20, and without the
     * second number only the limit is added.
     */
    private static final Pattern TOP = Pattern.compile("(?is)^\\s*select\\s+top\\s+(\\d+)\\s*(?:,\\s*(\\d+))?\\s+(.*)$");

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Matcher top = TOP.matcher(sql);
        // Rewrites for H2: select top 10,20 x becomes select x limit 10 offset 20, and without the
        // second number only the limit is added.
        String runSql = top.matches()
                ? "select " + top.group(3) + " limit " + top.group(1) + (top.group(2) == null ? "" : " offset " + top.group(2))
                : sql;
        return run(route, connection -> {
            try (PreparedStatement statement = prepare(connection, runSql, params); ResultSet rs = statement.executeQuery()) {
                String[] columns = new String[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = rs.getMetaData().getColumnLabel(i + 1);
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return new DataSet(columns, rows);
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(route, connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    for (int i = 0; i < params.length; i++) {
                        statement.setObject(i + 1, params[i]);
                    }
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        try (DataSet tables = queryDataSet(DB.class.getName(), route,
                "select 1 from KSQL_USERTABLES where KSQL_TABNAME = ?", new Object[] {tableName.toLowerCase()})) {
            return tables.hasNext();
        }
    }

    /** A new connection to the route's database, with KSQL_USERTABLES in place. */
    public static Connection connect(String routeKey) throws SQLException {
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + routeKey + ";DB_CLOSE_DELAY=-1");
        try (Statement statement = connection.createStatement()) {
            statement.execute("create view if not exists KSQL_USERTABLES as select lower(TABLE_NAME) as KSQL_TABNAME"
                    + " from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = 'PUBLIC' and TABLE_TYPE = 'BASE TABLE'");
        }
        return connection;
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    /** Runs on the thread's transaction when one is open, else on a connection of its own. */
    private static <T> T run(DBRoute route, Work<T> work) {
        try {
            Connection joined = TX.connection(route.getRouteKey());
            if (joined != null) {
                return work.run(joined);
            }
            try (Connection connection = connect(route.getRouteKey())) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}

// Stand-in for the platform's kd.bos.db.tx.TX: required() opens or joins a per-thread transaction that
// DB calls on that thread use, one connection per route key.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;

public class TX {

    private static final class Scope {
        final Map<String, Connection> connections = new HashMap<>();
        int depth;
        boolean rollback;
    }

    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    public static TXHandle required(String name) {
        if (CURRENT.get() == null) {
            CURRENT.set(new Scope());
        }
        CURRENT.get().depth++;
        return new TXHandle();
    }

    /** The thread's transaction connection to the route, or null outside a transaction. */
    public static Connection connection(String routeKey) throws SQLException {
        Scope scope = CURRENT.get();
        if (scope == null) {
            return null;
        }
        Connection connection = scope.connections.get(routeKey);
        if (connection == null) {
            connection = DB.connect(routeKey);
            connection.setAutoCommit(false);
            scope.connections.put(routeKey, connection);
        }
        return connection;
    }

    static void markRollback() {
        CURRENT.get().rollback = true;
    }

    static void end() {
        Scope scope = CURRENT.get();
        if (--scope.depth > 0) {
            return;
        }
        CURRENT.remove();
        for (Connection connection : scope.connections.values()) {
            try (connection) {
                if (scope.rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}

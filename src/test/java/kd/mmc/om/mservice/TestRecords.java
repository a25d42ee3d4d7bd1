package kd.mmc.om.mservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Records and tables for the tests, made as the host would make them. */
public final class TestRecords {

    private TestRecords() {
    }

    /** An empty store, and the given user in the request context. */
    public static void reset(long userId) {
        // Drops every record, so no test sees another's data.
        DataStore.clear();
        // The context holds the user id as text.
        RequestContext.get().setUserId(String.valueOf(userId));
    }

    /** A new record of the entity with the given name/value pairs. */
    public static DynamicObject record(String entity, Object... namesAndValues) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), namesAndValues);
    }

    /** A new row of the record's entry, with the given name/value pairs. */
    public static DynamicObject row(DynamicObject record, String entry, Object... namesAndValues) {
        return fill(record.getDynamicObjectCollection(entry).addNew(), namesAndValues);
    }

    /** A reference to a record of the entity by its pk. */
    public static DynamicObject ref(String entity, long id) {
        // Only a record carrying the id; it is not saved, and the target need not exist.
        return record(entity, "id", id);
    }

    public static DynamicObject save(DynamicObject record) {
        // The same call serves new and existing records; the record is returned so its pk can be
        // read.
        SaveServiceHelper.update(record);
        return record;
    }

    public static DynamicObject load(String entity, long id) {
        // Gives null for a pk with no record, which the delete test asserts on.
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static DynamicObject fill(DynamicObject obj, Object... namesAndValues) {
        // Names and values alternate; an odd count fails on the missing value, and a name that is
        // no String fails the cast.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            obj.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return obj;
    }

    /** Runs statements on the H2 database of the route "scm". */
    public static void sql(String... statements) {
        // Each call opens its own connection; statements run in order, and the first failure stops
        // the rest as an unchecked exception.
        try (Connection connection = DB.connect("scm"); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rows a query on the route "scm" gives, each as its column values. */
    public static List<List<Object>> rows(String query) {
        List<List<Object>> rows = new ArrayList<>();
        try (Connection connection = DB.connect("scm"); Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery(query)) {
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                // JDBC columns count from 1.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    /** Waits up to ten seconds for work the pool does. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms; a final check after the deadline lets a late success still pass.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean(), "timed out waiting for the pool");
    }
}

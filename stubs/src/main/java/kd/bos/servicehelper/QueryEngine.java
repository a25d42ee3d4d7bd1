// Part of the platform stand-in: the one evaluator behind QueryServiceHelper and the filtered
// BusinessDataServiceHelper loads. A path whose first part is an entry collection makes one row per
// entry row, else one row per bill; filters are tested per row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

final class QueryEngine {

    private QueryEngine() {
    }

    /** One matching row: its bill and, when a path expands an entry, the entry row. */
    static final class Hit {
        final DynamicObject bill;
        private final String entryName;
        private final DynamicObject entry;

        Hit(DynamicObject bill, String entryName, DynamicObject entry) {
            this.bill = bill;
            this.entryName = entryName;
            this.entry = entry;
        }

        Object read(String path) {
            if (entry != null && path.startsWith(entryName + ".")) {
                return entry.get(path.substring(entryName.length() + 1));
            }
            return entry != null && path.equals(entryName) ? entry : bill.get(path);
        }
    }

    /** Select names (aliases where given) and their paths, from "a.b as c, d". */
    static String[][] parseSelect(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        for (String field : (selectFields == null ? "" : selectFields).split(",")) {
            if (!field.isBlank()) {
                String[] parts = field.trim().split("(?i)\\s+as\\s+");
                fields.add(new String[] {parts[parts.length - 1].trim(), parts[0].trim()});
            }
        }
        return fields.toArray(new String[0][]);
    }

    static List<Hit> match(String entity, String[][] select, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (String[] field : select) {
            paths.add(field[1]);
        }
        if (filters != null) {
            for (QFilter filter : filters) {
                paths.addAll(filter.getPaths());
            }
        }
        List<Hit> hits = new ArrayList<>();
        for (DynamicObject bill : DataStore.loadAll(entity)) {
            String entryName = entryOf(bill, paths);
            List<Hit> rows = new ArrayList<>();
            if (entryName == null) {
                rows.add(new Hit(bill, null, null));
            } else {
                bill.getDynamicObjectCollection(entryName).forEach(row -> rows.add(new Hit(bill, entryName, row)));
            }
            for (Hit hit : rows) {
                if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(hit::read))) {
                    hits.add(hit);
                }
            }
        }
        return hits;
    }

    /** The bills with at least one matching row, each once. */
    static List<DynamicObject> bills(String entity, QFilter[] filters) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Hit hit : match(entity, new String[0][], filters)) {
            if (!bills.contains(hit.bill)) {
                bills.add(hit.bill);
            }
        }
        return bills;
    }

    /** The value a select path gives: a reference yields its pk. */
    static Object value(Hit hit, String path) {
        Object value = hit.read(path);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static String entryOf(DynamicObject bill, List<String> paths) {
        for (String path : paths) {
            String head = path.split("\\.")[0];
            if (bill.get(head) instanceof DynamicObjectCollection) {
                return head;
            }
        }
        return null;
    }
}

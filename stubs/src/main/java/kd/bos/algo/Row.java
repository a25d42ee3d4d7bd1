// Stand-in for the platform's kd.bos.algo.Row: one row of a DataSet; names are looked up without
// regard to case, and numbers and strings are converted on read.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final String[] columns;
    private final Object[] values;

    Row(String[] columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    public Object get(String name) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equalsIgnoreCase(name)) {
                return values[i];
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        return DynamicObject.toLong(get(name));
    }

    public Integer getInteger(String name) {
        Long value = getLong(name);
        return value == null ? null : value.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return DynamicObject.toDecimal(get(name));
    }
}

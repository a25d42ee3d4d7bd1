// Stand-in for the platform's kd.bos.algo.DataSet: rows read into memory, walked once by
// hasNext/next or by for-each, and grouped with groupBy(...).sum(...).finish().
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final String[] columns;
    private final Iterator<Object[]> cursor;

    public DataSet(String[] columns, List<Object[]> rows) {
        this.columns = columns;
        this.cursor = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return cursor.hasNext();
    }

    @Override
    public Row next() {
        return new Row(columns, cursor.next());
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    @Override
    public void close() {
        // the rows are already in memory
    }
}

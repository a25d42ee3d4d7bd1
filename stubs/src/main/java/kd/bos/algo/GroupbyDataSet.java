// Stand-in for the platform's kd.bos.algo.GroupbyDataSet: groups a DataSet's rows by fields and sums
// numeric fields per group.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;
    private final List<String> sumFields = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        sumFields.add(field);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, BigDecimal[]> groups = new LinkedHashMap<>();
        for (Row row : source) {
            List<Object> key = new ArrayList<>();
            for (String field : groupFields) {
                key.add(row.get(field));
            }
            BigDecimal[] sums = groups.computeIfAbsent(key, k -> new BigDecimal[sumFields.size()]);
            for (int i = 0; i < sums.length; i++) {
                BigDecimal value = row.getBigDecimal(sumFields.get(i));
                sums[i] = value == null ? sums[i] : sums[i] == null ? value : sums[i].add(value);
            }
        }
        List<String> columns = new ArrayList<>(Arrays.asList(groupFields));
        columns.addAll(sumFields);
        List<Object[]> rows = new ArrayList<>();
        groups.forEach((key, sums) -> {
            List<Object> row = new ArrayList<>(key);
            row.addAll(Arrays.asList(sums));
            rows.add(row.toArray());
        });
        return new DataSet(columns.toArray(new String[0]), rows);
    }
}

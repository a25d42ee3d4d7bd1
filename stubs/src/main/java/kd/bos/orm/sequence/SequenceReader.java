// Stand-in for the platform's kd.bos.orm.sequence.SequenceReader: ids from the stand-in's one sequence.
package kd.bos.orm.sequence;

import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;

public class SequenceReader {

    public SequenceReader(DBRoute route) {
    }

    public void autoSetPrimaryKey(List<DynamicObject> dataEntities, IDataEntityType type) {
        dataEntities.forEach(DataStore::assignIds);
    }
}

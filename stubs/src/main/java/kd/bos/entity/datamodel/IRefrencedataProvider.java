// Stand-in for the platform's kd.bos.entity.datamodel.IRefrencedataProvider: fills the references of
// loaded records.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {

    void fillReferenceData(Object[] dataEntitys, IDataEntityType type);
}

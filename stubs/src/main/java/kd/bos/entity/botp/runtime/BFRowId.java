// Stand-in for the platform's kd.bos.entity.botp.runtime.BFRowId: a linked row, by the table id of its bill.
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final Long mainTableId;

    public BFRowId(Long mainTableId) {
        this.mainTableId = mainTableId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }
}

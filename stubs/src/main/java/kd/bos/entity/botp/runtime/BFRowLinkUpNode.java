// Stand-in for the platform's kd.bos.entity.botp.runtime.BFRowLinkUpNode: a row and the rows it was
// made from.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class BFRowLinkUpNode {

    private final BFRowId rowId;
    private final List<BFRowLinkUpNode> sourceNodes;

    public BFRowLinkUpNode(BFRowId rowId, List<BFRowLinkUpNode> sourceNodes) {
        this.rowId = rowId;
        this.sourceNodes = sourceNodes;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    /** Every upstream row, however far up. */
    public List<BFRowLinkUpNode> findAllSourceNodes() {
        List<BFRowLinkUpNode> all = new ArrayList<>();
        for (BFRowLinkUpNode source : sourceNodes) {
            all.add(source);
            all.addAll(source.findAllSourceNodes());
        }
        return all;
    }
}

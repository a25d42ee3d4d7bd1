// Stand-in for the platform's kd.bos.algo.AlgoContext: the stand-in's DataSets hold no resources, so
// there is nothing to release.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
        // nothing to release
    }
}

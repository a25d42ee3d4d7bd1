// Stand-in for the platform's kd.bos.algo.Algo.
package kd.bos.algo;

public class Algo {

    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}

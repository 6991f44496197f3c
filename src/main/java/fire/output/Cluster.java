/*
 * Pairs a cluster name with its list of double arrays; the constructor stores both references as
 * given.
 */
package fire.output;

import java.util.List;

public class Cluster {
    String clusterName;
    List<double[]> data;

    public Cluster(String clusterName, List<double[]> data) {
        this.clusterName = clusterName;
        this.data = data;
    }
}

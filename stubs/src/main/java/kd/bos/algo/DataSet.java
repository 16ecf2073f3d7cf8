// Stand-in for the kd.bos platform: the rows of a query, released by close().
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet extends DynamicObjectCollection {

    public void close() {
        clear();
    }
}

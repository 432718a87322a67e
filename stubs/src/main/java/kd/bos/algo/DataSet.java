// Stand-in for the host platform's kd.bos.algo.DataSet: rows read one after another.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row> {
    void close();
}

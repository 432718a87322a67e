// Stand-in for the host platform's list filter parameter: the filters and order of a list.
package kd.bos.list;

import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.List;

public class ListFilterParameter {

    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}

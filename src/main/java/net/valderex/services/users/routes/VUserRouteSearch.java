package net.valderex.services.users.routes;

import java.util.List;
import java.util.Map;

import net.valderex.annotations.API;
import net.valderex.annotations.Bean;
import net.valderex.services.Order;

/**
 * API-bean describing route search query filter.
 */
@Bean
public class VUserRouteSearch {
    /**
     * Field name to a numeric pair with [min, max] range.
     */
    @API(value = "ranges",
            descr = "Field name to a numeric range. ie minAlt: [1000,1500]")
    public Map<String, List<Double>> ranges;

    /**
     * Route attributes, to search on
     */
    @API(value = "route",
            descr = "Route attributes to search on")
    public VUserRoute route;

    /**
     * Order by fields ascending/descending
     */
    @API(value = "orderBy",
            descr = "Order by fields ascending/descending")
    public List<Order> orderBy;

    /**
     * User Ids to search on
     */
    @API(value = "userIds",
            descr = "User Ids to search on")
    public List<Long> userIds;

    /**
     * Order entries are kept in list order, which sets the sort priority of the fields.
     */
    public List<Order> getOrderBy() {
        return orderBy;
    }

    /**
     * Each list is meant to hold two values, min then max, as in minAlt: [1000,1500]. Nothing here
     * enforces the length or that min is at most max.
     */
    public Map<String, List<Double>> getRanges() {
        return ranges;
    }

    public VUserRoute getRoute() {
        return route;
    }

    /**
     * Null and empty are both possible and are not treated differently here; what each means is up
     * to the search code.
     */
    public List<Long> getUserIds() {
        return userIds;
    }

    public void setOrderBy(List<Order> orderBy) {
        this.orderBy = orderBy;
    }

    public void setRanges(Map<String, List<Double>> ranges) {
        this.ranges = ranges;
    }

    public void setRoute(VUserRoute route) {
        this.route = route;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }
}

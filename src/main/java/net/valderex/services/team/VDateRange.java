/*
 * Holds a named range as floorTs and ceilTs bounds with a tz string, through public fields and
 * plain getters and setters.
 */
package net.valderex.services.team;

public class VDateRange {
    public String name;
    /**
     * Nothing here checks that floorTs is not after ceilTs, and either bound may be null.
     */
    public Long floorTs;
    public Long ceilTs;
    public String tz;

    public Long getCeilTs() {
        return ceilTs;
    }

    public Long getFloorTs() {
        return floorTs;
    }

    public String getName() {
        return name;
    }

    public String getTz() {
        return tz;
    }

    public void setCeilTs(Long ceilTs) {
        this.ceilTs = ceilTs;
    }

    public void setFloorTs(Long floorTs) {
        this.floorTs = floorTs;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTz(String tz) {
        this.tz = tz;
    }
}

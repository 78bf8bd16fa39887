/*
 * Holds one route as public fields with getters and setters that only read or store them, with no
 * checks or derived values.
 */
package net.valderex.services.users.routes;

/**
 * API-bean describing a user's route (course). Every field is boxed and may be null; mask holds
 * UserRouteMask flags.
 */
public class VUserRoute {

    public Long id;
    public String name;
    /**
     * A bit set tested against UserRouteMask flags: with mask 3, 3 & favourite.flag (1) is 1, so
     * the route is a favourite; with mask 2 it is 0, so it is not. A null mask throws if unboxed
     * to a long.
     */
    public Long mask;
    public Long createdTime;
    public Long modifiedTime;
    public Double distance;
    public Integer ascent;

    public Integer getAscent() {
        return ascent;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public Double getDistance() {
        return distance;
    }

    public Long getId() {
        return id;
    }

    public Long getMask() {
        return mask;
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public String getName() {
        return name;
    }

    public void setAscent(Integer ascent) {
        this.ascent = ascent;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMask(Long mask) {
        this.mask = mask;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setName(String name) {
        this.name = name;
    }
}

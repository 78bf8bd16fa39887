package net.valderex.services.users;

/**
 * One power or heart-rate zone: its display colour, name and the min to max range. Every field is
 * boxed and may be null.
 */
public class VUserZone {

    public String colour;
    public String name;
    /**
     * min and max are boxed, so an unset bound is null and unboxing it throws
     * NullPointerException.
     */
    public Double min;
    public Double max;

    public String getColour() {
        return colour;
    }

    public Double getMax() {
        return max;
    }

    public Double getMin() {
        return min;
    }

    public String getName() {
        return name;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public void setName(String name) {
        this.name = name;
    }
}

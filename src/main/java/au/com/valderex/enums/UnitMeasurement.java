/*
 * Two-value choice of unit system: metric or imperial.
 */
package au.com.valderex.enums;

public enum UnitMeasurement {
    metric,
    imperial
}

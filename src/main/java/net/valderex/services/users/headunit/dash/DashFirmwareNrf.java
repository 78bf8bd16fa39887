/*
 * Describes one nRF dash firmware: the fields of AbstractDashFirmwareComponent plus the dependency
 * components it needs and a free-form patch map. VUserHeadunitFirmware nests it as dash and dash2,
 * and DashFirmwareVersions lists it as a release or prerelease.
 */
package net.valderex.services.users.headunit.dash;

import java.util.Map;

/**
 * nRF Dash firmware with its dependencies.
 */
public class DashFirmwareNrf extends AbstractDashFirmwareComponent {
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /////////// Fields
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    public DashFirmwareDependencies dependencies;
    /**
     * patch is an untyped String-to-Object map with no fixed key set or value type, so readers
     * must check each value's type before using it.
     */
    public Map<String, Object> patch;


    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /////////// GEN: Getters/Setters
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    public DashFirmwareDependencies getDependencies() {
        return dependencies;
    }

    public Map<String, Object> getPatch() {
        return patch;
    }


    public void setDependencies(final DashFirmwareDependencies deps) {
        dependencies = deps;
    }

    public void setPatch(final Map<String, Object> patch) {
        this.patch = patch;
    }
}

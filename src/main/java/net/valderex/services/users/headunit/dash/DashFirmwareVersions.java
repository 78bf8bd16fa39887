/*
 * Pairs one released nRF dash firmware with a list of prerelease builds, each a DashFirmwareNrf
 * stored in a public field behind plain accessors.
 */
package net.valderex.services.users.headunit.dash;

import java.util.List;

public class DashFirmwareVersions {
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /////////// Fields
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    public DashFirmwareNrf release;
    public List<DashFirmwareNrf> prereleases;


    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /////////// GEN: Getters/Setters
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    public List<DashFirmwareNrf> getPrereleases() {
        return prereleases;
    }

    public DashFirmwareNrf getRelease() {
        return release;
    }


    /**
     * setPrereleases keeps the list reference it gets, without ordering, deduplicating or checking
     * it. For callers, a null list is not the same as an empty one.
     */
    public void setPrereleases(final List<DashFirmwareNrf> prereleases) {
        this.prereleases = prereleases;
    }

    public void setRelease(final DashFirmwareNrf firmwareRelease) {
        release = firmwareRelease;
    }
}

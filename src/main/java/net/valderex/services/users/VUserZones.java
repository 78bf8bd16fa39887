/*
 * Holds pwr and bpm lists of VUserZone; setters store the given list and getters return that same
 * list, so edits through either are shared.
 */
package net.valderex.services.users;

import java.util.List;

public class VUserZones {

    public List<VUserZone> pwr;
    public List<VUserZone> bpm;

    public List<VUserZone> getBpm() {
        return bpm;
    }

    public List<VUserZone> getPwr() {
        return pwr;
    }

    public void setBpm(List<VUserZone> bpm) {
        this.bpm = bpm;
    }

    public void setPwr(List<VUserZone> pwr) {
        this.pwr = pwr;
    }
}

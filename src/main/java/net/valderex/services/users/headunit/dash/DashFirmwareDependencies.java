/*
 * Groups the lang, stm, db and factory components that an nRF dash firmware depends on;
 * DashFirmwareNrf holds one of these as its dependencies field. Each getter and setter reads or
 * writes the matching public field directly, and any component left unset stays null, so readers
 * should expect dependencies to be absent.
 */
package net.valderex.services.users.headunit.dash;

/**
 * DTO for device firmware dependencies.
 */
public class DashFirmwareDependencies {
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /////////// Fields
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    public DashFirmwareLang lang;
    public DashFirmwareStm stm;
    public DashFirmwareDb db;
    public DashFirmwareFactory factory;


    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /////////// GEN: Getters/Setters
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    public DashFirmwareDb getDb() {
        return db;
    }

    public DashFirmwareFactory getFactory() {
        return factory;
    }

    public DashFirmwareLang getLang() {
        return lang;
    }

    public DashFirmwareStm getStm() {
        return stm;
    }


    /**
     * setDb stores the reference it is given, so later changes made to that same DashFirmwareDb
     * object show through getDb.
     */
    public void setDb(DashFirmwareDb db) {
        this.db = db;
    }

    public void setFactory(DashFirmwareFactory factory) {
        this.factory = factory;
    }

    public void setLang(DashFirmwareLang lang) {
        this.lang = lang;
    }

    public void setStm(DashFirmwareStm stm) {
        this.stm = stm;
    }
}

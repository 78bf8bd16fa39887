/*
 * Holds the fields a Dash firmware component shares: build number, version text, download url and
 * the file's md5, with getters and setters that only read or store them. Being abstract, it is
 * used through subclasses, and every field starts null.
 */
package net.valderex.services.users.headunit.dash;

/**
 * Common part of a Dash firmware component: its build, version and where to download it.
 */
public abstract class AbstractDashFirmwareComponent {
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /////////// Fields
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    public Integer build;
    /**
     * build is an Integer here, whereas VUserHeadunit keeps its builds as Double.
     */
    public String version;
    /**
     * Component download URL
     */
    public String url;
    /**
     * MD5 checksum of the component file
     */
    public String md5;


    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /////////// GEN: Getters/Setters
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    public Integer getBuild() {
        return build;
    }

    public String getMd5() {
        return md5;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }


    /**
     * The final parameters only stop reassignment inside the setter; the value is stored as given,
     * null included.
     */
    public void setBuild(final Integer build) {
        this.build = build;
    }

    public void setMd5(final String md5) {
        this.md5 = md5;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public void setVersion(final String version) {
        this.version = version;
    }
}

/*
 * Holds a build number and version string for the dash DB component. It overrides the accessors it
 * inherits from AbstractDashFirmwareComponent so that they read and write this class's own public
 * fields.
 */
package net.valderex.services.users.headunit.dash;

/**
 * Dash DB component
 */
public class DashFirmwareDb extends AbstractDashFirmwareComponent {
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /////////// Fields
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////


    public Integer build;
    public String version;


    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /////////// GEN: Getters/Setters
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    @Override
    public Integer getBuild() {
        return build;
    }

    @Override
    public String getVersion() {
        return version;
    }


    /**
     * setBuild stores the Integer exactly as given, so passing null clears the build. Unlike
     * VUserHeadunitFirmware.build, which is a Double, this build number is an Integer.
     */
    @Override
    public void setBuild(final Integer buildNumber) {
        build = buildNumber;
    }


    @Override
    public void setVersion(final String version) {
        this.version = version;
    }
}

package net.valderex.services.users.headunit.dash;

/**
 * Dash LANG component
 */
public class DashFirmwareLang extends AbstractDashFirmwareComponent {

}

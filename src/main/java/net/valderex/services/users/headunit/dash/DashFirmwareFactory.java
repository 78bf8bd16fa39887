package net.valderex.services.users.headunit.dash;

/**
 * Dash FACTORY component.
 */
public class DashFirmwareFactory extends AbstractDashFirmwareComponent {
}

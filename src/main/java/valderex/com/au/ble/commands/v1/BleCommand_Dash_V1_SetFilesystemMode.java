/*
 * Builds a four-byte command whose first three bytes are fixed and whose last byte is 1 when
 * enabled and 0 otherwise.
 */
package valderex.com.au.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_SetFilesystemMode extends AbstractBleCommand_Dash_V1_Boolean {
   public BleCommand_Dash_V1_SetFilesystemMode(final boolean enabled) {
      super(new byte[]{ArrayUtils.uint8(1), ArrayUtils.uint8(2), ArrayUtils.uint8(0), ArrayUtils.uint8(enabled ? 1 : 0)}, 0);
   }

   public String toString() {
      return "toggle fs mode";
   }
}

/*
 * Base for commands sent with expectResponse false. getResultWhenNoResponse reports true, and
 * getResult turns a null from the superclass into false.
 */
package valderex.com.au.ble.commands.v2;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import valderex.com.au.ble.commands.v2.messages.operations.request.DashV2Request;

/**
 * Command that expects no response from the device.
 */
public abstract class DashV2CommandWithoutResponse extends DashV2Command<Boolean> {
    public DashV2CommandWithoutResponse(DashV2Request request, int maxPacketSize) throws IOException {
        super(request, maxPacketSize, false);
    }

    @Override
    public Boolean getResultWhenNoResponse() {
        return true;
    }

    @Override
    public Boolean getResult(long waitForMs) throws InterruptedException, TimeoutException {
        // Callers therefore never receive null from this method.
        Boolean result= super.getResult(waitForMs);
        return result != null ? result : false;
    }
}

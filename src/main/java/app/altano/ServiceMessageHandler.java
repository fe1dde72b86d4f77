/*
 * Receives each request Message on the service thread and hands its Bundle to processRequest with
 * a try count of 0.
 */
package app.altano;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class ServiceMessageHandler extends Handler {
    final AltaNoService service;

    ServiceMessageHandler(AltaNoService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        AltaNoService.dispatchRequest(this.service, data, 0);
    }
}

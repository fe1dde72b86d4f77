/*
 * Carries one request's fields from enqueueRequest onto the service thread. run copies them into a
 * Bundle under the keys that processRequest reads and sends it to AltaNoService.handler as a
 * Message whose what keeps its default of 0.
 */
package app.altano;

import android.os.Bundle;
import android.os.Message;

class SendMessageTask implements Runnable {
    final String uuid;
    final boolean isSilent;
    final String url;
    final int messageType;
    final String json;

    SendMessageTask(AltaNoService service, String uuid, boolean isSilent, String url, int messageType, String json) {
        this.uuid = uuid;
        this.isSilent = isSilent;
        this.url = url;
        this.messageType = messageType;
        this.json = json;
    }

    @Override
    public void run() {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("uuid", this.uuid);
        data.putBoolean("isSilent", this.isSilent);
        data.putString("url", this.url);
        data.putInt("messageType", this.messageType);
        data.putString("json", this.json);
        msg.setData(data);
        AltaNoService.handler.sendMessage(msg);
    }
}

package org.xmlBlaster.client;

import org.xmlBlaster.client.key.UpdateKey;
import org.xmlBlaster.client.qos.UpdateQos;

/**
 * Stand-in for xmlBlaster's callback interface, written from the calls in CCOM.client. It gets
 * every message that the broker delivers.
 */
public interface I_Callback {

   public String update(String cbSessionId, UpdateKey updateKey, byte[] content, UpdateQos updateQos);
}

package org.xmlBlaster.client.qos;

import org.xmlBlaster.util.Global;

/**
 * Stand-in for xmlBlaster's DisconnectQos, written from the calls in CCOM.client.
 */
public class DisconnectQos {

   public DisconnectQos(Global global) {
   }
}

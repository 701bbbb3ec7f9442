package org.xmlBlaster.client.qos;

import org.xmlBlaster.util.Global;

/**
 * Stand-in for xmlBlaster's ConnectQos, written from the calls in CCOM.client. The login name is
 * taken from the Global of XmlBlasterAccess.
 */
public class ConnectQos {

   public ConnectQos(Global global) {
   }
}

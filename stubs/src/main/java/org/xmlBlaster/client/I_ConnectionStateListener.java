package org.xmlBlaster.client;

import org.xmlBlaster.util.dispatch.ConnectionStateEnum;

/**
 * Stand-in for xmlBlaster's connection-state listener, written from the calls in CCOM.client.
 */
public interface I_ConnectionStateListener {

   public void reachedAlive(ConnectionStateEnum state, I_XmlBlasterAccess connection);

   public void reachedAliveSync(ConnectionStateEnum state, I_XmlBlasterAccess connection);

   public void reachedPolling(ConnectionStateEnum state, I_XmlBlasterAccess connection);

   public void reachedDead(ConnectionStateEnum state, I_XmlBlasterAccess connection);
}

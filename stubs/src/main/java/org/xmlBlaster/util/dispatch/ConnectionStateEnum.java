package org.xmlBlaster.util.dispatch;

/**
 * Stand-in for xmlBlaster's connection states, written from the calls in CCOM.client.
 */
public enum ConnectionStateEnum {
   ALIVE, POLLING, DEAD
}

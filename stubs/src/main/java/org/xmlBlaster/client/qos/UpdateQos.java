package org.xmlBlaster.client.qos;

/**
 * Stand-in for xmlBlaster's UpdateQos, written from the calls in CCOM.client, which reads nothing
 * of it.
 */
public class UpdateQos {
}

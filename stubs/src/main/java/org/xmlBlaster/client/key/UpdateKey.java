package org.xmlBlaster.client.key;

/**
 * Stand-in for xmlBlaster's UpdateKey, written from the calls in CCOM.client, which reads nothing
 * of it.
 */
public class UpdateKey {
}

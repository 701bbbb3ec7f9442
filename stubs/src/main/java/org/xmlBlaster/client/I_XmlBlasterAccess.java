package org.xmlBlaster.client;

/**
 * Stand-in for xmlBlaster's connection interface, written from the calls in CCOM.client, which
 * only passes it on: XmlBlasterAccess implements it.
 */
public interface I_XmlBlasterAccess {
}

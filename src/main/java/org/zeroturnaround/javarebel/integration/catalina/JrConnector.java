package org.zeroturnaround.javarebel.integration.catalina;

import org.zeroturnaround.javarebel.catalina.JrMapper;

/**
 * Implemented by Connector (see ConnectorCBP) to hand its mapper to CoyoteAdapter's reWrap.
 */
public interface JrConnector {

  JrMapper getJrMapper();
}

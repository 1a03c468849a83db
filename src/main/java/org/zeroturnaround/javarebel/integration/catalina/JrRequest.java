package org.zeroturnaround.javarebel.integration.catalina;

/**
 * Implemented by the coyote Request (see RequestCBP): resets its cached values after the
 * raw-request hook.
 */
public interface JrRequest {

  void jrReset();

  void jrResetProxySettings(String proxyName, int proxyPort);
}

/*
 * Keeps two per-thread flags, integration fired and raw fired, and checks them around a request.
 * Before a request both must be unset. After it they must be unset again unless an exception was
 * thrown, in which case any set flag is cleared. A flag found set when it should not be is logged
 * and raised as a RuntimeException.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class RequestIntegrationHelper {

  private static final Logger log = LoggerFactory.getLogger(CatalinaPlugin.LOGGER_PRODUCT_PREFIX);

  private static final ThreadLocal INTEGRATION_FIRED
          = new ThreadLocal<Boolean>();
  private static final ThreadLocal RAW_FIRED
          = new ThreadLocal<Boolean>();

  public static void setIntegrationFired(Boolean b) {
    INTEGRATION_FIRED.set(b);
  }

  /**
   * Only Boolean.TRUE counts as fired, so a thread that never set the flag, or had it cleared to
   * null, reads as false.
   */
  public static boolean isIntegrationFired() {
    return Boolean.TRUE.equals(INTEGRATION_FIRED.get());
  }

  public static void setRawFired(Boolean b) {
    RAW_FIRED.set(b);
  }

  public static boolean isRawFired() {
    return Boolean.TRUE.equals(RAW_FIRED.get());
  }

  public static void checkForCorruptedStateBeforeRequest() {
    boolean intFired = isIntegrationFired();
    boolean rawFired = isRawFired();
    if (intFired) {
      log.warnEcho("Integration fired thread local is set before integration has run");
    }
    if (rawFired) {
      log.warnEcho("Raw fired thread local is set before integration has run");
    }
    if (rawFired || intFired) {
      throw new RuntimeException("Corrupted RequestIntegrationHelper state before request!");
    }
  }

  public static void checkForCorruptedStateAfterRequest(boolean isExceptionThrown) {
    boolean intFired = isIntegrationFired();
    boolean rawFired = isRawFired();

    // after an exception thrown, need to reset the state
    if (isExceptionThrown) {
      if (intFired) {
        log.info("Integration fired thread local is set and exception throw... clearing");
        setIntegrationFired(null);
      }
      if (rawFired) {
        log.info("Raw fired thread local is set and exception throw... clearing");
        setRawFired(null);
      }
    } else {
      if (intFired) {
        log.warnEcho("Integration fired thread local is after integration has run");
      }
      if (rawFired) {
        log.warnEcho("Raw fired thread local is set after integration has run");
      }
      // Both warnings are logged before throwing, so each set flag is reported. The flags stay
      // set, so the next before-request check on this thread also throws.
      if (rawFired || intFired) {
        throw new RuntimeException("Corrupted RequestIntegrationHelper state after request!");
      }
    }
  }
}

/*
 * Exercises RequestIntegrationHelper's corruption checks through its raw and integration flags. A
 * leftover raw flag makes the after-request check fail when the request did not throw and keeps
 * the before-request check failing, while the after-request check for a request that threw clears
 * both flags.
 */
package org.zeroturnaround.javarebel.integration.catalina;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

public class RequestIntegrationHelperTest {

  /**
   * Resets both flags so a failed assertion does not leave them set for later tests.
   */
  @After
  public void clear() {
    RequestIntegrationHelper.setIntegrationFired(null);
    RequestIntegrationHelper.setRawFired(null);
  }

  @Test
  public void leftoverFlagFailsTheChecksUnlessTheRequestThrew() {
    // With no flag set the before-request check passes.
    RequestIntegrationHelper.checkForCorruptedStateBeforeRequest();
    RequestIntegrationHelper.setRawFired(Boolean.TRUE);
    try {
      RequestIntegrationHelper.checkForCorruptedStateAfterRequest(false);
      fail();
    } catch (RuntimeException expected) {
    }
    // the flag stays, so the next request on this thread is refused too
    try {
      RequestIntegrationHelper.checkForCorruptedStateBeforeRequest();
      fail();
    } catch (RuntimeException expected) {
    }
    RequestIntegrationHelper.setIntegrationFired(Boolean.TRUE);
    // Passing true marks the request as having thrown, so leftover flags are cleared rather than
    // reported.
    RequestIntegrationHelper.checkForCorruptedStateAfterRequest(true);
    assertFalse(RequestIntegrationHelper.isRawFired() || RequestIntegrationHelper.isIntegrationFired());
    RequestIntegrationHelper.checkForCorruptedStateBeforeRequest();
  }
}

/*
 * Keeps one deployer per host. Manager servlets call register from their instrumented init(), and
 * application deployers later resolve the deployer through getDeployer. Both host and deployer are
 * held weakly, so neither is kept alive by this registry.
 */
package org.zeroturnaround.javarebel.integration.catalina.deploy;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Manages deployer instances. Keeps a weakly referenced deployer
 * per host.
 * 
 */
public class DeployerHelper {

  private static final Logger log = LoggerFactory.getInstance();

  /**
   * Keys are weak, and values are wrapped in WeakReference so a value cannot pin its own key. The
   * synchronized wrapper guards concurrent register and lookup calls.
   */
  private static final Map deployerPerHost = Collections.synchronizedMap(new WeakHashMap());
  
  public static void register(Object host, Object deployer) {
    try {
      if (deployer == null) {
        log.log("Error! Deployer must be provided.");
        return;
      }
      // Registering again for the same host replaces the earlier deployer.
      deployerPerHost.put(host, new WeakReference(deployer));
      log.log("Deployer "+MiscUtil.identityToString(deployer)+" registered with "+host);
    } catch (Throwable t) {
      log.log("Failed to register deployer "+MiscUtil.identityToString(deployer)+" with "+host);
      log.error(t);
    }
  }
  
  /**
   * Each broken link gets its own IllegalStateException message: host collected, no entry, or
   * deployer collected.
   */
  public static CatalinaDeployer getDeployer(Reference hostRef) {
    Object host = hostRef.get();
    if (host == null) {
      throw new IllegalStateException("Reference to the host was lost.");
    }
    return getDeployer(host);
  }

  public static CatalinaDeployer getDeployer(Object host) {
    Reference ref = (Reference) deployerPerHost.get(host);
    if (ref == null) {
      throw new IllegalStateException("Deployer not found.");
    }
    // register accepts any Object, so a registered object not implementing CatalinaDeployer fails
    // here with ClassCastException.
    CatalinaDeployer result = (CatalinaDeployer) ref.get();
    if (result == null) {
      throw new IllegalStateException("Reference to the deployer was lost.");
    }
    return result;
  }

}

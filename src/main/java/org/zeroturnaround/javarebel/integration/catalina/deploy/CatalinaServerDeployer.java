/*
 * Deploys an archive to a Tomcat host through the deployer that DeployerHelper gets from the host
 * reference. The application name is given a leading slash, and a result message starting with the
 * failure prefix is raised as an exception.
 */
package org.zeroturnaround.javarebel.integration.catalina.deploy;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import org.apache.catalina.Host;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ServerDeployer;

/**
 * The server deployer for Tomcat.
 */
public class CatalinaServerDeployer implements ServerDeployer {

  private static final Logger log = LoggerFactory.getInstance();
  /**
   * Held weakly, so this deployer does not keep the host from being garbage collected.
   */
  private final Reference hostRef;

  public CatalinaServerDeployer(Host host) {
    this.hostRef = new WeakReference(host);
  }

  private CatalinaDeployer getDeployer() {
    return DeployerHelper.getDeployer(hostRef);
  }

  public boolean isDeploySupported() {
    return true;
  }

  public String rename(String appName) {
    return null;
  }

  public void deploy(String appName, File archive) throws Exception {
    if (appName == null) {
      throw new IllegalArgumentException("Path must be provided.");
    }
    if (archive == null) {
      throw new IllegalArgumentException("File must be provided.");
    }
    // For example "shop" becomes "/shop", while a name that already starts with a slash is kept as
    // it is.
    if (!appName.startsWith("/")) {
      appName = "/" + appName;
    }
    log.log("Deploying '" + appName + "'...");
    String path = archive.getPath();
    String message = getDeployer().__deploy(null, appName, path);
    log.log("Deploy: " + message);
    // The result is a plain message, so a failure is recognised by its prefix.
    if (message != null && message.startsWith("FAIL - ")) {
      throw new IllegalStateException(message);
    }
  }
}

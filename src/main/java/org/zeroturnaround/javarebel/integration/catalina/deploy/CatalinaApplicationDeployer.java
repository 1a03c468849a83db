/*
 * Undeploys one web application. It looks up the deployer that DeployerHelper holds for the
 * context's parent host and passes the context path to its __undeploy. If the host has been
 * collected or no deployer was registered, undeploy fails with an IllegalStateException from
 * DeployerHelper.
 */
package org.zeroturnaround.javarebel.integration.catalina.deploy;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import org.apache.catalina.Context;
import org.zeroturnaround.javarebel.ApplicationDeployer;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Catalina specific application deployer.
 * 
 */
public class CatalinaApplicationDeployer implements ApplicationDeployer {

  private static final Logger log = LoggerFactory.getInstance();

  /**
   * Held weakly so this deployer does not keep the host alive; toString prints null once it is
   * gone.
   */
  private final Reference hostRef;
  private final String path;

  public CatalinaApplicationDeployer(Context context) {
    hostRef = new WeakReference(context.getParent());
    String path = context.getPath();
    // The root context's empty path is normalised: "" becomes "/", while "/shop" is kept as is.
    this.path = "".equals(path) ? "/" : path;
  }
  
  private CatalinaDeployer getDeployer() {
    return DeployerHelper.getDeployer(hostRef);
  }

  /* (non-Javadoc)
   * @see org.zeroturnaround.javarebel.ApplicationDeployer#isUndeploySupported()
   */
  public boolean isUndeploySupported() {
    return true;
  }

  /* (non-Javadoc)
   * @see org.zeroturnaround.javarebel.ApplicationDeployer#undeploy()
   */
  public void undeploy() throws Exception {
    log.log("Undeploying '"+path+"'...");
    // The container's result text is logged as returned, and exceptions from the lookup or the
    // call propagate to the caller.
    String result = getDeployer().__undeploy(path);
    log.log("Undeploy: "+result);
  }

  public String toString() {
    return "CatalinaApplicationDeployer(" +
        hostRef.get() + ", " + path + ")";
  }

}

package org.zeroturnaround.javarebel.integration.catalina.deploy;

/**
 * Common interface added to the manager servlets so that they can be
 * used as deployers.
 * 
 */
public interface CatalinaDeployer {

  /**
   * Instructs the container to deploy a web application.
   */
  public String __deploy(String config, String path, String war) throws Exception;

  /**
   * Instructs the container to undeploy the web application.
   */
  public String __undeploy(String path) throws Exception;

}

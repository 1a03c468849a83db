/*
 * Makes Catalina's connector Request implement JrRequest. jrReset clears the cached string values
 * of several request fields, and jrResetProxySettings reapplies a proxy name and port. The
 * CoyoteAdapter calls both after fireRawRequest.
 */
package org.zeroturnaround.javarebel.integration.catalina.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.catalina.JrMessageBytes;
import org.zeroturnaround.javarebel.integration.catalina.JrRequest;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class RequestCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {
    
    ctClass.addInterface(cp.get(JrRequest.class.getName()));
    
    // Only objects implementing JrMessageBytes, the interface that MessageBytesCBP adds, are
    // reset. Anything else is ignored.
    ctClass.addMethod(CtNewMethod.make(""+
        "private static void jrReset(Object o) {" +
        "  if (o instanceof " + JrMessageBytes.class.getName() + ") {" +
        "    ((" + JrMessageBytes.class.getName() + ") o).jrReset();" +
        "  }" +
        "}", ctClass)
      );
    
    ctClass.addMethod(CtNewMethod.make(""+
        "public void jrReset() {" +
        // Reset the cached values of the URI, query string, method, scheme and server name
        "  jrReset(requestURI());" +
        
        
        "  jrReset(queryString());" +
        "  jrReset(method());" +
        "  jrReset(scheme());" +
        "  jrReset(serverName());" +
        
        "}", ctClass)
      );
    
    // A null proxyName or a proxyPort of 0 leaves the server name or port unchanged. For example,
    // (null, 8080) changes only the port.
    ctClass.addMethod(CtNewMethod.make(""+
        "public void jrResetProxySettings(String proxyName, int proxyPort) {" +
        "  if (proxyName != null) {" +
        "    this.serverName().setString(proxyName);" +
        "  }" +
        "  if (proxyPort != 0) {" +
        "    this.setServerPort(proxyPort);" +
        "  }" +
        "}", ctClass)
      );
  }

}

/*
 * Rewrites the Catalina CoyoteAdapter so that each request whose context has a servlet context
 * first goes to RequestIntegration.fireRawRequest, and continues to the original invoke or
 * doService call only if that returns false. process adds helper methods, and where annotated
 * servlet adding is supported a disableReWrap field, then instruments service with source that
 * calls them. The helpers must therefore exist before instrument runs. Where servlet adding is
 * supported, an unhandled request also has its wrapper remapped through the connector's JrMapper
 * before the original call proceeds. getCachingPolicy keys cached output on the same four flags
 * that decide which code process generates.
 */
package org.zeroturnaround.javarebel.integration.catalina.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.catalina.CatalinaPlugin;
import org.zeroturnaround.javarebel.integration.catalina.util.TomcatVersionUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class CoyoteAdapterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * The imported packages let the injected source strings use short names such as StopWatch,
   * JrConnector, Request and Wrapper, because Javassist compiles those strings against cp.
   */
  public void process(ClassPool cp, final ClassLoader cl, final CtClass ctClass)
      throws Exception {
    
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.catalina");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.catalina");
    cp.importPackage("org.apache.catalina.core");
    cp.importPackage("org.apache.tomcat.util.descriptor.web");
    cp.importPackage("org.apache.catalina.connector");
    cp.importPackage("org.apache.catalina");
    
    // This flag decides both whether reWrap and disableReWrap are added and whether the service
    // replacement calls them, so both uses must read the same value. reWrap throws when remapping
    // leaves MappingData.wrapper null, and the caller catches that. The setWrapper call is emitted
    // only where Request declares setWrapper.
    final boolean addSupportForAddingServlets = TomcatVersionUtil.isAnnotatedServletAddingSupported(cp);
    
    // Add reWrap
    if(addSupportForAddingServlets) {
      // Remaps the wrapper of the request through the connector's mapper
      ctClass.addMethod(CtMethod.make(""+
            "public void reWrap(Request request) {" +
            "  StopWatch sw = LoggerFactory.getInstance().createStopWatch(\"CoyoteAdapter#reWrap\");" +
            "   try {" +
            "    JrConnector jrConnector = (JrConnector) connector;" +
            "    JrMapper mapper = jrConnector.getJrMapper();" +
            "    mapper.internalRemapWrapper($1.getMappingData());" +
            "    if ($1.getMappingData().wrapper == null) {" +
            "      throw new RuntimeException(\"MappingData.wrapper is null\");" +
            "    }" +
            "    " +
            ( // Set the wrapper on the request only where Request has setWrapper
              JavassistUtil.hasDeclaredMethod(cp.get("org.apache.catalina.connector.Request"), "setWrapper") ?
              "$1.setWrapper((Wrapper) $1.getMappingData().wrapper);" :
              ""
            ) +
            "  } " +
            " finally {" +
            "    sw.stop();" +
            "  }" +
            "}", ctClass)
          );
    }
    
    // Helpers picking the request and response out of the service arguments
    ctClass.addMethod(CtMethod.make("private Request getRequest(Object[] args){" +
    		"  if (args.length == 4 || args.length == 5) {" +
    		"    return (Request) args[1];" +
    		"  }" +
    		"  return (Request) args[0];" +
    		"}", ctClass)
    	);
    
    // Mirrors getRequest. With 4 or 5 arguments the request is args[1] and the response args[3].
    // With any other count, for example invoke(request, response), they are args[0] and args[1].
    ctClass.addMethod(CtMethod.make("private Response getResponse(Object[] args) {" +
        "  if (args.length == 4 || args.length == 5) {" +
        "    return (Response) args[3];" +
        "  }" +
        "  return (Response) args[1];" +
        "}", ctClass)
      );
    
    CtMethod service = ctClass.getDeclaredMethod("service");

    if(addSupportForAddingServlets) {
      // disableReWrap belongs to the adapter instance and is only ever set to true. After one
      // failed reWrap, every later request through this adapter skips rewrapping.
      ctClass.addField(CtField.make("private boolean disableReWrap;", ctClass));
    }
    
    // The generated code reads the underlying request through getGrizzlyRequest where Request
    // declares it, otherwise through getCoyoteRequest. The chosen name is spliced into the source
    // string, so it is resolved before instrumenting.
    final String underlying = JavassistUtil.hasDeclaredMethod(cp.get("org.apache.catalina.connector.Request"), "getGrizzlyRequest") ?
        "getGrizzlyRequest" :
        "getCoyoteRequest";
    
    // Replaces every call named invoke or doService inside service. A null context, or one without
    // a servlet context, proceeds unchanged. Otherwise fireRawRequest runs, and a true result
    // skips the original call entirely.
    service.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        boolean isDoService = "doService".equals(methodName);
        if ("invoke".equals(methodName) || isDoService) {
          // For doService, postParseRequest is called with the same arguments before getContext is
          // read.
          String populateContextOnGlassFish = isDoService ?
              "postParseRequest($$);" :
              "";
          // The finally block resets the underlying JrRequest and reapplies the connector's proxy
          // name and port even when fireRawRequest throws. If reWrap fails, the request is
          // redirected to its own URI plus query, for example /app/x?a=1 to /app/x?a=1, then
          // recycled, and the original call is not made. The raw-fired flag is TRUE around both
          // the redirect and the proceed, and finally clears it.
          m.replace("{" +
              "  Logger log = LoggerFactory.getLogger(\"Catalina\");" +
              "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
              "  Request _request = getRequest($args);" +
              "  Response _response = getResponse($args);" +
              populateContextOnGlassFish

              + "  org.apache.catalina.Context context = (org.apache.catalina.Context) _request.getContext();" +
              "  if (context == null || context.getServletContext() == null) {" +
              "    $proceed($$);" +
              "  }" +
              "  else {" +
              "    RebelServletContext __sc = (RebelServletContext) context.getServletContext();" +
              "    boolean handled = false;" +
              "    try {" +
              "      handled = __ri.fireRawRequest(__sc, _request, _response);" +
              "    }" +
              "    finally {" +
              "      if (_request." + underlying + "() instanceof JrRequest) {" +
              "        JrRequest jrReq = ((JrRequest) _request." + underlying + "());" +
              "        jrReq.jrReset();" +
              "        jrReq.jrResetProxySettings(this.connector.getProxyName(), this.connector.getProxyPort());" +
              "      }" +
              "    }" +
              "    if (!handled) {" +
              "      " +
              (addSupportForAddingServlets ? "" +
              "      try {"+
              "         if (!disableReWrap) {" +
              "          reWrap(_request);"+
              "        }" +
              "      } catch (Exception ex) { " +
              "         disableReWrap = true;" +
              "        log.error(\"Problem rewrapping mappings in CoyoteAdapter, disabling related reloading.\", ex);" +
              "        org.zeroturnaround.javarebel.integration.catalina.RequestIntegrationHelper#setRawFired(Boolean.TRUE);" +
              "        try {" +
              "          _response.sendRedirect(_response.encodeRedirectURL(_request.getRequestURI() + (_request.getQueryString() != null ? \"?\" + _request.getQueryString() : \"\")));" +
              "          _request.recycle();" +
              "        } finally {" +
              "          org.zeroturnaround.javarebel.integration.catalina.RequestIntegrationHelper#setRawFired(null);" +
              "        }" +
              "        return;" +
              "      }" :
              ""
              ) +
              "      try {" +
              // marks the request as raw-fired while proceeding
              "        org.zeroturnaround.javarebel.integration.catalina.RequestIntegrationHelper#setRawFired(Boolean.TRUE);" +
              "        $proceed($$);" +
              "      } finally {" +
              "        org.zeroturnaround.javarebel.integration.catalina.RequestIntegrationHelper#setRawFired(null);" +
              "      }" +
              "    }" +
              "  }" +
              "}");
        }
      }
    });
    
    // Runs after instrumentation, so the copied jrService keeps the rewritten invoke and doService
    // calls.
    if (CatalinaPlugin.TEST_HACKS_ENABLED)
      addServiceMethodDebugLogging(ctClass, service);
  }

  private void addServiceMethodDebugLogging(CtClass ctClass, CtMethod service) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.copy(service, "jrService", ctClass, null));
    // Any Throwable is logged and not rethrown. On failure, checkForCorruptedStateAfterRequest
    // runs twice: first with true from the catch, then with false from the finally.
    service.setBody("" +
        "try {" +
        "  RequestIntegrationHelper#checkForCorruptedStateBeforeRequest();" +
        "  jrService($$);" +
        "} catch (Throwable t) {" +
        "  RequestIntegrationHelper#checkForCorruptedStateAfterRequest(true);" +
        "  LoggerFactory.getInstance().error(\"Problem on Coyote: \" + t, t);" +
        "} finally {" +
        "  RequestIntegrationHelper#checkForCorruptedStateAfterRequest(false);" +
        "}");
  }

  /**
   * These four flags are exactly the conditions that change the generated bytecode, so output
   * cached under one combination is never reused for another.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(new boolean[] {
      CatalinaPlugin.TEST_HACKS_ENABLED,
      JavassistUtil.hasDeclaredMethod(cp, "org.apache.catalina.connector.Request", "setWrapper"),
      JavassistUtil.hasDeclaredMethod(cp, "org.apache.catalina.connector.Request", "getGrizzlyRequest"),
      TomcatVersionUtil.isAnnotatedServletAddingSupported(cp),
    });
  }

}

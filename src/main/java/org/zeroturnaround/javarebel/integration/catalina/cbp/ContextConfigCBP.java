/*
 * Instruments Tomcat's ContextConfig so a running web application can re-scan annotations and
 * register newly found servlets, filters and initializers without a restart. process adds a logger
 * field and a WebConfigReloader field. For Tomcat 7 or for 8 and newer, it then generates a
 * reloadWebConfig method together with the helpers it calls. webConfig is patched to capture the
 * main WebXml and the ordered fragments that reloadWebConfig works on. configureStart and
 * configureStop are hooked to create, start and stop the reloader. processAnnotationsJar is
 * replaced by a version that scans rebel source directories and skips jars while reloading.
 */
package org.zeroturnaround.javarebel.integration.catalina.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.catalina.JrContextConfig;
import org.zeroturnaround.javarebel.integration.catalina.WebConfigReloader;
import org.zeroturnaround.javarebel.integration.catalina.util.TomcatVersionUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ContextConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

    /**
     * The packages are imported first so that the Java source compiled below can use short names
     * such as Logger, StopWatch, URL and WebXml. Both fields are added before any generated method
     * that refers to them. On a Tomcat that is neither 7 nor 8 or newer, only the two fields are
     * added.
     */
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("java.util");
        cp.importPackage("java.net");
        cp.importPackage("org.apache.catalina");
        cp.importPackage("org.apache.catalina.deploy");
        cp.importPackage("org.apache.tomcat.util.descriptor.web");
        cp.importPackage("org.zeroturnaround.javarebel.integration.catalina");
        ctClass.addField(CtField.make("private final Logger jrLog = LoggerFactory.getLogger(\"Catalina\");", ctClass));
        ctClass.addField(CtField.make("private " + WebConfigReloader.class.getName() + " reloader;", ctClass));
        // The 8-or-newer check comes first, so a pool that satisfies both checks gets the newer
        // code path.
        if (TomcatVersionUtil.isTomcat8OrNewer(cp)) {
            implementReloadingOnTomcat8OrNewer(cp, ctClass);
            registerWebConfigReloader(cp, ctClass);
        } else if (TomcatVersionUtil.isTomcat7(cp)) {
            implementReloadingOnTomcat7(cp, ctClass);
            registerWebConfigReloader(cp, ctClass);
        }
    }

    /**
     * The helpers are added before reloadWebConfig because CtMethod.make resolves the calls in its
     * body against methods the class already has. Compiling reloadWebConfig first would fail on
     * addNewServlets, addNewFilters and jrCallRebelServletContainerInitializers.
     */
    private void implementReloadingOnTomcat7(final ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
        cp.importPackage("javax.naming");
        cp.importPackage("java.io");
        addNewServlets(cp, ctClass, "org.apache.catalina.deploy.WebXml");
        addNewFilters(cp, ctClass);
        addCallRebelServletContainerInitializers(ctClass);
        // A processAnnotations that takes only a Set marks the oldest Tomcat 7 layout. There,
        // reloadWebConfig rescans only the reloaded rebel URLs, using two-argument scanning calls.
        if (JavassistUtil.hasDeclaredMethod(cp, ctClass, "processAnnotations", new String[]{"java.util.Set"})) {
            // The guard makes reloadWebConfig a no-op until webConfig has captured webXml and
            // orderedFragments and a reloader exists. It also does nothing for a metadata-complete
            // web.xml. A failure while scanning URLs is logged, and the fragment, servlet, filter
            // and initializer steps still run. Each stopwatch is stopped in a finally block.
            ctClass.addMethod(CtMethod.make("public void reloadWebConfig() {" +
                    "if  (webXml != null && orderedFragments != null && !webXml.isMetadataComplete() && reloader != null) {" +
                    "  StopWatch sw = jrLog.createStopWatch(\"ContextConfig.processAnnotationsUrl\");" +
                    "  try {" +
                    "    URL[] rebelUrls = reloader.getReloadedRebelWebInfClassesUrls();" +
                    "    for (int i = 0; i < rebelUrls.length; i++) {" +
                    "      processAnnotationsUrl(rebelUrls[i], webXml);" +
                    "    }" +
                    "  } catch (Exception e) {" +
                    "    jrLog.error(\"Failed to reload ContextConfig\", e);" +
                    "  }" +
                    "  finally {" +
                    "    sw.stop();" +
                    "  }" +
                    "  StopWatch sw2 = jrLog.createStopWatch(\"ContextConfig.processOrderedFragments\");" +
                    "  try {" +
                    "    processAnnotations(orderedFragments);" +
                    "  }" +
                    "  finally {" +
                    "    sw2.stop();" +
                    "  }" +
                    "  StopWatch sw3 = jrLog.createStopWatch(\"ContextConfig.addServletsAndFilters\");" +
                    "  try {" +
                    "    addNewServlets();" +
                    "    addNewFilters();" +
                    "  }" +
                    "  finally {" +
                    "    sw3.stop();" +
                    "  }" +
                    "  jrCallRebelServletContainerInitializers();" +
                    "}" +
                    "}", ctClass));
        } else {
            // The stubs must exist before the next method is compiled, because its body calls
            // processAnnotationsUrl and processAnnotationsFile with three arguments.
            addProcessAnnotationsStubs(cp, ctClass);
            // When /WEB-INF/classes is replaced by rebel resources, only the reloaded URLs are
            // scanned. Otherwise the JNDI bindings under /WEB-INF/classes are walked. A
            // FileDirContext binding is scanned as a directory, and any other binding is scanned
            // through its servlet-context resource URL. A missing /WEB-INF/classes leaves lb null,
            // so the loop is skipped. A failure on one resource is logged and the loop moves on.
            // javaClassCache is cleared after servlets and filters are added.
            ctClass.addMethod(CtMethod.make("public void reloadWebConfig() {" +
                    "if  (webXml != null && orderedFragments != null && !webXml.isMetadataComplete() && reloader != null) {" +
                    "  NamingEnumeration lb = null; " +
                    "  StopWatch sw = jrLog.createStopWatch(\"ContextConfig.processAnnotationsUrl\");" +
                    "  try {" +
                    "    RebelServletContext rebelServletContext = (RebelServletContext) context.getServletContext();" +
                    "    if (ServletIntegrationFactory.getInstance().isResourceReplaced(rebelServletContext, \"/WEB-INF/classes\")) {" +
                    "      URL[] rebelUrls = reloader.getReloadedRebelWebInfClassesUrls();" +
                    "      for (int i = 0; i < rebelUrls.length; i++) {" +
                    "        processAnnotationsUrl(rebelUrls[i], webXml, webXml.isMetadataComplete());" +
                    "      }" +
                    "    } else {" +
                    "      try {" +
                    "        lb = context.getResources().listBindings(\"/WEB-INF/classes\");" +
                    "      } catch (NameNotFoundException ignore) {" +
                    "      }" +
                    "      while (lb != null && lb.hasMoreElements()) { " +
                    "         Binding binding = (Binding) lb.nextElement();" +
                    "        if (binding.getObject() instanceof org.apache.naming.resources.FileDirContext) { " +
                    "           File webInfClassDir = new File(((org.apache.naming.resources.FileDirContext) binding.getObject()).getDocBase());" +
                    "           processAnnotationsFile(webInfClassDir, webXml, webXml.isMetadataComplete());" +
                    "        } else {" +
                    "          String resource =\"/WEB-INF/classes/\" + binding.getName();" +
                    "          try {" +
                    "            processAnnotationsUrl(context.getServletContext().getResource(resource), webXml, webXml.isMetadataComplete());" +
                    "          } catch (Exception e) {" +
                    "            jrLog.error(\"Failed to process annotations of \" + resource, e);" +
                    "          }" +
                    "        }" +
                    "      }" +
                    "    }" +
                    "  } catch (Exception e) {" +
                    "    jrLog.error(\"Failed to reload ContextConfig\", e);" +
                    "  }" +
                    "  finally {" +
                    "    sw.stop();" +
                    "  }" +
                    "  StopWatch sw2 = jrLog.createStopWatch(\"ContextConfig.processOrderedFragments\");" +
                    "  try {" +
                    "    jrLog.trace(\"ContextConfig.orderedFragments: {}\", orderedFragments);" +
                    "    processAnnotations(orderedFragments, webXml.isMetadataComplete());" +
                    "  }" +
                    "  finally {" +
                    "    sw2.stop();" +
                    "  }" +
                    "  StopWatch sw3 = jrLog.createStopWatch(\"ContextConfig.addServletsAndFilters\");" +
                    "  try {" +
                    "    addNewServlets();" +
                    "    addNewFilters();" +
                    "  }" +
                    "  finally {" +
                    "    sw3.stop();" +
                    "  }" +
                    "  javaClassCache.clear();" +
                    "  jrCallRebelServletContainerInitializers();" +
                    "}" +
                    "}", ctClass));
        }

        // Every orderWebFragments call inside webConfig still returns its original result. That
        // result is also stored in orderedFragments, and the call's first argument ($1) is stored
        // in webXml. These are the values that the null checks in reloadWebConfig wait for.
        ctClass.getDeclaredMethod("webConfig").instrument(new JavassistUtil.MethodCallReplaceEditor("orderWebFragments", "{" +
                "  $_ = $proceed($$);" +
                "  this.orderedFragments = $_;" +
                " this.webXml = $1; }"));
    }

    /**
     * No stubs are made when the class already declares processAnnotationsUrl, or when
     * AnnotationScanner is absent from the pool. In those cases reloadWebConfig compiles against
     * whatever scanning methods the class already has.
     */
    private void addProcessAnnotationsStubs(final ClassPool cp, CtClass ctClass) throws CannotCompileException {
        if (JavassistUtil.hasDeclaredMethod(ctClass, "processAnnotationsUrl")) {
            return;
        }
        CtClass annotationScanner = cp.getOrNull("org.apache.catalina.startup.AnnotationScanner");
        if (annotationScanner == null) {
            return;
        }
        LoggerFactory.getLogger("Catalina").info("Creating stubs for processAnnotationsUrl, processAnnotationsFile " +
                "and processAnnotationsJar using AnnotationScanner");
        cp.importPackage("org.apache.catalina.startup");
        // Each stub builds a fresh result and scanner from the ContextConfig's own
        // initializerClassMap, javaClassCache, typeInitializerMap, handlesTypes fields and
        // context. It then delegates the one call of the same name to the scanner.
        ctClass.addMethod(CtNewMethod.make("private void processAnnotationsUrl(" +
                "      java.net.URL url, WebXml fragment, boolean typesOnly) {" +
                "  AnnotationScanningResult result = new AnnotationScanningResult(this.initializerClassMap, this.javaClassCache);" +
                "  AnnotationScanner scanner = new AnnotationScanner(result, this.typeInitializerMap," +
                "      fragment, typesOnly, this.handlesTypesNonAnnotations, this.handlesTypesAnnotations, this.context);" +
                "  scanner.processAnnotationsUrl(url, fragment, typesOnly);" +
                "}", ctClass));
        ctClass.addMethod(CtNewMethod.make("private void processAnnotationsFile(" +
                "      File file, WebXml fragment, boolean typesOnly) {" +
                "  AnnotationScanningResult result = new AnnotationScanningResult(this.initializerClassMap, this.javaClassCache);" +
                "  AnnotationScanner scanner = new AnnotationScanner(result, this.typeInitializerMap," +
                "      fragment, typesOnly, this.handlesTypesNonAnnotations, this.handlesTypesAnnotations, this.context);" +
                "  scanner.processAnnotationsFile(file, fragment, typesOnly);" +
                "}", ctClass));
        ctClass.addMethod(CtNewMethod.make("private void processAnnotationsJar(" +
                "      java.net.URL url, WebXml fragment, boolean typesOnly) {" +
                "  AnnotationScanningResult result = new AnnotationScanningResult(this.initializerClassMap, this.javaClassCache);" +
                "  AnnotationScanner scanner = new AnnotationScanner(result, this.typeInitializerMap," +
                "      fragment, typesOnly, this.handlesTypesNonAnnotations, this.handlesTypesAnnotations, this.context);" +
                "  scanner.processAnnotationsJar(url, fragment, typesOnly);" +
                "}", ctClass));
    }

    /**
     * The steps and order are the same as for Tomcat 7, and the helpers again come before
     * reloadWebConfig so its calls resolve.
     */
    private void implementReloadingOnTomcat8OrNewer(final ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
        addNewServlets(cp, ctClass, "org.apache.tomcat.util.descriptor.web.WebXml");
        addNewFilters(cp, ctClass);
        addCallRebelServletContainerInitializers(ctClass);
        // Without a javaClassCache field, the scanning methods expect the cache as an extra
        // argument. For example, hasCacheField false turns the URL call into
        // processAnnotationsUrl(rebelUrls[i], webXml, webXml.isMetadataComplete(), javaClassCache)
        // and declares a local HashMap for it. With the field present, the arguments are unchanged
        // and the field is cleared at the end instead.
        boolean hasCacheField = JavassistUtil.hasDeclaredField(ctClass, "javaClassCache");
        String cacheArg = hasCacheField ? "" : ", javaClassCache";
        // Unlike the Tomcat 7 version, the first block has no catch, so a scanning exception
        // leaves the method after its stopwatch stops. The non-rebel branch lists WebResource
        // entries rather than JNDI bindings.
        ctClass.addMethod(CtMethod.make("public void reloadWebConfig() {" +
                "if  (webXml != null && orderedFragments != null && !webXml.isMetadataComplete() && reloader != null) {" +
                (hasCacheField ? "" : "Map javaClassCache = new HashMap();") +
                "  StopWatch sw = jrLog.createStopWatch(\"ContextConfig.processAnnotationsUrl\");" +
                "  try {" +
                "    RebelServletContext rebelServletContext = (RebelServletContext) context.getServletContext();" +
                "    if (ServletIntegrationFactory.getInstance().isResourceReplaced(rebelServletContext, \"/WEB-INF/classes\")) {" +
                "      URL[] rebelUrls = reloader.getReloadedRebelWebInfClassesUrls();" +
                "      for (int i = 0; i < rebelUrls.length; i++) {" +
                "        processAnnotationsUrl(rebelUrls[i], webXml, webXml.isMetadataComplete()" + cacheArg + ");" +
                "      }" +
                "    } else {" +
                "      WebResource[] webResources = context.getResources().listResources(\"/WEB-INF/classes\");" +
                "      for (int i = 0; i < webResources.length; i++) {" +
                "        processAnnotationsWebResource(webResources[i], webXml, webXml.isMetadataComplete()" + cacheArg + ");" +
                "      }" +
                "    }" +
                "  }" +
                "  finally {" +
                "    sw.stop();" +
                "  }" +
                "  StopWatch sw2 = jrLog.createStopWatch(\"ContextConfig.processOrderedFragments\");" +
                "  try {" +
                "    processAnnotations(orderedFragments, webXml.isMetadataComplete()" + cacheArg + ");" +
                "  }" +
                "  finally {" +
                "    sw2.stop();" +
                "  }" +
                "  StopWatch sw3 = jrLog.createStopWatch(\"ContextConfig.addServletsAndFilters\");" +
                "  try {" +
                "    addNewServlets();" +
                "    addNewFilters();" +
                "  }" +
                "  finally {" +
                "    sw3.stop();" +
                "  }" +
                (hasCacheField ? "javaClassCache.clear();" : "") +
                "  jrCallRebelServletContainerInitializers();" +
                "}" +
                "}", ctClass));

        // This is the same capture of fragments and the main WebXml as on Tomcat 7, and
        // reloadWebConfig depends on it in the same way.
        ctClass.getDeclaredMethod("webConfig").instrument(new JavassistUtil.MethodCallReplaceEditor("orderWebFragments", "{" +
                "  $_ = $proceed($$);" +
                "  this.orderedFragments = $_;" +
                " this.webXml = $1; }"));
    }

    /**
     * When the pool does not support adding annotated servlets, an empty method is still added so
     * that reloadWebConfig compiles. Otherwise, only filters of the captured main webXml are
     * examined, and any name the context already knows is skipped. A null asyncSupported is
     * defaulted to "false". The definition is added, then every filter mapping with the same
     * filter name, and the filter is finally passed to JrContext.configureFilter.
     */
    private void addNewFilters(final ClassPool cp, CtClass ctClass) throws CannotCompileException {
        if (!TomcatVersionUtil.isAnnotatedServletAddingSupported(cp)) {
            ctClass.addMethod(CtMethod.make("private void addNewFilters(){}", ctClass));
            return;
        }
        ctClass.addMethod(CtMethod.make("private void addNewFilters() {  " +
                "for (Iterator it = webXml.getFilters().values().iterator(); it.hasNext(); ) {" +
                "    FilterDef filter = (FilterDef) it.next();" +
                "    if (context.findFilterDef(filter.getFilterName()) != null) {" +
                "      continue;" +
                "    }" +
                "    if (filter.getAsyncSupported() == null) {" +
                "      filter.setAsyncSupported(\"false\");" +
                "    }" +
                "    context.addFilterDef(filter);" +
                "    for (Iterator it2 = webXml.getFilterMappings().iterator(); it2.hasNext(); ) {" +
                "      FilterMap filterMap = (FilterMap) it2.next();" +
                "      if (filter.getFilterName().equals(filterMap.getFilterName())) {" +
                "        context.addFilterMap(filterMap);" +
                "      }" +
                "    }" +
                "    ((JrContext) context).configureFilter(filter);" +
                "  }" +
                "}", ctClass));
    }

    /**
     * The interface and the orderedFragments and webXml fields are added unconditionally, because
     * reloadWebConfig and the webConfig patch use them even when servlet adding is stubbed. This
     * runs before addNewFilters, whose generated body reads the webXml field.
     */
    private void addNewServlets(final ClassPool cp, CtClass ctClass, final String webXmlClass) throws CannotCompileException, NotFoundException {
        ctClass.addInterface(cp.get(JrContextConfig.class.getName()));
        ctClass.addField(CtField.make("private Set orderedFragments;", ctClass));
        ctClass.addField(CtField.make("private " + webXmlClass + " webXml;", ctClass));
        if (!TomcatVersionUtil.isAnnotatedServletAddingSupported(cp)) {
            ctClass.addMethod(CtMethod.make("private void addNewServlets(){}", ctClass));
            return;
        }
        // Where Context declares addServletMappingDecoded, that method is used for the mappings;
        // otherwise addServletMapping is used.
        String servletAddingMethodName = "addServletMapping";
        if (JavassistUtil.hasDeclaredMethod(cp, "org.apache.catalina.Context", "addServletMappingDecoded")) {
            servletAddingMethodName = "addServletMappingDecoded";
        }

        // Importing the packages used in setMultipartConfigElement's signature lets
        // MultipartConfigElement be written unqualified below.
        JavassistUtil.importSignatureUsedPackage(cp, cp.get("org.apache.catalina.Wrapper").getDeclaredMethod("setMultipartConfigElement"));

        // Limits are applied only when max file size, max request size and threshold are all set.
        // Otherwise just the location is used. A non-numeric value makes parseLong or parseInt
        // throw out of the servlet loop.
        ctClass.addMethod(CtMethod.make("private void configureMultipart(ServletDef servlet, Wrapper wrapper) {" +
                "  MultipartDef multipartdef = servlet.getMultipartDef();" +
                "  if (multipartdef != null) {" +
                "    if (" +
                "        multipartdef.getMaxFileSize() != null &&" +
                "        multipartdef.getMaxRequestSize()!= null &&" +
                "        multipartdef.getFileSizeThreshold() != null" +
                "        ) {" +
                "      wrapper.setMultipartConfigElement(new MultipartConfigElement(" +
                "          multipartdef.getLocation()," +
                "          Long.parseLong(multipartdef.getMaxFileSize())," +
                "          Long.parseLong(multipartdef.getMaxRequestSize())," +
                "          Integer.parseInt(" +
                "              multipartdef.getFileSizeThreshold())));" +
                "    } else {" +
                "      wrapper.setMultipartConfigElement(new MultipartConfigElement(" +
                "          multipartdef.getLocation()));" +
                "    }" +
                "  }" +
                "}", ctClass));

        // The method returns true for every name, so within addNewServlets only servlets already
        // present in the context are skipped.
        ctClass.addMethod(CtNewMethod.make("protected boolean shouldAddServlet(String name) {" +
                "  return true;" +
                "}", ctClass));

        // For one WebXml, each servlet the context lacks is wrapped and given its class, init
        // parameters and async flag when that flag is set. runAs and security role refs are not
        // applied; a warning is logged instead. The wrapper is added as a child before its
        // mappings. Each servlet-mapping entry whose value equals the servlet name is registered
        // through the chosen mapping method. Map$Entry is Javassist's spelling of the nested type.
        ctClass.addMethod(CtMethod.make("private void addNewServlets(" + webXmlClass + " webXml) {" +
                "  for (Iterator it = webXml.getServlets().values().iterator(); it.hasNext(); ) {" +
                "    ServletDef servlet = (ServletDef) it.next();" +
                "    if (context.findChild(servlet.getServletName()) != null || !shouldAddServlet(servlet.getServletName())) {" +
                "      continue;" +
                "    }" +
                "    Wrapper wrapper = context.createWrapper();" +
                "    wrapper.setName(servlet.getServletName());" +
                "    if (servlet.getRunAs() != null || !servlet.getSecurityRoleRefs().isEmpty()) {" +
                "       jrLog.warn(\"Skipped servlet security configuration for \" + servlet.getServletName());" +
                "    }" +
                "    configureMultipart(servlet, wrapper);" +
                "    if (servlet.getAsyncSupported() != null) {" +
                "      wrapper.setAsyncSupported(servlet.getAsyncSupported().booleanValue());" +
                "    }" +
                "    wrapper.setServletClass(servlet.getServletClass());" +
                "    " +
                "    for (Iterator it2 = servlet.getParameterMap().entrySet().iterator(); it2.hasNext(); ) {" +
                "      Map$Entry entry = (Map$Entry) it2.next();" +
                "      wrapper.addInitParameter((String) entry.getKey(), (String) entry.getValue());" +
                "    }" +
                "    context.addChild(wrapper);" +
                "    for (Iterator it2 = webXml.getServletMappings().entrySet().iterator(); it2.hasNext(); ) {" +
                "      Map$Entry entry = (Map$Entry) it2.next();" +
                "      if (entry.getValue().equals(servlet.getServletName())) {" +
                "        context." + servletAddingMethodName + "((String) entry.getKey(), (String) entry.getValue());" +
                "      }" +
                "    }" +
                "  }" +
                "}", ctClass));
        // The main webXml is handled first, then each ordered fragment. A servlet defined in both
        // is added once, from the main file, because the findChild check then sees it.
        ctClass.addMethod(CtMethod.make("private void addNewServlets() {" +
                "  addNewServlets(webXml);" +
                "  if (orderedFragments != null) {" +
                "    Iterator it = orderedFragments.iterator();" +
                "    while(it.hasNext()) {" +
                "      " + webXmlClass + " fragmentWebXml = (" + webXmlClass + ")it.next();" +
                "      addNewServlets(fragmentWebXml);" +
                "    }" +
                "  }" +
                "}", ctClass));
    }

    /**
     * The keys of initializerClassMap are initializer instances. Only those that are
     * RebelServletContainerInitializer get onReload, with their mapped class set and the context's
     * RebelServletContext.
     */
    private void addCallRebelServletContainerInitializers(CtClass ctClass) throws CannotCompileException {
        ctClass.addMethod(CtMethod.make("protected void jrCallRebelServletContainerInitializers() {" +
                "  StopWatch sw = jrLog.createStopWatch(\"ContextConfig.callRebelServletContainerInitializers\");" +
                "  try {" +
                "    for (Iterator iterator = initializerClassMap.keySet().iterator(); iterator.hasNext();) {" +
                "      Object csi = iterator.next();" +
                "      if (csi instanceof RebelServletContainerInitializer) {" +
                "        RebelServletContainerInitializer rcsi = (RebelServletContainerInitializer) csi;" +
                "        rcsi.onReload((Set)initializerClassMap.get(rcsi), (RebelServletContext)context.getServletContext());" +
                "      }" +
                "    }" +
                "  }" +
                "  finally {" +
                "    sw.stop();" +
                "  }" +
                "}", ctClass));
    }

    /**
     * This method is called only after the branch's helpers exist, since the new
     * processAnnotationsJar body and the hooks refer to the reloader field and to the
     * processAnnotationsFile and processAnnotationsUrl methods.
     */
    private void registerWebConfigReloader(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
        // The reloader is created only when none exists, so a repeated configureStart reuses it;
        // configureStop drops it, so a context started again gets one for its new servlet context
        // and class loader. insertAfter starts it only after configuration has finished.
        ctClass.getDeclaredMethod("configureStart").insertBefore("if (reloader == null) {" +
                "  reloader = new " + WebConfigReloader.class.getName() + "((RebelServletContext)context.getServletContext(), this, context.getLoader().getClassLoader());" +
                "}");
        ctClass.getDeclaredMethod("configureStart").insertAfter("{" +
                "  reloader.start(); " +
                "}");
        ctClass.getDeclaredMethod("configureStop").insertBefore("{" +
                "  if (reloader != null) {" +
                "    reloader.stop(); " +
                "    reloader = null;" +
                "  }" +
                "}");

        // scan the rebel classpath source directories of the jar, then delegate to a copy of the original method
        CtMethod orig = ctClass.getDeclaredMethod("processAnnotationsJar");
        // The original processAnnotationsJar body is kept as __processAnnotationsJar, so the
        // method can be rewritten below while still delegating to the old scan.
        CtMethod copy = CtNewMethod.copy(orig, "__" + orig.getName(), ctClass, null);
        ctClass.addMethod(copy);

        // The argument lists of both delegate calls are chosen by the same Tomcat shape checks
        // used elsewhere.
        boolean isVeryOldTomcat7 = JavassistUtil.hasDeclaredMethod(cp, ctClass, "processAnnotations", new String[]{"java.util.Set"});
        String callProcessJar;
        String callProcessFile;

        // For example, on Tomcat 8 without a javaClassCache field this yields
        // "__processAnnotationsJar($1, $2, $3, $4);". A Tomcat 7 with the field yields
        // "__processAnnotationsJar($1, $2, $3);". The oldest Tomcat 7 layout passes only $1 and
        // $2.
        if (isVeryOldTomcat7) {
            callProcessJar = copy.getName() + "($1, $2);";
            callProcessFile = "processAnnotationsFile(sources[i].getDir(), $2);";
        } else {
            callProcessJar = copy.getName() + "($1, $2, $3";
            callProcessFile = "processAnnotationsFile(sources[i].getDir(), $2, $3";
            if (!JavassistUtil.hasDeclaredField(ctClass, "javaClassCache")) {
                callProcessFile = callProcessFile + ", $4";
                callProcessJar = callProcessJar + ", $4";
            }
            callProcessFile = callProcessFile + ");";
            callProcessJar = callProcessJar + ");";
        }
        // For each rebel source directory of the jar, an initial scan registers the directory with
        // the reloader and scans it. During a reload, only directories the reloader reports dirty
        // are rescanned. The jar itself is delegated to the copied original only when not
        // reloading, so reloads skip its packaged classes.
        orig.setBody("{" +
                "  RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources($1);" +
                "  if (sources != null && reloader != null) {" +
                "    StopWatch sw = jrLog.createStopWatch(\"ContextConfig.processAnnotationsJar\");" +
                "    try {" +
                "      for (int i = 0; i < sources.length; i++) {" +
                "        java.io.File dir = sources[i].getDir();" +
                "        if (reloader.isReloading() && reloader.isDirty(dir)) {" +
                "          jrLog.trace(\"reprocessing file: {}\", dir);" +
                "          " + callProcessFile +
                "        }" +
                "        else if (!reloader.isReloading()) {" +
                "          reloader.registerDir(dir); " +
                "          jrLog.trace(\"processing file: {}\", dir);" +
                "          " + callProcessFile +
                "        }" +
                "      }" +
                "    } finally {" +
                "      sw.stop();" +
                "    }" +
                "  }" +
                "  if (!reloader.isReloading()) {" +
                "    " + callProcessJar +
                "  }" +
                "}");

        // A trace line is logged for each processed URL, before the original processAnnotationsUrl
        // body runs.
        ctClass.getDeclaredMethod("processAnnotationsUrl").insertBefore("jrLog.trace(\"processing URL: {}\", $1);");
    }

    @Override
    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        // The flags are the pool checks that choose process's branch, the stub creation and the
        // servlet and filter stubs. The class's own declared members are not among them.
        return CachingPolicy.keyOnFlags(
                TomcatVersionUtil.isTomcat7(cp),
                TomcatVersionUtil.isTomcat8OrNewer(cp),
                cp.getOrNull("org.apache.catalina.startup.AnnotationScanner") == null,
                TomcatVersionUtil.isAnnotatedServletAddingSupported(cp)
        );
    }
}

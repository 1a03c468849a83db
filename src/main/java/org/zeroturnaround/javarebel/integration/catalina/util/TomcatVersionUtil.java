/*
 * Detects which servlet container is on a Javassist class pool by looking up marker classes with
 * getOrNull, where a non-null result means the class is present. The checks share no state; the
 * last one combines them into a single feature test.
 */
package org.zeroturnaround.javarebel.integration.catalina.util;

import org.zeroturnaround.bundled.javassist.ClassPool;

public class TomcatVersionUtil {

	public static boolean isTomcat8OrNewer(ClassPool cp) {
		return cp.getOrNull("org.apache.tomcat.util.descriptor.web.WebXml") != null;
	}

    public static boolean isTomcat7(ClassPool cp) {
        return cp.getOrNull("org.apache.catalina.deploy.WebXml") != null;
    }

    /**
     * Only the nested ContextVersion class is looked up; no version number is read.
     */
    public static boolean isTomcat7Version05OrNewer(ClassPool classPool) {
		return classPool.getOrNull("org.apache.tomcat.util.http.mapper.Mapper$ContextVersion") != null;
	}
	public static boolean isGeronimo(ClassPool cp) {
		return cp.getOrNull("org.apache.geronimo.hook.equinox.GeronimoClassLoader") != null;
	}

	public static boolean isGlassfish(ClassPool cp) {
		return cp.getOrNull("org.glassfish.web.valve.GlassFishValve") != null;
	}

	/**
	 * For example, a pool holding both ContextVersion and GeronimoClassLoader gives false.
	 */
	public static boolean isAnnotatedServletAddingSupported(ClassPool classPool) {
		// tomcat 7.0.5+ or tomcat 8+ or glassfish and NOT geronimo
		return (TomcatVersionUtil.isTomcat7Version05OrNewer(classPool)
				|| TomcatVersionUtil.isTomcat8OrNewer(classPool)
				|| TomcatVersionUtil.isGlassfish(classPool))
				&& !TomcatVersionUtil.isGeronimo(classPool);
	}

}

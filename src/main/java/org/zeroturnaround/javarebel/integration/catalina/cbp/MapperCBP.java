/*
 * Mapper records, for each mapping data passed to internalMapWrapper from internalMap, the context
 * and path it was called with, in two synchronized maps. The added internalRemapWrapper, required
 * by the JrMapper interface, consumes those entries to call internalMapWrapper again. The
 * CoyoteAdapter's reWrap calls it for the current request.
 */
package org.zeroturnaround.javarebel.integration.catalina.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.catalina.JrMapper;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Remembers the context and path each mapping data was mapped with, so that
 * {@code internalRemapWrapper} can map its wrapper again.
 */
public class MapperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {
    
    cp.importPackage("java.util");
    cp.importPackage("org.apache.tomcat.util.buf");
    cp.importPackage("org.apache.tomcat.util.http.mapper");
    cp.importPackage("org.apache.catalina.mapper");
    
    // Both maps are keyed by the mapping data object. They are synchronized because internalMap
    // can run for many requests at once.
    ctClass.addField(CtField.make("private final Map mappingToVersion = Collections.synchronizedMap(new HashMap());", ctClass));
    ctClass.addField(CtField.make("private final Map mappingToPath = Collections.synchronizedMap(new HashMap());", ctClass));
    ctClass.addInterface(cp.get(JrMapper.class.getName()));
    
    // Parameter types are read from the existing internalMapWrapper, taking index 0 as the context
    // type and index 2 as the mapping data type, so the generated casts match the Mapper variant
    // being processed.
    CtClass[] internalMapWrapperParamTypes = ctClass.getDeclaredMethod("internalMapWrapper").getParameterTypes();
    String contextParamType = internalMapWrapperParamTypes[0].getName();
    String mappingDataParamType = internalMapWrapperParamTypes[2].getName();
    
    // The wrapper is cleared before remapping, and the entries are removed rather than read. A
    // second remap of the same mapping data therefore finds nothing, and internalMapWrapper
    // receives a null context and path.
    ctClass.addMethod(CtMethod.make(""+
          "public void internalRemapWrapper(Object mappingData) {" + // the mapping data type is taken from internalMapWrapper
          "  " + mappingDataParamType + " mappingDataAsMappingData = (" + mappingDataParamType + ") mappingData;" +
      		"  mappingDataAsMappingData.wrapper = null;" +
          "  internalMapWrapper(" +
          "      (" + contextParamType + ") mappingToVersion.remove(mappingData)," +
          "      (CharChunk) mappingToPath.remove(mappingData)," +
          "      mappingDataAsMappingData" +
          ");" +
          "}", ctClass)
      );
    
    ctClass.getDeclaredMethod("internalMap").instrument(new ExprEditor() {
    
      public void edit(MethodCall m) throws CannotCompileException {
        if ("internalMapWrapper".equals(m.getMethodName())) {
          // The entries are stored before $proceed so they exist even if mapping throws. Assigning
          // $_ keeps the original return value.
          m.replace("mappingToVersion.put($3, $1);" +
          		"mappingToPath.put($3, $2);" +
          		"$_ = $proceed($$);");
        }
      }
      
    });
    
  }

}

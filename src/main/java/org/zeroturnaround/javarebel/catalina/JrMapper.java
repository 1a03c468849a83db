package org.zeroturnaround.javarebel.catalina;

/**
 * Implemented by Mapper (see MapperCBP): maps the wrapper of a request's mapping data again.
 */
public interface JrMapper {

  /**
   * @param mappingData the MappingData of this Catalina version
   */
  void internalRemapWrapper(Object mappingData);
}

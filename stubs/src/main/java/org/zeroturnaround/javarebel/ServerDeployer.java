// Stand-in for the host SDK (the class-reloading agent), written for this plugin; not the host itself.
package org.zeroturnaround.javarebel;

public interface ServerDeployer {
}

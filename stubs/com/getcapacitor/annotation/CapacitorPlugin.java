// Stand-in for Capacitor's CapacitorPlugin annotation: the name under which the bridge registers a
// plugin and the web side calls it.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Only name is declared; Capacitor's annotation also declares permissions.
     */
    String name();
}

// Stand-in for Capacitor's @CapacitorPlugin: the name under which the web page reaches the plugin.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
  /**
   * Required here, unlike Capacitor.
   */
  String name();
}

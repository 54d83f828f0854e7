/*
 * Runtime-retained marker allowed only on types, so its presence can be read by reflection while
 * the program runs.
 */
package org.quadetix.meow.check.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Disabled {
}

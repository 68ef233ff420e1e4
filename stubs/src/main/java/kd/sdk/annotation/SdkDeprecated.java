/*
 * Stand-in for the host platform's API, no part of the product: the marker the host puts on SDK
 * members that are kept for older plug-ins.
 */
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkDeprecated {
}

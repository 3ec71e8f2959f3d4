/*
 * Stand-in for Firestore's IgnoreExtraProperties annotation (Firestore is not served). The
 * stand-in's toObject ignores stored fields a class has no property for in any case.
 */
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}

// Stand-in for Realm's @RealmModule (io.realm), because the real Realm needs its native library,
// which cannot load here. RealmConfiguration reads it to know which classes a Realm may hold.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
    /**
     * This flag is never read here; Realm uses it for library modules.
     */
    boolean library() default false;

    boolean allClasses() default false;

    Class<?>[] classes() default {};
}

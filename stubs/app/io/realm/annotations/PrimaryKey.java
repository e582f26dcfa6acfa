// Stand-in for Realm's @PrimaryKey (io.realm), because the real Realm needs its native library,
// which cannot load here. Kept at run time so the in-memory store can find the key field.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}

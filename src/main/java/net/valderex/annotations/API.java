package net.valderex.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names an API bean or one of its fields (value) and describes it (descr). Retained at runtime so
 * it can be read by reflection.
 */
@Documented
@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface API {

    // In the beans here it equals the annotated field's own name, so renaming a field means
    // changing both.
    String value();

    String descr();

}

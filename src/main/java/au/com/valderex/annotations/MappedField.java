/*
 * Marks fields or methods with one MappedFieldType, kept at run time so reflection can read it.
 */
package au.com.valderex.annotations;

import au.com.valderex.enums.MappedFieldType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface MappedField {

    // No default is declared, so every use must supply a value.
    MappedFieldType value();

}

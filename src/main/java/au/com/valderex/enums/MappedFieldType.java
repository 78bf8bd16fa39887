package au.com.valderex.enums;

/**
 * The value of a MappedField annotation. No field in the app carries that annotation, so no type
 * is named here.
 */
public enum MappedFieldType {
}

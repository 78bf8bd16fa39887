package valderex.com.au.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.reflect.Field;

/**
 * Skips a field when any superclass declares a field with the same name, so a subclass field that
 * hides a parent field is left out and the parent's field is serialized instead; two same-named
 * fields would otherwise clash in Gson.
 */
public class SuperclassExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipClass(Class<?> name) {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {

        String fieldName = f.getName();

        //get declared class for this field
        Class<?> theClass = f.getDeclaringClass();

        //Used to check each super class (if any)
        Class<?> superClass = theClass.getSuperclass();

        //iterate up the hierarchy.
        while(superClass != null) {
            // getDeclaredField throws when the name is absent, so a null here means this
            // superclass has no such field; the walk goes on up to Object.
            Field superField = null;
            try {
                // check if field exists in superclass
                superField = superClass.getDeclaredField(fieldName);
            } catch (Exception e) {
                // not declared in this superclass
            }
            if (superField != null) {
                return true;
            }
            superClass = superClass.getSuperclass();
        }
        return false;
    }

}

package valderex.com.au.utils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.InstanceCreator;
import com.google.gson.LongSerializationPolicy;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Excluder;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Builds Gson directly through its full constructor so both instances share the same
 * SuperclassExclusionStrategy; they differ only in prettyPrinting.
 */
public class GsonManager {

    public static final Gson SINGLETON;
    public static final Gson SINGLETON_PRETTY;
    static {
        // The strategy is registered once for serialization and once for deserialization, so a
        // shadowed field is skipped both ways.
        final Excluder VERSIONING_EXCLUDER_0 = Excluder.DEFAULT // this is used as the factory to create all excluders
                .withExclusionStrategy(new SuperclassExclusionStrategy(), false, true)
                .withExclusionStrategy(new SuperclassExclusionStrategy(), true, false);
        ArrayList<TypeAdapterFactory> factories = new ArrayList<>();
        ArrayList<TypeAdapterFactory> hierarchyFactories = new ArrayList<>();
        // Both factory lists are empty, so this combined list ends up empty too.
        ArrayList<TypeAdapterFactory> TYPE_ADAPTER_FACTORIES = new ArrayList<>(3 + factories.size() + hierarchyFactories.size());
        TYPE_ADAPTER_FACTORIES.addAll(factories);
        Collections.reverse(TYPE_ADAPTER_FACTORIES);
        ArrayList builtInFactoriesClone= new ArrayList(hierarchyFactories);
        Collections.reverse(builtInFactoriesClone);
        TYPE_ADAPTER_FACTORIES.addAll(builtInFactoriesClone);
        SINGLETON = new Gson(
                VERSIONING_EXCLUDER_0, FieldNamingPolicy.IDENTITY,
                new HashMap<Type, InstanceCreator<?>>(),
                false, // serializeNulls
                false, // complexMapKeySerialization
                false, // generateNonExecutableJSON
                true, // htmlSafe
                false, // prettyPrinting
                false, // lenient
                false, // serializeSpecialFloatingPointValues
                LongSerializationPolicy.DEFAULT,
                null,  // default datepattern
                DateFormat.DEFAULT,DateFormat.DEFAULT,
                factories,
                hierarchyFactories,
                TYPE_ADAPTER_FACTORIES
        );

        final Excluder VERSIONING_EXCLUDER_1 = Excluder.DEFAULT // this is used as the factory to create all excluders
                .withExclusionStrategy(new SuperclassExclusionStrategy(), false, true)
                .withExclusionStrategy(new SuperclassExclusionStrategy(), true, false);
        ArrayList<TypeAdapterFactory> factories2 = new ArrayList<>();
        ArrayList<TypeAdapterFactory> hierarchyFactories2 = new ArrayList<>();
        ArrayList<TypeAdapterFactory> TYPE_ADAPTER_FACTORIES2 = new ArrayList<>(3 + factories2.size() + hierarchyFactories2.size());
        TYPE_ADAPTER_FACTORIES2.addAll(factories2);
        Collections.reverse(TYPE_ADAPTER_FACTORIES2);
        ArrayList builtInFactoriesClone2= new ArrayList(hierarchyFactories2);
        Collections.reverse(builtInFactoriesClone2);
        TYPE_ADAPTER_FACTORIES2.addAll(builtInFactoriesClone2);
        SINGLETON_PRETTY = new Gson(
                VERSIONING_EXCLUDER_1, FieldNamingPolicy.IDENTITY,
                new HashMap<Type, InstanceCreator<?>>(),
                false, // serializeNulls
                false, // complexMapKeySerialization
                false, // generateNonExecutableJSON
                true, // htmlSafe
                true, // prettyPrinting
                false, // lenient
                false, // serializeSpecialFloatingPointValues
                LongSerializationPolicy.DEFAULT,
                null,  // default datepattern
                DateFormat.DEFAULT,DateFormat.DEFAULT,
                factories2,
                hierarchyFactories2,
                TYPE_ADAPTER_FACTORIES2
        );

    }

    /**
     * true gives the indented output, false the compact output used by Config.
     */
    public static Gson getInstance(boolean pretty) {
        return pretty ? SINGLETON_PRETTY : SINGLETON;
    }

}

/*
 * Captures a generic type argument at runtime through an anonymous subclass, as STRING_LIST_TYPE
 * does, and interns it in a shared map so equal types resolve to one Type instance.
 */
package unnamed;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TypeRef<T> {
    static ConcurrentMap<Type, Type> typeCache = new ConcurrentHashMap<>(16, 0.75F, 1);
    public static final Type STRING_LIST_TYPE = new TypeRef<List<String>>() {
    }.getType();
    protected final Type type;

    protected TypeRef() {
        Type superClass = getClass().getGenericSuperclass();
        // The direct superclass must be parameterized, so this only works through a subclass that
        // names a type argument; otherwise the cast throws.
        Type type = ((ParameterizedType) superClass).getActualTypeArguments()[0];
        Type cachedType = typeCache.get(type);
        if (cachedType == null) {
            // putIfAbsent followed by get makes concurrent constructors for the same type end up
            // with the same stored instance.
            typeCache.putIfAbsent(type, type);
            cachedType = typeCache.get(type);
        }
        this.type = cachedType;
    }

    public Type getType() {
        return type;
    }
}

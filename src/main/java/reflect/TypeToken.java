/*
 * Captures a full generic type at runtime, either from the type argument of an anonymous subclass
 * such as new TypeToken<List<String>>() {} or from a given Type. Both constructors canonicalize
 * the type and cache its raw class and hash. Two tokens are equal when their canonical types are
 * equal, whatever subclass created them.
 */
package reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

import com.google.gson.internal.$Gson$Types;

public class TypeToken<T> {
    public final Class<? super T> rawType;
    public final Type type;
    public final int typeHash;

    public TypeToken() {
        Type superclass = getClass().getGenericSuperclass();
        // A subclass written without a type argument has a plain Class as its superclass, so there
        // is no argument to read.
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        } else {
            this.type = $Gson$Types.canonicalize(((ParameterizedType) superclass).getActualTypeArguments()[0]);
            this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
            this.typeHash = this.type.hashCode();
        }
    }

    public TypeToken(Type type) {
        Objects.requireNonNull(type);
        this.type = $Gson$Types.canonicalize(type);
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.typeHash = this.type.hashCode();
    }

    public final boolean equals(Object obj) {
        boolean equal = false;
        if (!(obj instanceof TypeToken)) {
            return false;
        }
        if ($Gson$Types.equals(this.type, ((TypeToken) obj).type)) {
            equal = true;
        }
        return equal;
    }

    public final int hashCode() {
        return this.typeHash;
    }

    public final String toString() {
        return $Gson$Types.typeToString(this.type);
    }
}

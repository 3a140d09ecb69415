package unnamed;

import java.util.List;

/**
 * An array class, which no class file holds and which declares no methods.
 */
public class IndexedClassInfo extends ClassInfo {
    IndexedClassInfo(MethodName name) {
        super(name, List.of());
    }
}

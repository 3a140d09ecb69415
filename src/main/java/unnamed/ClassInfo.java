package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * A class, read whole from its class file: its reference and the methods it declares.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ClassInfo {
    private final MethodName name;
    private final Collection<MethodInfo> methods;

    /**
     * The class's reference; its key holds the owner and the simple name.
     */
    public MethodName getId() {
        return name;
    }

    static ClassInfo read(LoaderRef loader, InputStream in) throws IOException {
        ClassReader reader = new ClassReader(in);
        List<MethodInfo> methods = new ArrayList<>();
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                methods.add(new MethodInfo(MethodName.of(null, NameRef.of(name))));
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return new ClassInfo(MethodName.of(loader, NameRef.of(reader.getClassName())), methods);
    }
}

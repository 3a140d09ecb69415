package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * A class, read whole from its class file: its reference and the methods it declares.
 */
@Getter
@ToString(of = "name")
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ClassInfo {
    /**
     * The class's reference; its key holds the owner and the simple name.
     */
    private final MethodName name;
    private final Collection<MethodInfo> methods;

    /**
     * The class's loader, which gives the factory of its instructions.
     */
    public LoaderRef getBytecodeContext() {
        return name.loader;
    }

    static ClassInfo read(LoaderRef loader, InputStream in) throws IOException {
        ClassReader reader = new ClassReader(in);
        List<MethodInfo> methods = new ArrayList<>();
        ClassInfo info = new ClassInfo(MethodName.of(loader, NameRef.of(reader.getClassName())), methods);
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                // A parameter type is named with the loader of the class that declares the method.
                List<MethodName> params = Arrays.stream(Type.getArgumentTypes(descriptor))
                        .map(type -> MethodName.of(loader, NameRef.of(type.getInternalName()))).collect(Collectors.toList());
                methods.add(new MethodInfo(info, MethodName.of(null, NameRef.of(name)),
                        MethodRef.create(info.name, name, descriptor), (access & Opcodes.ACC_STATIC) != 0, params));
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return info;
    }
}

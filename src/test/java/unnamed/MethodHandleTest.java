/*
 * Checks how reflective calls through method handles are modelled. A builder synthesizes the body
 * that a reflective invoke or newInstance stands for. An interpreter decides whether a call site
 * gets such a handler, and a node factory creates values per class. Foo's bytecode is read from
 * this test's own class files, so bar and the constructor are real methods, while the reflective
 * classes come from the system class loader.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Instruction.Kind.*;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import lombok.SneakyThrows;

class MethodHandleTest {
    static class Foo {
        Foo(int x) {}

        static void bar(int i, String s) {}
    }

    /**
     * Scope over the JDK's classes, loaded through the system class loader with an empty class
     * map.
     */
    static final LoadedScope JDK = new LoadedScope(Map.of(), LoaderRef.PRIMORDIAL, ClassLoader.getSystemClassLoader());
    /**
     * Field initializers run in declaration order, so foo is read before bar and handle use it.
     */
    final ClassInfo foo = read();
    final MethodInfo bar = method(foo, "bar");
    final MethodInfo invoke = method(JDK.findClass(MethodName.INVOKE), "invoke");
    final MethodHandleConstant<MethodInfo> handle = new MethodHandleConstant<>(bar, JDK.findClass(MethodName.INVOKE));

    @SneakyThrows
    static ClassInfo read() {
        // javac names the nested class's file Outer$Nested.class, and it sits next to this test's
        // class on the classpath.
        try (InputStream in = Foo.class.getResourceAsStream("MethodHandleTest$Foo.class")) {
            return ClassInfo.read(LoaderRef.CLASS, in);
        }
    }

    static MethodInfo method(ClassInfo clazz, String name) {
        // Takes the first method with that name; Optional.get throws NoSuchElementException if
        // there is none.
        return clazz.getMethods().stream().filter(m -> m.getName().toString().equals(name)).findFirst().get();
    }

    static List<Instruction.Kind> kinds(Instruction[] body) {
        return Arrays.stream(body).map(i -> i.kind).collect(Collectors.toList());
    }

    @Test
    void buildsTheBodyOfAReflectiveCall() {
        MethodHandleNodeBuilder builder = new MethodHandleNodeBuilder();
        Context node = new Context(invoke, new InvokeValue(handle), null, null);
        assertTrue(builder.isMethodHandleCall(node));
        MethodGraph graph = builder.getOrCreateNode(node);
        Instruction[] body = graph.instructions;
        // The synthesized body loads each of bar's two arguments from the argument array and
        // stores it. It then calls bar and returns.
        assertEquals(List.of(ARRAY_LOAD, FIELD_PUT, ARRAY_LOAD, FIELD_PUT, INVOKE, RETURN), kinds(body));
        // Each load reads the argument array (slot 3) at the position its index slot holds.
        assertEquals(List.of(3, 0, 3, 1), List.of(body[0].getValueIndex(0), graph.frame.getStackIndex(body[0].getValueIndex(1)),
                body[2].getValueIndex(0), graph.frame.getStackIndex(body[2].getValueIndex(1))));
        // The call takes the two stored values as its arguments, in order.
        assertEquals(List.of(body[1].def, body[3].def), List.of(body[4].getValueIndex(0), body[4].getValueIndex(1)));
        // The return hands back what the call defined.
        assertEquals(body[4].def, body[5].getValueIndex(0));
        // The first outgoing edge is a static call to bar, and this reflective invoke has no
        // incoming edge.
        CallSite site = builder.getOutgoingEdges(node).next();
        assertEquals(bar.getMethodRef(), site.methodRef);
        assertEquals(InvokeKind.STATIC, site.kind);
        assertFalse(builder.getIncomingEdges(node).hasNext());
        // Graphs are cached per node: asking again, even through a new but equal Context, returns
        // the same instance.
        assertSame(graph, builder.getGraphView(node));
        assertSame(graph, builder.createWrapper(new Context(invoke, new InvokeValue(handle), null, null)).getGraph());

        MethodInfo newInstance = method(JDK.findClass(MethodName.NEW_INSTANCE), "newInstance");
        MethodInfo init = method(foo, "<init>");
        Context created = new Context(newInstance, new InvokeValue(new MethodHandleConstant<>(init, null)), null, null);
        body = builder.getOrCreateNode(created).instructions;
        // For newInstance the body starts with a MOVE and loads only one argument, matching Foo's
        // one-int constructor.
        assertEquals(List.of(MOVE, ARRAY_LOAD, FIELD_PUT, INVOKE, RETURN), kinds(body));
        // An incoming edge at index 0 names Foo.
        assertEquals(Edge.create(0, foo.getName()), builder.getIncomingEdges(created).next());
        // Here the argument array is value 2, not 3 as for invoke.
        assertEquals(2, body[1].getValueIndex(0));
        // The constructor runs as a special invoke at position 3.
        assertEquals(CallSite.create(3, init.getMethodRef(), InvokeKind.SPECIAL), body[3].operand);
        // The MOVE's value is both the constructor's receiver and what the body returns.
        assertEquals(List.of(body[0].def, body[2].def, body[0].def),
                List.of(body[3].getValueIndex(0), body[3].getValueIndex(1), body[4].getValueIndex(0)));

        // No method-handle call is seen when the method is bar rather than invoke, or when the
        // value is invalid instead of a handle.
        assertFalse(builder.isMethodHandleCall(new Context(bar, new InvokeValue(handle), null, null)));
        assertFalse(builder.isMethodHandleCall(new Context(invoke, new InvalidValue(), null, null)));
    }

    @Test
    void choosesTheHandlerOfAReflectiveCall() {
        InstructionFactory factory = invoke.getClassInfo().getBytecodeContext().getInstructionFactory();
        CallSite site = CallSite.create(1, invoke.getMethodRef(), InvokeKind.VIRTUAL);
        MethodHandleInterpreter interpreter = new MethodHandleInterpreter();
        // Runs once with a resolved declaring class (Foo) and once with an unresolved name, which
        // yields no handler.
        for (MethodName declaring : List.of(foo.getName(), MethodName.of(null, NameRef.of("Unknown")))) {
            // The argument array (value 5) comes from a call whose first argument (value 4) is its length.
            CallSite makeArgs = CallSite.create(0, MethodRef.create(declaring, "args", "(I)[Ljava/lang/Object;"), InvokeKind.STATIC);
            // invoke gets value 5, the array built by the first call, as its last argument.
            Instruction[] body = {factory.createInvoke(0, 6, new int[] {4}, 5, makeArgs, null),
                factory.createInvoke(1, 8, new int[] {1, 2, 5}, 7, site, null)};
            // Length 2 fits bar's two parameters and gives an InvokeValue; length 3 gives an
            // InvalidValue.
            for (int length : new int[] {2, 3}) {
                Context caller = new Context(null, null,
                        new MethodGraphImpl(null, null, body, MethodOptions.defaults(), Map.of(4, new ParamSlot(length))), null);
                Handler handler = interpreter.interpret(caller, site, invoke, new ValueNode[] {handle});
                assertEquals(!declaring.isResolved() ? null : length == 2 ? InvokeValue.class : InvalidValue.class,
                        handler == null ? null : handler.getClass());
            }
        }
        // With no argument values there is no handler.
        assertNull(interpreter.interpret(null, site, invoke, new ValueNode[0]));
        // invoke's result comes from a single position, 0.
        assertArrayEquals(new int[1], interpreter.getResultValue(null, site).positions);
        MethodRef other = MethodRef.create(MethodName.INVOKE, "other", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
        // A method named other on the same class has no result.
        assertSame(EmptyResult.INSTANCE, interpreter.getResultValue(null, CallSite.create(1, other, InvokeKind.VIRTUAL)));
        // The default factory gives neither a handler nor a result for the same call.
        HandlerFactory none = new DefaultHandlerFactory();
        assertNull(none.interpret(null, site, invoke, new ValueNode[] {handle}));
        assertSame(EmptyResult.INSTANCE, none.getResultValue(null, site));
    }

    @Test
    void makesNodeReferences() {
        // With the ArchiveContext flag true, a value of the invoke class becomes a method-handle
        // constant; with it false, a plain node of that class.
        assertTrue(new DefaultNodeFactory(new ArchiveContext(JDK, true), JDK).createForValue(MethodName.INVOKE, bar)
                instanceof MethodHandleConstant);
        NodeFactory factory = new DefaultNodeFactory(new ArchiveContext(JDK, false), JDK);
        assertEquals(MethodName.INVOKE, ((PlainNode) factory.createForValue(MethodName.INVOKE, bar)).getClassInfo().getName());

        Context caller = new Context(null, null, null, null);
        Context reflective = new Context(invoke, new InvokeValue(handle), null, caller);
        Edge object = Edge.create(0, MethodName.OBJECT);
        // An Object edge resolves to the caller context, whether asked from the reflective
        // context, whose fourth argument is caller, or from caller itself.
        assertSame(caller, ((ResolvedNode) factory.createFor(reflective, object)).getNode());
        assertSame(caller, ((ResolvedNode) factory.createFor(caller, object)).getNode());
        // A class that cannot be found gives null.
        assertNull(factory.createFor(caller, Edge.create(0, MethodName.of(LoaderRef.PRIMORDIAL, NameRef.of("x/Missing")))));
        Edge array = Edge.create(1, MethodName.of(LoaderRef.PRIMORDIAL, NameRef.of("[[I")));
        // An array type gets an indexed node that keeps the given index; a non-array edge fails
        // with ClassCastException.
        assertEquals(1, ((IndexedNode) factory.createIndexedFor(caller, array, 1)).getIndex());
        assertThrows(ClassCastException.class, () -> factory.createIndexedFor(caller, object, 1));
    }
}

package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.lorlerix.analysis.c.symbols.CCodeParser;
import org.lorlerix.analysis.c.symbols.CCodeUnit;
import org.lorlerix.analysis.c.symbols.Symbol;

/**
 * Parses preprocessed C (.i) into its top-level function definitions and global variables, each
 * with the symbols it uses: the identifiers of its body or initializer, less member names. Line
 * markers and other directives are skipped; typedefs, extern declarations and prototypes define
 * nothing.
 */
public final class SymbolCodeParser implements CCodeParser {

    private static final Pattern TOKEN = Pattern.compile("\"[^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+\""
            + "|'[^'\\\\]*+(?:\\\\.[^'\\\\]*+)*+'|/\\*.*?\\*/|//[^\\n]*|[\\w$]+|->|\\S", Pattern.DOTALL);
    /** Words that are never the declared name, such as those followed by a group that is no parameter list. */
    private static final Set<String> NOT_NAMES = Set.of("struct", "union", "enum", "__attribute__", "__attribute",
            "__asm__", "__asm", "asm", "__declspec", "__typeof__", "__typeof", "typeof", "_Alignas", "sizeof");
    private static final String OPENERS = "([{";
    private static final String CLOSERS = ")]}";

    @Override
    public CCodeUnit parse(File file) throws IOException {
        List<String> tokens = tokenize(file);
        Set<CCodeUnit> units = new LinkedHashSet<>();
        int start = 0;
        for (int i = 0; i < tokens.size(); i++) {
            if (tokens.get(i).equals("{")) {
                int end = next(tokens, i) - 1;
                List<String> head = tokens.subList(start, i);
                // A body follows the parameter list; other braces belong to a declaration.
                if (i > start && tokens.get(i - 1).equals(")") && !head.contains("=")) {
                    String name = declaredName(head, true);
                    if (name != null) {
                        units.add(unit(file, name, tokens.subList(i + 1, end)));
                    }
                    start = end + 1;
                }
                i = end;
            } else if (tokens.get(i).equals(";")) {
                addGlobals(file, tokens.subList(start, i), units);
                start = i + 1;
            }
        }
        return new CCodeUnit(file, new Symbol(file.getPath()), Collections.emptySet(), units);
    }

    private static List<String> tokenize(File file) throws IOException {
        String code = Files.readAllLines(file.toPath()).stream()
                .filter(line -> !line.trim().startsWith("#"))
                .collect(Collectors.joining("\n"));
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(code);
        while (matcher.find()) {
            if (!matcher.group().startsWith("/*") && !matcher.group().startsWith("//")) {
                tokens.add(matcher.group());
            }
        }
        return tokens;
    }

    private static void addGlobals(File file, List<String> declaration, Set<CCodeUnit> units) {
        if (declaration.contains("typedef") || declaration.contains("extern")) {
            return;
        }
        // One global per declarator; the declarators are split at the commas outside groups.
        for (int from = 0, i = 0; i <= declaration.size(); i = next(declaration, i)) {
            if (i == declaration.size() || declaration.get(i).equals(",")) {
                List<String> declarator = declaration.subList(from, i);
                String name = declaredName(declarator, false);
                int assign = declarator.indexOf("=");
                if (name != null) {
                    units.add(unit(file, name, declarator.subList(assign < 0 ? i - from : assign + 1, i - from)));
                }
                from = i + 1;
            }
        }
    }

    /**
     * The name that a declarator declares, for a function the one before its parameter list.
     * Null for a function's prototype when a variable is looked for.
     */
    private static String declaredName(List<String> declarator, boolean function) {
        String name = null;
        for (int i = 0; i < declarator.size() && !declarator.get(i).equals("="); i = next(declarator, i)) {
            String token = declarator.get(i);
            String previous = i > 0 ? declarator.get(i - 1) : "";
            if (isIdentifier(token) && !NOT_NAMES.contains(token) && !NOT_NAMES.contains(previous)) {
                name = token;
            } else if (token.equals("(") && i + 1 < declarator.size() && declarator.get(i + 1).equals("*")) {
                // a pointer to a function: (*name)(...)
                name = declaredName(declarator.subList(i + 1, next(declarator, i) - 1), function);
            } else if (token.equals("(") && isIdentifier(previous) && !NOT_NAMES.contains(previous)) {
                return function ? name : null;
            }
        }
        return name;
    }

    private static CCodeUnit unit(File file, String name, List<String> code) {
        Set<Symbol> used = new LinkedHashSet<>();
        for (int i = 0; i < code.size(); i++) {
            if (isIdentifier(code.get(i)) && (i == 0 || !code.get(i - 1).equals(".") && !code.get(i - 1).equals("->"))) {
                used.add(new Symbol(code.get(i)));
            }
        }
        return new CCodeUnit(file, new Symbol(name), used, Collections.emptySet());
    }

    private static boolean isIdentifier(String token) {
        return !token.isEmpty() && Character.isJavaIdentifierStart(token.charAt(0));
    }

    /**
     * The index after the token, or after the group that the token opens.
     */
    private static int next(List<String> tokens, int i) {
        if (i >= tokens.size() || !OPENERS.contains(tokens.get(i))) {
            return i + 1;
        }
        int depth = 0;
        for (; i < tokens.size(); i++) {
            String token = tokens.get(i);
            depth += OPENERS.contains(token) ? 1 : CLOSERS.contains(token) ? -1 : 0;
            if (depth == 0) {
                break;
            }
        }
        return i + 1;
    }
}

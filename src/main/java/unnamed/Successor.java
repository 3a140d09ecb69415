package unnamed;

/**
 * An instruction as the calls of a site are looked at: by the values it uses.
 */
public interface Successor {
    int getValueIndex(int index);
}

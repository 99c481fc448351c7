package unnamed;

/**
 * Receives the local variable names of one method, with their slot index.
 */
public interface LocalVariableTarget {
    void visitLocalVariable(String name, int index);
}

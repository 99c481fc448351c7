package unnamed;

/**
 * Receives each method ClassFileReader finds; a returned target gets the method's local
 * variable names.
 */
public interface ClassVisitor {
    LocalVariableTarget visitMethod(int accessFlags, String name, String descriptor);
}

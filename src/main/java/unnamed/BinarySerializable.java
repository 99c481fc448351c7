/*
 * Objects that read themselves from a DataReader and write themselves to a DataWriter.
 */
package unnamed;

public interface BinarySerializable {
    void read(DataReader reader);
    void write(DataWriter writer);
}

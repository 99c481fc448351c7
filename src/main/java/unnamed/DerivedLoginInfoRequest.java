/*
 * Reuses LoginInfoRequest's encoding and parsing unchanged and returns the same code, 6.
 */
package unnamed;

public class DerivedLoginInfoRequest extends LoginInfoRequest {
    @Override
    public byte getCode() {
        return 6;
    }
}

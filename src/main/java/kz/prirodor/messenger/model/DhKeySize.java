/*
 * Key size choices mapped to small integer codes, with NONE as 0. fromCode returns null for a code
 * outside 0 to 3.
 */
package kz.prirodor.messenger.model;

public enum DhKeySize {
    NONE(0),
    DH_512(1),
    DH_1024(2),
    DH_2048(3);

    private final int code;

    DhKeySize(int code) {
        this.code = code;
    }

    public static DhKeySize fromCode(int code) {
        for (DhKeySize s : DhKeySize.values()) {
            if (s.getCode() == code)
                return s;
        }
        return null;
    }

    public int getCode() {
        return this.code;
    }
}

/*
 * Maps numeric AFC status codes to named errors with readable descriptions; no constant has a code
 * from 24 to 29.
 */
package com.torlelin.iosinfra.afc;

public enum AFCERROR {
    SUCCESS(0, "Success"),
    UNKNOWN_ERROR(1, "Unknown error"),
    OP_HEADER_INVALID(2, "Operation header invalid"),
    NO_RESOURCES(3, "No resources"),
    READ_ERROR(4, "Read error"),
    WRITE_ERROR(5, "Write error"),
    UNKNOWN_PACKET_TYPE(6, "Unknown packet type"),
    INVALID_ARG(7, "Invalid argument"),
    OBJECT_NOT_FOUND(8, "Object not found"),
    OBJECT_IS_DIR(9, "Object is a directory"),
    PERM_DENIED(10, "Permission denied"),
    SERVICE_NOT_CONNECTED(11, "Service not connected"),
    OP_TIMEOUT(12, "Operation timed out"),
    TOO_MUCH_DATA(13, "Too much data"),
    END_OF_DATA(14, "End of data"),
    OP_NOT_SUPPORTED(15, "Operation not supported"),
    OBJECT_EXISTS(16, "Object exists"),
    OBJECT_BUSY(17, "Object busy"),
    NO_SPACE_LEFT(18, "No space left"),
    OP_WOULD_BLOCK(19, "Operation would block"),
    IO_ERROR(20, "I/O error"),
    OP_INTERRUPTED(21, "Operation interrupted"),
    OP_IN_PROGRESS(22, "Operation in progress"),
    INTERNAL_ERROR(23, "Internal error"),
    MUX_ERROR(30, "Mux error"),
    NO_MEM(31, "No memory"),
    NOT_ENOUGH_DATA(32, "Not enough data"),
    DIR_NOT_EMPTY(33, "Directory not empty");

    /**
     * Read only by fromCode; callers see the constant and its description, not the number.
     */
    private final long code;
    /**
     * Public so callers can put the readable text into messages without a getter.
     */
    public final String desc;

    AFCERROR(long code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Scans every constant in turn. Any code without a match, such as 24 or a negative value,
     * comes back as UNKNOWN_ERROR, so callers cannot tell it apart from a real code 1.
     */
    static AFCERROR fromCode(long code) {
        for (AFCERROR e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return UNKNOWN_ERROR;
    }
}

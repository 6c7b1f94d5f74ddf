/*
 * Maps the three-character result codes returned by the server to named constants. getStatusCode
 * finds a constant by exact string match over all values.
 */
package pt.telnotec.accesscontrolapp.network;

public enum StatusCodes {
    SUCCESS("000"),
    TELNOTEC_SERVICE_CA_RESULT("900"),
    TELNOTEC_SERVICE_DOOR_ID_NOT_SET("901"),
    TELNOTEC_SERVICE_WRISTBAND_TICKET_CA_RESULT("903"),
    NOT_ALLOWED("666"),
    EXIT_OR_ENTRANCE_DUPLICATED("002"),
    NON_REENTRY_ZONE("003"),
    EXIT_NON_REENTRY_ZONE("004"),
    TAG_NOT_ENABLED("005"),
    TAG_NOT_IN_DATABASE("008"),
    USER_NOT_REGISTERED("009"),
    TAG_ACCESS_REL_EXISTS("006"),
    PARTNER_USERNAME_ALREADY_EXISTS("007"),
    MAX_USERS_REACHED("010"),
    INEXISTENT_USER("011"),
    WARNING_USER_NOT_REGISTERED("012"),
    WARNING_ERROR_POSTING_USERDATA_TO_SITE("013"),
    USER_EXIT_WITHOUT_ENTRANCE("014"),
    USER_ACCESS_WITH_PRECEDENCE("015"),
    USER_ALREADY_REGISTERED ("101"),
    INVALID_ID("102"),
    GENERIC_ERROR("999");

    /**
     * Codes are compared as strings, so leading zeros matter: "000" matches SUCCESS but "0" does
     * not.
     */
    private final String code;

    StatusCodes(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * A null or unmatched code returns GENERIC_ERROR, so a caller cannot tell a real "999" from an
     * unknown code.
     */
    public static StatusCodes getStatusCode(String code) {
        if (code != null)
            for (StatusCodes statusCode : StatusCodes.values())
                if (statusCode.code.equals(code))
                    return statusCode;

       return GENERIC_ERROR;
    }
}

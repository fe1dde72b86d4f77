package app.net;

/**
 * What a request is for. The sync service and AltaNoService send a type through a Bundle as its
 * ordinal and map it back with values(), so both sides use this one order.
 */
public enum RequestType {
    /**
     * Add new types only at the end, because ordinals sent in a Bundle would shift if the order
     * changed.
     */
    GET_ITEM,
    CREATE_ITEM,
    UPDATE_ITEM,
    REPORT_ITEM,
    ITEM_SEARCH,
    SERVICE_MESSAGE,
    USER_MESSAGE,
    ERROR_REPORT,
    SYNCCLOUD_REGISTER,
    SYNCCLOUD_REQUESTNAME,
    SYNCCLOUD_RESETPASSWORD,
    SYNCCLOUD_DELETE_ACCOUNT,
    SYNCCLOUD_START_PUSH,
    SYNCCLOUD_PUSH,
    SYNCCLOUD_PULL,
    SYNCCLOUD_DIAGNOSTIC,
    SYNCCLOUD_CHANGEPASSWORD
}

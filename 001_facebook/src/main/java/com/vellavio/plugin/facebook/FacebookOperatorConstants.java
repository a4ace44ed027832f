/*
 * Holds the parameter keys, dialog labels, default values, validation patterns and configuration
 * keys shared by the dialog and the runtime, so both read each setting under the same key.
 */
package com.vellavio.plugin.facebook;

public final class FacebookOperatorConstants {


    /**
     * Input Parameter Keys
     */
    public static final String APP_ID_PARAM = "app_id";
    public static final String APP_SECRET_PARAM = "app_secret";
    /**
     * When this token ends up non-empty, the search uses it directly; otherwise an app token is
     * requested from the application ID and secret.
     */
    public static final String ACCESS_TOKEN_PARAM = "user_access_token";
    public static final String SEARCH_STRING_PARAM = "search_string";
    public static final String FIELD_LIST_PARAM = "field_list";
    public static final String SEARCH_LIMIT_PARAM = "search_limit";

    /**
     * Demo label names for parameters
     */
    public static final String APP_ID_LABEL = "Application ID";
    public static final String APP_SECRET_LABEL = "Application Secret";
    public static final String ACCESS_TOKEN_LABEL = "Access Token";
    public static final String SEARCH_STRING_LABEL = "Search String";
    public static final String FIELD_LIST_LABEL = "Field List";
    public static final String SEARCH_LIMIT_LABEL = "Search Count Limit";

    /**
     * Demo default values for parameters
     */
    public static final String APP_ID_DEFAULT = "";
    public static final String APP_SECRET_DEFAULT = "";
    public static final String ACCESS_TOKEN_DEFAULT = "";
    public static final String SEARCH_STRING_DEFAULT = "me/posts";
    /**
     * The entry "json" is not sent to the Graph API; it adds a column holding each result's whole
     * JSON text.
     */
    public static final String FIELD_LIST_DEFAULT = "id,created_time,json";
    /**
     * Any value that is not a plain digit string, or is zero, means no limit is sent with the
     * search.
     */
    public static final String SEARCH_LIMIT_DEFAULT = "100";

    /**
     * Demo regex expressions for parameters
     */
    public static final String APP_ID_REGEX = "[0-9]+";
    public static final String APP_SECRET_REGEX = "[0-9a-f]+";
    public static final String ACCESS_TOKEN_REGEX = "[A-Za-z0-9]+";
    public static final String SEARCH_STRING_REGEX = ".+";
    public static final String FIELD_LIST_REGEX = ".+";
    public static final String SEARCH_LIMIT_REGEX = "[0-9]+";

    /**
     * Alpine Config Key Labels
     */
    public static final String APP_ID_CONFIG_FIELD = "facebook.app.id";
    /**
     * These entries are read from the execution context's configuration and used only when the
     * matching dialog value is null or empty.
     */
    public static final String APP_SECRET_CONFIG_FIELD = "facebook.app.secret";
    public static final String ACCESS_TOKEN_CONFIG_FIELD = "facebook.access.token";

}

// Stand-in for the device maker's platform contract amazon.provider.v25.SearchIndexablesContract:
// the column layout of the cursors a settings-search indexables provider returns, and the paths
// they are queried under.
package amazon.provider.v25;

public final class SearchIndexablesContract {
    public static final String INDEXABLES_XML_RES_PATH = "settings/indexables_xml_res";
    public static final String INDEXABLES_RAW_PATH = "settings/indexables_raw";
    public static final String NON_INDEXABLES_KEYS_PATH = "settings/non_indexables_key";

    public static final String[] INDEXABLES_XML_RES_COLUMNS = {
            "rank", "xmlResId", "className", "iconResId",
            "intentAction", "intentTargetPackage", "intentTargetClass"};
    public static final int COLUMN_INDEX_XML_RES_RANK = 0;
    public static final int COLUMN_INDEX_XML_RES_RESID = 1;
    public static final int COLUMN_INDEX_XML_RES_CLASS_NAME = 2;
    public static final int COLUMN_INDEX_XML_RES_ICON_RESID = 3;
    public static final int COLUMN_INDEX_XML_RES_INTENT_ACTION = 4;
    public static final int COLUMN_INDEX_XML_RES_INTENT_TARGET_PACKAGE = 5;
    public static final int COLUMN_INDEX_XML_RES_INTENT_TARGET_CLASS = 6;

    public static final String[] INDEXABLES_RAW_COLUMNS = {
            "rank", "title", "summaryOn", "summaryOff", "entries", "keywords", "screenTitle",
            "className", "iconResId", "intentAction", "intentTargetPackage", "intentTargetClass",
            "key", "user_id"};

    public static final String[] NON_INDEXABLES_KEYS_COLUMNS = {"key"};

    private SearchIndexablesContract() {
    }
}

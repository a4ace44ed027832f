/*
 * Builds the design-time side of the operator. On placement it adds text boxes for the
 * credentials, the Graph API path, the field list and the limit, plus the output schema, table
 * name and drop-if-exists controls. On every input or parameter change it splits and trims the
 * field list the same way the runtime does, so the schema shown at design time matches the table
 * the runtime creates. The operator takes no input and produces a database table.
 */
package com.vellavio.plugin.facebook;

import static com.vellavio.plugin.facebook.FacebookOperatorConstants.*;

import com.vellavio.plugin.core.OperatorGUINode;
import com.vellavio.plugin.core.OperatorParameters;
import com.vellavio.plugin.core.OperatorStatus;
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager;
import com.vellavio.plugin.core.dialog.OperatorDialog;
import com.vellavio.plugin.core.io.DBTable;
import com.vellavio.plugin.core.io.IONone;
import com.vellavio.plugin.core.io.OperatorSchemaManager;
import com.vellavio.plugin.core.io.TabularSchema;
import com.vellavio.plugin.core.utils.DBParameterUtils;

import scala.collection.immutable.Map;

@SuppressWarnings("serial")
public class FacebookSearchOperatorGUINode extends OperatorGUINode<IONone, DBTable> {
    public static final String SELECTION_GROUP_ID_MAIN = "main";

    @Override
    public void onPlacement(
            OperatorDialog operatorDialog,
            OperatorDataSourceManager dsManager,
            OperatorSchemaManager osm) {
        // An exception while adding controls is printed and swallowed, so placement still
        // completes with whatever controls were added before the failure.
        try {
            //Adding the parameters
            operatorDialog.addStringBox(
                    APP_ID_PARAM,
                    APP_ID_LABEL,
                    APP_ID_DEFAULT,
                    APP_ID_REGEX,
                    true);

            // The secret pattern allows only digits and lowercase a to f.
            operatorDialog.addStringBox(
                    APP_SECRET_PARAM,
                    APP_SECRET_LABEL,
                    APP_SECRET_DEFAULT,
                    APP_SECRET_REGEX,
                    true);

            // If the token is left empty, the runtime falls back to the configured token, and then
            // to an app token built from the ID and secret.
            operatorDialog.addStringBox(
                    ACCESS_TOKEN_PARAM,
                    ACCESS_TOKEN_LABEL,
                    ACCESS_TOKEN_DEFAULT,
                    ACCESS_TOKEN_REGEX,
                    true);

            // The search string is the Graph API path passed to fetchConnection, such as the
            // default me/posts.
            operatorDialog.addStringBox(
                    SEARCH_STRING_PARAM,
                    SEARCH_STRING_LABEL,
                    SEARCH_STRING_DEFAULT,
                    SEARCH_STRING_REGEX,
                    true);

            // Entries are separated by commas; json adds a column holding each result's full JSON
            // text.
            operatorDialog.addStringBox(
                    FIELD_LIST_PARAM,
                    FIELD_LIST_LABEL,
                    FIELD_LIST_DEFAULT,
                    FIELD_LIST_REGEX,
                    true);

           operatorDialog.addStringBox(
                   SEARCH_LIMIT_PARAM,
                   SEARCH_LIMIT_LABEL,
                   SEARCH_LIMIT_DEFAULT,
                   SEARCH_LIMIT_REGEX,
                   true);

            // These standard controls supply the output schema, result table name and
            // drop-if-exists values that the runtime reads back through DBParameterUtils.
            DBParameterUtils.addDBSchemaDropDownBox(
                    operatorDialog,
                    DBParameterUtils.defaultDatabaseName());

            // The default table name is built from the operator-name UUID variable.
            DBParameterUtils.addResultTableNameParameter(
                    operatorDialog,
                    DBParameterUtils.operatorNameUUIDVariable(),
                    "Output Table");

            DBParameterUtils.addDropIfExistsParameter(operatorDialog, true);



        }catch (Exception e) {
            System.out.println("Dialog element failed due to exception: "
                    + e.getMessage());
        }
    }

    /**
     * Sets the output schema from the field list; the operator takes no input, so no input schema
     * is read. Field parsing mirrors the runtime so the design-time columns match the created
     * table. For example, " id , json" gives columns "id" and "json".
     */
    private void updateOutputSchema(Map<String, TabularSchema> inputSchemas,
        OperatorParameters params, OperatorSchemaManager osm) {

        String fieldList = params.getStringValue(FacebookOperatorConstants.FIELD_LIST_PARAM);
        String[] fields;

        if (fieldList == null || "".equals(fieldList)) {
            fields = new String[] {FacebookOperatorConstants.FIELD_LIST_DEFAULT};
        } else {
            fields = fieldList.split(",");
        }

        for (int i=0; i < fields.length; i++) {
            fields[i] = fields[i] == null ? "" : fields[i].trim();
        }

        TabularSchema outputSchema = FacebookOperatorUtils.generateOutputSchema(fields);

        osm.setOutputSchema(outputSchema);

    }

    @Override
    public OperatorStatus onInputOrParameterChange(
            Map<String, TabularSchema> inputSchemas,
            OperatorParameters params, OperatorSchemaManager osm) {

        // Always reports a valid status; no parameter checks are done here.
        updateOutputSchema(inputSchemas, params, osm);
        return(OperatorStatus.apply(true));
    }
}

/*
 * Runs the operator. It reads the parameters, fills empty credentials from the execution context's
 * configuration and splits the field list. It then drops or checks the output table, creates it,
 * queries the Graph API and inserts one row per returned object through the executor's connection.
 * The table is created before the search runs, so a failed search leaves an empty table. Errors
 * from creation, the search or the inserts propagate to the caller.
 */
package com.vellavio.plugin.facebook;

import com.vellavio.plugin.core.OperatorListener;
import com.vellavio.plugin.core.OperatorParameters;
import com.vellavio.plugin.core.db.DBExecutionContext;
import com.vellavio.plugin.core.db.DBRuntime;
import com.vellavio.plugin.core.io.DBTable;
import com.vellavio.plugin.core.io.IONone;
import com.vellavio.plugin.core.io.TabularSchema;
import com.vellavio.plugin.core.io.defaults.DBTableDefault;
import com.vellavio.plugin.core.utils.DBParameterUtils;
import com.vellavio.plugin.util.JavaConversionUtils;
import com.vellavio.sql.SQLExecutor;
import com.vellavio.sql.SQLGenerator;
import com.restfb.json.JsonObject;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import scala.collection.JavaConversions;

@SuppressWarnings("serial")
public class FacebookSearchOperatorRuntime extends DBRuntime<IONone,DBTable> {
	
	private static final Logger logger = Logger.getLogger(FacebookSearchOperatorRuntime.class);

	@Override
	public DBTable onExecution(DBExecutionContext ctx, IONone input,
			OperatorParameters params, OperatorListener listener)
			throws Exception {

		String appId = params.getStringValue(FacebookOperatorConstants.APP_ID_PARAM);
		String appSecret = params.getStringValue(FacebookOperatorConstants.APP_SECRET_PARAM);
		String accessToken = params.getStringValue(FacebookOperatorConstants.ACCESS_TOKEN_PARAM);
		
		String searchString = params.getStringValue(FacebookOperatorConstants.SEARCH_STRING_PARAM);

		String fieldList = params.getStringValue(FacebookOperatorConstants.FIELD_LIST_PARAM);

		String limitString = params.getStringValue(FacebookOperatorConstants.SEARCH_LIMIT_PARAM);

		int limit;

		// Only a plain digit string is parsed, so "", "abc" or "-5" give 0, which searchJSON
		// treats as no limit. A digit string beyond int range, such as "9999999999", makes
		// parseInt throw.
		if (limitString == null || "".equals(limitString) || !limitString.matches("\\d+")) {
			limit = 0;
		} else {
			limit = Integer.parseInt(limitString);
		}

		String outputSchemaName = DBParameterUtils.getDBOutputSchemaParam(params);
		String tableName = DBParameterUtils.getResultTableName(params);
		Boolean dropIfExists = DBParameterUtils.getDropIfExistsParameterValue(params);	
		
		// Grab Config values, if not provided as parameters.
		Map<String, Object> configEntries = JavaConversions.mapAsJavaMap(ctx.config().entries());
		
	
		Object appIDConfigObject = configEntries.get(FacebookOperatorConstants.APP_ID_CONFIG_FIELD);
		Object appSecretConfigObject = configEntries.get(FacebookOperatorConstants.APP_SECRET_CONFIG_FIELD);
		Object accessTokenConfigObject = configEntries.get(FacebookOperatorConstants.ACCESS_TOKEN_CONFIG_FIELD);
		
		
		// A value entered in the dialog wins. The configured entry is used only when the parameter
		// is null or empty and the entry's text is non-empty; the secret and token follow the same
		// rule.
		if ((appId == null || "".equals(appId) || appId.equalsIgnoreCase(""))
				&& (appIDConfigObject != null && !appIDConfigObject.toString().equals(""))) {
			appId = appIDConfigObject.toString();
		}
		
		if ((appSecret == null || "".equals(appSecret) || appSecret.equalsIgnoreCase(""))
				&& (appSecretConfigObject != null && !appSecretConfigObject.toString().equals(""))) {
			appSecret = appSecretConfigObject.toString();
		}
		
		if ((accessToken == null || "".equals(accessToken) || accessToken.equals(""))
				&& (accessTokenConfigObject != null && !accessTokenConfigObject.toString().equals(""))) {
			accessToken = accessTokenConfigObject.toString();
		}
		
		boolean hasJSON = false;
		String[] fields;
		
		// Trimmed names stay in fields for the columns, while buf collects each non-json name for
		// the API. For example, "id, json ,message" gives columns id, json and message, a
		// fieldList of "id,message" and hasJSON true. When hasJSON is true, no field list is sent
		// at all.
		if (fieldList == null || "".equals(fieldList)) {
			fields = new String[] {FacebookOperatorConstants.FIELD_LIST_DEFAULT};
		} else {
			fields = fieldList.split(",");
		}
		
		StringBuilder buf = new StringBuilder();
		for (int i=0; i < fields.length; i++) {
			fields[i] = fields[i] == null ? "" : fields[i].trim();
			
			if (! "json".equalsIgnoreCase(fields[i])) {
				if (buf.length() > 0) {
					buf.append(",");
				}
				buf.append(fields[i]);
				
			} else {
				hasJSON = true;
			}
		}
		fieldList = buf.toString();
		
		SQLExecutor executor = ctx.getSQLExecutor();
		SQLGenerator generator = executor.getSQLGenerator();
		Connection conn = executor.getConnection();
		

		// Handle DROP IF EXISTS option
		String fullOutputName = generator.quoteObjectName(outputSchemaName, tableName);
		if (dropIfExists) {
			listener.notifyMessage("Dropping table if it exists.");
			// A failed drop is only logged; the CREATE that follows then fails if the table is
			// still there.
			try {
				executor.ddlDropTableOrViewIfExists(fullOutputName, true);
			} catch (Exception e) {
				logger.warn(e);
			}
		} else {
			// Without drop-if-exists, an existing table or view stops the run before anything is
			// created or fetched.
			boolean nameExists = executor.tableOrViewExists(fullOutputName);
			if (nameExists) {
				throw new Exception("Output table or view already exists. Set \u201cDrop If Exists\u201d to \u201cYes\u201d or change output location"
						+ " (output table: " + outputSchemaName + "." + tableName + ").");
			}
		}
		
		// Create output table to hold search result
		FacebookOperatorUtils.createOutputTable(conn, fullOutputName, fields);
		
		// Perform the Search
		JsonObject[] jsonObjects = FacebookOperatorUtils.searchJSON(
				appId
				, appSecret
				, accessToken
				, searchString 
				, hasJSON ? null : fieldList
				, limit
		);
		
		
		// Storing search results
		FacebookOperatorUtils.storeJSONs(conn, fullOutputName, jsonObjects, fields);
		// This uses the same fields array as the CREATE and INSERT statements, so the returned
		// schema matches the stored table.
		TabularSchema outputTabularSchema = FacebookOperatorUtils.generateOutputSchema(fields);
		
		HashMap<String, Object> addendum = new HashMap<String, Object>();
		
		return new DBTableDefault(
			outputSchemaName,
			tableName,
			outputTabularSchema,
			JavaConversionUtils.toImmutableMap(addendum));
	}

}

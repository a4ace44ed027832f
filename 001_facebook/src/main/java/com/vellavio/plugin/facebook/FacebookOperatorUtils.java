/*
 * Builds and runs the SQL for a result table whose columns are all TEXT, and fetches one page of
 * JSON objects from the Facebook Graph API through RestFB. The runtime calls createOutputTable
 * first, then searchJSON, then storeJSONs with the same field array; storeJSONs calls insertValues
 * once per object. generateOutputSchema describes those same columns to the platform. Each value
 * is written as a quoted string literal or a typed NULL, and SQL and RestFB errors are rethrown as
 * plain Exception carrying only the message.
 */
package com.vellavio.plugin.facebook;

import com.vellavio.plugin.core.io.ColumnDef;
import com.vellavio.plugin.core.io.ColumnType;
import com.vellavio.plugin.core.io.TabularSchema;
import com.restfb.DefaultFacebookClient;
import com.restfb.FacebookClient;
import com.restfb.Parameter;
import com.restfb.Version;
import com.restfb.exception.FacebookException;
import com.restfb.json.JsonObject;
import com.restfb.json.JsonValue;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("serial")
public class FacebookOperatorUtils {

	/**
	 * For fields {" id", "json"} this produces CREATE TABLE t ( "id" TEXT , "json" TEXT ) spread
	 * over several lines. Names are trimmed and quoted, but tableName is inserted as given, so the
	 * caller passes an already-quoted name. A null or empty array gives an empty column list.
	 */
	public static String sqlCreateOutputTable(String tableName, String[] fields) {	
		if (fields == null) {
			fields = new String[] {};
		}
		
		StringBuilder buf = new StringBuilder();
		buf.append("CREATE TABLE ").append(tableName).append(" (\n\t");
		for (int i=0; i < fields.length; i++) {
			if (i > 0) {
				buf.append("\n\t, ");
			}
			buf.append(quoteIdentifier(fields[i].trim())).append(" TEXT");
		}
		buf.append("\n)\n");
		
		return buf.toString();
	}
	
	/**
	 * Doubles any embedded double quote, so a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	

	public static void createOutputTable(Connection conn, String tableName, String[] fields) throws Exception {
		
		String sql = sqlCreateOutputTable(tableName, fields);
		
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			stmt.execute(sql);
			
		} catch (SQLException sqle) {
			throw new Exception(sqle.getMessage());
			
		} finally {
			// Close errors are ignored so they cannot replace the outcome of execute or the
			// exception rethrown from it.
			try {if (stmt != null) stmt.close();} catch (SQLException e) {}
		}
		
	}
	
	
	/**
	 * Names are trimmed here as in sqlCreateOutputTable, so the schema and the table have the same
	 * column names.
	 */
	public static TabularSchema generateOutputSchema(String[] fields) {
		if (fields == null) {
			fields = new String[] {};
		}
		
		List<ColumnDef> outputCols = new ArrayList<ColumnDef>();	
		for (String field : fields) {
			outputCols.add(new ColumnDef(field.trim(), ColumnType.String()));
		}
		
		return TabularSchema.apply(outputCols);
	}
	
	
	/**
	 * The date is formatted in the JVM's default time zone with millisecond precision; a null date
	 * gives a typed NULL.
	 */
	public static String quoteDateTime(Date d) {
		if (d == null) {
			return "CAST(NULL AS TIMESTAMP)";
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		
		return "TIMESTAMP '"+format.format(d)+"'";
	}
	
	
	/**
	 * Single quotes are doubled, so it's becomes 'it''s'; a null becomes a NULL cast to TEXT, so
	 * the column type still matches.
	 */
	public static String quoteString(String s) {
		if (s == null) {
			return "CAST(NULL AS TEXT)";
		}
				
		return "'"+s.replaceAll("'", "''")+"'";
	}
	
	public static String sqlInsertValues(String tableName, String[] fields, String[] values) {
		if (fields == null) {
			fields = new String[] {};
		}
		
		if (values == null) {
			values = new String[] {};
		}
		
		StringBuilder buf = new StringBuilder();
		buf.append("INSERT INTO ").append(tableName).append(" (");
		for (int i=0; i < fields.length; i++) {
			if (i > 0) buf.append(", ");
			// Names are not trimmed here, so callers must pass trimmed fields to match the columns
			// made by sqlCreateOutputTable.
			buf.append(quoteIdentifier(fields[i]));
		}
		buf.append(") VALUES (");
		for (int i=0; i < fields.length; i++) {
			if (i > 0) buf.append(", ");
			// Values beyond the end of the values array become NULL and extra values are ignored:
			// fields {a,b} with values {"x"} gives VALUES ('x', CAST(NULL AS TEXT)).
			if (values.length > i) {
				buf.append(quoteString(values[i]));
			} else {
				buf.append("CAST(NULL AS TEXT)");
			}
		}
		buf.append(")");
		
		return buf.toString();
	}
	
	
	public static void insertValues(Connection conn, String tableName, String[] fields, String[] values) throws Exception {
		String sql = sqlInsertValues(tableName, fields, values);
		
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			stmt.execute(sql);
			
		} catch (SQLException sqle) {
			throw new Exception(sqle.getMessage());
			
		} finally {
			try {if (stmt != null) stmt.close();} catch (SQLException e) {}
		}
		
	}	
	
	public static JsonObject[] searchJSON(String appId, String appSecret, String accessTokenString
			, String searchString, String fieldList, int limit) throws Exception {
		// This token-less client is needed only to request an app access token when no user token
		// is given.
		FacebookClient facebookClient = new DefaultFacebookClient(Version.LATEST);
		FacebookClient.AccessToken accessToken = null;

		// A non-empty user token takes priority; otherwise appId and appSecret are exchanged for
		// an app token. Both paths pass appSecret to the client used for the search.
		if (accessTokenString != null && !"".equals(accessTokenString)) {
			facebookClient = new DefaultFacebookClient(accessTokenString, appSecret, Version.LATEST);
		} else {
			accessToken =  facebookClient.obtainAppAccessToken(appId, appSecret);
			facebookClient = new DefaultFacebookClient(accessToken.getAccessToken(), appSecret, Version.LATEST);
		}
		
		JsonObject[] retArray = null;
		
		// Attempt to query Facebook
		try {
			com.restfb.Connection<JsonObject> search;
			
			// A null or empty field list leaves field choice to the API, and a limit of zero or
			// less leaves out the limit parameter.
			if (fieldList != null && !"".equals(fieldList)) {
				if (limit <= 0) {
					search = facebookClient.fetchConnection(searchString,
							JsonObject.class, 
							Parameter.with("fields", fieldList)
					);
					
				} else {
					search = facebookClient.fetchConnection(searchString,
							JsonObject.class, 
							Parameter.with("fields", fieldList),
							Parameter.with("limit", limit)
					);
				}
				
			} else {
				if (limit <= 0) {
					search = facebookClient.fetchConnection(searchString, JsonObject.class);
					
				} else {
					search = facebookClient.fetchConnection(searchString,
							JsonObject.class,
							Parameter.with("limit", limit)
					);
				}
				
			}

			// Only the data of the page returned by this one fetch is copied into the array.
			List<JsonObject> list = search.getData();
			retArray= new JsonObject[list.size()];
			list.toArray(retArray);

		} catch (FacebookException fe) {
			throw new Exception(fe.getMessage());
		}
		
		return retArray;
	}
	


	public static void storeJSONs(Connection conn, String tableName, JsonObject[] jsonObjects, String[] fields) throws Exception {
		
		if (jsonObjects == null) { 
			return ;
		}

		// With no fields, each object goes into a single "json" column. This default is set inside
		// the loop, so it only applies when there is at least one object.
		for (JsonObject jsonObject : jsonObjects) {
			if (fields == null || fields.length == 0) {
				fields = new String[] {"json"};
			}
			
			String[] values = new String[fields.length];
			for (int i=0; i < fields.length; i++) {
				String field = fields[i];

				// The field name json, in any case, stores the whole object's text. Any other name
				// stores the top-level value's text, or NULL when the key is absent.
				if ("json".equalsIgnoreCase(field)) {
					values[i] = jsonObject.toString();

				} else {			
					JsonValue jsonValue = jsonObject.get(field);
					
					values[i] = jsonValue == null ? null : jsonValue.toString();
				}
			}
			insertValues(conn, tableName, fields, values);
		}
		
	}


}

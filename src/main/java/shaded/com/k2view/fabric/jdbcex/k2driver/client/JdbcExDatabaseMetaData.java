/*
 * Answers JDBC metadata questions by forwarding them over the owning connection instead of
 * computing them locally. Scalar questions go through get with a metaDataGetter message, and s, b
 * or i casts the reply to a String, boolean or int. Catalog queries go through rs with a
 * metaDataQuery message, and the reply is wrapped in a JdbcExResultSet bound to the same
 * connection. Each request carries the interface method name as its first element, followed by the
 * caller's arguments in order. Nothing is cached, so each forwarded call costs one request and its
 * reply.
 */
package shaded.com.k2view.fabric.jdbcex.k2driver.client;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

import shaded.com.k2view.fabric.jdbcex.k2driver.protocol.Message;
import shaded.com.k2view.fabric.jdbcex.k2driver.protocol.MessageId;

/**
 * Package-private, so instances come only from code in this package. It holds no state except the
 * connection, so every answer depends on what that connection returns at the moment of the call.
 */
class JdbcExDatabaseMetaData implements DatabaseMetaData {
    /**
     * The connection every request is sent through. It is also handed to each JdbcExResultSet
     * built by rs and returned as is by getConnection; being final, it never changes for one
     * instance.
     */
    private final JdbcExConnection jdbcExConnection;

    /**
     * Stores the connection without a null check, so a null connection shows up only on the first
     * forwarded call, as a NullPointerException from sendAndAck.
     */
    JdbcExDatabaseMetaData(JdbcExConnection jdbcExConnection) {
        this.jdbcExConnection = jdbcExConnection;
    }

    /**
     * Sends the arguments as a metaDataGetter request and returns the first parameter of the
     * reply, untyped. Because params comes straight from varargs, index 0 is always the method
     * name and the caller's arguments follow in order, with primitives boxed. A SQLException from
     * sendAndAck propagates unchanged, and a reply with an empty parameter array would throw
     * ArrayIndexOutOfBoundsException here.
     */
    private Object get(Object... params) throws SQLException {
        return jdbcExConnection.sendAndAck(MessageId.metaDataGetter, params).params[0];
    }

    /**
     * Sends a metaDataQuery request and turns the reply into a result set over the same
     * connection. The reply is read by position, so it must carry at least four parameters, with
     * indexes 2 and 3 holding Object arrays.
     */
    private ResultSet rs(Object... params) throws SQLException {
        // Unlike get, the whole reply message is kept, because the result set needs its uid as
        // well as its parameters.
        Message message = jdbcExConnection.sendAndAck(MessageId.metaDataQuery, params);
        // Parameter 1 is cast first to long, which on an Object unboxes a Long only, so an Integer
        // there throws ClassCastException rather than widening. Narrowing to int then keeps the
        // low 32 bits, so 4294967297L becomes 1.
        return new JdbcExResultSet(jdbcExConnection, null, message.uid, (Object[]) message.params[2], (Object[]) message.params[3], (int) (long) message.params[1]);
    }

    /**
     * The cast throws ClassCastException if the reply is not a String, while a null reply passes
     * through and is returned as null by string getters such as getURL.
     */
    private String s(Object... params) throws SQLException {
        return (String) get(params);
    }

    /**
     * The Boolean cast is then auto-unboxed, so a null reply throws NullPointerException instead
     * of reading as false, and any non-Boolean reply throws ClassCastException.
     */
    private boolean b(Object... params) throws SQLException {
        return (Boolean) get(params);
    }

    /**
     * The reply must be a boxed Long, because an Integer reply throws ClassCastException at the
     * long cast. Narrowing keeps the low 32 bits, so a reply of 2147483648L comes back as
     * -2147483648.
     */
    private int i(Object... params) throws SQLException {
        return (int) (long) get(params);
    }

    @Override
    public boolean allProceduresAreCallable() throws SQLException {
        // The string literal in this and the other scalar getters is the interface method's own
        // name, and it is the only thing telling the remote side which question is being asked.
        return b("allProceduresAreCallable");
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        return b("allTablesAreSelectable");
    }

    @Override
    public String getURL() throws SQLException {
        // Asked of the remote side on each call rather than read from any local field of this
        // class.
        return s("getURL");
    }

    @Override
    public String getUserName() throws SQLException {
        return s("getUserName");
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        // Read through b like the other flags, so a missing answer throws rather than counting as
        // writable.
        return b("isReadOnly");
    }

    @Override
    public boolean nullsAreSortedHigh() throws SQLException {
        return b("nullsAreSortedHigh");
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException {
        return b("nullsAreSortedLow");
    }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException {
        return b("nullsAreSortedAtStart");
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException {
        return b("nullsAreSortedAtEnd");
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        // String answers such as the product name are returned exactly as received, with no
        // trimming or defaulting on this side.
        return s("getDatabaseProductName");
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        return s("getDatabaseProductVersion");
    }

    @Override
    public String getDriverName() throws SQLException {
        return s("getDriverName");
    }

    @Override
    public String getDriverVersion() throws SQLException {
        return s("getDriverVersion");
    }

    /**
     * DatabaseMetaData declares this method without throws SQLException, so a failed request
     * cannot propagate and is mapped to -1. Only SQLException is caught; a ClassCastException or
     * NullPointerException from i still escapes.
     */
    @Override
    public int getDriverMajorVersion() {
        try {
            return i("getDriverMajorVersion");
        } catch (SQLException e) {
            return -1;
        }
    }

    /**
     * Same mapping as getDriverMajorVersion: a request that fails with SQLException reads as -1.
     */
    @Override
    public int getDriverMinorVersion() {
        try {
            return i("getDriverMinorVersion");
        } catch (SQLException e) {
            return -1;
        }
    }

    @Override
    public boolean usesLocalFiles() throws SQLException {
        return b("usesLocalFiles");
    }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException {
        return b("usesLocalFilePerTable");
    }

    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        return b("supportsMixedCaseIdentifiers");
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return b("storesUpperCaseIdentifiers");
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return b("storesLowerCaseIdentifiers");
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        return b("storesMixedCaseIdentifiers");
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return b("supportsMixedCaseQuotedIdentifiers");
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return b("storesUpperCaseQuotedIdentifiers");
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return b("storesLowerCaseQuotedIdentifiers");
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return b("storesMixedCaseQuotedIdentifiers");
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException {
        return s("getIdentifierQuoteString");
    }

    @Override
    public String getSQLKeywords() throws SQLException {
        // The keyword list arrives as one string and is handed back unsplit, so any separator
        // inside it is whatever the reply contains.
        return s("getSQLKeywords");
    }

    @Override
    public String getNumericFunctions() throws SQLException {
        return s("getNumericFunctions");
    }

    @Override
    public String getStringFunctions() throws SQLException {
        return s("getStringFunctions");
    }

    @Override
    public String getSystemFunctions() throws SQLException {
        return s("getSystemFunctions");
    }

    @Override
    public String getTimeDateFunctions() throws SQLException {
        return s("getTimeDateFunctions");
    }

    @Override
    public String getSearchStringEscape() throws SQLException {
        return s("getSearchStringEscape");
    }

    @Override
    public String getExtraNameCharacters() throws SQLException {
        return s("getExtraNameCharacters");
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return b("supportsAlterTableWithAddColumn");
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return b("supportsAlterTableWithDropColumn");
    }

    @Override
    public boolean supportsColumnAliasing() throws SQLException {
        return b("supportsColumnAliasing");
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException {
        return b("nullPlusNonNullIsNull");
    }

    /**
     * Both supportsConvert overloads send the same name. This one sends the name alone, while the
     * two-argument form adds fromType and toType, so the argument count is the only difference
     * between the two requests.
     */
    @Override
    public boolean supportsConvert() throws SQLException {
        return b("supportsConvert");
    }

    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        // Both types are boxed as Integer after the name; for example, Types.INTEGER to
        // Types.VARCHAR sends {"supportsConvert", 4, 12}.
        return b("supportsConvert", fromType, toType);
    }

    @Override
    public boolean supportsTableCorrelationNames() throws SQLException {
        return b("supportsTableCorrelationNames");
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return b("supportsDifferentTableCorrelationNames");
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return b("supportsExpressionsInOrderBy");
    }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException {
        return b("supportsOrderByUnrelated");
    }

    @Override
    public boolean supportsGroupBy() throws SQLException {
        return b("supportsGroupBy");
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException {
        return b("supportsGroupByUnrelated");
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return b("supportsGroupByBeyondSelect");
    }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException {
        return b("supportsLikeEscapeClause");
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException {
        return b("supportsMultipleResultSets");
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException {
        return b("supportsMultipleTransactions");
    }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException {
        return b("supportsNonNullableColumns");
    }

    /**
     * The SQL grammar and ANSI level flags below are separate remote questions, and this class
     * derives none of them from another.
     */
    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return b("supportsMinimumSQLGrammar");
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException {
        return b("supportsCoreSQLGrammar");
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return b("supportsExtendedSQLGrammar");
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return b("supportsANSI92EntryLevelSQL");
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return b("supportsANSI92IntermediateSQL");
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException {
        return b("supportsANSI92FullSQL");
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return b("supportsIntegrityEnhancementFacility");
    }

    @Override
    public boolean supportsOuterJoins() throws SQLException {
        return b("supportsOuterJoins");
    }

    @Override
    public boolean supportsFullOuterJoins() throws SQLException {
        return b("supportsFullOuterJoins");
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException {
        return b("supportsLimitedOuterJoins");
    }

    @Override
    public String getSchemaTerm() throws SQLException {
        return s("getSchemaTerm");
    }

    @Override
    public String getProcedureTerm() throws SQLException {
        return s("getProcedureTerm");
    }

    @Override
    public String getCatalogTerm() throws SQLException {
        return s("getCatalogTerm");
    }

    @Override
    public boolean isCatalogAtStart() throws SQLException {
        return b("isCatalogAtStart");
    }

    @Override
    public String getCatalogSeparator() throws SQLException {
        return s("getCatalogSeparator");
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return b("supportsSchemasInDataManipulation");
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return b("supportsSchemasInProcedureCalls");
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return b("supportsSchemasInTableDefinitions");
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return b("supportsSchemasInIndexDefinitions");
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return b("supportsSchemasInPrivilegeDefinitions");
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return b("supportsCatalogsInDataManipulation");
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return b("supportsCatalogsInProcedureCalls");
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return b("supportsCatalogsInTableDefinitions");
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return b("supportsCatalogsInIndexDefinitions");
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return b("supportsCatalogsInPrivilegeDefinitions");
    }

    @Override
    public boolean supportsPositionedDelete() throws SQLException {
        return b("supportsPositionedDelete");
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException {
        return b("supportsPositionedUpdate");
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException {
        return b("supportsSelectForUpdate");
    }

    @Override
    public boolean supportsStoredProcedures() throws SQLException {
        return b("supportsStoredProcedures");
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return b("supportsSubqueriesInComparisons");
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        return b("supportsSubqueriesInExists");
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        return b("supportsSubqueriesInIns");
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return b("supportsSubqueriesInQuantifieds");
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return b("supportsCorrelatedSubqueries");
    }

    @Override
    public boolean supportsUnion() throws SQLException {
        return b("supportsUnion");
    }

    @Override
    public boolean supportsUnionAll() throws SQLException {
        return b("supportsUnionAll");
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        return b("supportsOpenCursorsAcrossCommit");
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return b("supportsOpenCursorsAcrossRollback");
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return b("supportsOpenStatementsAcrossCommit");
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return b("supportsOpenStatementsAcrossRollback");
    }

    /**
     * Limits from here on go through i, so each answer must arrive as a Long and is truncated to
     * int as described there.
     */
    @Override
    public int getMaxBinaryLiteralLength() throws SQLException {
        return i("getMaxBinaryLiteralLength");
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException {
        return i("getMaxCharLiteralLength");
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException {
        return i("getMaxColumnNameLength");
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException {
        return i("getMaxColumnsInGroupBy");
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException {
        return i("getMaxColumnsInIndex");
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException {
        return i("getMaxColumnsInOrderBy");
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException {
        return i("getMaxColumnsInSelect");
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException {
        return i("getMaxColumnsInTable");
    }

    @Override
    public int getMaxConnections() throws SQLException {
        return i("getMaxConnections");
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException {
        return i("getMaxCursorNameLength");
    }

    @Override
    public int getMaxIndexLength() throws SQLException {
        return i("getMaxIndexLength");
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException {
        return i("getMaxSchemaNameLength");
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException {
        return i("getMaxProcedureNameLength");
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException {
        return i("getMaxCatalogNameLength");
    }

    @Override
    public int getMaxRowSize() throws SQLException {
        return i("getMaxRowSize");
    }

    /**
     * A flag among the size limits, so it goes through b, and a null reply throws rather than
     * reading as false.
     */
    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return b("doesMaxRowSizeIncludeBlobs");
    }

    @Override
    public int getMaxStatementLength() throws SQLException {
        return i("getMaxStatementLength");
    }

    @Override
    public int getMaxStatements() throws SQLException {
        return i("getMaxStatements");
    }

    @Override
    public int getMaxTableNameLength() throws SQLException {
        return i("getMaxTableNameLength");
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException {
        return i("getMaxTablesInSelect");
    }

    @Override
    public int getMaxUserNameLength() throws SQLException {
        return i("getMaxUserNameLength");
    }

    /**
     * Returned as whatever int the reply holds; nothing here checks it against the
     * Connection.TRANSACTION_* constants.
     */
    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        return i("getDefaultTransactionIsolation");
    }

    @Override
    public boolean supportsTransactions() throws SQLException {
        return b("supportsTransactions");
    }

    /**
     * The level is sent boxed as an Integer at index 1, after the name.
     */
    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        return b("supportsTransactionIsolationLevel", level);
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        return b("supportsDataDefinitionAndDataManipulationTransactions");
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        return b("supportsDataManipulationTransactionsOnly");
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return b("dataDefinitionCausesTransactionCommit");
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return b("dataDefinitionIgnoredInTransactions");
    }

    /**
     * Catalog queries from here on go through rs. A null catalog or pattern is sent as a null
     * element in its position, so later arguments keep their indexes.
     */
    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        return rs("getProcedures", catalog, schemaPattern, procedureNamePattern);
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        return rs("getProcedureColumns", catalog, schemaPattern, procedureNamePattern, columnNamePattern);
    }

    /**
     * The types array travels as a single element, not spread into the request. With several
     * arguments, varargs packs them, so types stays one String[], or null, at index 4.
     */
    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        return rs("getTables", catalog, schemaPattern, tableNamePattern, types);
    }

    /**
     * Sends the name alone; the two-argument overload further down sends the same name followed by
     * catalog and schemaPattern.
     */
    @Override
    public ResultSet getSchemas() throws SQLException {
        return rs("getSchemas");
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        return rs("getCatalogs");
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        return rs("getTableTypes");
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return rs("getColumns", catalog, schemaPattern, tableNamePattern, columnNamePattern);
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        return rs("getColumnPrivileges", catalog, schema, table, columnNamePattern);
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return rs("getTablePrivileges", catalog, schemaPattern, tableNamePattern);
    }

    /**
     * scope and nullable are boxed as Integer and Boolean at indexes 4 and 5, after the three
     * names.
     */
    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        return rs("getBestRowIdentifier", catalog, schema, table, scope, nullable);
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        return rs("getVersionColumns", catalog, schema, table);
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        return rs("getPrimaryKeys", catalog, schema, table);
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        return rs("getImportedKeys", catalog, schema, table);
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return rs("getExportedKeys", catalog, schema, table);
    }

    /**
     * The six names keep the parent-then-foreign order of the parameters at indexes 1 to 6, so
     * swapping the two triples would ask about the reverse relationship.
     */
    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        return rs("getCrossReference", parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        return rs("getTypeInfo");
    }

    /**
     * unique and approximate are sent boxed as Boolean at indexes 4 and 5.
     */
    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        return rs("getIndexInfo", catalog, schema, table, unique, approximate);
    }

    /**
     * The type arguments here and in the visibility and detection checks below are sent boxed as
     * Integer. Nothing on this side limits them to the ResultSet type constants.
     */
    @Override
    public boolean supportsResultSetType(int type) throws SQLException {
        return b("supportsResultSetType", type);
    }

    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        return b("supportsResultSetConcurrency", type, concurrency);
    }

    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        return b("ownUpdatesAreVisible", type);
    }

    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException {
        return b("ownDeletesAreVisible", type);
    }

    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException {
        return b("ownInsertsAreVisible", type);
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        return b("othersUpdatesAreVisible", type);
    }

    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        return b("othersDeletesAreVisible", type);
    }

    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException {
        return b("othersInsertsAreVisible", type);
    }

    @Override
    public boolean updatesAreDetected(int type) throws SQLException {
        return b("updatesAreDetected", type);
    }

    @Override
    public boolean deletesAreDetected(int type) throws SQLException {
        return b("deletesAreDetected", type);
    }

    @Override
    public boolean insertsAreDetected(int type) throws SQLException {
        return b("insertsAreDetected", type);
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException {
        return b("supportsBatchUpdates");
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        return rs("getUDTs", catalog, schemaPattern, typeNamePattern, null);
    }

    /**
     * Returns the same connection object passed to the constructor, without sending a request.
     */
    @Override
    public Connection getConnection() {
        return jdbcExConnection;
    }

    @Override
    public boolean supportsSavepoints() throws SQLException {
        return b("supportsSavepoints");
    }

    @Override
    public boolean supportsNamedParameters() throws SQLException {
        return b("supportsNamedParameters");
    }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException {
        return b("supportsMultipleOpenResults");
    }

    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException {
        return b("supportsGetGeneratedKeys");
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        return rs("getSuperTypes", catalog, schemaPattern, typeNamePattern);
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return rs("getSuperTables", catalog, schemaPattern, tableNamePattern);
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        return rs("getAttributes", catalog, schemaPattern, typeNamePattern, attributeNamePattern);
    }

    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        return b("supportsResultSetHoldability", holdability);
    }

    /**
     * Asked of the remote side rather than read from any open result set, and converted through i.
     */
    @Override
    public int getResultSetHoldability() throws SQLException {
        return i("getResultSetHoldability");
    }

    @Override
    public int getDatabaseMajorVersion() throws SQLException {
        return i("getDatabaseMajorVersion");
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException {
        return i("getDatabaseMinorVersion");
    }

    /**
     * The JDBC version numbers are also remote answers, not constants, so each call costs a round
     * trip and they may fail like any other request.
     */
    @Override
    public int getJDBCMajorVersion() throws SQLException {
        return i("getJDBCMajorVersion");
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException {
        return i("getJDBCMinorVersion");
    }

    @Override
    public int getSQLStateType() throws SQLException {
        return i("getSQLStateType");
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException {
        return b("locatorsUpdateCopy");
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException {
        return b("supportsStatementPooling");
    }

    @Override
    public RowIdLifetime getRowIdLifetime() {
        return null;
    }

    /**
     * Shares the name getSchemas with the no-argument form; here catalog and schemaPattern follow
     * at indexes 1 and 2.
     */
    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        return rs("getSchemas", catalog, schemaPattern);
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        return b("supportsStoredFunctionsUsingCallSyntax");
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        return b("autoCommitFailureClosesAllResultSets");
    }

    /**
     * Takes no arguments, so the request is the name alone and the whole answer comes back as one
     * result set.
     */
    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        return rs("getClientInfoProperties");
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        return rs("getFunctions", catalog, schemaPattern, functionNamePattern);
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        return rs("getFunctionColumns", catalog, schemaPattern, functionNamePattern, columnNamePattern);
    }

    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return rs("getPseudoColumns", catalog, schemaPattern, tableNamePattern, columnNamePattern);
    }

    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return b("generatedKeyAlwaysReturned");
    }

    /**
     * Succeeds only when this object itself implements iface, with no delegation to any inner
     * object. A mismatch throws ClassCastException from Class.cast rather than SQLException.
     */
    @Override
    public <T> T unwrap(Class<T> iface) {
        return iface.cast(this);
    }

    /**
     * Consistent with unwrap: it returns true exactly when unwrap's cast would succeed, so
     * DatabaseMetaData.class gives true and an unrelated interface gives false.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}

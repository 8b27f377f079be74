/*
 * A mutable description of one sub operation parameter, filled through setters. Its flags decide
 * how ExchangeCmdletImpl writes it into a command, whether SubOperationImpl lists it among applied
 * attributes and titles, and whether TaskImpl copies it into the result. Setters taking a boxed
 * Boolean map null to false, so no flag is ever left unset.
 */
package com.calvodex.o365.server.management.task.operation.suboperation;

import com.calvodex.o365.server.db.ColumnDataType;

/**
 * A parameter of a sub operation: its names in the cmdlet and the REST API, its value and how it
 * is sent.
 */
public class Parameter {

    /**
     * Key looked up in input objects. Its lowercase form inside percent signs is the command
     * macro.
     */
    private String name;
    private String nameWithCase;
    /**
     * Written after a dash in the command, and also the column read back for output parameters.
     */
    private String cmdletParamName;
    private String restApiParamName;
    private ColumnDataType dataType;
    /**
     * Used only when the input object has no key with this name.
     */
    private Object defaultValue;
    private String valueDisplayName;
    private Long ruleId;
    /**
     * Lets a null or absent value be sent as -Name $null instead of being left out.
     */
    private boolean nullable;
    /**
     * Wraps the value in single quotes and doubles any quotes inside it.
     */
    private boolean closeWithQuotes;
    /**
     * Identity parameters are left out of the sub operation title.
     */
    private boolean identity;
    private boolean mandatory;
    private boolean ignored;
    /**
     * Read back from the command's output instead of being sent.
     */
    private boolean forOutput;
    private boolean includeInSummaryView;
    /**
     * Only fills a macro and is never appended as a switch.
     */
    private boolean macroReplacementOnly;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setNameWithCase(String nameWithCase) { this.nameWithCase = nameWithCase; }
    public String getCmdletParamName() { return cmdletParamName; }
    public void setCmdletParamName(String cmdletParamName) { this.cmdletParamName = cmdletParamName; }
    public String getRestApiParamName() { return restApiParamName; }
    public void setRestApiParamName(String restApiParamName) { this.restApiParamName = restApiParamName; }
    public ColumnDataType getDataType() { return dataType; }
    public void setDataType(ColumnDataType dataType) { this.dataType = dataType; }
    public Object getDefaultValue() { return defaultValue; }
    public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }
    public void setValueDisplayName(String valueDisplayName) { this.valueDisplayName = valueDisplayName; }
    public void setRuleId(Long ruleId) { this.ruleId = ruleId; }
    public boolean isNullable() { return nullable; }
    public void setNullable(Boolean nullable) { this.nullable = Boolean.TRUE.equals(nullable); }
    public boolean isCloseWithQuotes() { return closeWithQuotes; }
    public void setCloseWithQuotes(Boolean closeWithQuotes) { this.closeWithQuotes = Boolean.TRUE.equals(closeWithQuotes); }
    public boolean isIdentity() { return identity; }
    public void setIdentity(Boolean identity) { this.identity = Boolean.TRUE.equals(identity); }
    public boolean isMandatory() { return mandatory; }
    public void setMandatory(Boolean mandatory) { this.mandatory = Boolean.TRUE.equals(mandatory); }
    public boolean isIgnored() { return ignored; }
    /**
     * Primitive parameter, so passing a null Boolean fails on unboxing rather than becoming false.
     */
    public void setIgnored(boolean ignored) { this.ignored = ignored; }
    public boolean isForOutput() { return forOutput; }
    public void setForOutput(boolean forOutput) { this.forOutput = forOutput; }
    public void setIncludeInSummaryView(Boolean includeInSummaryView) { this.includeInSummaryView = Boolean.TRUE.equals(includeInSummaryView); }
    public boolean isMacroReplacementOnly() { return macroReplacementOnly; }
    public void setMacroReplacementOnly(Boolean macroReplacementOnly) { this.macroReplacementOnly = Boolean.TRUE.equals(macroReplacementOnly); }

    @Override
    public String toString() {
        // For example, name City, display Paris, rule 12 and the summary flag give "City=Paris
        // rule 12 (summary)".
        return name + (valueDisplayName != null ? "=" + valueDisplayName : "") + (ruleId != null ? " rule " + ruleId : "") + (includeInSummaryView ? " (summary)" : "");
    }
}

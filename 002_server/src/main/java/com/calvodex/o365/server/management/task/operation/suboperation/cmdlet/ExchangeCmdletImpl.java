/*
 * Builds a PowerShell command from the cmdlet template and the parameter list, runs it through
 * run, and turns the outcome into the sub operation result. The cmdlet names of output parameters
 * are passed as columns to read back. Their values are written into both the input object and the
 * result. Any native error or thrown Throwable becomes a FAILURE result and is not rethrown.
 * Subclasses change only where the command runs, by overriding run.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.cmdlet;

import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * A sub operation that runs an Exchange Online cmdlet in the task's session. The cmdlet's
 * %parameter% macros take the input's values; unless the cmdlet carries its own macros, each
 * parameter with a value is also appended as -Name value.
 */
public class ExchangeCmdletImpl extends SubOperationImpl {

    protected final String cmdlet;
    protected final SessionInfo sessionInfo;
    protected final boolean containsMacro;

    public ExchangeCmdletImpl(Long subOperationId, String cmdlet, SessionInfo sessionInfo, Boolean containsMacro) {
        super(subOperationId);
        this.cmdlet = cmdlet;
        this.sessionInfo = sessionInfo;
        // A null flag counts as false, so parameters get appended as switches.
        this.containsMacro = Boolean.TRUE.equals(containsMacro);
    }

    /** Runs the command in this module's session; output columns come back in the Hashtable. */
    protected Hashtable run(String command, String[] columns, NativeException ne) {
        return PSNativeHandler.execExchangeCommandSyncHashtable(command, columns, sessionInfo, ne);
    }

    private static String quote(Object value, boolean closeWithQuotes) {
        String text = String.valueOf(value);
        // For example, O'Brien with quotes gives 'O''Brien'. Without quotes the text is inserted
        // raw.
        return closeWithQuotes ? "'" + text.replace("'", "''") + "'" : text;
    }

    /** The command for one input row. */
    public String buildCommand(JSONObject inputObj) {
        StringBuilder command = new StringBuilder(cmdlet);
        for (Parameter param : getParameterList()) {
            // A key that is present wins even if its value is JSONObject.NULL. The default applies
            // only when the key is absent.
            Object value = inputObj.has(param.getName()) ? inputObj.get(param.getName()) : param.getDefaultValue();
            String macro = "%" + param.getName().toLowerCase() + "%";
            boolean isNull = isNull(value) || value == JSONObject.NULL;
            // The search runs on a lowercase copy, so %City% in the template matches too. Only the
            // first occurrence is replaced.
            int index = command.toString().toLowerCase().indexOf(macro);
            if (index > -1) {
                // For example, "Set-User -Identity %name%" with Bob quoted becomes "Set-User
                // -Identity 'Bob'". A null value becomes the literal $null.
                command.replace(index, index + macro.length(), isNull ? "$null" : quote(value, param.isCloseWithQuotes()));
            } else if (!containsMacro && !param.isIgnored() && !param.isForOutput() && !param.isMacroReplacementOnly()) {
                if (!isNull) {
                    command.append(" -").append(param.getCmdletParamName()).append(' ').append(quote(value, param.isCloseWithQuotes()));
                } else if (param.isNullable()) {
                    command.append(" -").append(param.getCmdletParamName()).append(" $null");
                }
            }
        }
        return command.toString();
    }

    @Override
    public JSONObject executeOperationWithOutValidation(JSONObject inputObj, JSONObject result) {
        List<String> outputs = new ArrayList<>();
        for (Parameter param : getParameterList()) {
            if (param.isForOutput()) {
                outputs.add(param.getCmdletParamName());
            }
        }
        NativeException ne = new NativeException();
        try {
            // run fills ne when the native call reports an error.
            Hashtable data = run(buildCommand(inputObj), outputs.toArray(new String[0]), ne);
            JSONObject error = ne.getErrorMessage();
            // The error is checked before any data is read, so output values are discarded when
            // the call failed.
            if (error != null) {
                result.put("FQID", error.optString("FQID", null));
                updateResult(result, error.optString("NATIVE_ERROR_MESSAGE", "o365.native.exception.unknown_error"), TaskStatus.FAILURE, TaskStatus.MessageType.STRING.getMessageType());
                return result;
            }
            for (Parameter param : getParameterList()) {
                if (param.isForOutput() && data != null && data.get(param.getCmdletParamName()) != null) {
                    // Copying into the input object lets later sub operations use the value, e.g.
                    // a created object's id.
                    inputObj.put(param.getName(), data.get(param.getCmdletParamName()));
                    result.put(param.getName(), data.get(param.getCmdletParamName()));
                }
            }
            updateResult(result, "o365.mgmt.common.success", TaskStatus.SUCCESS, TaskStatus.MessageType.STRING.getMessageType());
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, getClass().getSimpleName() + " -> executeOperation : ", e);
            updateResult(result, "o365.native.exception.unknown_error", TaskStatus.FAILURE, TaskStatus.MessageType.STRING.getMessageType());
        }
        return result;
    }
}

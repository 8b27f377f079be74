/*
 * Runs a sub operation's cmdlet through the MSOnline path of the native PowerShell handler,
 * keeping the parent class's construction and session and replacing only run.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.cmdlet;

import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.util.Hashtable;

/**
 * A sub operation that runs an MSOnline cmdlet in the task's session.
 */
public class MsolCmdletImpl extends ExchangeCmdletImpl {

    public MsolCmdletImpl(Long subOperationId, String cmdlet, SessionInfo sessionInfo, Boolean containsMacro) {
        super(subOperationId, cmdlet, sessionInfo, containsMacro);
    }

    @Override
    protected Hashtable run(String command, String[] columns, NativeException ne) {
        // Uses the session held by the parent class; the command, columns and NativeException are
        // handed on unchanged and the handler's Hashtable is returned as is.
        return PSNativeHandler.execMSOnlineCommandSyncHashtable(command, columns, sessionInfo, ne);
    }
}

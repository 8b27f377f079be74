/*
 * Asks PSNativeHandler for an MSOL session with a credential from O365CredentialProvider on a
 * machine with no PowerShell host, and expects a NativeException with SEVERE severity for
 * POWERSHELL and the not-installed message key.
 */
package com.calvodex.o365.server.powershell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calvodex.o365.server.powershell.O365CredentialProvider.O365Credential;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;

import org.junit.jupiter.api.Test;

/** With no PowerShell host on this machine, a session prepare fails through NativeException, not a linkage error. */
class PSNativeHandlerTest {

    @Test
    void aFirstSessionThatCannotBePreparedThrowsTheNativeError() {
        O365Credential credential = O365CredentialProvider.getO365CredentialOrCreate("svc@northwind.com", "pwd", null, 201L);
        NativeException ne = assertThrows(NativeException.class, () -> PSNativeHandler.acquireSessions(credential, SessionType.MSOL));
        assertEquals("SEVERE", ne.getSeverityLevel("POWERSHELL"));
        assertEquals("o365.native.exception.not_installed", ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE"));
    }
}

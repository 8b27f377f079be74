package com.calvodex.o365.server.powershell;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.powershell.O365CredentialProvider.O365Credential;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Tasks wait in the native queue until PSNativeHandler gives them their sessions. */
class NativeExecutionQueueTest {

    static class Work extends QueueObject {
        final CountDownLatch done = new CountDownLatch(1);
        volatile Exception failure;

        Work(O365Credential credential) {
            super("TEST", true, credential, 1, new SessionType[]{SessionType.RESTAPI});
        }

        @Override
        public void onSessionPrepared() {
            runningStatus = 0;
            done.countDown();
        }

        @Override
        public void onFailed(Exception e) {
            failure = e;
            done.countDown();
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public Boolean getCompleted() {
            return false;
        }
    }

    @Test
    void startsATaskOnceItsSessionsAreAcquired() throws Exception {
        Work work = new Work(O365CredentialProvider.getO365CredentialOrCreate("svc@contoso.com", "pwd", null, 101L));
        NativeExecutionQueue.getInstance().addToQueue(work);
        assertTrue(work.done.await(10, TimeUnit.SECONDS));
        assertNull(work.failure);
        assertNotNull(work.sessionInfo);
        assertFalse(NativeExecutionQueue.getInstance().removeFromQueue(work), "a started task has left the queue");
    }

    @Test
    void aTaskOfADroppedCredentialFails() throws Exception {
        O365Credential credential = O365CredentialProvider.getO365CredentialOrCreate("svc@fabrikam.com", "pwd", null, 102L);
        O365CredentialProvider.clearCredentialForAccountID(102L);
        Work work = new Work(credential);
        NativeExecutionQueue.getInstance().addToQueue(work);
        assertTrue(work.done.await(10, TimeUnit.SECONDS));
        assertTrue(work.failure instanceof NativeException);
    }
}

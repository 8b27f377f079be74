/*
 * Starts the product through Starter as the server host does, then checks that exactly one service
 * came up, that the cold start stored the installation time, and that the alert mailer and task
 * engine threads run; after stopServices both threads must end.
 */
package com.calvodex.o365.server.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.Starter;
import com.adventnet.mfw.service.Service;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.alert.AlertMailer;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The product's service and the schedules started and stopped the way the server host does it, on a cold in-memory database. */
class O365ServiceStartTest {

    @Test
    void hostStartsTheServiceThroughItsChecksAndStopsIt(@TempDir Path dataDir) throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:o365start;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        System.setProperty("o365.data.dir", dataDir.toString());
        Starter.loadSettings();
        List<Service> services = Starter.startServices();
        // Taken before the try so the instance started here is the one joined after the services
        // stop.
        AlertMailer mailer = AlertMailer.getInstance();
        try {
            assertEquals(1, services.size());
            assertTrue(services.get(0) instanceof O365Service);
            // Past the build-number check, the cold start stores the installation time and the alert mailer runs.
            String installed = null;
            // Polls up to about 10 s until the installation time is stored and the mailer thread
            // is alive, whichever comes last.
            for (int i = 0; i < 100 && (installed == null || !mailer.isAlive()); i++) {
                Thread.sleep(100);
                installed = ProductHandler.getParam("PRODUCT_INSTALLATION_TIME");
            }
            assertNotNull(installed);
            assertTrue(mailer.isAlive());
            assertTrue(taskEngineRuns(), "the scheduler's task engine runs the schedules");
        } finally {
            Starter.stopServices();
        }
        // Gives the mailer up to 5 s to finish, and the loop below gives the engine thread up to 5
        // s, since they may end only after stopServices returns.
        mailer.join(5000);
        assertFalse(mailer.isAlive());
        for (int i = 0; i < 50 && taskEngineRuns(); i++) {
            Thread.sleep(100);
        }
        assertFalse(taskEngineRuns());
    }

    private static boolean taskEngineRuns() {
        // Finds the engine by thread name, matching any live thread called TaskEngine.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("TaskEngine") && t.isAlive());
    }
}

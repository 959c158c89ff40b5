/*
 * Checks the per-call log file that Logger.create opens for an id. Lines written before close go
 * to log_<id>.txt in the log directory, and writes after close leave the file as it was.
 */
package com.torletro.beautycircle.utility.doserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void theCallLogKeepsLinesUntilItIsClosed() throws Exception {
        File file = new File(Logger.getLogDir(), "log_7.txt");
        // Clears any file left from an earlier run so the count starts at zero. delete just
        // returns false when there is none.
        file.delete();
        Logger logger = Logger.create(null, 7);
        logger.info("PFRTCHandler", "started");
        logger.error("PFRTCHandler", "failed");
        logger.close();
        logger.info("PFRTCHandler", "after close");

        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // Two lines, not three: the info call after close added nothing.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith(" I/PFRTCHandler: started"));
        assertTrue(lines.get(1).endsWith(" E/PFRTCHandler: failed"));
    }
}

/*
 * Runs a LicensingService on its own thread with a shared flag set to true. It waits until the
 * refused check clears the flag, then checks that the service waits one minute between checks and
 * that an interrupt ends the thread.
 */
package com.cyrenia.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cyrenia.storm.TestConfigurations;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/** Against the licence server stand-in that services/start runs, which always refuses. */
class LicensingServiceTest {

    @Test
    void aRefusedLicenceIsCheckedAgainEveryMinuteUntilInterrupted() throws Exception {
        AtomicBoolean licensed = new AtomicBoolean(true);
        LicensingService service = new LicensingService(licensed, TestConfigurations.read("").getAdmin());
        Thread thread = new Thread(service);
        thread.start();
        // Up to 100 polls of 100 ms each, so the flag must be false within about 10 s; the loop
        // ends early once it is.
        for (int i = 0; i < 100 && licensed.get(); i++) {
            Thread.sleep(100);
        }
        assertFalse(licensed.get());
        assertEquals(60 * 1000L, service.getThreadSleepTime());

        thread.interrupt();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}

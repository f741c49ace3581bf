/*
 * Checks offline codes and seals without a server. Each test restores the same two-service state
 * built by StorageTest and calls OtpModeQuery before OtpGenerate, the order that code() keeps.
 * Service 0 carries secure "PL-" and service 1 "-C-", so Otp.generate gives 8 base-36 characters
 * for the first and 8 digits for the second.
 */
package com.renvozo.iwlib;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 13 and 15: offline codes and seals on a restored state. */
public class OfflineOtpTest
{
    static IW token()
    {
        return StorageTest.restored(StorageTest.state(StorageTest.twoServices(), "0"));
    }

    static String code(IW iw, int service, String pin)
    {
        iw.OtpModeQuery(service);
        return iw.OtpGenerate(pin);
    }

    @Test
    public void codeFollowsFormatPinAndTime()
    {
        IW iw = token();
        assertEquals(1, iw.OtpModeQuery(0));
        assertEquals(0, iw.OtpModeQuery(1));
        String letters = code(iw, 0, "1357");
        assertTrue(letters, letters.matches("[0-9A-Z]{8}"));
        assertTrue(code(iw, 1, "1357").matches("[0-9]{8}"));
        assertNotEquals(letters, code(iw, 0, "2468"));
        assertEquals(letters, code(iw, 0, "1357"));
        // Skipping one DisplayTime (30 seconds) raises (time70 - iwTref) / 30 by one, so the step
        // and the code change.
        iw.SkipTime(iw.DisplayTime());
        assertNotEquals(letters, code(iw, 0, "1357"));
    }

    @Test
    public void usedCodeIsNotShownAgainUnlessUnsyncIsOff()
    {
        IW iw = token();
        String first = code(iw, 0, "1357");
        // RESULT_USED stores the step as iwlastbp. The next code in the same step is moved to
        // iwlastbp + 1 and differs, unless NoUnsync(true) turns that off.
        iw.OtpResult(IW.RESULT_USED);
        assertNotEquals(first, code(iw, 0, "1357"));
        iw.NoUnsync(true);
        assertEquals(first, code(iw, 0, "1357"));
    }

    @Test
    public void deltaRhodtShiftsTheStep()
    {
        IW iw = token();
        // DeltaRhodt is added to the step. An offset of +1 now gives the same step as 0 one
        // DisplayTime later, hence the same code.
        iw.DeltaRhodt(1);
        String ahead = code(iw, 0, "1357");
        iw.DeltaRhodt(0);
        iw.SkipTime(iw.DisplayTime());
        assertEquals(ahead, code(iw, 0, "1357"));
    }

    @Test
    public void secondQueryWithinTheWindowAsksForSync()
    {
        IW iw = token();
        // A second OtpModeQuery on the same service within OTPSYNC_DELAY makes
        // OtpShouldSynchronize return 1, only for that service.
        iw.OtpModeQuery(0);
        assertEquals(0, iw.OtpShouldSynchronize(0));
        iw.OtpModeQuery(0);
        assertEquals(1, iw.OtpShouldSynchronize(0));
        assertEquals(0, iw.OtpShouldSynchronize(1));
        iw.SkipTime(IW.OTPSYNC_DELAY);
        assertEquals(0, iw.OtpShouldSynchronize(0));
    }

    @Test
    public void sealChangesWithTheData()
    {
        IW iw = token();
        assertEquals(1, iw.SealModeQuery(1));
        String seal = iw.SealGenerate("1357", "pay 10");
        assertTrue(seal, seal.matches("[0-9A-Z]{9}"));
        assertNotEquals(seal, iw.SealGenerate("1357", "pay 99"));
    }
}

/*
 * Walks a token's life against the local server: activation, restore from the saved string, sync,
 * PIN setup and change, blocking and reset, added services, messages, online codes and refusals.
 * Most tests start from activated(), which runs ActivationStart then ActivationFinalize with the
 * PIN and asserts ERR_OK for both. Codes such as ACT-BANK-1 and ADD-SHOP-1 are ones the server
 * accepts.
 */
package com.renvozo.iwlib;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 3-9, 14, 24 and 25 against the stand-in server. */
public class TokenLifeTest extends ServerTestBase
{
    @Test
    public void activationListsServicesMessagesAndSecrets()
    {
        IW iw = activated("ACT-BANK-1", PIN);
        assertEquals(1, iw.IsActivated());
        assertEquals(0, iw.HasNoPin());
        assertEquals(2, iw.ServiceNb());
        assertEquals("My Bank", iw.ServiceName(0));
        assertEquals("https://bank.example", iw.ServiceUrl(0));
        assertEquals("alice", iw.ServiceAccountName(0));
        assertEquals(1, iw.ServiceOnlineOtp(0));
        assertEquals(0, iw.ServiceDisabled(1));
        assertEquals(2, iw.MessageNb());
        assertEquals("Welcome", iw.MessageTitle(0));
        assertEquals(1, iw.MessagePropose());
        // Activation stores one secret per service, and the two here differ.
        assertEquals(2, iw.data.iwsecn);
        assertFalse(iw.data.getSecret("s1").equals(iw.data.getSecret("s2")));

        String saved = iw.StorageDataGet();
        // A token restored from the saved string gives the string back unchanged and can sync with
        // the same PIN. SynchroJustDone reports 1 once, then 0.
        IW restored = token(saved);
        assertEquals(saved, restored.StorageDataGet());
        assertEquals(IW.ERR_OK, sync(restored, PIN));
        assertEquals(1, restored.SynchroJustDone());
        assertEquals(0, restored.SynchroJustDone());
    }

    @Test
    public void tokenWithoutPinGetsOneWhenTheServerAsks()
    {
        // An empty PIN activates a token without one. The next sync reports PINMODE_NEW, and its
        // Finalize sets the PIN given, after which the mode is PINMODE_CURRENT.
        IW iw = activated("ACT-FREE-1", "");
        assertEquals(1, iw.HasNoPin());
        assertEquals(IW.ERR_OK, iw.SynchronizeStart());
        assertEquals(IW.PINMODE_NEW, iw.PinMode());
        assertEquals(IW.ERR_OK, iw.SynchronizeFinalize("2580"));
        assertEquals(0, iw.HasNoPin());
        assertEquals(IW.ERR_OK, sync(iw, "2580"));
        assertEquals(IW.PINMODE_CURRENT, iw.PinMode());
    }

    @Test
    public void addServiceWithCode()
    {
        IW iw = activated("ACT-BANK-1", PIN);
        assertEquals(IW.ERR_OK, iw.ServiceAddStart("ADD-SHOP-1"));
        assertEquals(IW.ERR_OK, iw.ServiceAddFinalize("ADD-SHOP-1", PIN));
        assertEquals(3, iw.ServiceNb());
        assertEquals("Shop", iw.ServiceName(iw.ServiceIndex()));
        // After ServiceAddFinalize, ServiceIndex points at the added service. The service starts
        // disabled and brings a third secret, and its code cannot be used again.
        assertEquals(1, iw.ServiceDisabled(iw.ServiceIndex()));
        assertEquals(3, iw.data.iwsecn);
        assertEquals(IW.ERR_CODE, iw.ServiceAddStart("ADD-SHOP-1"));
    }

    @Test
    public void acknowledgedMessageReachesTheServer()
    {
        IW iw = activated("ACT-BANK-1", PIN);
        // MessageAck marks message 0 as read at once. The ack reaches iwmsgack only after the
        // message sync.
        iw.MessageAck(0);
        assertEquals(0, iw.MessageNew(0));
        assertEquals(IW.ERR_OK, iw.MessageSynchronizeStart());
        assertEquals(IW.ERR_OK, iw.MessageSynchronizeFinalize());
        assertEquals(1, iw.data.iwmsgack[0]);
        assertEquals(1, iw.MessageNew(1));
        assertEquals(0, iw.MessageShouldSynchronize());
        iw.MessagePostponeSynchro();
        assertEquals(0, iw.MessageShouldSynchronize());
    }

    @Test
    public void pinChangeAndReset()
    {
        IW iw = activated("ACT-BANK-1", PIN);
        assertEquals(IW.ERR_OK, iw.PwdUpdateStart());
        // Reusing the current PIN is refused with ERR_PINREUSED, and a fresh PwdUpdateStart is
        // needed before trying again.
        assertEquals(IW.ERR_PINREUSED, iw.PwdUpdateFinalize(PIN, PIN));
        assertEquals(IW.ERR_OK, iw.PwdUpdateStart());
        assertEquals(IW.ERR_OK, iw.PwdUpdateFinalize("2468", PIN));
        assertEquals(IW.ERR_CODE, sync(iw, PIN));
        assertEquals(IW.ERR_OK, sync(iw, "2468"));
        assertTrue(onlineOtp(iw, 1, "2468", 0).matches("[0-9]{8}"));

        // After a good sync, three wrong PINs give ERR_CODE, ERR_CODE, then ERR_BLOCKED.
        // ResetStart and ResetFinalize with the reset code then set PIN 8642 and unblock the
        // token.
        assertEquals(IW.ERR_CODE, sync(iw, "1111"));
        assertEquals(IW.ERR_CODE, sync(iw, "1112"));
        assertEquals(IW.ERR_BLOCKED, sync(iw, "1113"));
        assertEquals(1, iw.IsBlocked());
        assertEquals(IW.ERR_OK, iw.ResetStart("RESET-BANK"));
        assertEquals(IW.ERR_OK, iw.ResetFinalize("RESET-BANK", "8642"));
        assertEquals(0, iw.IsBlocked());
        assertEquals(IW.ERR_OK, sync(iw, "8642"));
    }

    @Test
    public void onlineCodeAndDeactivate()
    {
        IW iw = activated("ACT-BANK-1", PIN);
        String otp = onlineOtp(iw, 0, PIN, 0);
        assertTrue(otp, otp.matches("[0-9A-Z]{8}"));
        // OtpAnswersGet reports MSK_OTP after an online code, and each online request yields a new
        // code.
        assertEquals(IW.MSK_OTP, iw.OtpAnswersGet());
        assertNotEquals(otp, onlineOtp(iw, 0, PIN, 0));
        iw.Deactivate();
        assertEquals(0, iw.IsActivated());
        // Deactivate changes the stored state, so StorageDataChanged turns to 1.
        assertEquals(1, iw.StorageDataChanged());
    }

    @Test
    public void serverRefusals()
    {
        IW iw = token("");
        assertEquals(IW.ERR_CODE, iw.ActivationStart("ACT-NONE"));
        iw = activated("ACT-BANK-1", PIN);
        // After the sync, the server's warning and its newer version are read.
        assertEquals(IW.ERR_OK, sync(iw, PIN));
        assertEquals(1, iw.WarningNb());
        assertEquals("WRN:SRVLIMITED", iw.WarningCode(0));
        assertEquals("s2", iw.WarningArgv(0, 0));
        assertEquals("0.2.18", iw.NewVersionAvailable());
        // An activated token refuses a second activation with ERR_FORBIDDEN.
        assertEquals(IW.ERR_FORBIDDEN, iw.ActivationStart("ACT-BANK-2"));

        assertEquals(IW.ERR_OK, iw.SynchronizeStart());
        assertEquals(IW.ERR_OK, iw.MessageSynchronizeStart());
        // A message sync started between SynchronizeStart and its Finalize makes that Finalize
        // fail with ERR_CONCURRENCY.
        assertEquals(IW.ERR_CONCURRENCY, iw.SynchronizeFinalize(PIN));

        iw.HostVersionSet("1.9");
        // Host version 1.9 gets ERR_VERSION and sets MajorVersionRequired, while 2.0.1 passes.
        assertEquals(IW.ERR_VERSION, sync(iw, PIN));
        assertEquals(1, iw.MajorVersionRequired());
        iw.HostVersionSet("2.0.1");
        assertEquals(IW.ERR_OK, sync(iw, PIN));

        // debugIdSet swaps in a device id the server does not know, so the sync gives ERR_NODEVICE
        // and the activation is dropped.
        iw.debugIdSet("nobody");
        assertEquals(IW.ERR_NODEVICE, sync(iw, PIN));
        assertEquals(0, iw.IsActivated());
    }
}

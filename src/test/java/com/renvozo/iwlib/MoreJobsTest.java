/*
 * Drives the token's server-backed operations against the local HTTP server that ServerTestBase
 * starts on a free port before each test and stops after it. Each test builds its token with
 * token() or activated(), then calls the Start/Finalize pairs in order, each Finalize right after
 * its own Start, and checks the ERR_ result codes and the state left behind. Tests that set the
 * iwlib.mac property switch IW to the Mac flavour. The base class clears that property after each
 * test, so the flavour does not carry over to the next test.
 */
package com.renvozo.iwlib;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 10-12 and 15-23 against the stand-in server. */
public class MoreJobsTest extends ServerTestBase
{
    @Test
    public void upgradeLegacyState()
    {
        // A saved state in the older 0.0.13 layout with one service. The asserts expect it to
        // load, and to refuse SynchronizeStart with ERR_FORBIDDEN until UpgradeStart and
        // UpgradeFinalize have run.
        IW iw = token("0.0.13&&old1&&x&&y&&59000000&&K&&" + StorageTest.K1 + "&&0&&0&&0&&0&&0&&0&&0&&&&&&"
            + StorageTest.H + "&&1&&s1&&My Bank&&z&&logo&&PL-&&0&&0&&0&&&&&&");
        assertEquals(1, iw.MustUpgrade());
        assertEquals(IW.ERR_FORBIDDEN, iw.SynchronizeStart());
        assertEquals(IW.ERR_OK, iw.UpgradeStart());
        assertEquals(IW.ERR_OK, iw.UpgradeFinalize(PIN, "SN1/app/legacy"));
        assertEquals(0, iw.MustUpgrade());
        // After the upgrade the token holds two secrets, as iwsecn shows. Offline codes are then
        // generated in the letter format that OtpModeQuery reports as 1 for this service.
        assertEquals(2, iw.data.iwsecn);
        assertEquals(1, iw.OtpModeQuery(0));
        assertTrue(iw.OtpGenerate(PIN).matches("[0-9A-Z]{8}"));
        assertEquals(IW.ERR_OK, sync(iw, PIN));
    }

    @Test
    public void newSerial()
    {
        IW iw = activated("ACT-BANK-1", PIN);
        // Re-initialising with serial SN2 on the same activated state. NewSNStart and
        // NewSNFinalize re-register the token, so online codes and sync still succeed.
        iw.Init("SN2", "app");
        assertEquals(IW.ERR_OK, iw.NewSNStart());
        assertEquals(IW.ERR_OK, iw.NewSNFinalize(PIN));
        assertTrue(onlineOtp(iw, 1, PIN, 0).matches("[0-9]{8}"));
        assertEquals(IW.ERR_OK, sync(iw, PIN));
    }

    @Test
    public void activationAndExportCodes()
    {
        IW iw = activated("ACT-BANK-1", PIN);
        assertEquals(IW.ERR_OK, iw.ActivationcodeRequestStart());
        assertEquals(IW.ERR_OK, iw.ActivationcodeRequestFinalize(PIN));
        // The code issued by ActivationcodeRequestFinalize, read through Code(), activates a
        // second token with its own PIN, and that token gets the same two services.
        IW other = activated(iw.Code(), "2468");
        assertEquals(2, other.ServiceNb());
        assertEquals(IW.ERR_OK, iw.ExportcodeRequestStart());
        assertEquals(IW.ERR_OK, iw.ExportcodeRequestFinalize(PIN));
        assertTrue(iw.Code().startsWith("ACT-"));
    }

    @Test
    public void pushRequestsAreFoundAndAnswered()
    {
        IW iw = activated("ACT-BANK-1", PIN);
        // Before push registration, CheckPush gives ERR_OTHER.
        assertEquals(IW.ERR_OTHER, iw.CheckPush());
        assertEquals(IW.ERR_OK, iw.PushRegistrationStart());
        assertEquals(IW.ERR_OK, iw.PushRegistrationFinalize("push-id-1"));

        // CheckPush succeeds after reloading from StorageDataGet, so the registration is kept in
        // the saved state.
        iw = token(iw.StorageDataGet());
        assertEquals(IW.ERR_OK, iw.CheckPush());
        assertEquals("pushOtp", iw.PushAction());
        assertEquals("p1", iw.PushAlias());
        assertEquals("Login to My Bank", iw.PushContext());
        assertEquals(0, iw.ServiceIndex());
        // PushOtpStart must name the alias of the pending request: p2 is refused with ERR_STATE
        // while p1 is the one found.
        assertEquals(IW.ERR_STATE, iw.PushOtpStart("p2"));
        assertEquals(IW.ERR_OK, iw.PushOtpStart("p1"));
        assertEquals(0, iw.PushShouldSynchronize());
        assertEquals(IW.ERR_OK, iw.PushOtpFinalize("p1", PIN, true));

        // Each CheckPush moves on to the next pending request. Once none is left, PushAlias is
        // empty and starting p1 again gives ERR_STATE.
        assertEquals(IW.ERR_OK, iw.CheckPush());
        assertEquals("pushActivateCa", iw.PushAction());
        assertEquals(IW.ERR_OK, iw.PushActivateCaStart("p2"));
        assertEquals(IW.ERR_OK, iw.PushActivateCaFinalize("p2", PIN, false));
        assertEquals(IW.ERR_OK, iw.CheckPush());
        assertEquals("", iw.PushAlias());
        assertEquals(IW.ERR_STATE, iw.PushOtpStart("p1"));
    }

    @Test
    public void pushAsksForSyncAfterTheAccountChanged()
    {
        IW iw = activated("ACT-BANK-1", PIN);
        assertEquals(IW.ERR_OK, iw.PushRegistrationStart());
        assertEquals(IW.ERR_OK, iw.PushRegistrationFinalize("push-id-1"));
        // A second token adds a service. The asserts expect the first token's next push to ask it
        // to synchronise.
        IW other = activated("ACT-BANK-2", PIN);
        assertEquals(IW.ERR_OK, other.ServiceAddStart("ADD-PAY-1"));
        assertEquals(IW.ERR_OK, other.ServiceAddFinalize("ADD-PAY-1", PIN));
        assertEquals(IW.ERR_OK, iw.PushOtpStart("p1"));
        assertEquals(1, iw.PushShouldSynchronize());
    }

    @Test
    public void biokeyStandsInForThePin()
    {
        IW iw = activated("ACT-BANK-1", PIN);
        // Before SetBiokey, keytype 1 with a biokey gives ERR_BIOKEY. After it, the biokey works
        // and the PIN with keytype 1 gives ERR_CODE. UnsetBiokeys brings back the first case.
        assertEquals("ERR " + IW.ERR_BIOKEY, onlineOtp(iw, 0, "bio-1", 1));
        assertEquals(IW.ERR_OK, iw.SetBiokeyStart());
        assertEquals(IW.ERR_OK, iw.SetBiokeyFinalize("bio-1", PIN));
        assertTrue(onlineOtp(iw, 0, "bio-1", 1).matches("[0-9A-Z]{8}"));
        assertEquals("ERR " + IW.ERR_CODE, onlineOtp(iw, 0, PIN, 1));
        assertEquals(IW.ERR_OK, iw.UnsetBiokeysStart());
        assertEquals(IW.ERR_OK, iw.UnsetBiokeysFinalize(PIN));
        assertEquals("ERR " + IW.ERR_BIOKEY, onlineOtp(iw, 0, "bio-1", 1));
    }

    @Test
    public void macConnectionAndSeals()
    {
        // In the Mac flavour the token reports its connection state, and export codes are refused
        // with ERR_FORBIDDEN.
        System.setProperty("iwlib.mac", "true");
        IW iw = activated("ACT-BANK-1", PIN);
        assertTrue(iw.Connected() > 0);
        assertTrue(iw.ServiceConnected(0) > 0);
        assertEquals(IW.ERR_FORBIDDEN, iw.ExportcodeRequestStart());

        assertEquals(IW.ERR_OK, iw.OnlineSealStart(0));
        assertEquals(IW.ERR_OK, iw.OnlineSealFinalize(0, PIN, "pay 10"));
        String seal = iw.SealAnswerOtp();
        // Online seals are 20 characters and change with the signed data.
        assertTrue(seal, seal.matches("[0-9A-Z]{20}"));
        assertEquals(IW.MSK_SEAL, iw.SealAnswersGet());
        assertEquals(IW.ERR_OK, iw.OnlineSealStart(0));
        assertEquals(IW.ERR_OK, iw.OnlineSealFinalize(0, PIN, "pay 99"));
        assertNotEquals(seal, iw.SealAnswerOtp());

        // Offline seals are 9 characters and also depend on the data.
        iw.SealModeQuery(0);
        String offline = iw.SealGenerate(PIN, "pay 10");
        assertTrue(offline.matches("[0-9A-Z]{9}"));
        assertNotEquals(offline, iw.SealGenerate(PIN, "pay 99"));

        // After a reload and Disconnect, CheckStatus leaves the token disconnected until a sync
        // connects it again.
        iw = token(iw.StorageDataGet());
        assertEquals(IW.ERR_OK, iw.Disconnect());
        assertEquals(0, iw.Connected());
        assertEquals(0, iw.ServiceConnected(0));
        assertEquals(IW.ERR_OK, iw.CheckStatus());
        assertEquals(0, iw.Connected());
        assertEquals(IW.ERR_OK, sync(iw, PIN));
        assertEquals(IW.ERR_OK, iw.CheckStatus());
        assertTrue(iw.Connected() > 0);
    }

    @Test
    public void macPinChangeHandsTheKeysOverAgain()
    {
        System.setProperty("iwlib.mac", "true");
        IW iw = activated("ACT-BANK-1", PIN);
        // In the Mac flavour a PIN change re-encrypts the first service's seal key under the new
        // Kma and keeps the key itself. The stored form of each service secret changes.
        String ksc = Util.decodeAesFromHex128(iw.data.iwsrvksc[0], iw.generateKma(PIN));
        String secrets[] = {iw.data.getSecret(iw.data.iwsrvid[0]), iw.data.getSecret(iw.data.iwsrvid[1])};
        assertEquals(IW.ERR_OK, iw.PwdUpdateStart());
        assertEquals(IW.ERR_OK, iw.PwdUpdateFinalize("2468", PIN));
        assertEquals(ksc, Util.decodeAesFromHex128(iw.data.iwsrvksc[0], iw.generateKma("2468")));
        for (int i = 0; i < 2; i++)
            assertNotEquals(secrets[i], iw.data.getSecret(iw.data.iwsrvid[i]));
    }
}

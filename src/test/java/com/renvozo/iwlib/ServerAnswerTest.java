/*
 * Feeds canned replies through WebServiceCallSet instead of a network, so each test fixes exactly
 * what the server says and checks how IW maps it. answering() restores the shared two-service
 * state and installs a lambda that returns the same reply for every url and timeout.
 */
package com.renvozo.iwlib;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 24: how the library reads the server's errors, warnings, versions and a reordered service list. */
public class ServerAnswerTest
{
    static IW answering(final String reply)
    {
        IW iw = new IW();
        iw.Init("SN1", "app");
        iw.StorageDataSet(StorageTest.state(StorageTest.twoServices(), "0"));
        iw.WebServiceCallSet((url, timeout) -> reply);
        return iw;
    }

    @Test
    public void errorsMapToCodes()
    {
        IW iw = answering("<iw><err>NOK:CODE</err></iw>");
        // The token is deactivated first so that ActivationStart goes ahead, and the NOK:CODE
        // reply then maps to ERR_CODE.
        iw.Deactivate();
        assertEquals(IW.ERR_CODE, iw.ActivationStart("123"));
        // Text that is not XML counts as ERR_NETWORK. An unknown NOK: word counts as ERR_OTHER.
        assertEquals(IW.ERR_NETWORK, answering("not xml").SynchronizeStart());
        assertEquals(IW.ERR_OTHER, answering("<iw><err>NOK:WHAT</err></iw>").SynchronizeStart());

        iw = answering("<iw><err>NOK:NODEVICE</err></iw>");
        assertEquals(IW.ERR_NODEVICE, iw.SynchronizeStart());
        // NOK:NODEVICE also drops the activation, NOK:VERSION sets MajorVersionRequired, and
        // NOK:BLOCKED marks the token blocked. A blocked token then gives ERR_FORBIDDEN rather
        // than the reply's ERR_BLOCKED.
        assertEquals(0, iw.IsActivated());

        iw = answering("<iw><err>NOK:VERSION</err></iw>");
        assertEquals(IW.ERR_VERSION, iw.SynchronizeStart());
        assertEquals(1, iw.MajorVersionRequired());

        iw = answering("<iw><err>NOK:BLOCKED</err></iw>");
        assertEquals(IW.ERR_BLOCKED, iw.SynchronizeStart());
        assertEquals(1, iw.IsBlocked());
        assertEquals(IW.ERR_FORBIDDEN, iw.SynchronizeStart());
    }

    @Test
    public void macSealKeepsToItsServiceWhenTheReplyReordersTheList()
    {
        System.setProperty("iwlib.mac", "true");
        // The try/finally clears the property even when an assert fails, since this class has no
        // @After.
        try
        {
            // A Mac state whose services s1 and s2 carry seal keys K0 and K1, with a secrets list
            // that has an entry for each.
            String state = StorageTest.state("2&&s1&&Bank&&logo&&0&&PL-&&" + StorageTest.K0
                + "&&s2&&Mail&&logo&&0&&-C-&&" + StorageTest.K1, "2&&s1&&" + StorageTest.H + "&&s2&&" + StorageTest.K0);
            String reordered = "<s_n>2</s_n><Tsync>8</Tsync><s_id>s2</s_id><s_id>s1</s_id><s_name>Mail</s_name><s_name>Bank</s_name>"
                + "<s_icon/><s_icon/><s_secure>-C-</s_secure><s_secure>PL-</s_secure><s_connected>0</s_connected><s_connected>0</s_connected>"
                + "<s_ksc>" + StorageTest.K1 + "</s_ksc><s_ksc>" + StorageTest.K0 + "</s_ksc>";
            String seals[] = new String[2];
            for (int k = 0; k < 2; k++)
            {
                IW iw = StorageTest.restored(state);
                // Round 0's reply has no service list. Round 1's lists s2 before s1, with every
                // field swapped to match. The asserts expect the seal for index 1 to be the same
                // in both rounds.
                String reply = "<iw><err>OK</err><defi>5</defi>" + (k == 0 ? "" : reordered) + "</iw>";
                iw.WebServiceCallSet((url, timeout) -> reply);
                assertEquals(IW.ERR_OK, iw.OnlineSealStart(1));
                assertEquals(IW.ERR_OK, iw.OnlineSealFinalize(1, "1357", "pay 10"));
                seals[k] = iw.SealAnswerOtp();
            }
            assertEquals(seals[0], seals[1]);
        }
        finally
        {
            System.clearProperty("iwlib.mac");
        }
    }

    @Test
    public void warningsAndNewVersionAreRead()
    {
        IW iw = answering("<iw><err>OK</err><newversion>0.3</newversion><newversionurl>http://v</newversionurl>"
            + "<warning><code>WRN:SRVLIMITED</code><arg>s1</arg></warning></iw>");
        assertEquals(IW.ERR_OK, iw.SynchronizeStart());
        // The warning is read as one code with one argument.
        assertEquals(1, iw.WarningNb());
        assertEquals("WRN:SRVLIMITED", iw.WarningCode(0));
        assertEquals(1, iw.WarningArgc(0));
        assertEquals("s1", iw.WarningArgv(0, 0));
        assertEquals("0.3", iw.NewVersionAvailable());
        assertEquals("http://v", iw.NewVersionURL());
        // ShouldAskForMinorUpdate answers 1 once for the new version 0.3, then 0.
        assertEquals(1, iw.ShouldAskForMinorUpdate());
        assertEquals(0, iw.ShouldAskForMinorUpdate());
    }

    @Test
    public void requestsCarryServerHostAndDevice()
    {
        final String sent[] = new String[2];
        IW iw = answering("");
        // The lambda records the last url and timeout so that later asserts can inspect the
        // request.
        iw.WebServiceCallSet((url, timeout) -> {
            sent[0] = url;
            sent[1] = "" + timeout;
            return "<iw><err>OK</err><Kiw></Kiw></iw>";
        });
        iw.WsServerSet("http://localhost:1");
        iw.WsTimeoutSet(1234);
        iw.LangSet("en");
        iw.HostVersionSet("3.1");
        iw.MaccessSet("m7");
        iw.SetDeviceOS("ios");
        assertEquals(IW.ERR_OK, iw.PushRegistrationStart());
        // The URL is the server plus /iwws, the action and mode, the device id, the MaccessSet
        // value as macid, and lastsync from the 7 in the restored state. Version is the host
        // version, a slash and the library version, url-encoded with "." as %2e and "/" as %2f.
        assertTrue(sent[0], sent[0].startsWith("http://localhost:1/iwws?action=ActionSetup&mode=pushRegistration&id=dev1&macid=m7&lastsync=7&version=3%2e1%2f0%2e2%2e17"));
        assertEquals("1234", sent[1]);
        assertEquals(IW.ERR_OK, iw.PushRegistrationFinalize("p9"));
        assertTrue(sent[0], sent[0].contains("&lang=en&"));
        // The push parameter is url-encoded JSON holding the OS from SetDeviceOS and the push id.
        assertTrue(sent[0], sent[0].endsWith("&push=" + Util.urlencode("{\"type\":\"ios\",\"id\":\"p9\"}")));
        assertEquals(IW.ERR_OK, iw.UnsetBiokeysStart());
        assertEquals(IW.ERR_OK, iw.UnsetBiokeysFinalize("1357"));
        // UnsetBiokeysFinalize sends an empty ack parameter last.
        assertTrue(sent[0], sent[0].endsWith("&ack="));
    }
}

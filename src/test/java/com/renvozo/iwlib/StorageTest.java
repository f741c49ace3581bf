/*
 * Round-trips the saved state string. state() builds a current-layout state, with two extra fields
 * only in the Mac flavour, and twoServices() gives that flavour's own service layout, so both must
 * be called after iwlib.mac is set. restored() loads the string into a fresh IW and asserts the
 * load succeeded. The @After clears the property.
 */
package com.renvozo.iwlib;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 1: the state string, current and legacy layouts. */
public class StorageTest
{
    static final String K0 = "000102030405060708090a0b0c0d0e0f";
    static final String K1 = "101112131415161718191a1b1c1d1e1f";
    static final String H = "202122232425262728292a2b2c2d2e2f";

    static String state(String services, String secrets)
    {
        return "0.2.17&&dev1&&a1b2&&0&&0&&7&&c0ffee&&" + (IW.IsMac() ? "0&&&&" : "")
            + "59000000&&K&&" + K0 + "&&" + K1 + "&&" + Util.time70()
            + "&&0&&0&&0&&0&&0&&0&&&&&&" + H + "&&" + services + "&&" + secrets
            + "&&1&&1000&&m1&&Title&&Body&&0&&0&&&&&&";
    }

    /** Two services: s1 asks for the PIN and shows letters, s2 shows digits. */
    static String twoServices()
    {
        if (IW.IsMac())
            return "2&&s1&&Bank&&logo&&0&&PL-&&&&s2&&Mail&&logo&&0&&-C-&&";
        // The Ma layout keeps names XML-escaped: "Bank &amp;&amp; Co" reads back as "Bank && Co",
        // so a literal && in the name does not clash with the field separator.
        return "2&&s1&&Bank &amp;&amp; Co&&logo&&http://bank&&me&&1&&PL-&&s2&&Mail&&logo&&&&&&0&&-C-";
    }

    static IW restored(String s)
    {
        IW iw = new IW();
        iw.Init("SN1", "app");
        assertEquals(IW.ERR_OK, iw.StorageDataSet(s));
        return iw;
    }

    @After
    public void flavourBack()
    {
        System.clearProperty("iwlib.mac");
    }

    @Test
    public void stateComesBackTheSameInBothFlavours()
    {
        assertEquals("Bank && Co", restored(state(twoServices(), "0")).ServiceName(0));
        for (String mac : new String[] {"false", "true"})
        {
            System.setProperty("iwlib.mac", mac);
            String s = state(twoServices(), "1&&s1&&00112233445566778899aabbccddeeff");
            IW iw = restored(s);
            // StorageDataGet must give back the exact string, and loading alone must not mark the
            // state as changed.
            assertEquals(s, iw.StorageDataGet());
            assertEquals(1, iw.IsActivated());
            assertEquals("dev1", iw.getId());
            assertEquals(0, iw.StorageDataChanged());
            // logGet starts with the library version and the device id, and dump with a PIN must
            // complete.
            assertTrue(iw.logGet().startsWith("data=\n" + IW.VersionGet() + ", dev1, "));
            iw.dump("1357");
        }
    }

    @Test
    public void legacyStateWaitsForUpgradeUnchanged()
    {
        // A 0.0.13 state stays exactly as given. Time passing does not rewrite it before the
        // upgrade.
        String s = "0.0.13&&old1&&x&&y&&59000000&&K&&" + K1 + "&&0&&0&&0&&0&&0&&0&&0&&&&&&"
            + H + "&&1&&s1&&Bank&&z&&logo&&PL-&&0&&0&&0&&&&&&";
        IW iw = restored(s);
        assertEquals(1, iw.MustUpgrade());
        iw.SkipTime(10);
        assertEquals(0, iw.StorageDataChanged());
        assertEquals(s, iw.StorageDataGet());
    }

    @Test
    public void unknownVersionLoadsNothing()
    {
        IW iw = new IW();
        iw.Init("SN1", "app");
        // An unknown version is refused with ERR_SN and leaves the token unactivated.
        assertEquals(IW.ERR_SN, iw.StorageDataSet("9.9.9&&dev1&&a"));
        assertEquals(0, iw.IsActivated());
    }
}

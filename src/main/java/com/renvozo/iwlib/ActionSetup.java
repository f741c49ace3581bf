/*
 * Runs a server-side action in two steps against the web service. start sends the action and
 * device identifiers to ActionSetup and keeps the returned challenge, sync flag and keys, both
 * here and on the shared IW instance. finalize then answers that challenge with three SHA-256
 * hashes to ActionFinalize, applies the server's synchronisation data and updates the local pin
 * and block state. start must succeed first, because computeReq hashes the stored challenge and
 * action. When the reply lists ms_n secrets, finalize creates one random value per entry, stores
 * it locally, sends it to the server and synchronises a second time.
 */
package com.renvozo.iwlib;

import com.renvozo.iwlib.security.Oaep;
import java.security.SecureRandom;
import com.renvozo.iwlib.security.Sha256;

public class ActionSetup {
    IW iw;
    String action;
    /**
     * Set by start and again by an ms reply; computeReq concatenates it, so a null value before
     * start would be hashed as the text "null".
     */
    private String challenge;
    /**
     * Nonzero when the ActionSetup reply's needsync tag was nonzero.
     */
    private long needsync;

    public ActionSetup(IW iwv) {
        iw = iwv;
    }

    public boolean needsync() {
        return needsync != 0;
    }

    /**
     * In IsMa mode the pin becomes the decimal text of Sha256.sha256int; otherwise it is returned
     * unchanged.
     */
    private String filterpin(String pin) {
        if (IW.IsMa()) {
            return "" + Sha256.sha256int(pin);
        } else {
            return pin;
        }
    }

    /**
     * args is appended after the filtered fields without filtering, so it must carry its own
     * leading ampersands. Returns 0 on success, ERR_NETWORK when wscall returns null, or the code
     * from errorfromserver.
     */
    public long start(String action, String args) {
        this.action = action;
        String params = "&mode=" + IW.wsfilter(action) +
                "&id=" + IW.wsfilter(iw.data.iwid) +
                "&macid=" + IW.wsfilter(iw.macid) +
                "&lastsync=" + IW.wsfilter(iw.data.iwTsync) +
                "&version=" + IW.wsfilter(iw.iwhostversion) +
                args;
        Ixml root = iw.wscall(iw.WEBSERVICE(), "ActionSetup", params);
        if (root == null) {
            // ERR_NETWORK means no parsable reply; server-side errors come from errorfromserver
            // instead.
            return IW.ERR_NETWORK;
        }
        String err = root.subtagValue("err");
        // Runs before the err check, so version information is read even from a reply that reports
        // an error.
        iw.data.checknewversion(root);
        if (err.compareTo("OK") != 0) {
            return iw.errorfromserver(root, err);
        }
        challenge = root.subtagValue("challenge");
        needsync = root.subtagValueInt("needsync");
        String Kfact = root.subtagValue("Kfact");
        // An empty Kfact keeps the stored factory key. It is stored before Kiw is decoded because
        // KpubDecode reads iwKpubFactory, so a new factory key from this same reply applies to
        // Kiw.
        if (Kfact.length() > 0) {
            iw.data.iwKpubFactory = Kfact;
            iw.data.dataTouch();
        }
        iw.Kiw = root.subtagValue("Kiw");
        if (iw.Kiw.length() > 0) {
            iw.Kiw = Oaep.KpubDecode(iw.Kiw, iw.data.iwKpubFactory);
        }
        iw.pinmode = root.subtagValueInt("pinmode");
        String id = root.subtagValue("serviceid");
        iw.serviceindex = iw.data.getServiceIndex(id);
        iw.pushAction = root.subtagValue("action");
        iw.pushAlias = root.subtagValue("alias");
        return 0;
    }

    /**
     * Each hash covers "challenge;K0;x". For example, challenge "c", K0 "a" and serial "s" give R0
     * = sha256("c;a;s"). For an upgrade, K0 is taken from iwK1 and the pin goes through filterpin.
     */
    private String computeReq(String pin, String serial) {
        boolean upgrade = action.equals(IW.ACTION_UPGRADE);
        String K0 = upgrade ? iw.data.iwK1 : iw.data.iwK0;
        String K1 = iw.data.iwK1;
        pin = upgrade ? filterpin(pin) : pin;
        IW.log("R0 from challenge;K0;serial");
        String R0 = Sha256.sha256("" + challenge + ";" + K0 + ";" + serial);
        IW.log("R1 from challenge;K0;K1");
        String R1 = Sha256.sha256("" + challenge + ";" + K0 + ";" + K1);
        IW.log("R2 from challenge;K0;pin");
        String R2 = Sha256.sha256("" + challenge + ";" + K0 + ";" + pin);
        return "&R0=" + IW.wsfilter(R0) +
                "&R1=" + IW.wsfilter(R1) +
                "&R2=" + IW.wsfilter(R2);
    }

    public long finalize(String pin, String args) {
        return finalize(pin, args, null, null, null);
    }

    public long finalize(String pin, String args, String serial, String newpin, String nKma) {
        // Kma comes from the current pin. nKma defaults to Kma, so keys change only when the
        // caller passes a new nKma.
        String Kma = iw.generateKma(pin);
        if (serial == null) {
            serial = iw.getSerial();
        }
        if (newpin == null) {
            newpin = pin;
        }
        if (nKma == null) {
            nKma = Kma;
        }
        String Rseq = computeReq(pin, serial);
        // Lists the ids of messages whose ack state is 2, each followed by a colon. Ids 5 and 9
        // give "&ack=5:9:"; with none, a bare "&ack=" is still sent.
        String ack = "&ack=";
        for (int i = 0; i < iw.data.iwmsgn; i++) {
            if (iw.data.iwmsgack[i] == 2) {
                ack = ack + iw.data.iwmsgid[i] + ":";
            }
        }
        String params =
                "&mode=" + IW.wsfilter(action) +
                        "&id=" + IW.wsfilter(iw.data.iwid) +
                        "&macid=" + IW.wsfilter(iw.macid) +
                        "&lastsync=" + IW.wsfilter(iw.data.iwTsync) +
                        "&version=" + IW.wsfilter(iw.iwhostversion) +
                        "&lang=" + IW.wsfilter(iw.lang) +
                        Rseq +
                        ack +
                        args;
        Ixml root = iw.wscall(iw.WEBSERVICE(), "ActionFinalize", params);
        if (root == null) {
            return IW.ERR_NETWORK;
        }
        String err = root.subtagValue("err");
        iw.data.checknewversion(root);
        if (err.compareTo("OK") != 0) {
            return iw.errorfromserver(root, err);
        }
        /// finalize ok => sync phase
        iw.data.synchro(iw, root, nKma);
        // The password change runs after synchro, which has already received nKma.
        if (action.equals(IW.ACTION_PASSWORD)) {
            iw.data.password(Kma, nKma);
        }
        // The block counter is reset for every action except ACTION_MESSAGES.
        if (!action.equals(IW.ACTION_MESSAGES)) {
            iw.data.iwblocked = 0;
            /// block nul une fois qu'on a passé l'epd ok
        }
        if (action.equals(IW.ACTION_UPGRADE)) {
            iw.data.mustupgrade = false;
        }
        // Requires an empty newpin together with PINMODE_NONE.
        if (action.equals(IW.ACTION_ACTIVATE) && newpin.isEmpty() && iw.pinmode == IW.PINMODE_NONE) {
            /// un vrai pin nul (pas un alfa a blanc)
            iw.data.iwhasnopin = 1;
        }
        if ((action.equals(IW.ACTION_ADDSERVICE) || action.equals(IW.ACTION_SYNCHRO))
                && iw.pinmode == IW.PINMODE_NEW) {
            iw.data.iwhasnopin = 0;
            iw.data.password(Kma, nKma);
        }
        iw.code = root.subtagValue("code");
        iw.defi = root.subtagValueInt("defi");
        iw.format = root.subtagValue("format");
        String sid = root.subtagValue("serviceid");
        iw.serviceindex = iw.data.getServiceIndex(sid);
        iw.pushAction = root.subtagValue("action");
        iw.pushAlias = root.subtagValue("alias");
        iw.pushContext = root.subtagValue("context");
        // The text is re-read by taking its ISO-8859-1 bytes as UTF-8. If that throws, the failure
        // is only logged and the original string stays.
        if (iw.pushContext != null) {
            try {
                iw.pushContext = new String(iw.pushContext.getBytes("ISO-8859-1"), "UTF-8");
            } catch (Throwable t) {
                IW.debugSet("catch pushContext in utf-8");
            }
        }
        long ms_n = root.subtagValueInt("ms_n");
        if (ms_n > 0) {
            challenge = root.subtagValue("challenge");
            Ixml [] lid = root.subtags("ms_id");
            Ixml [] lkey = root.subtags("ms_key");
            // The action must be ACTION_MS before computeReq so the upgrade branch is not taken and
            // newpin is sent unfiltered.
            action = IW.ACTION_MS;
            Rseq = computeReq(newpin, iw.getSerial());
            String ms_keys = "&ms_n=" + ms_n;
            SecureRandom r = new SecureRandom();
            // ms_id and ms_key are read by the same index, so each must hold at least ms_n
            // entries.
            for (int i = 0; i < ms_n; i++) {
                String ms = Util.rand128(r);
                // The random value goes to the server encrypted under the decoded ms_key. It is
                // kept locally encoded with nKma under the same id.
                String K = Oaep.KpubDecode(lkey[i].getVal(), iw.data.iwKpubFactory);
                String msK = Oaep.KpubEncode(ms, K);
                String key = Util.encodeAesFromHex(ms, nKma);
                String id = lid[i].getVal();
                iw.data.addSecret(id, key);
                ms_keys += "&ms_id" + i + "=" + id + "&ms_val" + i + "=" + msK;
            }
            // This second call omits version, lang and ack and sends only the new hashes and
            // secrets.
            params =
                    "&mode=" + IW.wsfilter(action) +
                    "&id=" + IW.wsfilter(iw.data.iwid) +
                    "&macid=" + IW.wsfilter(iw.macid) +
                    "&lastsync=" + IW.wsfilter(iw.data.iwTsync) +
                    Rseq +
                    ms_keys;
            root = iw.wscall(iw.WEBSERVICE(), "ActionFinalize", params);
            if (root == null) {
                // Any failure of this second call is reported as ERR_SYNCHROFAILED.
                return IW.ERR_SYNCHROFAILED;
            }
            err = root.subtagValue("err");
            if (err.compareTo("OK") != 0) {
                return IW.ERR_SYNCHROFAILED;
            }
            iw.data.synchro(iw, root, nKma);
        }
        // Reached after the first synchro, and after the second one when ms_n is positive.
        return IW.ERR_OK;
    }
}

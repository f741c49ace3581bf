/*
 * Stand-in for the token server that iwlib talks to; it is not that server. A small HTTP server
 * (the JDK's com.sun.net.httpserver) that answers ActionSetup and ActionFinalize as the library
 * expects, with real RSA keys made at start, real proofs and checks, and its accounts read from a
 * key=value data file (stubs/iwserver.properties). Its state lives in memory.
 * Start: IwServer PORT DATAFILE, then point the library at the URL that it prints.
 */
package iwserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.bouncycastle.util.encoders.Hex;

import com.renvozo.iwlib.Otp;
import com.renvozo.iwlib.Util;
import com.renvozo.iwlib.security.Oaep;
import com.renvozo.iwlib.security.Sha256;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class IwServer implements HttpHandler
{
    /** Seconds that a PIN-checked exchange keeps the device's session open (Mac flavour). */
    static final long SESSION = 600;

    /** An RSA key of public exponent 0x11, modulus and private exponent in hex. */
    static class Key
    {
        String mod;
        String priv;

        Key() throws Exception
        {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.valueOf(0x11)));
            RSAPrivateKey k = (RSAPrivateKey)g.generateKeyPair().getPrivate();
            mod = k.getModulus().toString(16);
            priv = k.getPrivateExponent().toString(16);
        }

        byte[] open(String hex)
        {
            return new Oaep("11").uncryptPriv(mod, priv, Hex.decode(hex));
        }

        /** Another modulus signed with this key, as the library's Oaep.KpubDecode opens it. */
        String sign(String modulus)
        {
            return Hex.toHexString(new Oaep("11").cryptPriv(mod, priv, Hex.decode(modulus)));
        }
    }

    static class Account
    {
        boolean nopin;
        String reset;
        List<String> services;
        List<String> messages;
        List<String> pushes;
        long tsync = 1; // raised whenever the service list changes
    }

    static class Device
    {
        String id;
        Account account;
        String serial, kma, pin = "", k0 = "", k1 = "", h = "", biokey, push;
        boolean blocked;
        int wrong;
        long pinmode, connected;
        Map<String, String> secrets = new HashMap<String, String>();
        Map<String, String> ksc = new HashMap<String, String>();
        Map<String, String> answers = new HashMap<String, String>();
        Set<String> acked = new HashSet<String>();
    }

    final Properties data = new Properties();
    final SecureRandom random = new SecureRandom();
    final Key factory = new Key();
    final Key kiw = new Key();
    final String kiwSigned = factory.sign(kiw.mod);
    final Map<String, Key> serviceKeys = new HashMap<String, Key>();
    final Map<String, Account> codes = new HashMap<String, Account>();
    final Map<String, Device> devices = new HashMap<String, Device>();
    final Map<String, String> challenges = new HashMap<String, String>();
    int nextId = 1;
    Account replyAccount;

    public IwServer(String dataFile) throws Exception
    {
        InputStreamReader in = new InputStreamReader(new FileInputStream(dataFile), "US-ASCII");
        data.load(in);
        in.close();
        Map<String, Account> accounts = new HashMap<String, Account>();
        for (String name : list("accounts"))
        {
            Account a = new Account();
            a.nopin = data.getProperty(name + ".nopin", "0").equals("1");
            a.reset = data.getProperty(name + ".reset", "");
            a.services = list(name + ".services");
            a.messages = list(name + ".messages");
            a.pushes = list(name + ".pushes");
            accounts.put(name, a);
            for (String code : list(name + ".codes"))
                codes.put(code, a);
        }
        for (String key : data.stringPropertyNames())
        {
            if (!key.startsWith("legacy."))
                continue;
            String f[] = field(key, 4);
            Device d = new Device();
            d.id = key.substring(7);
            d.account = accounts.get(f[0]);
            d.k1 = f[1];
            d.serial = f[2];
            d.pin = f[3];
            devices.put(d.id, d);
        }
    }

    List<String> list(String key)
    {
        List<String> l = new ArrayList<String>();
        for (String s : data.getProperty(key, "").split(","))
            if (s.trim().length() > 0)
                l.add(s.trim());
        return l;
    }

    String[] field(String key, int n)
    {
        String f[] = Arrays.copyOf(data.getProperty(key, "").split("\\|", -1), n);
        for (int i = 0; i < n; i++)
            if (f[i] == null)
                f[i] = "";
        return f;
    }

    Key serviceKey(String sid) throws Exception
    {
        if (!serviceKeys.containsKey(sid))
            serviceKeys.put(sid, new Key());
        return serviceKeys.get(sid);
    }

    String rand128()
    {
        return Util.rand128(random);
    }

    public static HttpServer start(int port, String dataFile) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/iwws", new IwServer(dataFile));
        server.start();
        return server;
    }

    public static void main(String args[]) throws Exception
    {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("iwserver: serving http://localhost:" + server.getAddress().getPort());
    }

    public void handle(HttpExchange ex) throws IOException
    {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String p : (raw == null ? "" : raw).split("&"))
        {
            int i = p.indexOf('=');
            if (i > 0)
                q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        StringBuilder body = new StringBuilder();
        String err;
        replyAccount = null;
        try
        {
            err = answer(q, body);
        }
        catch (Exception e)
        {
            err = "NOK";
        }
        StringBuilder out = new StringBuilder("<iw><err>" + err + "</err>");
        tag(out, "newversion", data.getProperty("newversion", ""));
        tag(out, "newversionurl", data.getProperty("newversionurl", ""));
        if (replyAccount != null)
            for (String sid : replyAccount.services)
                if ("1".equals(field("service." + sid, 7)[6]))
                    out.append("<warning><code>WRN:SRVLIMITED</code><arg>" + sid + "</arg></warning>");
        if (err.equals("OK"))
            out.append(body);
        byte reply[] = out.append("</iw>").toString().getBytes("UTF-8");
        ex.sendResponseHeaders(200, reply.length);
        OutputStream os = ex.getResponseBody();
        os.write(reply);
        os.close();
    }

    static void tag(StringBuilder out, String name, Object value)
    {
        String v = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        out.append("<" + name + ">" + v + "</" + name + ">");
    }

    static String get(Map<String, String> q, String name)
    {
        String v = q.get(name);
        return v == null ? "" : v;
    }

    /** Checks the request, then answers it into body; returns the err text. */
    String answer(Map<String, String> q, StringBuilder body) throws Exception
    {
        String mode = get(q, "mode");
        String code = get(q, "code");
        Device d = devices.get(get(q, "id"));
        Account a;
        if (mode.equals("activate"))
        {
            d = null;
            a = codes.get(code);
        }
        else if (d == null)
            return "NOK:NODEVICE";
        else
            a = d.account;
        replyAccount = a;
        if (older(get(q, "version"), data.getProperty("minversion", "")))
            return "NOK:VERSION";
        if (d != null && d.blocked && !mode.equals("reset"))
            return "NOK:BLOCKED";
        if (a == null || (mode.equals("reset") && !code.equals(a.reset))
                || (mode.equals("addService") && data.getProperty("addcode." + code) == null))
            return "NOK:CODE";
        if (mode.equals("checkPush") && d.push == null)
            return "NOK:NOPUSH";
        if ((mode.equals("pushOtp") || mode.equals("pushActivateCa")) && !pending(d, get(q, "alias"), mode))
            return "NOK:STATE";
        if (get(q, "action").equals("ActionSetup"))
        {
            setup(q, mode, d, a, body);
            return "OK";
        }
        String challenge = challenges.remove(d == null ? "" : d.id);
        if (challenge == null)
            return "NOK:STATE";
        boolean upgrade = mode.equals("upgrade");
        String k0 = d == null ? "" : upgrade ? d.k1 : d.k0;
        String k1 = d == null ? "" : d.k1;
        String serial = (d == null || mode.equals("newsn")) ? get(q, "serial") : d.serial;
        if (!Sha256.sha256(challenge + ";" + k0 + ";" + serial).equals(get(q, "R0"))
                || !Sha256.sha256(challenge + ";" + k0 + ";" + k1).equals(get(q, "R1")))
            return "NOK:SN";
        String pin = d == null ? "" : d.pin;
        if (Arrays.asList("activate", "reset", "messages", "pushRegistration", "checkPush", "disconnect", "status").contains(mode)
                || ((mode.equals("synchro") || mode.equals("addService")) && d.pinmode == 2))
            pin = "";
        else if (get(q, "keytype").equals("1"))
            pin = d.biokey;
        if (pin == null)
            return "NOK:BIOKEY";
        String r2 = get(q, "R2");
        if (!Sha256.sha256(challenge + ";" + k0 + ";" + pin).equals(r2)
                && !(upgrade && Sha256.sha256(challenge + ";" + k0 + ";" + Sha256.sha256int(pin)).equals(r2)))
        {
            if (d == null)
                return "NOK:CODE";
            if (++d.wrong < 3)
                return "NOK:CODE";
            d.blocked = true;
            return "NOK:BLOCKED";
        }
        if (d != null)
        {
            d.wrong = 0;
            d.acked.addAll(Arrays.asList(get(q, "ack").split(":")));
        }
        if (mode.equals("activate"))
        {
            d = new Device();
            d.id = "d" + nextId++;
            d.account = a;
            devices.put(d.id, d);
            codes.remove(code);
        }
        if (!Arrays.asList("messages", "pushRegistration", "checkPush", "disconnect", "status", "ms").contains(mode))
            d.connected = Util.time70() + SESSION;
        return finish(q, mode, d, a, body);
    }

    void setup(Map<String, String> q, String mode, Device d, Account a, StringBuilder body) throws Exception
    {
        String challenge = rand128();
        challenges.put(d == null ? "" : d.id, challenge);
        tag(body, "challenge", challenge);
        tag(body, "needsync", Util.atoi(get(q, "lastsync")) < a.tsync ? 1 : 0);
        tag(body, "Kfact", factory.mod);
        tag(body, "Kiw", kiwSigned);
        long pinmode = 1;
        if (mode.equals("activate"))
            pinmode = a.nopin ? 0 : 2;
        else if (mode.equals("synchro") || mode.equals("addService"))
        {
            List<String> sids = new ArrayList<String>(a.services);
            sids.add(data.getProperty("addcode." + get(q, "code"), ""));
            for (String sid : sids)
                if (d.pin.isEmpty() && field("service." + sid, 7)[5].startsWith("P"))
                    pinmode = 2;
            d.pinmode = pinmode;
        }
        tag(body, "pinmode", pinmode);
        if (mode.equals("checkPush"))
            push(d, firstPending(d), body);
        else if (mode.startsWith("push") && !mode.equals("pushRegistration"))
            push(d, get(q, "alias"), body);
    }

    /** Carries out a finalize whose checks passed, and answers it into body. */
    String finish(Map<String, String> q, String mode, Device d, Account a, StringBuilder body) throws Exception
    {
        List<String> ms = new ArrayList<String>();
        boolean newPin = Arrays.asList("activate", "reset", "upgrade", "password").contains(mode)
                || ((mode.equals("synchro") || mode.equals("addService")) && d.pinmode == 2);
        if (newPin)
        {
            d.kma = Hex.toHexString(kiw.open(get(q, "Kma")));
            d.pin = new String(kiw.open(get(q, "pin")), "UTF-8");
        }
        if (mode.equals("activate") || mode.equals("upgrade"))
        {
            d.k0 = rand128();
            d.k1 = rand128();
            d.h = rand128();
            d.serial = get(q, "serial");
        }
        if (mode.equals("reset"))
            d.blocked = false;
        if (mode.equals("newsn"))
        {
            d.serial = get(q, "serial");
            d.kma = Hex.toHexString(kiw.open(get(q, "Kma")));
        }
        if (mode.equals("addService"))
        {
            String sid = data.getProperty("addcode." + get(q, "code"));
            data.remove("addcode." + get(q, "code"));
            if (!a.services.contains(sid))
            {
                a.services.add(sid);
                a.tsync++;
            }
            tag(body, "serviceid", sid);
            ms.add(sid);
        }
        if (Arrays.asList("activate", "synchro", "password", "reset", "upgrade", "newsn").contains(mode))
        {
            tag(body, "id", d.id);
            tag(body, "K0", Util.encodeAesFromHex(d.k0, d.kma));
            tag(body, "K1", Util.encodeAesFromHex(d.k1, d.kma));
            tag(body, "H", Util.encodeAesFromHex(d.h, d.kma));
            tag(body, "J", Util.time70() / Otp.displayTime());
        }
        if (Arrays.asList("activate", "synchro", "addService", "upgrade", "password", "reset", "newsn").contains(mode))
            services(d, a, body);
        if (Arrays.asList("activate", "synchro", "messages").contains(mode))
        {
            tag(body, "m_n", a.messages.size());
            for (String mid : a.messages)
            {
                String m[] = field("message." + mid, 2);
                tag(body, "m_id", mid);
                tag(body, "m_title", m[0]);
                tag(body, "m_content", m[1]);
                tag(body, "m_ack", d.acked.contains(mid) ? 1 : 0);
            }
        }
        if (newPin || mode.equals("newsn"))
            ms = new ArrayList<String>(a.services);
        else if (mode.equals("synchro"))
            for (String sid : a.services)
                if (!d.secrets.containsKey(sid))
                    ms.add(sid);
        if (mode.equals("ms"))
            for (int i = 0; i < Util.atoi(get(q, "ms_n")); i++)
            {
                String sid = get(q, "ms_id" + i);
                d.secrets.put(sid, Hex.toHexString(serviceKey(sid).open(get(q, "ms_val" + i))));
            }
        if (mode.equals("activateTB") || mode.equals("export"))
        {
            String code = "ACT-" + rand128().substring(0, 12).toUpperCase();
            codes.put(code, a);
            tag(body, "code", code);
        }
        if (mode.equals("otp") || mode.equals("seal"))
        {
            tag(body, "defi", 1 + random.nextInt(999999));
            tag(body, "format", field("service." + get(q, "sid"), 7)[5].startsWith("L", 1) ? "8LC" : "8C");
        }
        if (mode.equals("pushRegistration"))
            d.push = get(q, "push");
        if (mode.equals("checkPush"))
            push(d, firstPending(d), body);
        if (mode.equals("pushOtp") || mode.equals("pushActivateCa"))
            d.answers.put(get(q, "alias"), get(q, "answer"));
        if (mode.equals("setBiokey"))
            d.biokey = new String(kiw.open(get(q, "biokey")), "UTF-8");
        if (mode.equals("unsetBiokeys"))
            d.biokey = null;
        if (mode.equals("disconnect"))
            d.connected = 0;
        if (!mode.equals("ms"))
            tag(body, "connected", Math.max(0, d.connected - Util.time70()));
        if (!ms.isEmpty())
        {
            String challenge = rand128();
            challenges.put(d.id, challenge);
            tag(body, "ms_n", ms.size());
            tag(body, "challenge", challenge);
            for (String sid : ms)
            {
                tag(body, "ms_id", sid);
                tag(body, "ms_key", factory.sign(serviceKey(sid).mod));
            }
        }
        return "OK";
    }

    void services(Device d, Account a, StringBuilder body)
    {
        tag(body, "s_n", a.services.size());
        tag(body, "Tsync", a.tsync);
        for (String sid : a.services)
        {
            String s[] = field("service." + sid, 7);
            if (!d.ksc.containsKey(sid))
                d.ksc.put(sid, rand128());
            tag(body, "s_id", sid);
            tag(body, "s_name", s[0]);
            tag(body, "s_icon", s[1]);
            tag(body, "s_url", s[2]);
            tag(body, "s_accountname", s[3]);
            tag(body, "s_onlineotp", s[4]);
            tag(body, "s_secure", s[5]);
            tag(body, "s_connected", 0);
            tag(body, "s_ksc", Util.encodeAesFromHex(d.ksc.get(sid), d.kma));
        }
    }

    boolean pending(Device d, String alias, String mode)
    {
        return d.push != null && d.account.pushes.contains(alias) && !d.answers.containsKey(alias)
            && field("push." + alias, 3)[0].equals(mode);
    }

    String firstPending(Device d)
    {
        for (String alias : d.account.pushes)
            if (!d.answers.containsKey(alias))
                return alias;
        return null;
    }

    void push(Device d, String alias, StringBuilder body)
    {
        if (alias == null)
            return;
        String p[] = field("push." + alias, 3);
        tag(body, "action", p[0]);
        tag(body, "alias", alias);
        tag(body, "serviceid", p[1]);
        tag(body, "context", p[2]);
    }

    /** True where the host part of version ("host/library") is below min, compared by dotted numbers. */
    static boolean older(String version, String min)
    {
        if (version.isEmpty() || min.isEmpty())
            return false;
        String v[] = version.split("/")[0].split("\\.");
        String m[] = min.split("\\.");
        for (int i = 0; i < Math.max(v.length, m.length); i++)
        {
            long x = i < v.length ? Util.atoi(v[i]) : 0;
            long y = i < m.length ? Util.atoi(m[i]) : 0;
            if (x != y)
                return x < y;
        }
        return false;
    }
}

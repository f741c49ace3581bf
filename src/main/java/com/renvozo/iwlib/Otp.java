package com.renvozo.iwlib;

/**
 * The offline code of one service. The code depends on the time step, the token's H, the format,
 * the Kma of the pin given and the service's secret.
 */
public class Otp
{
    private Data data;
    private String id;
    private String secure;
    String ksc; // seal key of the service, still under Kma
    private long step = 0;
    private long time70;

    /**
     * The seconds that one code stands for.
     */
    public static long displayTime()
    {
        return 30;
    }

    public Otp(Data data, int i, long time70)
    {
        this.data = data;
        this.time70 = time70;
        id = data.iwsrvid[i];
        secure = data.iwsrvsecure[i];
        ksc = data.iwsrvksc[i];
    }

    public boolean getPinrequired()
    {
        return secure.charAt(0) == 'P';
    }

    /**
     * A step at or below the one of the last code used is moved past it, unless NoUnsync(true) was
     * called, so a used code is never shown again.
     */
    public long generateUsingFormat(IW iw, String pin, long time70, String format, String Kma)
    {
        step = Util.atoi(data.iwJ) + (time70 - data.iwTref) / displayTime() + iw.deltarhodt;
        if (!iw.nounsync && step <= data.iwlastbp)
            step = data.iwlastbp + 1;
        this.time70 = time70;
        String secret = data.getSecret(id);
        if (!secret.equals("none"))
            secret = Util.decodeAesFromHex128(secret, Kma);
        return Util.sha256int38(data.iwH + ":" + step + ":" + format + ":" + Kma + ":" + secret);
    }

    public String generate(IW iw, String pin, long time70)
    {
        String format = secure.charAt(1) == 'L' ? "8LC" : "8C";
        long v = generateUsingFormat(iw, pin, time70, format, iw.generateKma(pin));
        if (format.equals("8LC"))
            return tobase36(v, 8);
        return tobase10(v & ((1L << 23) - 1), 8);
    }

    public void result(Data data, long result)
    {
        if (result == IW.RESULT_USED)
        {
            data.iwnboka++;
            data.iwlastt3 = data.iwlastt2;
            data.iwlastt2 = data.iwlastt1;
            data.iwlastt1 = time70;
            data.iwlastbp = step;
        }
        else if (result == IW.RESULT_CANCEL)
        {
            data.iwcancelpin++;
        }
        data.dataTouch();
    }

    public static String tobase36(long v, int n)
    {
        return tobase(v, n, 36);
    }

    public static String tobase10(long v, int n)
    {
        return tobase(v, n, 10);
    }

    private static String tobase(long v, int n, int base)
    {
        char res[] = new char[n];
        for (int i = n - 1; i >= 0; i--)
        {
            res[i] = Character.toUpperCase(Character.forDigit((int)(v % base), base));
            v = v / base;
        }
        return new String(res);
    }
}

/*
 * Drives a token client that keeps a device's activation state in a Data record, talks to a server
 * through a pluggable WebServiceCall, and computes one-time and seal codes from stored secrets.
 * Server operations run in two steps: a ...Start method stores a new ActionSetup in tmpAs and
 * calls start with an action name, and the matching ...Finalize checks that tmpAs still holds that
 * action, rechecks the token state, adds arguments such as the pin and a Kma key encrypted under
 * Kiw, calls finalize and drops tmpAs. Requests pass through wscall, which collects server
 * warnings, and errorfromserver turns server error strings into ERR_ codes, sometimes changing
 * Data as it does so. Offline codes follow the order OtpModeQuery, then OtpGenerate or
 * SealGenerate, then OtpResult. Most methods dereference data, so StorageDataSet must run first.
 */
package com.renvozo.iwlib;

import com.renvozo.iwlib.security.Oaep;
import com.renvozo.iwlib.security.Sha256;

import java.util.Vector;

/**
 * Each instance holds one token's state, but OTP, debug and TRON are static, so every instance in
 * the process shares them.
 */
public class IW {

	/**
	 * Gates console output in log(); logAdd still appends to the log string when this is false.
	 */
	static boolean TRON = false;

	/**
	 * Sent as the "type" field of the push registration JSON unless SetDeviceOS replaces it.
	 */
	static String DEFAULT_DEVICE_OS = "android"; // Android is default

	

	// Synchro messages strategy: Messages cannot be synchronized oftener than
	// MSGSYNC_DELAY seconds
	static long MSGSYNC_DELAY = 7 * 24 * 60 * 60;
	
	/**
	 * Window in seconds used by OtpShouldSynchronize, measured from the next-to-last OtpModeQuery
	 * on the same service.
	 */
	static long OTPSYNC_DELAY = 120;

	// Server actions
	final static String ACTION_ACTIVATE = "activate";
	/**
	 * wscallunit appends these names to the URL as ?action=<name>, and each Finalize compares
	 * tmpAs.action with the same constant its Start used.
	 */
	final static String ACTION_PASSWORD = "password";
	final static String ACTION_SYNCHRO = "synchro";
	final static String ACTION_ACTIVATETB = "activateTB";
	final static String ACTION_EXPORT = "export";
	final static String ACTION_ADDSERVICE = "addService";
	final static String ACTION_RESET = "reset";
	final static String ACTION_UPGRADE = "upgrade";
	final static String ACTION_MESSAGES = "messages";
	final static String ACTION_MS = "ms";
	final static String ACTION_PUSHREGISTRATION = "pushRegistration";
	final static String ACTION_PUSHACTIVATECA = "pushActivateCa";
	final static String ACTION_PUSHOTP = "pushOtp";
	final static String ACTION_CHECKPUSH = "checkPush";
	final static String ACTION_SETBIOKEY = "setBiokey";
	final static String ACTION_UNSETBIOKEYS = "unsetBiokeys";
	final static String ACTION_NEWSN = "newsn";
	final static String ACTION_DISCONNECT = "disconnect";
	final static String ACTION_STATUS = "status";
	final static String ACTION_OTP = "otp";
	final static String ACTION_SEAL = "seal";

	

	/**
	 * Server answers that errorfromserver matches exactly; any other string starting with NOK maps
	 * to ERR_OTHER.
	 */
	final static String NOK_VERSION = "NOK:VERSION";
	final static String NOK_CODE = "NOK:CODE";
	final static String NOK_SN = "NOK:SN";
	final static String NOK_BLOCKED = "NOK:BLOCKED";
	final static String NOK_ACCESS = "NOK:ACCESS";
	final static String NOK_SAT = "NOK:SAT";
	final static String NOK_STATE = "NOK:STATE";
	final static String NOK_URL = "NOK:URL";
	final static String NOK_NODEVICE = "NOK:NODEVICE";
	final static String NOK_NOCA = "NOK:NOCA";
	final static String NOK_NOSRV = "NOK:NOSRV";
	final static String NOK_FORBIDDEN = "NOK:FORBIDDEN";
	final static String NOK_PINREUSED = "NOK:PINREUSED";
	final static String NOK_PINREFUSED = "NOK:PINREFUSED";
	final static String NOK_TIMEOUT = "NOK:TIMEOUT";

	final static String NOK_SYNCHROFAILED = "NOK:SYNCHROFAILED";
	final static String NOK_NOPUSH = "NOK:NOPUSH";
	final static String NOK_MAXNBTOOLS = "NOK:MAXNBTOOLS";
	final static String NOK_BIOKEY = "NOK:BIOKEY";
	final static String NOK_ERR1 = "NOK:ERR1";
	final static String NOK = "NOK";

	final static String WARN_SRVLIMITED = "WRN:SRVLIMITED";

	/**
	 * Despite the OK prefix, errorfromserver treats this like NOK_BLOCKED: it sets the blocked
	 * flag and returns ERR_BLOCKED.
	 */
	final static String OK_BLOCKED = "OK:BLOCKED";
	// Return codes
	public final static long ERR_OK = 0;
	/**
	 * ERR_OK is 0, so callers such as Disconnect treat any non-zero result from start or finalize
	 * as failure and return it unchanged.
	 */
	public final static long ERR_NETWORK = 1;
	public final static long ERR_CODE = 2;
	public final static long ERR_SN = 3;
	public final static long ERR_ACCESS = 4;
	public final static long ERR_VERSION = 5;

	public final static long ERR_BLOCKED = 7;
	public final static long ERR_STATE = 8;
	public final static long ERR_NODEVICE = 9;
	public final static long ERR_NOCA = 10;
	public final static long ERR_NOSRV = 11;
	public final static long ERR_PINREUSED = 12;
	public final static long ERR_SYNCHROFAILED = 13;
	public final static long ERR_FORBIDDEN = 14;
	public final static long ERR_PINREFUSED = 15;
	public final static long ERR_TIMEOUT = 16;
	public final static long ERR_URL = 17;
	public final static long ERR_CONCURRENCY = 19;
	public final static long ERR_MAXNBTOOLS = 25;
	public final static long ERR_BIOKEY = 26;
	public final static long ERR_DESYNCHRONIZED = 27;

	/**
	 * Returned for NOK answers with no specific mapping, for NOK_NOPUSH and for an unsupported
	 * online OTP format.
	 */
	public final static long ERR_OTHER = 999;

	// Pinmode
	public final static long PINMODE_NONE = 0x0000; // No Pin
	/**
	 * SynchronizeFinalize and ServiceAddFinalize compare pinmode with ==, so only a value exactly
	 * equal to PINMODE_NEW selects their new-pin branch.
	 */
	public final static long PINMODE_CURRENT = 0x0001; // Current Pin
	public final static long PINMODE_NEW = 0x0002; // new Pin
	public final static long PINMODE_BIO = 0x0008; // bio sensor
	

	
	/**
	 * mask holds one of these after an online OTP or seal. MSK_SEAL is 3 (binary 11) and includes
	 * the MSK_OTP bit 2, so OtpAnswerOtp also returns the code after a seal.
	 */
	public final static long MSK_OTP = 2;
	public final static long MSK_SEAL = 3;
	

	/**
	 * IsMa and IsMac read the same ProjectInfo flag, so exactly one of them is true in any build.
	 */
	public static boolean IsMa() {
        return !ProjectInfo.isMac();
    }

	public static boolean IsMac() {
        return ProjectInfo.isMac();
    }

    private static String LIBVERSION() {
        return ProjectInfo.getVersion();
    }
    
    public String WEBSERVICE() {
	    return ProjectInfo.getWebServicePath();
    }

	/**
	 * Static, so it is shared by all instances: the last online OTP or seal code, which
	 * OtpAnswerOtp and SealAnswerOtp release only when mask allows.
	 */
	public static String OTP = null;

	public final static long OPTION_A = 1;
	public final static long OPTION_B1 = 2;
	public final static long OPTION_B2 = 3;
	public final static long OPTION_Bp = 4;

	public final static int STACKRAND_LEN = 10;
	public final static int STACK_LEN = 4;

	public final static long RESULT_USED = 0;
	public final static long RESULT_CANCEL = 1;

	// Device info
	String SN;
	/**
	 * Truncated to 64 characters by Init; it forms the middle part of getSerial.
	 */
	String DataAppli;

	// Language
	String lang = "fr";

	// Token info
	String Kiw; // server key used to encrypt pin and Kma

	/**
	 * Holds the single pending two-step operation. A Start replaces it, so starting another
	 * operation before finalizing makes the earlier Finalize return ERR_CONCURRENCY.
	 */
	ActionSetup tmpAs;

	// Current activation code
	String code;

	// Current pin mode
	long pinmode;

	// Context
	int serviceindex;

	String macid;
	/**
	 * mask selects which answer getters return OTP; defi above 0 means a service secret is stored
	 * AES-encrypted under Kma, and defi is also mixed into the hashed OTP input; format picks the
	 * online OTP encoding.
	 */
	long mask;
	long defi;
	String format;
	
	/**
	 * Read back by the host through PushAlias, PushAction and PushContext.
	 */
	String pushAlias = "";
	String pushAction = "";
	String pushContext = "";
	/**
	 * Set only through DeltaRhodt and NoUnsync.
	 */
	int deltarhodt = 0;
	boolean nounsync = false;

	String Device_OS = DEFAULT_DEVICE_OS;

	static String debug = "";

	/**
	 * Starts as "log", is cleared by StorageDataSet through logReset, and grows line by line
	 * through logAdd.
	 */
	public String log = "log";

	public IW() {
		
	}

	/**
	 * @param ma : unused
	 * @param SN
	 * @param DataAppli : max 64 chars
	 */
	public void Init(boolean ma, String SN, String DataAppli) {
		// The ma flag is ignored; the call delegates to the two-argument Init.
		Init(SN, DataAppli);
	}

	/**
	 * Null until StorageDataSet or Deactivate assigns it; MessageShouldSynchronize and
	 * ShouldAskForMinorUpdate are the only readers here that tolerate null.
	 */
	Data data = null;
	Otp otp = null;

	/**
	 * Null until the first warningClear. wscall appends to it without a null check, so each
	 * server-calling method clears it first and the list reflects only the latest operation.
	 */
	Vector warnings = null;

	/**
	 * Times of the latest and the previous OtpModeQuery and the service they were for; -1 means no
	 * query yet.
	 */
	long otpRetryT0 = 0;
	long otpRetryT1 = 0;
	long otpRetryService = -1;

	/**
	 * Longer values keep their first 64 characters, so a 70-character SN loses its last 6; a null
	 * argument throws NullPointerException at length().
	 */
	public void Init(String SN, String DataAppli) {
		if (SN.length() > 64)
			SN = SN.substring(0, 64);
		if (DataAppli.length() > 64)
			DataAppli = DataAppli.substring(0, 64);

		this.SN = SN;
		this.DataAppli = DataAppli;

		// Resets the access id on each Init; MaccessSet can replace it later.
		macid = "0";
	}

	// Access data

	public void MaccessSet(String macid) {
		this.macid = macid;
	}

	// Host Callbacks
	
	public WebServiceCall ws = null;

	/**
	 * If no callback is set, wscallunit creates a default Ws on the first request.
	 */
	public void WebServiceCallSet(WebServiceCall ws) {
		this.ws = ws;
	}
	
	public String getSerial() {
		// Builds "SN/DataAppli/iwalea", so SN "A", DataAppli "B" and iwalea "x" give "A/B/x"; it
		// changes whenever iwalea is regenerated.
		return SN + "/" + DataAppli + "/" + data.iwalea;
	}

	public String generateKma(String pin) {
        // Hashes "pin;serial". Because the serial contains iwalea, the result depends on the
        // random value as well as the pin, and it must be computed after any new iwalea is set.
        return Sha256.sha256_128(pin + ";" + getSerial());
    }


	public void LangSet(String l) {
		lang = l;
	}

	public void HostVersionSet(String version) {

		// Combines the host version with the library version, e.g. "2.0" becomes "2.0/" followed
		// by the library version.
		iwhostversion = version + "/" + LIBVERSION();
	}

	public void SetDeviceOS(String deviceOS) {
		this.Device_OS = deviceOS;
	}

	public static void log(String v) {
		if (TRON)
			System.out.println(v);
	}

	public static void println(String v) {
		System.out.println(v);
	}

	public void logReset() {
		log = "";
	}

	public void logAdd(String v) {
		log(v);
		// Always appends to the log string, whatever TRON says; log() only decides whether to
		// print.
		log += v + "\n";
	}

	public String logGet() {
		return log;
	}

	public static void debugSet(String v) {
		// Static, so the value set here is shared by every instance.
		debug = v;
	}

	public String debugGet() {
		return debug;
	}

	// Getters

	public String Code() {
		return code;
	}

	public long PinMode() {
		return pinmode;
	}

	

	public int ServiceIndex() {
		return serviceindex;
	}

	public String PushAlias() {
		return pushAlias;
	}

	public String PushAction() {
		return pushAction;
	}

	public String PushContext() {
		return pushContext;
	}

	// WebService Call
	String iwaddr = "http://127.0.0.1:8080";
	
	long iwtimeout = 10000;
	String iwhostversion = "";
	
	Ixml wscallunit(String url, String action, String args) {
		
		log(url + "?action=" + action + args);
		
		if (ws == null)
			ws = new Ws();
		// args already begin with "&", so action "activate" with "&code=42" yields
		// "<url>?action=activate&code=42".
		String res = ws.WebServiceCall(url + "?action=" + action	+ args, iwtimeout);
		// A null reply means the callback produced no response; callers receive null instead of a
		// parsed tree.
		if (res == null) {
			log("WebServiceCall returns null");
			return null;
		}
		log(res);
		return Ixml.parse(res);
	}

	Ixml wscall(String url, String action, String args) {
		// A non-empty server address stored in Data overrides the one set through WsServerSet.
		String addr = iwaddr;
		if (data.iwserver.length() > 0)
			addr = data.iwserver;
		Ixml root = wscallunit(addr + url, action, args);
		if (root == null)
			return null;
		// Copies each <warning> element, with its code and its <arg> values in order, into
		// warnings before returning the parsed tree.
		Ixml[] lw = root.subtags("warning");
		for (int i = 0; i < lw.length; i++) {
			Ixml w = lw[i];
			Warning ww = new Warning(w.subtagValue("code"));
			Ixml[] larg = w.subtags("arg");
			for (int j = 0; j < larg.length; j++) {
				ww.addArg(larg[j].getVal());
			}
			warnings.addElement(ww);

		}
		return root;
	}

	/**
	 * URL-encodes a string argument; the long overload only converts the number to decimal text.
	 */
	public static String wsfilter(String x) {
		return Util.urlencode(x);
	}

	public static String wsfilter(long x) {
		return "" + x;
	}

	/**
	 * Exact matches are tested before the NOK prefix check, so "NOK:CODE" yields ERR_CODE, an
	 * unlisted "NOK:XYZ" yields ERR_OTHER, and text without the NOK prefix yields ERR_NETWORK. A
	 * null err throws NullPointerException.
	 */
	long errorfromserver(Ixml root, String err) {
		if (err.compareTo(NOK_VERSION) == 0) {
			data.iwmajorversion = 1;
			// dataTouch marks the stored record as changed so StorageDataChanged reports it and
			// the host can persist the new flag.
			data.dataTouch();
			return ERR_VERSION;
		} else if (err.compareTo(NOK_CODE) == 0)
			return ERR_CODE;
		else if (err.compareTo(NOK_SN) == 0)
			return ERR_SN;
		else if (err.compareTo(NOK_BLOCKED) == 0 || err.compareTo(OK_BLOCKED) == 0) {
			data.iwblocked = 1;
			data.dataTouch();
			return ERR_BLOCKED;
		} else if (err.compareTo(NOK_ACCESS) == 0)
			return ERR_ACCESS;
		else if (err.compareTo(NOK_STATE) == 0)
			return ERR_STATE;
		else if (err.compareTo(NOK_NODEVICE) == 0) {
			// Replaces data with a record built from an empty string before reporting the error.
			Deactivate();
			return ERR_NODEVICE;
		} else if (err.compareTo(NOK_NOCA) == 0)
			return ERR_NOCA;
		else if (err.compareTo(NOK_NOSRV) == 0)
			return ERR_NOSRV;
		else if (err.compareTo(NOK_FORBIDDEN) == 0)
			return ERR_FORBIDDEN;
		else if (err.compareTo(NOK_PINREUSED) == 0)
			return ERR_PINREUSED;
		else if (err.compareTo(NOK_PINREFUSED) == 0)
			return ERR_PINREFUSED;
		else if (err.compareTo(NOK_TIMEOUT) == 0)
			return ERR_TIMEOUT;
		else if (err.compareTo(NOK_URL) == 0)
			return ERR_URL;

		else if (err.compareTo(NOK_SYNCHROFAILED) == 0)
			return ERR_SYNCHROFAILED;

		else if (err.compareTo(NOK_MAXNBTOOLS) == 0)
			return ERR_MAXNBTOOLS;

		else if (err.compareTo(NOK_NOPUSH) == 0) {
			// A missing push channel clears the blocked flag, yet the caller still receives
			// ERR_OTHER.
			data.iwblocked = 0;
			data.dataTouch();
			return ERR_OTHER;
		}

		else if (err.compareTo(NOK_BIOKEY) == 0)
			return ERR_BIOKEY;
		else if (err.compareTo(NOK_ERR1) == 0)
			return ERR_DESYNCHRONIZED;

		else if (err.startsWith(NOK))
			return ERR_OTHER;
		else
			return ERR_NETWORK; // unrecognized server answer
	}

	public void WsTimeoutSet(long t) {
		iwtimeout = t;
	}

	public void WsServerSet(String server) {
		// Used only while data.iwserver is empty; see wscall.
		iwaddr = server;
	}

	public static String VersionGet() {

		return LIBVERSION();
	}

	public long DisplayTime() {
		return Otp.displayTime();
	}

	// Warning

	private void warningClear() {
		// A new Vector drops the previous warnings, which WarningNb and the getters then stop
		// reporting.
		warnings = new Vector();
	}

	public long WarningNb() {
		if (warnings == null)
			return 0;
		return warnings.size();
	}

	public String WarningCode(int i) {
		// No bounds check here: a bad index makes Vector.elementAt throw
		// ArrayIndexOutOfBoundsException.
		Warning ww = (Warning) warnings.elementAt(i);
		return ww.getCode();
	}

	public long WarningArgc(int i) {
		Warning ww = (Warning) warnings.elementAt(i);
		return ww.getArgc();
	}

	public String WarningArgv(int i, int j) {
		Warning ww = (Warning) warnings.elementAt(i);
		return ww.getArg(j);
	}

	// Data storage

	public long StorageDataChanged() {
		return data.dataChanged();
	}

	public String StorageDataGet() {
		return data.StorageDataGet();
	}

	public long StorageDataSet(String src) {
		// The incoming record is logged with each "&&" replaced by ", ".
		logReset();
		logAdd("data=");
		logAdd(Ixml.StringReplace(src, "&&", ", "));

		// data is replaced even when the new record turns out invalid, so a failed set leaves the
		// token reporting not activated.
		data = new Data(src, this);

		if (data.isOk())
			return IW.ERR_OK;
		else {
			return IW.ERR_SN;
		}
	}

	public long IsActivated() {
		if (data.isOk())
			return 1;
		else
			return 0;
	}

	public long IsBlocked() {
		return data.iwblocked;
	}

	public long HasNoPin() {
		return data.iwhasnopin;
	}

	public long MustUpgrade() {
		if (data.mustupgrade)
			return 1;
		else
			return 0;
	}

	/**
	 * Returns true when any actual flag differs from the expected one; CheckForbidden(true, false,
	 * false) passes only for an activated, unblocked token that needs no upgrade.
	 */
	private boolean CheckForbidden(boolean activated, boolean blocked, boolean upgrade) {
		if (activated != (IsActivated() == 1))
			return true;
		if (blocked != (IsBlocked() == 1))
			return true;
		if (upgrade != (MustUpgrade() == 1))
			return true;
		return false;
	}

	long synchroJustDone = 0;

	/**
	 * Read-and-clear: a second call returns 0 until the flag is set again.
	 */
	public long SynchroJustDone() {
		long k = synchroJustDone;
		synchroJustDone = 0;
		return k;
	}

	public long ServiceNb() {
		return data.iwsrvn;
	}

	public String ServiceId(int i) {
		// Each service getter returns its value only for 0 <= i < iwsrvn and a neutral default
		// ("0", "" or 0) for any other index.
		if (i >= 0 && i < data.iwsrvn)
			return data.iwsrvid[i];
		return "0";
	}

	public String ServiceName(int i) {
		if (i >= 0 && i < data.iwsrvn)
			return data.iwsrvname[i];
		return "";
	}

	public String ServiceLogo(int i) {
		if (i >= 0 && i < data.iwsrvn)
			return data.iwsrvlogo[i];
		return "";
	}

	public String ServiceUrl(int i) {
		if (i >= 0 && i < data.iwsrvn)
			return data.iwsrvurl[i];
		return "";
	}

	public String ServiceAccountName(int i) {
		if (i >= 0 && i < data.iwsrvn)
			return data.iwsrvaccountname[i];
		return "";
	}

	public long ServiceOnlineOtp(int i) {
		if (i >= 0 && i < data.iwsrvn)
			return data.iwsrvonlineotp[i];
		return 0;
	}

	public long ServiceDisabled(int i) {
		if (i >= 0 && i < data.iwsrvn) {
			String secure = data.iwsrvsecure[i];
			// The third character of the secure string decides: "abXd" gives 1. Strings shorter
			// than 3 characters make substring throw StringIndexOutOfBoundsException.
			if (secure.substring(2, 3).compareTo("X") == 0)
				return 1;
			else
				return 0;
		}
		return 0;
	}

	public long ServiceConnected(int i) {
		if (IsMac() == false)
			return 0;
		if (i >= 0 && i < data.iwsrvn) {
			// Remaining seconds = iwconnected + iwsrvconnected[i] - now, floored at 0; 1000 + 300
			// at time 1200 leaves 100.
			long x = data.iwconnected + data.iwsrvconnected[i] - Util.time70();
			if (x < 0)
				return 0;
			else
				return x;
		}
		return 0;
	}

	public long MessageNb() {
		return data.iwmsgn;
	}

	public String MessageTitle(int i) {
		if (i >= 0 && i < data.iwmsgn)
			return data.iwmsgtitle[i];
		return "";
	}

	public String MessageContent(int i) {
		if (i >= 0 && i < data.iwmsgn)
			return data.iwmsgcontent[i];
		return "";
	}

	public long MessageNew(int i) {
		if (i >= 0 && i < data.iwmsgn) {
			// An ack value of 0 marks a message as unread; MessageAck sets it to 2.
			if (data.iwmsgack[i] == 0)
				return 1;
			else
				return 0;
		}
		return 0;
	}

	public void MessageAck(int i) {
		if (i >= 0 && i < data.iwmsgn) {
			// Only an unread message is changed and touched, so repeated acks do not mark the data
			// as changed again.
			if (data.iwmsgack[i] == 0) {
				data.iwmsgack[i] = 2;
				data.dataTouch();
			}
		}
	}

	// New messages are available !
	public long MessagePropose() {
		// Returns 1 as soon as one unread message is found.
		for (int i = 0; i < MessageNb(); i++) {
			if (MessageNew(i) != 0)
				return 1;
		}
		return 0;
	}

	public long MessageShouldSynchronize() {
		if (data == null)
			return 0;

		long t0 = Util.time70();
		// For example, with iwmsgtime 700000 seconds in the past, 700000 > 604800 and 1 is
		// returned.
		if (t0 - data.iwmsgtime > MSGSYNC_DELAY)
			return 1;
		return 0;
	}

	public long MessagePostponeSynchro() {
		// Recording now as the last sync time delays the next proposal by a full MSGSYNC_DELAY.
		data.iwmsgtime = Util.time70();
		data.dataTouch();
		return 0;
	}

	public long MajorVersionRequired() {
		return data.iwmajorversion;
	}

	public String NewVersionAvailable() {
		return data.iwnewversion;
	}

	public String NewVersionURL() {
		return data.iwnewversionurl;
	}

	long tmpMinorPrompted = 0;

	public long ShouldAskForMinorUpdate() {
		// Latched per instance: after the first 1, every later call returns 0.
		if (tmpMinorPrompted != 0)
			return 0;
		if (data == null)
			return 0;
		if (data.iwnewversion == null)
			return 0;
		if (data.iwnewversion.length() > 0) {
			tmpMinorPrompted = 1;
			return 1;
		}
		return 0;
	}

	public void Deactivate() {
		data = new Data("", this);
		data.dataTouch();
	}
	
public long ActivationStart(String code) {
	warningClear();
	if (IsActivated() == 1) {
		return ERR_FORBIDDEN;
		}
	tmpAs = new ActionSetup(this);
	// The activation code is sent to the server as given.
	long k = tmpAs.start(ACTION_ACTIVATE, "&code=" + code);
	// The blocked flag is cleared after start whatever start returned.
	data.iwblocked = 0;
	log("kfact=" + data.iwKpubFactory);
	log("kiw=" + Kiw);
	return k;
	}

/**
 * Order matters: concurrency and state checks, pin policy check, then a fresh iwalea, then Kma and
 * the serial that both include it, then the pin and Kma encrypted under Kiw.
 */
public long ActivationFinalize(String code, String pin, String name) {
	warningClear();
	if (!tmpAs.action.equals(ACTION_ACTIVATE)) {
		return ERR_CONCURRENCY;
		}
	if (IsActivated() == 1) {
		return ERR_FORBIDDEN;
		}

	if (Util.checkPin(this, pin) == false) {
		return ERR_PINREFUSED;
		}

	// Must come before generateKma and getSerial; done afterwards, the Kma sent would not match
	// the serial sent with it.
	data.iwalea = Util.rand128(null);
	String Kma = generateKma(pin);

	/* tRSA */log("Kiw=" + Kiw);
	String pincrypt = Oaep.KpubEncodePin(pin, Kiw);
	String Kmacrypt = Oaep.KpubEncode(Kma, Kiw);
	/* tRSA */log("Kmacrypt=" + Kmacrypt);
	long k = tmpAs.finalize(
		"", 
		"&serial=" + IW.wsfilter(getSerial()) + 
		"&code=" + code + 
		"&Kma=" + IW.wsfilter(Kmacrypt) + 
		"&pin=" + IW.wsfilter(pincrypt) + 
		"&name=" + IW.wsfilter(name),
		null,
		pin,
		Kma
	);
	// Clearing tmpAs ends the operation, so another Start is needed before the next Finalize.
	tmpAs = null;
	pin = null;
	Kma = null;
	System.gc();
	return k;
}

public long SynchronizeStart() {
	warningClear();
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	tmpAs = new ActionSetup(this);
	long k = tmpAs.start(ACTION_SYNCHRO, "");
	return k;
}

public long SynchronizeFinalize(String pin) {
	warningClear();
	if (!tmpAs.action.equals(ACTION_SYNCHRO))
		return ERR_CONCURRENCY;
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;

	// With a new-pin mode the given pin becomes the new pin and is sent encrypted with a fresh
	// Kma; otherwise it is passed to finalize as the current pin.
	if (pinmode == PINMODE_NEW) {
		String nKma = generateKma(pin);
		String pincrypt = Oaep.KpubEncodePin(pin, Kiw);
		String Kmacrypt = Oaep.KpubEncode(nKma, Kiw);
		long k = tmpAs.finalize(
			"",
			"&Kma=" + IW.wsfilter(Kmacrypt) + "&pin=" + IW.wsfilter(pincrypt),
			null,
			pin,
			nKma
		);
		tmpAs = null;
		pin = null;
		nKma = null;
		System.gc();
		return k;
	} else {
		long k = tmpAs.finalize(pin, "");
		tmpAs = null;
		pin = null;
		System.gc();
		return k;
	}
}

public long MessageSynchronizeStart() {
	warningClear();
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	tmpAs = new ActionSetup(this);
	long k = tmpAs.start(ACTION_MESSAGES, "");
	return k;
}

/**
 * Sends no arguments of its own; the pending messages action is completed with an empty pin.
 */
public long MessageSynchronizeFinalize() {
	warningClear();
	if (!tmpAs.action.equals(ACTION_MESSAGES))
		return ERR_CONCURRENCY;
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	long k = tmpAs.finalize("", "");
	tmpAs = null;
	System.gc();
	return k;
}

public long ServiceAddStart(String code) {
	warningClear();
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	tmpAs = new ActionSetup(this);
	long k = tmpAs.start(ACTION_ADDSERVICE, "&code=" + IW.wsfilter(code));
	return k;
}

public long ServiceAddFinalize(String code, String pin) {
	warningClear();
	if (!tmpAs.action.equals(ACTION_ADDSERVICE))
		return ERR_CONCURRENCY;
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;

	if (pinmode == PINMODE_NEW) {
		// Only a new pin is checked against the pin policy; an existing pin goes to finalize
		// unchecked.
		if (Util.checkPin(this, pin) == false)
			return ERR_PINREFUSED;

		String Kma = generateKma(pin);
		/* tRSA */log("Kiw=" + Kiw);
		String pincrypt = Oaep.KpubEncodePin(pin, Kiw);
		String Kmacrypt = Oaep.KpubEncode(Kma, Kiw);
		long k = tmpAs.finalize(
			"", 
			"&code=" + IW.wsfilter(code) + "&Kma=" + IW.wsfilter(Kmacrypt) + "&pin=" + IW.wsfilter(pincrypt),
			null,
			pin,
			Kma
		);
		Kma = null;
		tmpAs = null;
		pin = null;
		System.gc();
		return k;
	} else {
		long k = tmpAs.finalize(pin, "&code=" + IW.wsfilter(code));
		tmpAs = null;
		pin = null;
		System.gc();
		return k;
	}
}

/**
 * Unlike CheckForbidden(true, false, false), this allows a blocked token, so reset works while
 * blocked.
 */
public long ResetStart(String code) {
	warningClear();
	if (IsActivated() != 1)
		return ERR_FORBIDDEN;
	if (MustUpgrade() == 1)
		return ERR_FORBIDDEN;
	tmpAs = new ActionSetup(this);
	long k = tmpAs.start(ACTION_RESET, "&code=" + code);
	return k;
}

public long ResetFinalize(String code, String pin) {
	warningClear();
	if (!tmpAs.action.equals(ACTION_RESET))
		return ERR_CONCURRENCY;
	if (IsActivated() != 1)
		return ERR_FORBIDDEN;
	if (MustUpgrade() == 1)
		return ERR_FORBIDDEN;

	// A reset always sets a new pin; iwalea is kept, so the serial stays the same while Kma
	// changes with the pin.
	if (Util.checkPin(this, pin) == false)
		return ERR_PINREFUSED;

	String Kma = generateKma(pin);
	/* tRSA */log("Kiw=" + Kiw);
	String pincrypt = Oaep.KpubEncodePin(pin, Kiw);
	String Kmacrypt = Oaep.KpubEncode(Kma, Kiw);
	/* tRSA */log("Kmacrypt=" + Kmacrypt);
	long k = tmpAs.finalize(
		"", 
		"&code=" + code + "&Kma=" + IW.wsfilter(Kmacrypt) + "&pin=" + IW.wsfilter(pincrypt),
		null,
		pin,
		Kma
	);
	tmpAs = null;
	pin = null;
	Kma = null;
	System.gc();
	return k;
}

public long UpgradeStart() {
	warningClear();
	// Passes only when an upgrade is required; an up-to-date token gets ERR_FORBIDDEN.
	if (CheckForbidden(true, false, true))
		return ERR_FORBIDDEN;
	tmpAs = new ActionSetup(this);
	long k = tmpAs.start(ACTION_UPGRADE, "");
	return k;
}

public long UpgradeFinalize(String pin, String oldserial) {
	warningClear();
	if (!tmpAs.action.equals(ACTION_UPGRADE))
		return ERR_CONCURRENCY;
	if (CheckForbidden(true, false, true))
		return ERR_FORBIDDEN;

	// A fresh iwalea gives the upgraded token a new serial and Kma, while oldserial lets finalize
	// refer to the previous one.
	data.iwalea = Util.rand128(null);
	String Kma = generateKma(pin);
	/* tRSA */log("Kiw=" + Kiw);
	String pincrypt = Oaep.KpubEncodePin(pin, Kiw);
	String Kmacrypt = Oaep.KpubEncode(Kma, Kiw);
	/* tRSA */log("Kmacrypt=" + Kmacrypt);
	long k = tmpAs.finalize(
		pin, 
		"&serial=" + IW.wsfilter(getSerial()) + "&Kma=" + IW.wsfilter(Kmacrypt) + "&pin=" + IW.wsfilter(pincrypt),
		oldserial,
		null,
		null
	);
	tmpAs = null;
	pin = null;
	Kma = null;
	System.gc();
	return k;
}

public long ActivationcodeRequestStart() {
	warningClear();
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	tmpAs = new ActionSetup(this);
	long k = tmpAs.start(ACTION_ACTIVATETB, "");
	return k;
}

public long ActivationcodeRequestFinalize(String pin) {
	warningClear();
	if (!tmpAs.action.equals(ACTION_ACTIVATETB))
		return ERR_CONCURRENCY;
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	long k = tmpAs.finalize(pin, "");
	tmpAs = null;
	pin = null;
	System.gc();
	return k;
}

public long ExportcodeRequestStart() {
	// Export is offered only when IsMa is true; otherwise the call returns ERR_FORBIDDEN before
	// clearing warnings.
	if (IsMa() == false)
		return ERR_FORBIDDEN;
	warningClear();
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	tmpAs = new ActionSetup(this);
	long k = tmpAs.start(ACTION_EXPORT, "");
	return k;
}

public long ExportcodeRequestFinalize(String pin) {
	if (IsMa() == false)
		return ERR_FORBIDDEN;
	warningClear();
	if (!tmpAs.action.equals(ACTION_EXPORT))
		return ERR_CONCURRENCY;
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	long k = tmpAs.finalize(pin, "");
	tmpAs = null;
	pin = null;
	System.gc();
	return k;
}

public long PwdUpdateStart() {
	warningClear();
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	tmpAs = new ActionSetup(this);
	long k = tmpAs.start(ACTION_PASSWORD, "");
	return k;
}

public long PwdUpdateFinalize(String newpin, String pin) {
	warningClear();
	if (!tmpAs.action.equals(ACTION_PASSWORD))
		return ERR_CONCURRENCY;
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	// The policy check runs first, so a new pin equal to the old one gets ERR_PINREUSED only if
	// the policy accepts it.
	if (Util.checkPin(this, newpin) == false)
		return ERR_PINREFUSED;
	if (pin.equals(newpin))
		return ERR_PINREUSED;

	// Kma is derived from the new pin, while the old pin goes to finalize as the current pin.
	String nKma = generateKma(newpin);
	String pincrypt = Oaep.KpubEncodePin(newpin, Kiw);
	String Kmacrypt = Oaep.KpubEncode(nKma, Kiw);
	long k = tmpAs.finalize(
		pin, 
		"&Kma=" + IW.wsfilter(Kmacrypt) + "&pin=" + IW.wsfilter(pincrypt),
		null,
		newpin,
		nKma
	);
	tmpAs = null;
	newpin = null;
	nKma = null;
	System.gc();
	return k;
}

public long PushRegistrationStart() {
	// Unlike most guards, this one returns 0 (ERR_OK) instead of an error code.
	if (IsMa() == false && IsMac() == false)
		return 0;
	warningClear();
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	tmpAs = new ActionSetup(this);
	long k = tmpAs.start(ACTION_PUSHREGISTRATION, "");
	return k;
}

public long PushRegistrationFinalize(String push_id) {
	if (IsMa() == false && IsMac() == false)
		return 0;
	warningClear();
	if (!tmpAs.action.equals(ACTION_PUSHREGISTRATION))
		return ERR_CONCURRENCY;
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	// Builds {"type":"<Device_OS>","id":"<push_id>"} with push_id inserted verbatim, then
	// URL-encodes the whole string.
	String push = "{\"type\":\"" + Device_OS + "\",\"id\":\"" + push_id + "\"}";
	long k = tmpAs.finalize("", "&push=" + IW.wsfilter(push));
	tmpAs = null;
	System.gc();
	return k;
}

public long PushShouldSynchronize() {
	if (IsMa() == false && IsMac() == false)
		return 0;
	// With no pending operation there is nothing to synchronize, so 0 is returned.
	if (tmpAs == null)
		return 0;
	if (tmpAs.needsync())
		return 1;
	return 0;
}

public long PushActivateCaStart(String alias) {
	if (IsMa() == false && IsMac() == false)
		return 0;
	warningClear();
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	tmpAs = new ActionSetup(this);
	long k = tmpAs.start(ACTION_PUSHACTIVATECA, "&alias=" + alias);
	return k;
}

public long PushActivateCaFinalize(String alias, String pin, boolean ok) {
	if (IsMa() == false && IsMac() == false)
		return 0;
	warningClear();
	if (!tmpAs.action.equals(ACTION_PUSHACTIVATECA))
		return ERR_CONCURRENCY;
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	// The user's approval goes to the server as OK or NOK along with the alias.
	String answer = ok ? "OK" : "NOK";
	long k = tmpAs.finalize(pin, "&alias=" + alias + "&answer=" + answer);
	tmpAs = null;
	pin = null;
	System.gc();
	return k;
}

public long PushOtpStart(String alias) {
	if (IsMa() == false && IsMac() == false)
		return 0;
	warningClear();
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	tmpAs = new ActionSetup(this);
	long k = tmpAs.start(ACTION_PUSHOTP, "&alias=" + alias);
	return k;
}

public long PushOtpFinalize(String alias, String pin, boolean ok) {
	return PushOtpFinalizeExt(alias, pin, ok, 0);
}

/**
 * keyType is appended in decimal; PushOtpFinalize passes 0.
 */
public long PushOtpFinalizeExt(String alias, String pin, boolean ok, long keyType) {
	if (IsMa() == false && IsMac() == false)
		return 0;
	warningClear();
	if (!tmpAs.action.equals(ACTION_PUSHOTP))
		return ERR_CONCURRENCY;
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	String answer = ok ? "OK" : "NOK";
	long k = tmpAs.finalize(pin, "&alias=" + alias + "&answer=" + answer + "&keytype=" + keyType);
	tmpAs = null;
	pin = null;
	System.gc();
	return k;
}

public long Connected() {
	if (IsMac() == false)
		return 0;
	// Seconds until iwconnected, floored at 0.
	long x = data.iwconnected - Util.time70();
	if (x < 0)
		return 0;
	else
		return x;
}

/**
 * Runs start and finalize back to back. If start fails, its code is returned and tmpAs is left
 * holding the disconnect action.
 */
public long Disconnect() {
	if (IsMac() == false)
		return 0;
	warningClear();
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;

	tmpAs = new ActionSetup(this);
	long k = tmpAs.start(ACTION_DISCONNECT, "");
	if (k != 0)
		return k;
	k = tmpAs.finalize("", "");
	tmpAs = null;
	System.gc();
	return k;
}

public long CheckStatus() {
	if (IsMac() == false)
		return 0;
	warningClear();
	// As with ResetStart, a blocked token is allowed here.
	if (IsActivated() != 1)
		return ERR_FORBIDDEN;
	if (MustUpgrade() == 1)
		return ERR_FORBIDDEN;

	tmpAs = new ActionSetup(this);

	long k = tmpAs.start(ACTION_STATUS, "");
	if (k != 0)
		return k;
	k = tmpAs.finalize("", "");
	tmpAs = null;
	System.gc();
	return k;
}

public long CheckPush() {
	if (IsMac() == false && IsMa() == false)
		return 0;
	warningClear();
	if (IsActivated() != 1)
		return ERR_FORBIDDEN;
	if (MustUpgrade() == 1)
		return ERR_FORBIDDEN;

	tmpAs = new ActionSetup(this);

	long k = tmpAs.start(ACTION_CHECKPUSH, "");
	if (k != 0)
		return k;
	k = tmpAs.finalize("", "");
	tmpAs = null;
	System.gc();
	return k;
}

public long OtpShouldSynchronize(int i) {
	long time70 = Util.time70();
	// Trace: queries for service 2 at t=100 and t=150 leave T1=100, so at t=160 the check gives
	// 160-100=60<120 and returns 1.
	if (i != otpRetryService)
		return 0;
	if (otpRetryT1 == 0)
		return 0;
	if (time70 - otpRetryT1 < OTPSYNC_DELAY)
		return 1;
	return 0;
}

public long OtpModeQuery(int i) {
	warningClear();
	long time70 = Util.time70();
	// Switching to another service clears both times, so the window starts over.
	if (i != otpRetryService) {
		otpRetryT0 = 0;
		otpRetryT1 = 0;
	}
	otpRetryService = i;
	// Shifts the previous query time into T1 before recording the current one.
	otpRetryT1 = otpRetryT0;
	otpRetryT0 = time70;

	otp = new Otp(data, i, time70);

	// Asks for a pin only if the token has a pin and the service's Otp requires one.
	return data.iwhasnopin == 0 && otp.getPinrequired() ? 1 : 0;
}

/**
 * Relies on the Otp built by the last OtpModeQuery; after OtpResult that object is gone.
 */
public String OtpGenerate(String pin) {
	warningClear();
	long time70 = Util.time70();
	String res = otp.generate(this, pin, time70);
	pin = null;
	System.gc();

	return res;
}

public long OtpResult(long result) {
	// Reports the host's result to the Otp with the shared data, then drops it so a new mode query
	// is needed.
	otp.result(data, result);
	otp = null;
	System.gc();
	return ERR_OK;
}

public long OnlineOtpStart(int i) {
	if (IsMac() == false && IsMa() == false)
		return ERR_FORBIDDEN;
	warningClear();
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	// The service id, not the index, is sent to the server.
	if (i >= 0 && i < data.iwsrvn) {
		tmpAs = new ActionSetup(this);
		long k = tmpAs.start(ACTION_OTP, "&sid=" + data.iwsrvid[i]);

		return k;
	} else {
		return ERR_FORBIDDEN; // only for safety
	}
}

public long OnlineOtpFinalize(int i, String pin) {
	return OnlineOtpFinalizeExt(i, pin, 0);
}

/**
 * After the server step succeeds, the code is computed locally from K1, defi and the service
 * secret, encoded according to format.
 */
public long OnlineOtpFinalizeExt(int i, String pin, long keyType) {
	if (IsMac() == false && IsMa() == false)
		return ERR_FORBIDDEN;
	warningClear();
	if (tmpAs == null || !tmpAs.action.equals(ACTION_OTP))
		return ERR_CONCURRENCY;
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	if (i >= 0 && i < data.iwsrvn) {

		String sid = data.iwsrvid[i];

		long k = tmpAs.finalize(pin, "&sid=" + sid + "&keytype=" + keyType);
		tmpAs = null;
		System.gc();

		if (k != 0) {
			pin = null;
			return k;
		}

		// i is overwritten so iwsrvid[i] and the secret below belong to the service named by sid.
		i = data.getServiceIndex(sid);
		if (i < 0) {
			return ERR_FORBIDDEN; // Warning : in this case service has been deleted meanwhile
		}

		String secret = data.getSecret(data.iwsrvid[i]);

		// The pin is needed here only to derive Kma when the secret is stored encrypted.
		if (defi > 0) {
			String Kma = generateKma(pin);
			secret = Util.decodeAesFromHex128(secret, Kma);
		}

		String s4 = data.iwK1 + ":" + defi + ":" + secret;
		long is4 = Util.sha256int38(s4);

		// Only "8LC" and "8C" are handled. Any other format returns ERR_OTHER and leaves mask and
		// OTP unchanged.
		if ("8LC".equals(format)) {
			OTP = Otp.tobase36(is4, 8);
		} else if ("8C".equals(format)) {
			// Keeps the low 23 bits, so the value is at most 8388607 (7 decimal digits) before
			// tobase10 formats it to 8.
			is4 = is4 & ((1L << 23) - 1);
			OTP = Otp.tobase10(is4, 8);
		} else {
			return ERR_OTHER;
		}

		// Assigns rather than adds the bit, so a previous MSK_SEAL state is replaced.
		mask = IW.MSK_OTP;

		pin = null;
		return ERR_OK;
	} else
		return ERR_FORBIDDEN; // only for safety
}

public long OtpAnswersGet() {
	return mask;
}

public String OtpAnswerOtp() {
	if ((mask & IW.MSK_OTP) != 0)
		return OTP;
	else
		return null;
}

public long OnlineSealStart(int i) {
	if (IsMac() == false)
		return ERR_FORBIDDEN;
	warningClear();
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	// An out-of-range index returns ERR_FORBIDDEN without starting anything.
	if (i >= 0 && i < data.iwsrvn) {
		tmpAs = new ActionSetup(this);
		long k = tmpAs.start(ACTION_SEAL, "&sid=" + data.iwsrvid[i]);
		return k;
	} else {
		return ERR_FORBIDDEN; // only for safety
	}
}

public long OnlineSealFinalize(int i, String pin, String sealdata) {
	return OnlineSealFinalizeExt(i, pin, 0, sealdata);
}

public long OnlineSealFinalizeExt(int i, String pin, long keyType, String sealdata) {
	if (IsMac() == false)
		return ERR_FORBIDDEN;
	warningClear();
	if (tmpAs == null || !tmpAs.action.equals(ACTION_SEAL))
		return ERR_CONCURRENCY;
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	if (i >= 0 && i < data.iwsrvn) {
		String sid = data.iwsrvid[i];
		long k = tmpAs.finalize(pin, "&sid=" + sid + "&keytype=" + keyType);
		tmpAs = null;
		System.gc();

		if (k != 0) {
			pin = null;
			return k;
		}

		// As for the online OTP, finalize may refresh the service list, so the index is looked up
		// again by sid.
		i = data.getServiceIndex(sid);
		if (i < 0) {
			return ERR_FORBIDDEN; // Warning : in this case service has been deleted meanwhile
		}

		String secret = data.getSecret(data.iwsrvid[i]);
		// Kma is always derived here because the seal key ksc is decrypted with it even when defi
		// is 0.
		String Kma = generateKma(pin);
		if (defi > 0)
			secret = Util.decodeAesFromHex128(secret, Kma);

		String s4 = data.iwK1 + ":" + defi + ":" + secret;
		long is4 = Util.sha256int38(s4);

		mask = IW.MSK_SEAL;

		String ksc = Util.decodeAesFromHex128(data.iwsrvksc[i], Kma);
		String m3 = ksc + ":" + sealdata;
		long im3 = Util.sha256int64(m3);
		/* tRSA */log("im3=" + im3);
		long e = 8192;
		// Multiplying by 8192 (2^13) shifts is4 left 13 bits and the low 13 bits of im3 fill the
		// gap: is4=1 with those bits equal to 5 gives 8197.
		long x51 = is4 * e;
		x51 = x51 + (im3 & (e - 1));
		// The shift is arithmetic, so a negative im3 brings in ones; the 51-bit mask keeps only
		// bits 13 to 63 of im3.
		long y51 = im3 >> 13;
		y51 &= 0x7ffffffffffffL;
		// interleave the bits of both halves
		long fx51 = (x51 & 0xaaaaaaaaaaaaaL) | (y51 & 0x5555555555555L);
		long fy51 = (y51 & 0xaaaaaaaaaaaaaL) | (x51 & 0x5555555555555L);
		// Two 10-character base-36 halves give a 20-character code.
		OTP = Otp.tobase36(fx51, 10) + Otp.tobase36(fy51, 10);

		pin = null;
		Kma = null;
		return ERR_OK;
	} else
		return ERR_FORBIDDEN; // only for safety
}

public long SealAnswersGet() {
	return mask;
}

public String SealAnswerOtp() {
	// Either mask bit releases the code.
	if ((mask & (IW.MSK_OTP | IW.MSK_SEAL)) != 0)
		return OTP;
	else
		return null;
}

/**
 * Runs OtpModeQuery only to build the Otp and update the retry times, then always returns 1, so a
 * seal always asks for the pin.
 */
public long SealModeQuery(int i) {

	OtpModeQuery(i);

	return 1;
}

public long SealShouldSynchronize(int i) {

	return OtpShouldSynchronize(i);
}

public String SealGenerate(String pin, String sealdata) {
	warningClear();

	long time70 = Util.time70();

	String Kma = generateKma(pin);

	// The 8C format yields the numeric value is4, which is then mixed with the hash of the seal
	// data.
	long is4 = otp.generateUsingFormat(this, pin, time70, "8C", Kma);

	/* tRSA */log("is4=" + is4);
	String ksc = Util.decodeAesFromHex128(otp.ksc, Kma);
	String m3 = ksc + ":" + sealdata;
	long im3 = Sha256.sha256int(m3);
	/* tRSA */log("im3=" + im3);

	// Keeps the low 20 bits of the seal hash (0 to 1048575).
	long x20 = im3 & ((1 << 20) - 1);
	/* tRSA */log("x20=" + x20);

	long mask23 = (1 << 23) - 1;
	// * binds tighter than &, so this takes bits 3 to 25 of is4 and shifts them down: is4=181
	// gives (181 & ...000) = 176, then 22.
	long x23 = (is4 & mask23 * 8) >> 3;
	x23 = x23 & mask23;
	/* tRSA */log("x23=" + x23);

	// Appends the low 3 bits of is4 under x20: x20=1 with is4=181 gives 8+5=13.
	long y23 = x20 * 8 + (is4 & 7);
	/* tRSA */log("y23=" + y23);

	// 0x2aaaaa covers odd bits 1 to 21 and 0x555555 even bits 0 to 22, so each result keeps 23
	// bits taken alternately from x23 and y23.
	long fx23 = (x23 & 0x2aaaaa) | (y23 & 0x555555);
	/* tRSA */log("fx23=" + fx23);
	long fy23 = (y23 & 0x2aaaaa) | (x23 & 0x555555);
	/* tRSA */log("fy23=" + fy23);

	// fx23 fills the upper 23 bits and fy23 the lower, so i46 < 2^46 = 70368744177664, which fits
	// the 9 base-36 digits (36^9 = 101559956668416).
	long i46 = fx23 * (1 << 23) + fy23;
	/* tRSA */log("i46=" + i46);

	String res = Otp.tobase36(i46, 9);

	pin = null;
	Kma = null;
	System.gc();

	return res;
}

public long SetBiokeyStart() {
	warningClear();
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	tmpAs = new ActionSetup(this);
	return tmpAs.start(ACTION_SETBIOKEY, "");
}

public long SetBiokeyFinalize(String biokey, String pin) {
	warningClear();
	if (!tmpAs.action.equals(ACTION_SETBIOKEY))
		return ERR_CONCURRENCY;
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;

	// The biokey is encrypted under Kiw the same way as a pin; the current pin goes to finalize.
	String cryptedBioKey = Oaep.KpubEncodePin(biokey, Kiw);
	long k = tmpAs.finalize(pin, "&biokey=" + IW.wsfilter(cryptedBioKey));
	tmpAs = null;
	System.gc();
	return k;
}

public long UnsetBiokeysStart() {
	warningClear();
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	tmpAs = new ActionSetup(this);
	return tmpAs.start(ACTION_UNSETBIOKEYS, "");
}

public long UnsetBiokeysFinalize(String pin) {
	warningClear();
	if (!tmpAs.action.equals(ACTION_UNSETBIOKEYS))
		return ERR_CONCURRENCY;
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;

	long k = tmpAs.finalize(pin, "");
	tmpAs = null;
	System.gc();
	return k;
}

public long NewSNStart() {
	warningClear();
	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;
	tmpAs = new ActionSetup(this);

	long k = tmpAs.start(ACTION_NEWSN, "");
	return k;
}

public long NewSNFinalize(String pin) {
	warningClear();
	if (!tmpAs.action.equals(ACTION_NEWSN))
		return ERR_CONCURRENCY;

	if (CheckForbidden(true, false, false))
		return ERR_FORBIDDEN;

	// Kma is derived from the current pin and the existing iwalea, and sent with the serial.
	String Kma = generateKma(pin);

	String Kmacrypt = Oaep.KpubEncode(Kma, Kiw);

	long k = tmpAs.finalize(
		pin,
		"&serial=" + IW.wsfilter(getSerial()) + "&Kma=" + IW.wsfilter(Kmacrypt),
		null,
		null,
		Kma
	);

	tmpAs = null;
	System.gc();

	return k;
}

/**
 * Moves stored times back by dt as if the clock had jumped forward: iwTref 1000 with dt 60 becomes
 * 940. Zero means unset and stays zero.
 */
public void SkipTime(long dt) {
	if (data.iwTref != 0)
		data.iwTref -= dt;

	if (data.iwlastt1 != 0)
		data.iwlastt1 -= dt;
	if (data.iwlastt2 != 0)
		data.iwlastt2 -= dt;
	if (data.iwlastt3 != 0)
		data.iwlastt3 -= dt;

	if (otpRetryT0 != 0)
		otpRetryT0 -= dt;
	if (otpRetryT1 != 0)
		otpRetryT1 -= dt;

	// Marks the data as changed so the shifted times get saved.
	data.dataTouch();

}

public void NoUnsync(boolean b) {
	nounsync = b;
}

public void DeltaRhodt(int i) {
	deltarhodt = i;
}

public void debugIdSet(String id) {
	// Overwrites the id without dataTouch, so StorageDataChanged does not report this change.
	data.iwid = id;

}

public String getId() {
	return data.iwid;
}

public void dump(String pin) {
	// Kma is derived from the given pin for Data.dump, then the stored record is logged.
	String Kma = generateKma(pin);
	data.dump(this, Kma);

	log(data.StorageDataGet());
	pin = null;
	Kma = null;
	System.gc();

}

}

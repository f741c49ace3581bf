/*
 * Holds the library's persisted state as public fields. StorageDataGet flattens that state into
 * one "&&"-separated string, and the constructor parses such a string back by reading a version
 * token first. That token sends parsing to load0xx for the 0.0.x layout or load1xx for the 0.2.x
 * layout. synchro merges a server XML reply into the same fields, and addSecret and password
 * change the stored secrets. Each of them sets the dataupdate flag, which dataChanged reads and
 * clears so the caller knows to save again. Loading a 0.0.x string sets mustupgrade, which freezes
 * saving and change reporting.
 */
package com.renvozo.iwlib;

import com.renvozo.iwlib.security.Sha256;

public class Data {
	
	/**
	 * Version strings the constructor recognises as the first token of stored data; versionNumber
	 * maps each one to a comparable number.
	 */
	static String V0_0_10="0.0.10";
	static String V0_0_11="0.0.11";
	static String V0_0_12="0.0.12";
	static String V0_0_13="0.0.13";
	static String V0_2_1="0.2.1";
	static String V0_2_2="0.2.2";
	static String V0_2_3="0.2.3";
	static String V0_2_4="0.2.4";
	static String V0_2_5="0.2.5";
	static String V0_2_6="0.2.6";
	static String V0_2_7="0.2.7";
	static String V0_2_8="0.2.8";
	static String V0_2_9="0.2.9";
	static String V0_2_10="0.2.10";
	static String V0_2_11="0.2.11";
	static String V0_2_12="0.2.12";
	static String V0_2_13="0.2.13";
	static String V0_2_14="0.2.14";
	static String V0_2_15="0.2.15";
	static String V0_2_16="0.2.16";
	static String V0_2_17="0.2.17";
	/**
	 * Field separator of the storage string; free-text fields pass through filterSave so an "&"
	 * inside them cannot form a separator.
	 */
	static String separe="&&";
	/**
	 * Set by load0xx and cleared by load1xx; while true, StorageDataGet returns the text given to
	 * the constructor and dataChanged reports no change.
	 */
	public boolean mustupgrade=false;
	String initialState;
	public String iwid="";
	public String iwalea="";
	public long iwblocked=0;
	public long iwhasnopin=0;
	public long iwTsync=0;
	public String iwKpubFactory="";
	public long iwconnected=0;
	public String iwserver="";
	public String iwJ="";
	public String iwK="";
	public String iwK0="";
	public String iwK1="";
	public long iwTref=0;
	public long iwcancelpin=0;
	public long iwnboka=0;
	public long iwlastt1=0;
	public long iwlastt2=0;
	public long iwlastt3=0;
	public long iwlastbp=0;
	public String iwstackrand="";
	public String iwstack="";
	public String iwH="";
	public long iwsrvn=0;
	/**
	 * Parallel per-service arrays, indexed from 0 to iwsrvn-1 and reallocated together by load1xx
	 * and by synchro.
	 */
	public String[] iwsrvid;
	public String[] iwsrvname;
	public String[] iwsrvlogo;
	public String[] iwsrvurl;
	public long[] iwsrvonlineotp;
	public String[] iwsrvaccountname;
	public long[] iwsrvconnected;
	public String[] iwsrvsecure;
	public String[] iwsrvksc;
	public long iwsecn=0;
	public String[] iwsecid;
	public String[] iwsecval;
	public long iwmsgtime=0;
	public long iwmsgn=0;
	public String[] iwmsgid;
	public String[] iwmsgtitle;
	public String[] iwmsgcontent;
	public long[] iwmsgack;
	public long iwmajorversion=0;
	public String iwnewversion="";
	public String iwnewversionurl="";
	/**
	 * Set to 1 by dataTouch and read and cleared by dataChanged.
	 */
	long dataupdate=0;

	IW iw;	

	public void dataTouch() {dataupdate=1;}

	/**
	 * Returns 1 once after any dataTouch, then 0 until the next touch; while mustupgrade is set it
	 * returns 0 and leaves the flag untouched.
	 */
	public long dataChanged() 
		{
		if (mustupgrade) return 0;
		long x=dataupdate; 
		dataupdate=0; 
		return x; 
		}

	/**
	 * Maps a stored version string to a number built from its digits: "0.2.12" gives 0x212,
	 * "0.0.12" gives 0x0C. An unrecognised string gives 0.
	 */
	private long versionNumber(String v)
		{
		// Tested first, so a string equal to the running version always maps to 0x217.
		if (v.compareTo(IW.VersionGet())==0) return 0x00000217; //535
		if (v.compareTo(V0_2_17)==0) return 0x00000217; //535
		if (v.compareTo(V0_2_16)==0) return 0x00000216; //534
		if (v.compareTo(V0_2_15)==0) return 0x00000215; //533
		if (v.compareTo(V0_2_14)==0) return 0x00000214; //532
		if (v.compareTo(V0_2_13)==0) return 0x00000213; //531
		if (v.compareTo(V0_2_12)==0) return 0x00000212; //530
		if (v.compareTo(V0_2_11)==0) return 0x00000211; //529
		if (v.compareTo(V0_2_10)==0) return 0x00000210; //528
		if (v.compareTo(V0_2_9)==0) return 0x00000209; //521
		if (v.compareTo(V0_2_8)==0) return 0x00000208; //520
		if (v.compareTo(V0_2_7)==0) return 0x00000207; //519
		if (v.compareTo(V0_2_6)==0) return 0x00000206; //518
		if (v.compareTo(V0_2_5)==0) return 0x00000205; //517
		if (v.compareTo(V0_2_4)==0) return 0x00000204; //516
		if (v.compareTo(V0_2_3)==0) return 0x00000203; //515
		if (v.compareTo(V0_2_2)==0) return 0x00000202; //514
		if (v.compareTo(V0_2_1)==0) return 0x00000201; //513
		// The 0.0.x versions map below 0x100, which is the threshold the constructor uses to
		// choose load0xx.
		if (v.compareTo(V0_0_13)==0) return 0x0000000D; 
		if (v.compareTo(V0_0_12)==0) return 0x0000000C; 
		if (v.compareTo(V0_0_11)==0) return 0x0000000B; 
		if (v.compareTo(V0_0_10)==0) return 0x0000000A; 
		return 0;
		}

	/**
	 * Escapes "&" so that no saved value can contain the separator. For example, "a&&b" is saved
	 * as "a&amp;&amp;b", and filterLoad restores it.
	 */
	private String filterSave(String src)
		{
		return Ixml.StringReplace(src, "&", "&amp;");
		}

	/**
	 * Reverses filterSave. Only fields written through filterSave are passed through it by
	 * load1xx.
	 */
	private String filterLoad(String src)
		{
		return Ixml.StringReplace(src, "&amp;", "&");
		}


		
	public String StorageDataGet()
		{
		// A legacy string is handed back unchanged, so the 0.0.x data is never rewritten in the
		// 0.2.x layout.
		if (mustupgrade) return initialState;
		String x="";
		x=IW.VersionGet();
		x+=separe+iwid+separe+iwalea+separe+iwblocked;
		x+=separe+iwhasnopin;
		x+=separe+iwTsync+separe+iwKpubFactory;
		// Which optional fields appear depends on IW.IsMac() and IW.IsMa(), so load1xx must test
		// the same flags at the same points, or every later token shifts by one.
		if (IW.IsMac()) x+=separe+iwconnected+separe+iwserver;
		x+=separe+iwJ+separe+iwK+separe+iwK0+separe+iwK1+separe+iwTref;
		x+=separe+iwcancelpin+separe+iwnboka+separe+iwlastt1+separe+iwlastt2+separe+iwlastt3;
		x+=separe+iwlastbp+separe+iwstackrand+separe+iwstack+separe+iwH;
		x+=separe+iwsrvn;
		for (int i=0;i<iwsrvn;i++)
			{
			// Ids are written raw; only name and logo are escaped.
			x+=separe+iwsrvid[i]+separe+filterSave(iwsrvname[i])+separe+filterSave(iwsrvlogo[i]);
			if (IW.IsMa()) {x+=separe+filterSave(iwsrvurl[i]);x+=separe+filterSave(iwsrvaccountname[i]);x+=separe+iwsrvonlineotp[i];}
			if (IW.IsMac()) x+=separe+iwsrvconnected[i];
			x+=separe+iwsrvsecure[i];
			if (IW.IsMac()) x+=separe+iwsrvksc[i];
			}
		x+=separe+iwsecn;
		for (int i=0;i<iwsecn;i++) x+=separe+iwsecid[i]+separe+iwsecval[i];
		x+=separe+iwmsgn+separe+iwmsgtime;
		for (int i=0;i<iwmsgn;i++) x+=separe+iwmsgid[i]+separe+filterSave(iwmsgtitle[i])+separe+filterSave(iwmsgcontent[i])+separe+iwmsgack[i];
		// The trailing separator closes the last field.
		x+=separe+iwmajorversion+separe+filterSave(iwnewversion)+separe+filterSave(iwnewversionurl)+separe;
		return x;
		}

	/**
	 * Copies the new-version tags from a server reply and marks the data as changed so it gets
	 * saved.
	 */
	public void checknewversion(Ixml root)
		{
		iwnewversion=root.subtagValue("newversion");
		iwnewversionurl=root.subtagValue("newversionurl");
		dataTouch();
		}
		
		
	private void load0xx(long vn, Tokenizer tb)
		{
		long j;
		boolean newversionsaved;
		// Only versions 0.0.12 and later (0x0C and up) stored the three new-version fields at the
		// end.
		newversionsaved=vn>=0x0C;
		//-----------------------------		legacy 0.0.x storage format
		iwid=tb.nextToken();
		// Tokens that the 0.0.x layout stores but this class does not keep are read and discarded
		// so the following fields stay aligned.
		tb.nextToken();		// save alea
		tb.nextToken();		// save inpin
		iwJ=tb.nextToken();
		iwK=tb.nextToken();
		iwK1=tb.nextToken();
		iwTref=tb.nextTokenI();
		iwcancelpin=tb.nextTokenI();
		iwnboka=tb.nextTokenI();
		iwlastt1=tb.nextTokenI();
		iwlastt2=tb.nextTokenI();
		iwlastt3=tb.nextTokenI();
		iwlastbp=tb.nextTokenI();
		iwstackrand=tb.nextToken();
		iwstack=tb.nextToken();
		iwH=tb.nextToken();
		iwsrvn=tb.nextTokenI();
		// Only four service arrays are built from the legacy layout. The url, account name,
		// online-OTP and ksc arrays stay as they were, and legacy strings are not unescaped with
		// filterLoad.
		iwsrvid=new String[(int)iwsrvn];
		iwsrvname=new String[(int)iwsrvn];
		iwsrvlogo=new String[(int)iwsrvn];
		iwsrvsecure=new String[(int)iwsrvn];
		for (j=0;j<iwsrvn;j++)
			{
			iwsrvid[(int)j]=tb.nextToken();
			iwsrvname[(int)j]=tb.nextToken();
			tb.nextToken();		// skipped field
			iwsrvlogo[(int)j]=tb.nextToken();
			iwsrvsecure[(int)j]=tb.nextToken();
			}
		iwmsgn=tb.nextTokenI();
		iwmsgtime=tb.nextTokenI();
		iwmsgid=new String[(int)iwmsgn];
		iwmsgtitle=new String[(int)iwmsgn];
		iwmsgcontent=new String[(int)iwmsgn];
		iwmsgack=new long[(int)iwmsgn];
		for (j=0;j<iwmsgn;j++)
			{
			iwmsgid[(int)j]=tb.nextToken();
			iwmsgtitle[(int)j]=tb.nextToken();
			iwmsgcontent[(int)j]=tb.nextToken();
			iwmsgack[(int)j]=tb.nextTokenI();
			}
		if (newversionsaved)
			{
			iwmajorversion=tb.nextTokenI();
			iwnewversion=tb.nextToken();
			iwnewversionurl=tb.nextToken();
			}
		// Marks the state as legacy, which makes StorageDataGet return initialState and
		// dataChanged return 0.
		mustupgrade=true;
		}


	private void load1xx(long vn, Tokenizer tb)
		{
		long j;
		//-----------------------------		0.2.x storage format
		iwid=tb.nextToken();
		iwalea=tb.nextToken();
		iwblocked=tb.nextTokenI();
		// Fields added in later 0.2.x versions are read only when the stored version has them.
		// Here iwhasnopin starts at 0.2.7 (0x207); otherwise it keeps its default of 0.
		if (vn>=0x207) {
			iwhasnopin=tb.nextTokenI();
		}
		iwTsync=tb.nextTokenI();
		iwKpubFactory=tb.nextToken();
		if (IW.IsMac()) {
			iwconnected=tb.nextTokenI();
			iwserver=tb.nextToken();
		}
		iwJ=tb.nextToken();
		iwK=tb.nextToken();
		iwK0=tb.nextToken();
		iwK1=tb.nextToken();
		iwTref=tb.nextTokenI();
		iwcancelpin=tb.nextTokenI();
		iwnboka=tb.nextTokenI();
		iwlastt1=tb.nextTokenI();
		iwlastt2=tb.nextTokenI();
		iwlastt3=tb.nextTokenI();
		iwlastbp=tb.nextTokenI();
		iwstackrand=tb.nextToken();
		iwstack=tb.nextToken();
		iwH=tb.nextToken();
		// The count comes from the string itself, and every service array is sized from it before
		// the loop fills them.
		iwsrvn=tb.nextTokenI();
		iwsrvid=new String[(int)iwsrvn];
		iwsrvname=new String[(int)iwsrvn];
		iwsrvlogo=new String[(int)iwsrvn];
		iwsrvurl=new String[(int)iwsrvn];
		iwsrvaccountname=new String[(int)iwsrvn];
		iwsrvonlineotp=new long[(int)iwsrvn];
		if (IW.IsMac()) iwsrvconnected=new long[(int)iwsrvn];
		iwsrvsecure=new String[(int)iwsrvn];
		iwsrvksc=new String[(int)iwsrvn];
		for (j=0;j<iwsrvn;j++)
			{
			iwsrvid[(int)j]=tb.nextToken();
			iwsrvname[(int)j]=filterLoad(tb.nextToken());
			iwsrvlogo[(int)j]=filterLoad(tb.nextToken());
			if (IW.IsMac()) iwsrvconnected[(int)j]=tb.nextTokenI();
			
			// Missing fields get empty defaults. For example, data stored by 0.2.5 (0x205) has a
			// url and ksc but no account name (from 0x212) and no online-OTP value (from 0x208),
			// so those become "" and 0.
			if ((vn>=0x203) && (IW.IsMa())) iwsrvurl[(int)j]=filterLoad(tb.nextToken());
			else iwsrvurl[(int)j]="";
			if ((vn>=0x212) && (IW.IsMa())) iwsrvaccountname[(int)j]=filterLoad(tb.nextToken());
			else iwsrvaccountname[(int)j]="";
			if ((vn>=0x208) && (IW.IsMa())) iwsrvonlineotp[(int)j]=tb.nextTokenI();
			else iwsrvonlineotp[(int)j]=0;
			iwsrvsecure[(int)j]=tb.nextToken();
			if ((vn>=0x203) && (IW.IsMac())) iwsrvksc[(int)j]=tb.nextToken();
			else iwsrvksc[(int)j]="";
			}
		iwsecn=tb.nextTokenI();
		iwsecid=new String[(int)iwsecn];
		iwsecval=new String[(int)iwsecn];
		for (j=0;j<iwsecn;j++)
			{
			iwsecid[(int)j]=tb.nextToken();
			iwsecval[(int)j]=tb.nextToken();
			}
		iwmsgn=tb.nextTokenI();
		iwmsgtime=tb.nextTokenI();
		iwmsgid=new String[(int)iwmsgn];
		iwmsgtitle=new String[(int)iwmsgn];
		iwmsgcontent=new String[(int)iwmsgn];
		iwmsgack=new long[(int)iwmsgn];
		for (j=0;j<iwmsgn;j++)
			{
			iwmsgid[(int)j]=tb.nextToken();
			iwmsgtitle[(int)j]=filterLoad(tb.nextToken());
			iwmsgcontent[(int)j]=filterLoad(tb.nextToken());
			iwmsgack[(int)j]=tb.nextTokenI();
			}
		// Every 0.2.x layout ends with the major version and the two new-version strings.
		iwmajorversion=tb.nextTokenI();
		iwnewversion=filterLoad(tb.nextToken());
		iwnewversionurl=filterLoad(tb.nextToken());
		mustupgrade=false;
		}

		
	public Data(String data, IW iw)
		{
		this.iw=iw;
		// The raw text is kept so StorageDataGet can return it unchanged when a legacy layout was
		// loaded.
		initialState=data;
		Tokenizer tb=new Tokenizer(data, separe);
		dataupdate=0;
		
		//-----------------------------		Version du fichier
		String v=tb.nextToken();
		long vn=versionNumber(v);
		// For an unrecognised version, all fields keep their defaults; iwid stays empty, so isOk()
		// returns false.
		if (vn==0) { return; }
				
		if (vn<0x100) load0xx(vn, tb);
		else load1xx(vn, tb);


		}
			
		
	/**
	 * Linear search on the secret id; returns the first match's stored value, or the literal
	 * "none" when the id is absent.
	 */
	public String getSecret(String id)
		{
		for (int i=0;i<iwsecn;i++)
			if (iwsecid[i].equals(id))
				return iwsecval[i];
		return "none";
		}

		
	/**
	 * Replaces the value of an existing id in place; otherwise appends the pair to both arrays.
	 * Either way the data is marked as changed.
	 */
	public void addSecret(String id, String val)
		{
		for (int i=0;i<iwsecn;i++)
			if (iwsecid[i].equals(id))
				{
				iwsecval[i]=val;
				dataTouch();
				return;
				}

		// Grows both arrays by one, copying the old entries. For example, with iwsecn 2 a new pair
		// lands at index 2 and iwsecn becomes 3.
		long n=iwsecn+1;
		String[] iwsecid2=new String[(int)n];
		String[] iwsecval2=new String[(int)n];
		for (int i=0;i<iwsecn;i++) iwsecid2[i]=iwsecid[i];
		for (int i=0;i<iwsecn;i++) iwsecval2[i]=iwsecval[i];

		iwsecid2[(int)iwsecn]=id;
		iwsecval2[(int)iwsecn]=val;

		iwsecn=n;		
		iwsecid=iwsecid2;
		iwsecval=iwsecval2;
		
		dataTouch();
		}
	

	/**
	 * Returns the position of the service id in iwsrvid, or -1 for null, empty or unknown ids.
	 */
	public int getServiceIndex(String id)
		{
		if (id==null) return -1;
		if (id.isEmpty()) return -1;
		for (int i=0;i<iwsrvn;i++)
			if (iwsrvid[i].equals(id)) return i;
		return -1;
		}

	
	/**
	 * Clamps n to at least 0 and to the shortest list, counting a null list as 0. For example, n=5
	 * with lists of length 3 and 4 gives 3, so later loops never index past any list.
	 */
	private static long boundCount(long n, Ixml[]... lists)
		{
		if (n<0) n=0;
		for (Ixml[] l : lists)
			{
			int len=(l==null)?0:l.length;
			if (n>len) n=len;
			}
		return n;
		}

	/**
	 * Merges a server reply into the fields: each scalar changes only when its tag is non-empty.
	 * K0, K1 and H arrive encrypted with Kma and are stored decrypted. The service block and the
	 * message block are rebuilt completely only when s_n or m_n is present. The data is always
	 * marked as changed at the end.
	 */
	public void synchro(IW iw, Ixml root, String Kma)
		{
		String id;
		Ixml[] lid, lname, llogo, lurl, laccountname, lonlineotp, lconnected, lsecure, lksc, ltitle, lcontent, lack;
		String x;

		id=root.subtagValue("id");
		if (id.length()>0) iwid=id;

		String server=root.subtagValue("server");
		if (server.length()>0) iwserver=server;
			
		String K0=root.subtagValue("K0");
		if (K0.length()>0) iwK0=Util.decodeAesFromHex128(K0, Kma);

		String K1=root.subtagValue("K1");
		if (K1.length()>0) iwK1=Util.decodeAesFromHex128(K1, Kma);

		String dK1=root.subtagValue("dK1");
		// dK1 is applied after K1, so when a reply carries both, the hash is derived from the
		// newly decoded K1; the new K1 is sha256_128 of "<old K1>;<dK1>".
		if (dK1.length()>0) iwK1=Sha256.sha256_128(""+iwK1+";"+dK1);
			
		x=root.subtagValue("J");
		if (x.length()>0)
			{
			iwJ=x;
			// A new J restarts iwTref from the current time and resets the caller's
			// otpRetryService to -1.
			iwTref=Util.time70();
			iw.otpRetryService=-1;
			}
			
		x=root.subtagValue("K");
		if (x.length()>0) iwK=x;
			
		String H=root.subtagValue("H");
		if (H.length()>0) iwH=Util.decodeAesFromHex128(H, Kma);
			
		x=root.subtagValue("connected");
		// The received value is added to Util.time70(), so the stored value is an absolute time
		// rather than the received number.
		if (x.length()>0) iwconnected=Util.atoi(x)+Util.time70();

		x=root.subtagValue("s_n");
		// A new service list resets the counters and the stack fields and reads Tsync before
		// rebuilding all service arrays.
		if (x.length()>0)
			{
			iwcancelpin=0;
			iwnboka=0;
			iwlastt1=0;
			iwlastt2=0;
			iwlastt3=0;
			iwlastbp=0;
			iwstackrand="";
			iwstack="";
			iwTsync=root.subtagValueInt("Tsync");
			long srvn=root.subtagValueInt("s_n");
			// The count is clamped to the lists every loop below indexes; s_onlineotp is not part
			// of the clamp and is guarded per index instead.
			srvn=boundCount(srvn, root.subtags("s_id"), root.subtags("s_name"), root.subtags("s_icon"), root.subtags("s_secure"));
			if (IW.IsMa()) srvn=boundCount(srvn, root.subtags("s_url"), root.subtags("s_accountname"));
			if (IW.IsMac()) srvn=boundCount(srvn, root.subtags("s_connected"), root.subtags("s_ksc"));
			iwsrvn=srvn;
			iwsrvid=new String[(int) iwsrvn];
			iwsrvname=new String[(int) iwsrvn];
			iwsrvlogo=new String[(int) iwsrvn];
			iwsrvurl=new String[(int) iwsrvn];
			iwsrvaccountname=new String[(int) iwsrvn];
			iwsrvonlineotp=new long[(int) iwsrvn];
			if (IW.IsMac()) iwsrvconnected=new long[(int) iwsrvn];
			iwsrvksc=new String[(int) iwsrvn];
			iwsrvsecure=new String[(int) iwsrvn];
			
			lid=root.subtags("s_id");
			for (int i=0;i<iwsrvn;i++) iwsrvid[i]=lid[i].getVal();
			
			lname=root.subtags("s_name");
			for (int i=0;i<iwsrvn;i++) iwsrvname[i]=lname[i].getVal();
			
			llogo=root.subtags("s_icon");
			for (int i=0;i<iwsrvn;i++) iwsrvlogo[i]=llogo[i].getVal();

			if (IW.IsMa())
				{
				lurl=root.subtags("s_url");
				laccountname=root.subtags("s_accountname");
				lonlineotp=root.subtags("s_onlineotp");
				for (int i=0;i<iwsrvn;i++)  
					{
					iwsrvurl[i]=lurl[i].getVal();
					iwsrvaccountname[i]=laccountname[i].getVal();
					// Services beyond the s_onlineotp list get 0.
					if (i<lonlineotp.length) iwsrvonlineotp[i]=Util.atoi(lonlineotp[i].getVal());
					else iwsrvonlineotp[i]=0;
					}
				}
			else 
				{
				for (int i=0;i<iwsrvn;i++)  
					{
					iwsrvurl[i]="";
					iwsrvaccountname[i]="";
					iwsrvonlineotp[i]=0;
					}
				}
			
			if (IW.IsMac())
				{
				lconnected=root.subtags("s_connected");
				for (int i=0;i<iwsrvn;i++) iwsrvconnected[i]=Util.atoi(lconnected[i].getVal());
				lksc=root.subtags("s_ksc");
				for (int i=0;i<iwsrvn;i++) iwsrvksc[i]=lksc[i].getVal();
				}
			else
				{
				for (int i=0;i<iwsrvn;i++)  iwsrvksc[i]="";
				}
			
			lsecure=root.subtags("s_secure");
			for (int i=0;i<iwsrvn;i++) iwsrvsecure[i]=lsecure[i].getVal();
			
			// Tells the caller that a service list was just received.
			iw.synchroJustDone=1;
			}
		
		// A message list replaces all stored messages and sets iwmsgtime to now; the count is
		// clamped the same way as the services.
		x=root.subtagValue("m_n");
		if (x.length()>0)
			{
			iwmsgtime=Util.time70();
			long msgn=root.subtagValueInt("m_n");
			iwmsgn=boundCount(msgn, root.subtags("m_id"), root.subtags("m_title"), root.subtags("m_content"), root.subtags("m_ack"));
			iwmsgid=new String[(int) iwmsgn];
			iwmsgtitle=new String[(int) iwmsgn];
			iwmsgcontent=new String[(int) iwmsgn];
			iwmsgack=new long[(int) iwmsgn];
			
			lid=root.subtags("m_id");
			for (int i=0;i<iwmsgn;i++) iwmsgid[i]=lid[i].getVal();
			
			ltitle=root.subtags("m_title");
			for (int i=0;i<iwmsgn;i++) iwmsgtitle[i]=ltitle[i].getVal();
			
			lcontent=root.subtags("m_content");
			for (int i=0;i<iwmsgn;i++) iwmsgcontent[i]=lcontent[i].getVal();
			
			lack=root.subtags("m_ack");
			for (int i=0;i<iwmsgn;i++) iwmsgack[i]=lack[i].getValInt();
			}
		
		dataTouch();
		}
	
	/**
	 * When IW.IsMa() is true, re-encrypts every stored secret value from key Kma to nKma and marks
	 * the data as changed. Otherwise nothing changes.
	 */
	public void password(String Kma, String nKma)
		{
		if (IW.IsMa())
			{
			for (int i=0;i<iwsecn;i++)
				{
				String x=Util.decodeAesFromHex128(iwsecval[i],Kma);
				iwsecval[i]=Util.encodeAesFromHex(x,nKma);
				}
			dataTouch();
			}
		}
	
		
	/**
	 * True only when an id is present, which needs a recognised storage string or a synchro reply
	 * that carried an id.
	 */
	public boolean isOk()
		{
		if (iwid.length()>0) return true;
		else return false;
		}
	
	/**
	 * Writes the state to the log. Keys and secret values are replaced by "<hidden>", while ids,
	 * counters, stack values and message texts are logged as they are.
	 */
	public void dump(IW iw, String Kma)
		{
		IW.log("dump");
		IW.log("id="+iwid);
		IW.log("serial="+iw.getSerial());
		IW.log("J=<hidden>");
		IW.log("K=<hidden>");
		IW.log("H=<hidden>");
		IW.log("K0=<hidden>");
		IW.log("K1=<hidden>");
		IW.log("Kma=<hidden>");
		if (IW.IsMac()) IW.log("connected="+iw.Connected());
		IW.log("cancelpin="+iwcancelpin+" nboka="+iwnboka+" lastt="+iwlastt1+","+iwlastt2+","+iwlastt3+" lastbp="+iwlastbp);
		IW.log("stackrand="+iwstackrand+" stack="+iwstack);
		for (int i=0;i<iwsrvn;i++)
			{
			if (IW.IsMa()) IW.log("srv : "+iwsrvid[i]+" / "+iwsrvname[i]+" / "+iwsrvlogo[i]+" / "+iwsrvsecure[i]);	
			else if (IW.IsMac()) IW.log("srv : "+iwsrvid[i]+" / "+iwsrvname[i]+" / "+iwsrvlogo[i]+" / "+iwsrvsecure[i]+" / "+iw.ServiceConnected(i)+" / "+iwsrvksc[i]);	
			}
		for (int i=0;i<iwsecn;i++)
			IW.log("sec : "+iwsecid[i]+" / <hidden>");	
		for (int i=0;i<iwmsgn;i++)
			IW.log("msg : "+iwmsgid[i]+" / "+iwmsgtitle[i]+" / "+iwmsgcontent[i]+" / "+iwmsgack[i]);
		}

		
}

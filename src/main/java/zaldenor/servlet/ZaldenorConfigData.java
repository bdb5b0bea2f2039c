/*
 * Holds configuration values as public mutable fields with their defaults. Nothing in the class
 * reads, checks or fills them.
 */
package zaldenor.servlet;

class ZaldenorConfigData 
{
    public String logDir = null;
    public String logFile = null;
	public String logFileSchedule = null;
    public int logLevel = 1;
    public String keydbDir = null;
    public int raPort = 0;
    public String raHost = null;
    public int raProtocol = 0;
    public String raAdminHost = null;
    public int raAdminPort = 0;
    public String certPolicy = null;
    public String licenceFile = null;
    public int responseBufferSize = 0;
    /**
     * useStartFunction and useSIDCookie are kept as strings, not booleans.
     */
    public String useStartFunction = null;
    public String useSIDCookie = null;
    public String cookieDomainName = null;
    public String clientVersion = null;
	public String errorPageURL = null;
	public String downloadDir = null;

	public String privateRaAddr = null;
	public int privateRaPort = 0;
	/**
	 * Several timeouts default to 30 rather than 0: this one, raSockTimeout,
	 * zaldenorCaRmpSocketTimeout, relayRaSockTimeout, ldapConnectTimeout and xgateConnectTimeout.
	 */
	public int privateRaSocketTimeOut = 30;
	public String privateSrvCertFN = null;
	public String privateSrvKeyFN = null;
	public String privateRaCertFN = null;
	public String privateCaCertFN = null;
    public String serverCertDN = null;
	public String serverKeyPwd = null;
	public String acceptableDnList = null;
    public int useRmp = 0;
    public String rmpCertDN = null;
    public String rmpKeyPwd = null;
    public int useRmpAgent = 0;

	/**
	 * The same five fields repeat for rmpCert, xcaCert and serverCert: a useHSM switch, a slot id,
	 * a PIN held as bytes, and key and certificate object ids. All of them are off, zero or null
	 * by default.
	 */
	public boolean rmpCert_useHSM = false;
	public int rmpCert_slotID = 0;
	public byte[] rmpCert_encPIN = null;
	public int rmpCert_keyObjID = 0;
	public int rmpCert_certObjID = 0;

    /**
     * transferDir and transferAddr are arrays left null until set, while transferMode starts as
     * the string "none" rather than null.
     */
    public String[] transferDir = null;
    public String transferMode = "none";
    public String[] transferAddr = null;
	/**
	 * Defaults to 120, the only default here above 30.
	 */
	public int virtualIDTimeOut = 120;

	public String authorityCode = null;
    public int raPort2 = 0;
    public String raHost2 = null;
    public int raSockTimeout = 30;
    public String zaldenorRaCertDN = null;
    public String zaldenorRaKeyPwd = null;
	public String zaldenorRaHost = null;
	public int zaldenorRaPort = 0;
	public int zaldenorRaType = 0;

	public int zaldenorRmpType = 0;
    public String zaldenorCaCertDN = null;
    public String zaldenorCaKeyPwd = null;
    
	public boolean xcaCert_useHSM = false;
	public int xcaCert_slotID = 0;
	public byte[] xcaCert_encPIN = null;
	public int xcaCert_keyObjID = 0;
	public int xcaCert_certObjID = 0;
    
	public String zaldenorCaHost = null;
	public int zaldenorCaPort = 0;
	public int zaldenorCaType = 0;
	public int zaldenorCaRmpType = 0;
	public int zaldenorCaRmpSocketTimeout = 30;

	public boolean serverCert_useHSM = false;
	public int serverCert_slotID = 0;
	public byte[] serverCert_encPIN = null;
	public int serverCert_keyObjID = 0;
	public int serverCert_certObjID = 0;

	public String TsaCert = null;
	public String TsaCertSerial = null;
	public String TsaID = null;
	public String TsaPwd = null;
	public String TsaIP = null;
	public int TsaPort = 0;
	
	public String hash_value = null;
	public int hash_count = 0;
	
	/**
	 * The count is kept in its own field next to the array rather than taken from the array's
	 * length.
	 */
	public String[] ipsets = null;
	public int ipsets_count = 0;

	public boolean usePageCharset = false;
	
	public int e2eMethod = 0;
	public String e2ePrefix = null;
	public String e2ePrefixSwap = null;
	public boolean e2eCutPrefix = false;
    public int e2eCustFlag = 0;
    public String e2eCustClass = null;
	public String e2eCustMethod = null;
	public String e2eCustConfig = null;
	/**
	 * The only boolean here that defaults to true.
	 */
	public boolean e2eCustOnly  = true;
	/**
	 * Defaults to -1, the only negative default.
	 */
	public int decScriptLineLength = -1;
	public String signGateHost =null;
	public int signGatePort = 0;
	public String signKoreaHost =null;
	public int signKoreaPort = 0;
	public String crossCertHost =null;
	public int crossCertPort = 0;
	public String tradeSignHost =null;
	public int tradeSignPort = 0;
	public String ncaSignHost =null;
    public int ncaSignPort = 0;
    public int relayRaProtocol = 0;
    public int relayRaSockTimeout = 30;
    public int ldapConnectTimeout = 30;
    public int xgateConnectTimeout = 30;
    public String anysign_mac = null;
}

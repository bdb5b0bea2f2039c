package zaldenor.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * zaldenor_servlet.conf 파일의 내용을 관리하는 클래스
 */
public class ZaldenorConfig {

	/**
	 * Reader and seeker exist only while the configuration is loading and are set back to null
	 * afterwards. Every load method and checkVersion dereferences xmlSeeker, so they can run only
	 * from readContents during construction.
	 */
	private static XMLConfigReader xmlReader = null;
	private static XMLConfigSeeker xmlSeeker = null;

	private static String conf_ver = "7.0";

	/**
	 * Static and shared by every instance. It also serves as the lock for the one-time load, so
	 * all getters on any instance read the same values.
	 */
	private static ZaldenorConfigData data = new ZaldenorConfigData();

	private static String Conf_Name = null;
	private static String log_path = null;
	private static String license_file = null;
	/**
	 * Once true, both constructors skip everything. A later new ZaldenorConfig("/other/path") has no
	 * effect and still reports the first file's values.
	 */
	private static volatile boolean isConfigSet = false;
	private static boolean isLoaded = false;
	/**
	 * Per-instance state set by isTransferMode(String) and isTransferModebyAddr on a match and
	 * never cleared. isTransferMode() reads it, so in selective mode its answer depends on earlier
	 * calls on this same object.
	 */
	private boolean flag_transferPdaByDir = false;
	private boolean flag_transferPdaByAddr = false;

	/**
	 * 생성자<br>
	 * 기본 디렉토리, 파일명<br>
	 * ZaldenorConfDir 시스템 속성이 있으면 : [ZaldenorConfDir]/zaldenor_servlet.conf<br>
	 * 없으면 : [$HOME]/ZaldenorConf/zaldenor_servlet.conf<br>
	 * $HOME : 사용자 디렉토리, java 구동 계정의 홈 디렉토리
	 * @throws FileNotFoundException configuration file 이 없거나 실행차원에 읽을 수 없는 경우 exception
	 * @throws IOException configuration file 내용에 대한 XML 파싱에 문제가 있는 경우 exception
	 */
	public ZaldenorConfig() throws FileNotFoundException, IOException {
		// The check is repeated inside the lock so that when two threads race, only the first one
		// loads the file.
		if (!isConfigSet) {
			synchronized (data) {
				if (!isConfigSet) {
					String userhome = System.getProperty("user.home");
					String confPath = System.getProperty("ZaldenorConfDir");
					String separator = System.getProperty("file.separator");
					String result = null;
					// ZaldenorConfDir wins over user.home. A trailing '/' or '\\' is kept as is, so
					// "/eas/conf" and "/eas/conf/" both give "/eas/conf/zaldenor_servlet.conf" when
					// the separator is '/'.
					if (confPath != null) { // property
						if (confPath.charAt(confPath.length() - 1) == '/'
								|| confPath.charAt(confPath.length() - 1) == '\\') {
							result = confPath;
						} else {
							result = confPath + separator;
						}

					} else { // default
						// With user.home "/home/app" the file becomes
						// "/home/app/ZaldenorConf/zaldenor_servlet.conf".
						if (userhome.charAt(userhome.length() - 1) == '/'
								|| userhome.charAt(userhome.length() - 1) == '\\') {
							result = userhome + "ZaldenorConf" + separator;
						} else {
							result = userhome + separator + "ZaldenorConf"
									+ separator;
						}
					}

					Conf_Name = result + "zaldenor_servlet.conf";
					if (!new File(Conf_Name).canRead())
						throw new FileNotFoundException(Conf_Name);
					xmlReader = new XMLConfigReader(new File(Conf_Name), false);
					xmlSeeker = new XMLConfigSeeker(xmlReader);

					// This has to run while xmlSeeker is still set, because checkVersion inside it
					// reads the root element.
					readContents();

					// Without licenseFileLocation the license sits beside the configuration file.
					// Otherwise it sits in the named directory, e.g. "/lic" gives
					// "/lic/license_xw.exp".
					if (data.licenceFile == null
							|| data.licenceFile.equals("")) {
						license_file = result + "license_xw.exp";
					} else {
						if (data.licenceFile.charAt(data.licenceFile.length() - 1) == '/'
								|| data.licenceFile
										.charAt(data.licenceFile.length() - 1) == '\\') {
							license_file = data.licenceFile + "license_xw.exp";
						} else {
							license_file = data.licenceFile + separator
									+ "license_xw.exp";
						}

					}
					// From here on, nothing may call the load methods or checkVersion.
					xmlReader = null;
					xmlSeeker = null;
					System.gc();
					isConfigSet = true;

					ZaldenorLog.write(this, -1, "ZaldenorConfig : configuration file path[" + Conf_Name + "]");
					ZaldenorLog.write(this, -1, "ZaldenorConfig : license file path[" + license_file + "]");
					// The whole settings dump is captured into one buffer so that it is written as
					// a single log entry. The 10 KB size is only the starting capacity.
					ByteArrayOutputStream singleLog = new ByteArrayOutputStream(10*1024);
					this.printContents(new PrintStream(singleLog));
					ZaldenorLog.write(this, -1, "ZaldenorConfig settings : \n" + singleLog.toString());

					// 로그스케쥴
					if(getLogFileSchedule() && getLogPath().endsWith(".log")) {
						ZaldenorLogSchedule schedule = new ZaldenorLogSchedule(this);
						schedule.init();
					}
				}
			}
		}
	}

	/**
	 * 생성자
	 * @param Conf_Dir configuratino file 의 전체 경로<br>
	 * ex /eas/config/zaldenor_servlet.conf
	 * @throws FileNotFoundException configuration file 이 없거나 실행차원에 읽을 수 없는 경우 exception
	 * @throws IOException configuration file 내용에 대한 XML 파싱에 문제가 있는 경우 exception
	 */
	public ZaldenorConfig(String Conf_Dir) throws FileNotFoundException, IOException {
		if (!isConfigSet) {
			synchronized (data) {
				if (!isConfigSet) {
					Conf_Name = Conf_Dir;
					if (!new File(Conf_Dir).canRead())
						throw new FileNotFoundException(Conf_Dir);

					xmlReader = new XMLConfigReader(new File(Conf_Dir), false);
					xmlSeeker = new XMLConfigSeeker(xmlReader);

					readContents();

					xmlReader = null;
					xmlSeeker = null;
					System.gc();

					String separator = System.getProperty("file.separator");
					// The license goes in the configuration file's own directory.
					// "/eas/config/zaldenor_servlet.conf" gives "/eas/config/license_xw.exp", and a
					// path with no separator at all gives the relative "license_xw.exp".
					if (data.licenceFile == null || data.licenceFile.equals("")) {
						// Whichever separator appears last counts, so both '/' and '\\' paths are
						// handled on any platform.
						int slash_pos = Conf_Dir.lastIndexOf("/");
						int slash_pos2 = Conf_Dir.lastIndexOf("\\");
						slash_pos = slash_pos > slash_pos2 ? slash_pos
								: slash_pos2;
						if (slash_pos > -1) {
							// A path ending in a separator is treated as a directory, and the name
							// is appended directly.
							if (slash_pos + 1 == Conf_Dir.length()) {
								license_file = Conf_Dir + "license_xw.exp";
							} else {
								license_file = Conf_Dir.substring(0,
										slash_pos + 1)
										+ "license_xw.exp";
							}
						} else {
							license_file = "license_xw.exp";
						}
					} else {
						if (data.licenceFile.charAt(data.licenceFile.length() - 1) == '/'
								|| data.licenceFile
										.charAt(data.licenceFile.length() - 1) == '\\') {
							license_file = data.licenceFile + "license_xw.exp";
						} else {
							license_file = data.licenceFile + separator
									+ "license_xw.exp";
						}
					}
					isConfigSet = true;

					ZaldenorLog.write(this, -1, "ZaldenorConfig : configuration file path[" + Conf_Name + "]");
					ZaldenorLog.write(this, -1, "ZaldenorConfig : license file path[" + license_file + "]");
					ByteArrayOutputStream singleLog = new ByteArrayOutputStream(10*1024);
					this.printContents(new PrintStream(singleLog));
					ZaldenorLog.write(this, -1, "ZaldenorConfig settings : \n" + singleLog.toString());

					// 로그스케쥴
					if(getLogFileSchedule() && getLogPath().endsWith(".log")) {
						ZaldenorLogSchedule schedule = new ZaldenorLogSchedule(this);
						schedule.init();
					}
				}
			}
		}
	}

	/**
	 * configuration file 의 내용을 읽어 memory 에 상주하도록 함
	 * @return true 항상 true 가 리턴됨. 참고용일 뿐임
	 */
	private synchronized boolean readContents() {

		// Guards against a second load. Together with isConfigSet, the file is parsed at most once
		// per class loader.
		if (isLoaded)
			return true;

		// The order matters. loadRelayRA falls back to ports and timeouts already set by loadSFRA,
		// and loadKMB overwrites the authorityCode, sfraAddr2 and sfraPort2 values that loadSFRA
		// set.
		loadGeneral();
		loadCertificate();
		loadRmpCert();
		loadZaldenorRA();
		loadZaldenorCA();
		loadPdaSettings();
		loadSFRA();
		loadRelayRA();
		loadPSFRA();
		loadKMB();
		loadAuthorizedCertificateSettings();
		loadTimeStamp();
		loadHashValue();
		loadInValidSearchIPSettings();
		loadE2E();
		loadE2ECust();
		loadAnySignMAC();

		// The root version attribute must equal conf_ver exactly, so "7" or "7.00" does not pass.
		// A mismatch only warns; the values already loaded are kept.
		if (!checkVersion(conf_ver)) {
			System.out.println("ZaldenorConfig : "
							+ "warning! conf. file version is missed or wrong! \n\t\t"
							+ " required version is " + conf_ver);
			// A logging failure here is swallowed so that it cannot abort the load.
			try {
				ZaldenorLog
						.write(this,
								2,
								"ZaldenorConfig : "
										+ "warning! conf. file version is missed or wrong! \n\t\t"
										+ " required version is " + conf_ver);
			} catch (Exception e) {
			}
		}

		isLoaded = true;
		return true;
	}

	/**
	 * instance 가 메모리에 올린 configuration 내용을 화면에 출력
	 */
	public void printContents() {
		printContents(System.out);
	}

	/**
	 * instance 가 메모리에 올린 configuration 내용을 출력
	 * 항목 구분자는 "-" 이며 로딩 트리구조에 따라 ":" 로 연결됨. 비밀번호, PIN 값은 감춘다
	 * @param ps 출력 스트림
	 */
	public void printContents(PrintStream ps) {
		testGeneral(ps);
		testCertificate(ps);
		testRmpCert(ps);
		testPdaSettings(ps);
		testSFRA(ps);
		testRelayRA(ps);
		testPSFRA(ps);
		testZaldenorRA(ps);
		testZaldenorCA(ps);
		testKMB(ps);
		testAuthorizedCertificateSettings(ps);
		testTimeStamp(ps);
		testHashValue(ps);
		testValidSearchIPSettings(ps);
		testE2E(ps);
		testE2ECUST(ps);
		testAnySignMAC(ps);
	}

	/**
	 * 비밀번호, PIN 은 출력하지 않는다. 설정된 값은 "********", 없으면 "null"
	 * @param secret 비밀번호 또는 PIN
	 * @return String 출력할 문자열
	 */
	private static String hidden(Object secret) {
		return secret == null ? "null" : "********";
	}

	/**
	 * 문자열을 숫자로 바꾸려하고 exception 이 나면 exception 출력 후 0 을 리턴<br>
	 * main 로직에서 숫자로 된 config  가 잘못입력된 경우로 main 로직을 죽일순 없으므로 사용
	 * @param item 숫자여야 하는 문자열
	 * @return int item 이 숫자인 경우 item 의 int 값. 아닌 경우 0 반환
	 */
	private int parseIntWOException(String item) {
		// Returns 0 for null or non-numeric text. Callers test for null first so that a missing
		// attribute keeps the ZaldenorConfigData default, while a malformed one becomes 0 and is
		// logged at level 2.
		if (item == null)
			return 0;
		try {
			return Integer.parseInt(item);
		} catch (NumberFormatException e) {
			ZaldenorLog.write(this, 2, "ZaldenorConfig: \"" + item + "\""
					+ " in config. file is not number.");
			return 0;
		}
	}

	/**
	 * license file 의 위치를 return 한다.
	 * @return String license file 의 경로와 파일명
	 */
	public String getLicenseFile() {
		return license_file;
	}

	/**
	 * configuration file 의 전송모드 리턴
	 * @return boolean 전송모드를 반환<br>
	 * true : all, selective 중 dir 또는 addr 로 매칭된 적이 있는 경우<br>
	 * false: none
	 */
	public boolean isTransferMode() {
		// "all" is true and "none" is false. "selective" is true only if an earlier
		// isTransferMode(String) or isTransferModebyAddr call on this instance matched. Any other
		// mode string is false.
		return data.transferMode.equals("none") ? false : data.transferMode.equals("all") ? true
				: data.transferMode.equals("selective") ? (flag_transferPdaByDir | flag_transferPdaByAddr) : false;
	}

	/**
	 * configuration file 의 전송모드 리턴
	 * @param dName 그 전송모드를 검색하기 위한 디렉토리(url 상에서 processID 값)
	 * @return boolean 전송모드<br>
	 * true : all, selective 의 dir 목록 중 포함될 경우<br>
	 * false : none, 또는 dir 목록에 미포함
	 */
	public boolean isTransferMode(String dName) {
		// In selective mode a match also sets flag_transferPdaByDir, which changes later answers
		// of isTransferMode().
		if (data.transferMode.equals("all")) {
			return true;
		} else if (data.transferMode.equals("none")) {
			return false;
		} else {
			if (data.transferMode.equals("selective")) {
				if (data.transferDir != null) {
					for (int i = 0; i < data.transferDir.length; i++) {
						// Matching is exact and case-sensitive. dName must not be null while a dir
						// list exists.
						if (dName.equals(data.transferDir[i])) {
							flag_transferPdaByDir = true;
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * configuration file 의 전송모드 리턴
	 * @param remoteAddr 그 전송모드를 검색하기 위한 address
	 * @return boolean 전송모드<br>
	 * true : all, selective 의 addr 목록 중 포함될 경우<br>
	 * false : none, 또는 addr 목록에 미포함
	 */
	public boolean isTransferModebyAddr(String remoteAddr) {
		if (data.transferMode.equals("all")) {
			return true;
		} else if (data.transferMode.equals("none")) {
			return false;
		} else {
			if (data.transferMode.equals("selective")) {
				if (data.transferAddr != null) {
					for (int i = 0; i < data.transferAddr.length; i++) {
						// The list holds addresses already resolved to textual IPs at load time.
						// remoteAddr must therefore be in the same textual form, and a configured
						// hostname matches by its resolved IP.
						if (remoteAddr.equals(data.transferAddr[i])) {
							flag_transferPdaByAddr = true;
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * configuration file 의 path 를 반환
	 * @return String configuration file 의 경로와 파일명
	 */
	public String getConfPath() {
		return Conf_Name;
	}

	/**
	 * 로그 파일의 path 를 반환
	 * @return String 로그 파일의 경로와 파일명
	 */
	public String getLogPath() {
		// Built once and then cached, so later changes to the configuration values do not affect
		// it.
		if (log_path != null)
			return log_path;
		// The directory and file are always joined with "/". logDir "/var/log" with logFile
		// "x.log" gives "/var/log/x.log". Both null gives "", and a logFile alone is used as is.
		if (data.logDir != null)
			log_path = data.logDir + "/";
		else
			log_path = "";
		if (data.logFile != null)
			log_path += data.logFile;

		return log_path;
	}

	/**
	 * configuration file version 을 확인
	 * @param ver 버전명
	 * @return boolean 버전 확인 성공시에는 true, 아니면 false
	 */
	private boolean checkVersion(String ver) {
		// Reads only the root element's version attribute. A missing root or attribute counts as a
		// mismatch.
		if (xmlSeeker.setToRoot()) {
			String ck_ver = xmlSeeker.getAttribute("version");
			if (ck_ver == null)
				return false;
			if (ck_ver.equals(ver))
				return true;
			else
				return false;
		}
		return false;
	}

	/**
	 * &lt;general&gt; tag 아래에 정의된 엘리먼트 및 값들읿 로딩
	 * @return boolean true : 성공, false : 실패(config. file 의 구조 미비시)
	 */
	private boolean loadGeneral() {
		// Each load method returns false without touching data when its tag is absent, so those
		// fields keep their ZaldenorConfigData defaults.
		if (!xmlSeeker.setToRoot())
			return false;
		if (!xmlSeeker.moveToFirstChild("General"))
			return false;
		data.licenceFile = xmlSeeker.getAttribute("licenseFileLocation");
		data.logDir = xmlSeeker.getAttribute("logDir");
		data.logFile = xmlSeeker.getAttribute("logFile");
		data.logFileSchedule = xmlSeeker.getAttribute("logFileSchedule");
		String temp_logLevel = xmlSeeker.getAttribute("logLevel");
		// A missing numeric attribute keeps its default, but a missing string attribute becomes
		// null.
		data.logLevel=temp_logLevel==null?data.logLevel:parseIntWOException(temp_logLevel);
		String temp_VIDTimeOut = xmlSeeker.getAttribute("VIDTimeout");
		data.virtualIDTimeOut=temp_VIDTimeOut==null?data.virtualIDTimeOut:parseIntWOException(temp_VIDTimeOut);
		data.useSIDCookie = xmlSeeker.getAttribute("useSIDCookie");
		data.cookieDomainName = xmlSeeker.getAttribute("cookieDomainName");
		data.useStartFunction = xmlSeeker.getAttribute("useStartSession");
		String temp_ResponseBufferSize = xmlSeeker
				.getAttribute("responseBufferSize");
		data.responseBufferSize=temp_ResponseBufferSize!=null?parseIntWOException(temp_ResponseBufferSize):data.responseBufferSize;
		data.errorPageURL = xmlSeeker.getAttribute("errorPageURL");
		data.clientVersion = xmlSeeker.getAttribute("clientVersion");
		data.downloadDir = xmlSeeker.getAttribute("downloadDir");

		String ch = xmlSeeker.getAttribute("usePageCharset");
		// Only the exact lowercase "true" enables this; "TRUE" or "yes" count as false.
		data.usePageCharset = (ch == null ? false : ch.equals("true"));

		ch = xmlSeeker.getAttribute("decScriptLineLength");
		// Left at its default when the attribute is missing.
		if (ch != null)
			data.decScriptLineLength = parseIntWOException(ch);

		ch = xmlSeeker.getAttribute("xgateConnectTimeout");
		data.xgateConnectTimeout = (ch==null ? data.xgateConnectTimeout : parseIntWOException(ch));

		ch = xmlSeeker.getAttribute("ldapConnectTimeout");
		data.ldapConnectTimeout = (ch==null ? data.ldapConnectTimeout : parseIntWOException(ch));
		return true;
	}

	/**
	 * 로딩된 &lt;general&gt; tag 아래의 엘리먼트 및 값들을 화면에 출력
	 * @param ps 출력 스트림
	 */
	private void testGeneral(PrintStream ps) {
		// A null stream falls back to System.out. Every test method does the same.
		if (ps == null)
			ps = System.out;
		ps.println("General-licenseFileLocation : " + data.licenceFile);
		ps.println("General-logDir : " + data.logDir);
		ps.println("General-logFile : " + data.logFile);
		ps.println("General-logFileSchedule : " + data.logFileSchedule);
		ps.println("General-logLevel : " + data.logLevel);
		ps.println("General-VIDTimeout : " + data.virtualIDTimeOut);
		ps.println("General-useSIDCookie : " + data.useSIDCookie);
		ps.println("General-cookieDomainName : " + data.cookieDomainName);
		ps.println("General-useStartSession : " + data.useStartFunction);
		ps.println("General-responseBufferSize : " + data.responseBufferSize);
		ps.println("General-errorPageURL : " + data.errorPageURL);
		ps.println("General-clientVersion : " + data.clientVersion);
		ps.println("General-downloadDir : " + data.downloadDir);
		ps.println("General-usePageCharset : " + data.usePageCharset);
		ps.println("General-xgateConnectTimeout : " + data.xgateConnectTimeout);
		ps.println("General-ldapConnectTimeout : " + data.ldapConnectTimeout);
		ps.println("General-decScriptLineLength : " + data.decScriptLineLength);
	}

	/**
	 * &lt;Certificate&gt; tag 아래에 정의된 엘리멘트 및 값들읿 로딩
	 * @return boolean true : 성공, false : 실패(config. file 의 구조 미비시)
	 */
	private boolean loadCertificate() {
		if (!xmlSeeker.setToRoot())
			return false;
		if (!xmlSeeker.moveToFirstChild("Certificate"))
			return false;
		data.certPolicy = xmlSeeker.getAttribute("certPolicy");
		data.keydbDir = xmlSeeker.getAttribute("rootStoreDir");
		data.serverCertDN = xmlSeeker.getAttribute("serverCertDN");
		data.serverKeyPwd = xmlSeeker.getAttribute("serverKeyPwd");

		String ch = xmlSeeker.getAttribute("useHSM");
		data.serverCert_useHSM = (ch == null ? false : ch.equals("true"));
		ch = xmlSeeker.getAttribute("slotID");
		data.serverCert_slotID = (ch == null ? data.serverCert_slotID : parseIntWOException(ch));
		ch = xmlSeeker.getAttribute("encPIN");
		// The PIN text becomes bytes in the platform default charset.
		data.serverCert_encPIN = (ch == null ? null:ch.getBytes());
		ch = xmlSeeker.getAttribute("keyObjectID");
		data.serverCert_keyObjID = (ch == null ? data.serverCert_keyObjID : parseIntWOException(ch));
		ch = xmlSeeker.getAttribute("certObjectID");
		data.serverCert_certObjID = (ch == null ? data.serverCert_certObjID : parseIntWOException(ch));

		return true;
	}

	/**
	 * 로딩된 &lt;Certificate&gt; tag 아래의 엘리먼트 및 값들만 화면에 출력
	 * @param ps 출력 스트림
	 */
	private void testCertificate(PrintStream ps) {
		if (ps == null)
			ps = System.out;
		ps.println("Certificate-certPolicy : " + data.certPolicy);
		ps.println("Certificate-rootStoreDir : " + data.keydbDir);
		ps.println("Certificate-serverCertDN : " + data.serverCertDN);
		ps.println("Certificate-serverKeyPwd : " + hidden(data.serverKeyPwd));
		ps.println("Certificate-useHSM : " + data.serverCert_useHSM);
		ps.println("Certificate-slotID : " + data.serverCert_slotID);
		ps.println("Certificate-encPIN : " + hidden(data.serverCert_encPIN));
		ps.println("Certificate-keyObjectID : " + data.serverCert_keyObjID);
		ps.println("Certificate-certObjectID : " + data.serverCert_certObjID);
	}

	/**
	 * &lt;RmpCert&gt; tag 아래에 정의된 엘리멘트 및 값들읿 로딩
	 * @return boolean true : 성공, false : 실패(config. file 의 구조 미비시)
	 */
	private boolean loadRmpCert() {
		if (!xmlSeeker.setToRoot())
			return false;
		if (!xmlSeeker.moveToFirstChild("RmpCert"))
			return false;

		String ch = xmlSeeker.getAttribute("useRmp");
		data.useRmp = (ch == null ? data.useRmp : parseIntWOException(ch));
		data.rmpCertDN = xmlSeeker.getAttribute("DN");
		data.rmpKeyPwd = xmlSeeker.getAttribute("keyPwd");

		ch = xmlSeeker.getAttribute("useHSM");
		data.rmpCert_useHSM = (ch == null ? false : ch.equals("true"));
		ch = xmlSeeker.getAttribute("slotID");
		data.rmpCert_slotID = (ch == null ? data.rmpCert_slotID : parseIntWOException(ch));
		ch = xmlSeeker.getAttribute("encPIN");
		data.rmpCert_encPIN = (ch == null ? null:ch.getBytes());
		ch = xmlSeeker.getAttribute("keyObjectID");
		data.rmpCert_keyObjID = (ch == null ? data.rmpCert_keyObjID : parseIntWOException(ch));
		ch = xmlSeeker.getAttribute("certObjectID");
		data.rmpCert_certObjID = (ch == null ? data.rmpCert_certObjID : parseIntWOException(ch));
		ch = xmlSeeker.getAttribute("useRmpAgent");
		data.useRmpAgent = (ch == null ? data.useRmpAgent : parseIntWOException(ch));
		return true;
	}

	/**
	 * 로딩된 &lt;RmpCert&gt; tag 아래의 엘리먼트 및 값들만 화면에 출력
	 * @param ps 출력 스트림
	 */
	private void testRmpCert(PrintStream ps) {
		if (ps == null)
			ps = System.out;
		ps.println("RmpCert-useRmp : " + data.useRmp);
		ps.println("RmpCert-DN : " + data.rmpCertDN);
		ps.println("RmpCert-keyPwd : " + hidden(data.rmpKeyPwd));
		ps.println("RmpCert-useHSM : " + data.rmpCert_useHSM);
		ps.println("RmpCert-slotID : " + data.rmpCert_slotID);
		ps.println("RmpCert-encPIN : " + hidden(data.rmpCert_encPIN));
		ps.println("RmpCert-keyObjectID : " + data.rmpCert_keyObjID);
		ps.println("RmpCert-certObjectID : " + data.rmpCert_certObjID);
		ps.println("RmpCert-useRmpAgent : " + data.useRmpAgent);
	}

	/**
	 * &lt;PdaSettings&gt; tag 아래에 정읳된 엘리멘트 및 값들읿 로딩
	 * @return boolean true : 성공, false : 실패(config. file 의 구조 미비시)
	 */
	private boolean loadPdaSettings() {
		if (!xmlSeeker.setToRoot())
			return false;
		if (!xmlSeeker.moveToFirstChild("PdaSettings"))
			return false;
		String ch = xmlSeeker.getAttribute("transferMode");
		// A missing transferMode is treated as "none".
		data.transferMode = ch == null ? "none" : ch;

		// The dir and addr lists are read only in selective mode; otherwise they keep their prior
		// values.
		if (!data.transferMode.equals("selective"))
			return true;
		int dirCount = 0;
		int addrCount = 0;
		// The first pass only counts entries with each attribute so that the arrays can be sized
		// exactly.
		if (xmlSeeker.moveToFirstChild("Transfer")) {
			do {
				dirCount += (xmlSeeker.getAttribute("dir") == null ? 0 : 1);
				addrCount += (xmlSeeker.getAttribute("addr") == null ? 0 : 1);
			} while (xmlSeeker.moveToNext("Transfer"));

			// An array stays unset when no Transfer element carries that attribute.
			if (dirCount > 0)
				data.transferDir = new String[dirCount];
			if (addrCount > 0)
				data.transferAddr = new String[addrCount];
			String dir = null;
			String addr = null;
			// 마지막 Transfer 부터 거꾸로 돌면서 배열을 뒤에서부터 채운다
			do {
				dir = xmlSeeker.getAttribute("dir");
				if (dir != null) {
					// After the first pass the cursor rests on the last Transfer, so the arrays
					// fill from the end. Dirs a, b, c give counts of 3, then c at 2, b at 1 and a
					// at 0, which matches document order.
					data.transferDir[--dirCount] = dir;
				}

				addr = xmlSeeker.getAttribute("addr");
				if (addr != null) {
					InetAddress inetAddr;
					try {
						inetAddr = InetAddress.getByName(addr);
						// When an addr cannot be resolved, the counter is not decremented. Earlier
						// addresses then move one slot toward the end, and the front slot stays
						// null. A null slot never equals any remoteAddr.
						data.transferAddr[--addrCount] = inetAddr
								.getHostAddress();
					} catch (UnknownHostException e) {
						ZaldenorLog
								.write(this, -1,
										"ZaldenorConfig : [ERROR!!!] Transfer addr of PdaSettings can't be converted into IP");
					}
				}
			} while (xmlSeeker.moveToPrev("Transfer"));
		}
		return true;
	}

	/**
	 * 로딩된 &lt;PdaSettings&gt; tag 아래의 엘리먼트 및 값들만 화면에 출력
	 * @param ps 출력 스트림
	 */
	private void testPdaSettings(PrintStream ps) {
		if (ps == null)
			ps = System.out;
		ps.println("PdaSettings-transferMode : " + data.transferMode);
		int idx;

		if (data.transferAddr != null) {
			for (idx = 0; idx < data.transferAddr.length; idx++) {
				ps.println("PdaSettings-Transfer-addr : "
						+ data.transferAddr[idx]);
			}
		}

		if (data.transferDir != null) {
			for (idx = 0; idx < data.transferDir.length; idx++) {
				ps.println("PdaSettings-Transfer-dir : "
						+ data.transferDir[idx]);
			}
		}
	}

	/**
	 * &lt;SFRA&gt; tag 아래에 정의된 엘리멘트 및 값들읿 로딩
	 * @return boolean true : 성공, false : 실패(config. file 의 구조 미비시)
	 */
	private boolean loadSFRA() {
		if (!xmlSeeker.setToRoot())
			return false;
		if (!xmlSeeker.moveToFirstChild("SFRA"))
			return false;
		// InetAddress.getByName(null) returns the loopback address, so a missing addr still yields
		// an IP. When resolution fails, raHost keeps its previous value.
		String ip = xmlSeeker.getAttribute("addr");
		try {
			// This resolves the name once, at load time. Later DNS changes are not seen until the
			// class is loaded again.
			InetAddress inetAddr = InetAddress.getByName(ip);
			data.raHost = new String(inetAddr.getHostAddress());
		} catch (UnknownHostException e) {
			ZaldenorLog.write(this, -1,
					"ZaldenorConfig : [ERROR!!!] addr of SFRA "
							+ " can't be converted into IP");
		}
		String temp_addrport = xmlSeeker.getAttribute("addrPort");
		data.raPort=temp_addrport==null?data.raPort:parseIntWOException(temp_addrport);
		String temp_protocol = xmlSeeker.getAttribute("protocol");
		data.raProtocol=temp_protocol==null?data.raProtocol:parseIntWOException(temp_protocol);

		data.raAdminHost = xmlSeeker.getAttribute("raAdminAddr");
		String temp_raAdminPort = xmlSeeker.getAttribute("raAdminPort");
		data.raAdminPort=temp_raAdminPort==null?data.raAdminPort:parseIntWOException(temp_raAdminPort);

		String temp_raSockTimeOut = xmlSeeker.getAttribute("raSockTimeout");
		data.raSockTimeout=temp_raSockTimeOut==null?data.raSockTimeout:parseIntWOException(temp_raSockTimeOut);
		data.authorityCode = xmlSeeker.getAttribute("authorityCode");
		data.raHost2 = xmlSeeker.getAttribute("sfraAddr2");

		String temp_raPort2 = xmlSeeker.getAttribute("sfraPort2");
		data.raPort2 =temp_raPort2==null?data.raPort2:parseIntWOException(temp_raPort2);

		return true;
	}

	/**
	 * 로딩된 &lt;SFRA&gt; tag 아래의 엘리먼트 및 값들만 화면에 출력
	 * @param ps 출력 스트림
	 */
	private void testSFRA(PrintStream ps) {
		if (ps == null)
			ps = System.out;
		ps.println("SFRA-addr : " + data.raHost);
		ps.println("SFRA-addrPort : " + data.raPort);
		ps.println("SFRA-sockTimeout : " + data.raSockTimeout);
		ps.println("SFRA-authorityCode : " + data.authorityCode);
		ps.println("SFRA-sfraAddr2 : " + data.raHost2);
		ps.println("SFRA-sfraPort2 : " + data.raPort2);
	}


	/**
	 * &lt;RELAYRA&gt; tag 아래에 정의된 엘리멘트 및 값들읿 로딩
	 * @return boolean true : 성공, false : 실패(config. file 의 구조 미비시)
	 */
	private boolean loadRelayRA() {
		if (!xmlSeeker.setToRoot())
			return false;
		if (!xmlSeeker.moveToFirstChild("RELAYRA"))
			return false;

		// Each missing relay port falls back to the SFRA addrPort, which loadSFRA must already
		// have set.
		data.signGateHost = xmlSeeker.getAttribute("signGateAddr");
		String temp_signGatePort = xmlSeeker.getAttribute("signGateAddPort");
		data.signGatePort = temp_signGatePort==null?data.raPort:parseIntWOException(temp_signGatePort);


		data.signKoreaHost = xmlSeeker.getAttribute("signKoreaAddr");
		String temp_signKoreaPort = xmlSeeker.getAttribute("signKoreaAddPort");
		data.signKoreaPort = temp_signKoreaPort==null?data.raPort:parseIntWOException(temp_signKoreaPort);

		data.crossCertHost = xmlSeeker.getAttribute("crossCertAddr");
		String temp_crossCertPort = xmlSeeker.getAttribute("crossCertAddPort");
		data.crossCertPort = temp_crossCertPort==null?data.raPort:parseIntWOException(temp_crossCertPort);

		data.tradeSignHost = xmlSeeker.getAttribute("tradeSignAddr");
		String temp_tradeSignPort = xmlSeeker.getAttribute("tradeSignAddPort");
		data.tradeSignPort = temp_tradeSignPort==null?data.raPort:parseIntWOException(temp_tradeSignPort);

		data.ncaSignHost =xmlSeeker.getAttribute("ncaSignAddr");
		String temp_ncaSignport =xmlSeeker.getAttribute("ncaSignAddPort");
		data.ncaSignPort = temp_ncaSignport==null?data.raPort:parseIntWOException(temp_ncaSignport);

		String temp_relayProtocol = xmlSeeker.getAttribute("protocol");
		data.relayRaProtocol=temp_relayProtocol==null?data.raProtocol:parseIntWOException(temp_relayProtocol);

		String temp_relayRaSockTimeOut = xmlSeeker.getAttribute("raSockTimeout");
		// A missing raSockTimeout here falls back to the SFRA socket timeout.
		data.relayRaSockTimeout=temp_relayRaSockTimeOut==null?data.raSockTimeout:parseIntWOException(temp_relayRaSockTimeOut);

		return true;
	}

	/**
	 * 로딩된 &lt;RELAYRA&gt; tag 아래의 엘리먼트 및 값들만 화면에 출력
	 * @param ps 출력 스트림
	 */
	private void testRelayRA(PrintStream ps) {
		if (ps == null)
			ps = System.out;
		ps.println("signGateAddr : " + data.signGateHost);
		ps.println("signGateAddrPort : " + data.signGatePort);

		ps.println("signKoreaAddr : " + data.signKoreaHost);
		ps.println("signKoreaAddrPort : " + data.signKoreaPort);

		ps.println("crossCertAddr : " + data.crossCertHost);
		ps.println("crossCertAddrPort : " + data.crossCertPort);

		ps.println("tradeSignAddr : " + data.tradeSignHost);
		ps.println("tradeSignAddrPort : " + data.tradeSignPort);

		ps.println("ncaSignAddr : " + data.ncaSignHost);		// NCA사인
		ps.println("ncaSignAddrPort : " + data.ncaSignPort);

		ps.println("SFRA-sockTimeout : " + data.raSockTimeout);
		ps.println("SFRA-authorityCode : " + data.authorityCode);
		ps.println("SFRA-sfraAddr2 : " + data.raHost2);
		ps.println("SFRA-sfraPort2 : " + data.raPort2);
	}

	/**
	 * &lt;PSFRA&gt; tag 아래에 정의된 엘리멘트 및 값들읿 로딩
	 * @return boolean true : 성공, false : 실패(config. file 의 구조 미비시)
	 */
	private boolean loadPSFRA() {
		if (!xmlSeeker.setToRoot())
			return false;
		if (!xmlSeeker.moveToFirstChild("PSFRA"))
			return false;
		String ip = xmlSeeker.getAttribute("addr");
		try {
			InetAddress inetAddr = InetAddress.getByName(ip);
			data.privateRaAddr = inetAddr.getHostAddress();
		} catch (UnknownHostException e) {
			ZaldenorLog.write(this, -1,
					"ZaldenorConfig : [ERROR!!!] addr of PSFRA "
							+ " can't be converted into IP");
		}

		String temp_privateRaPort = xmlSeeker.getAttribute("addrPort");
		data.privateRaPort = temp_privateRaPort==null?data.privateRaPort:parseIntWOException(temp_privateRaPort);

		String temp_privateRaSocketTimeout = xmlSeeker.getAttribute("socketTimeOut");
		data.privateRaSocketTimeOut=temp_privateRaSocketTimeout==null?data.privateRaSocketTimeOut:parseIntWOException(temp_privateRaSocketTimeout);

		data.privateSrvCertFN = xmlSeeker.getAttribute("serverCertFile");

		data.privateSrvKeyFN = xmlSeeker.getAttribute("serverKeyFile");

		data.privateRaCertFN = xmlSeeker.getAttribute("raCertFile");

		data.privateCaCertFN = xmlSeeker.getAttribute("caCertFile");

		return true;
	}

	/**
	 * 로딩된 &lt;PSFRA&gt; tag 아래의 엘리먼트 및 값들만 화면에 출력
	 * @param ps 출력 스트림
	 */
	private void testPSFRA(PrintStream ps) {
		if (ps == null)
			ps = System.out;
		ps.println("PSFRA-addr : " + data.privateRaAddr);
		ps.println("PSFRA-addrPort : " + data.privateRaPort);
		ps.println("PSFRA-socketTimeOut : " + data.privateRaSocketTimeOut);
		ps.println("PSFRA-serverCertFile : " + data.privateSrvCertFN);
		ps.println("PSFRA-serverKeyFile : " + data.privateSrvKeyFN);
		ps.println("PSFRA-raCertFile : " + data.privateRaCertFN);
		ps.println("PSFRA-caCertFile : " + data.privateCaCertFN);
	}

	/**
	 * &lt;XECURERA&gt; tag 아래에 정의된 엘리멘트 및 값들읿 로딩
	 * @return boolean true : 성공, false : 실패(config. file 의 구조 미비시)
	 */
	private boolean loadZaldenorRA() {
		if (!xmlSeeker.setToRoot())
			return false;
		if (!xmlSeeker.moveToFirstChild("XECURERA"))
			return false;

		data.zaldenorRaCertDN = xmlSeeker.getAttribute("DN");
		data.zaldenorRaKeyPwd = xmlSeeker.getAttribute("keyPwd");

		String ip = xmlSeeker.getAttribute("addr");
		try {
			InetAddress inetAddr = InetAddress.getByName(ip);
			data.zaldenorRaHost = inetAddr.getHostAddress();
		} catch (UnknownHostException e) {
			ZaldenorLog.write(this, -1,
					"ZaldenorConfig : [ERROR!!!] addr of XECURERA "
							+ " can't be converted into IP");
		}
		String temp_zaldenorRaPort = xmlSeeker.getAttribute("addrPort");
		data.zaldenorRaPort=temp_zaldenorRaPort==null?data.zaldenorRaPort:parseIntWOException(temp_zaldenorRaPort);
		String temp_zaldenorRaType = xmlSeeker.getAttribute("raType");
		data.zaldenorRaType=temp_zaldenorRaType==null?data.zaldenorRaType:parseIntWOException(temp_zaldenorRaType);
		String temp_zaldenorRmpType = xmlSeeker.getAttribute("rmpType");
		data.zaldenorRmpType=temp_zaldenorRmpType==null?data.zaldenorRmpType:parseIntWOException(temp_zaldenorRmpType);
		return true;
	}

	/**
	 * 로딩된 &lt;XECURERA&gt; tag 아래의 엘리먼트 및 값들만 화면에 출력
	 * @param ps 출력 스트림
	 */
	private void testZaldenorRA(PrintStream ps) {
		if (ps == null)
			ps = System.out;
		ps.println("XECURERA-DN : " + data.zaldenorRaCertDN);
		ps.println("XECURERA-keyPwd : " + hidden(data.zaldenorRaKeyPwd));
		ps.println("XECURERA-addr : " + data.zaldenorRaHost);
		ps.println("XECURERA-addrPort : " + data.zaldenorRaPort);
		ps.println("XECURERA-raType : " + data.zaldenorRaType);
		ps.println("XECURERA-rmpType : " + data.zaldenorRmpType);
	}

	/**
	 * &lt;XECURECA&gt; tag 아래에 정의된 엘리멘트 및 값들읿 로딩
	 * @return boolean true : 성공, false : 실패(config. file 의 구조 미비시)
	 */
	private boolean loadZaldenorCA() {
		if (!xmlSeeker.setToRoot())
			return false;
		if (!xmlSeeker.moveToFirstChild("XECURECA"))
			return false;

		data.zaldenorCaCertDN = xmlSeeker.getAttribute("DN");
		data.zaldenorCaKeyPwd = xmlSeeker.getAttribute("keyPwd");
		
		String ch = xmlSeeker.getAttribute("useHSM");
		data.xcaCert_useHSM = (ch == null ? false : ch.equals("true"));
		ch = xmlSeeker.getAttribute("slotID");
		data.xcaCert_slotID = (ch == null ? data.xcaCert_slotID : parseIntWOException(ch));
		ch = xmlSeeker.getAttribute("encPIN");
		data.xcaCert_encPIN = (ch == null ? null:ch.getBytes());
		ch = xmlSeeker.getAttribute("keyObjectID");
		data.xcaCert_keyObjID = (ch == null ? data.xcaCert_keyObjID : parseIntWOException(ch));
		ch = xmlSeeker.getAttribute("certObjectID");
		data.xcaCert_certObjID = (ch == null ? data.xcaCert_certObjID : parseIntWOException(ch));

		String ip = xmlSeeker.getAttribute("addr");
		try {
			InetAddress inetAddr = InetAddress.getByName(ip);
			data.zaldenorCaHost = inetAddr.getHostAddress();
		} catch (UnknownHostException e) {
			ZaldenorLog.write(this, -1,
					"ZaldenorConfig : [ERROR!!!] addr of XECURECA "
							+ " can't be converted into IP");
		}
		String temp_zaldenorCaPort = xmlSeeker.getAttribute("addrPort");
		data.zaldenorCaPort=temp_zaldenorCaPort==null?data.zaldenorCaPort:parseIntWOException(temp_zaldenorCaPort);
		String temp_zaldenorCaType = xmlSeeker.getAttribute("caType");
		data.zaldenorCaType=temp_zaldenorCaType==null?data.zaldenorCaType:parseIntWOException(temp_zaldenorCaType);
		String temp_zaldenorCaRmpType = xmlSeeker.getAttribute("carmpType");
		data.zaldenorCaRmpType=temp_zaldenorCaRmpType==null?data.zaldenorCaRmpType:parseIntWOException(temp_zaldenorCaRmpType);
		String temp_zaldenorCaRmpSockTimeout = xmlSeeker.getAttribute("carmpSockTimeout");
		data.zaldenorCaRmpSocketTimeout=temp_zaldenorCaRmpSockTimeout==null?data.zaldenorCaRmpSocketTimeout:parseIntWOException(temp_zaldenorCaRmpSockTimeout);
		return true;
	}

	/**
	 * 로딩된 &lt;XECURECA&gt; tag 아래의 엘리먼트 및 값들만 화면에 출력
	 * @param ps 출력 스트림
	 */
	private void testZaldenorCA(PrintStream ps) {
		if (ps == null)
			ps = System.out;
		ps.println("XECURECA-DN : " + data.zaldenorCaCertDN);
		ps.println("XECURECA-keyPwd : " + hidden(data.zaldenorCaKeyPwd));
		ps.println("XECURECA-useHSM : " + data.xcaCert_useHSM);
		ps.println("XECURECA-slotID : " + data.xcaCert_slotID);
		ps.println("XECURECA-encPIN : " + hidden(data.xcaCert_encPIN));
		ps.println("XECURECA-keyObjectID : " + data.xcaCert_keyObjID);
		ps.println("XECURECA-certObjectID : " + data.xcaCert_certObjID);
		ps.println("XECURECA-addr : " + data.zaldenorCaHost);
		ps.println("XECURECA-addrPort : " + data.zaldenorCaPort);
		ps.println("XECURECA-caType : " + data.zaldenorCaType);
		ps.println("XECURECA-carmpType : " + data.zaldenorCaRmpType);
		ps.println("XECURECA-carmpSocketTimeOut : " + data.zaldenorCaRmpSocketTimeout);
	}

	/**
	 * &lt;KMB&gt; tag 아래에 정의된 엘리멘트 및 값들읿 로딩
	 * @return boolean true : 성공, false : 실패(config. file 의 구조 미비시)
	 */
	private boolean loadKMB() {
		if (!xmlSeeker.setToRoot())
			return false;
		if (!xmlSeeker.moveToFirstChild("KMB"))
			return false;
		// When a KMB tag is present, these three values replace the ones read from SFRA, even with
		// null when an attribute is absent.
		data.authorityCode = xmlSeeker.getAttribute("authorityCode");
		data.raHost2 = xmlSeeker.getAttribute("sfraAddr2");
		String temp_raPort2 = xmlSeeker.getAttribute("sfraPort2");
		data.raPort2 =temp_raPort2==null?data.raPort2:parseIntWOException(temp_raPort2);
		return true;
	}

	/**
	 * 로딩된 &lt;KMB&gt; tag 아래의 엘리먼트 및 값들만 화면에 출력
	 * @param ps 출력 스트림
	 */
	private void testKMB(PrintStream ps) {
		if (ps == null)
			ps = System.out;
		ps.println("SFRA-authorityCode : " + data.authorityCode);
		ps.println("SFRA-sfraAddr2 : " + data.raHost2);
		ps.println("SFRA-sfraPort2 : " + data.raPort2);
	}

	/**
	 * &lt;AuthorizedCertificateSettings&gt; tag 아래에 정읳된 엘리멘트 및 값들읿 로딩
	 * @return boolean true : 성공, false : 실패(config. file 의 구조 미비시)
	 */
	private boolean loadAuthorizedCertificateSettings() {
		if (!xmlSeeker.setToRoot())
			return false;
		if (!xmlSeeker.moveToFirstChild("AuthorizedCertificateSettings"))
			return false;
		// Each value gets a "//" prefix. CADN values "cn=A" and "cn=B" give "//cn=A//cn=B".
		// Without any CADN child, the list keeps its prior value.
		if (xmlSeeker.moveToFirstChild("CADN")) {
			data.acceptableDnList = "";
			do {
				data.acceptableDnList = data.acceptableDnList + "//"
						+ xmlSeeker.getAttribute("value");
			} while (xmlSeeker.moveToNext("CADN"));
		}
		return true;
	}

	/**
	 * 로딩된 &lt;AuthorizedCertificateSettings&gt; tag 아래의 엘리먼트 및 값들만 화면에 출력
	 * @param ps 출력 스트림
	 */
	private void testAuthorizedCertificateSettings(PrintStream ps) {
		if (ps == null)
			ps = System.out;
		ps.println("AuthorizedCertificateSettings : " + data.acceptableDnList);
	}

	/**
	 * &lt;TimeStamp&gt; tag 아래에 정의된 엘리멘트 및 값들읿 로딩
	 * @return boolean true : 성공, false : 실패(config. file 의 구조 미비시)
	 */
	private boolean loadTimeStamp() {
		if (!xmlSeeker.setToRoot())
			return false;
		if (!xmlSeeker.moveToFirstChild("TimeStamp"))
			return false;
		data.TsaCert = xmlSeeker.getAttribute("tsaCert");
		data.TsaCertSerial = xmlSeeker.getAttribute("tsaCertSerial");
		data.TsaID = xmlSeeker.getAttribute("tsaID");
		data.TsaPwd = xmlSeeker.getAttribute("tsaPwd");
		String ip = xmlSeeker.getAttribute("tsaIP");
		try {
			InetAddress inetAddr = InetAddress.getByName(ip);
			data.TsaIP = inetAddr.getHostAddress();
		} catch (UnknownHostException e) {
			ZaldenorLog.write(this, -1,
					"ZaldenorConfig : [ERROR!!!] tsaIP of TimeStamp "
							+ " can't be converted into IP");
		}
		String temp_tsaPort = xmlSeeker.getAttribute("tsaPort");
		data.TsaPort=temp_tsaPort==null?data.TsaPort:parseIntWOException(temp_tsaPort);
		return true;
	}

	/**
	 * 로딩된 &lt;TimeStamp&gt; tag 아래의 엘리먼트 및 값들만 화면에 출력
	 * @param ps 출력 스트림
	 */
	private void testTimeStamp(PrintStream ps) {
		if (ps == null)
			ps = System.out;
		ps.println("TSA-Cert : " + data.TsaCert);
		ps.println("TSA-Cert-Serial : " + data.TsaCertSerial);
		ps.println("TSA-ID : " + data.TsaID);
		ps.println("TSA-Pwd : " + hidden(data.TsaPwd));
		ps.println("TSA-IP : " + data.TsaIP);
		ps.println("TSA-Port : " + data.TsaPort);
	}

	/**
	 * &lt;HashValue&gt; tag 아래에 정의된 엘리멘트 및 값들읿 로딩
	 * @return boolean true : 성공, false : 실패(config. file 의 구조 미비시)
	 */
	private boolean loadHashValue() {
		if (!xmlSeeker.setToRoot())
			return false;
		if (!xmlSeeker.moveToFirstChild("HashValue"))
			return false;
		data.hash_value = xmlSeeker.getAttribute("value");
		String temp_count = xmlSeeker.getAttribute("count");
		data.hash_count=temp_count==null?data.hash_count:parseIntWOException(temp_count);
		return true;
	}

	/**
	 * 로딩된 &lt;HashValue&gt; tag 아래의 엘리먼트 및 값들만 화면에 출력
	 * @param ps 출력 스트림
	 */
	private void testHashValue(PrintStream ps) {
		if (ps == null)
			ps = System.out;
		ps.println("HashValue : " + data.hash_value);
		ps.println("HashCount : " + data.hash_count);
	}

	/**
	 * &lt;InValidSearchIPSettings&gt; tag 아래에 정읳된 엘리멘트 및 값들읿 로딩
	 * @return boolean true : 성공, false : 실패(config. file 의 구조 미비시)
	 */
	private boolean loadInValidSearchIPSettings() {
		if (!xmlSeeker.setToRoot())
			return false;
		if (!xmlSeeker.moveToFirstChild("InValidSearchIPSettings"))
			return false;
		int offset = 0;
		int next_offset = -1;
		int idx = 0;
		String temp_count = xmlSeeker.getAttribute("count");
		data.ipsets_count=temp_count==null?data.ipsets_count:parseIntWOException(temp_count);
		String list = xmlSeeker.getAttribute("ipSets");
		if (list == null)
			list = "";
		// The array holds count entries or, when ipSets lists more (or count is missing), every
		// entry of ipSets; count then follows the array.
		int entries = list.split(",", -1).length - (list.length() == 0 || list.endsWith(",") ? 1 : 0);
		data.ipsets = new String[Math.max(data.ipsets_count, entries)];
		data.ipsets_count = data.ipsets.length;
		int lengthOfList = list.length();
		// ',' 로 구분된 ip 목록을 나눈다
		do {
			next_offset = list.indexOf(',', offset);
			if (next_offset == -1 || next_offset > lengthOfList) {
				break;
			} else {
				data.ipsets[idx++] = list.substring(offset, next_offset);
				ZaldenorLog
						.write(this, 2, "IPSETS : " + data.ipsets[idx - 1]);
				offset = next_offset + 1;
			}
		} while (true);
		// This stores the text after the last comma. A trailing comma, as in "a,b,", adds no empty
		// entry.
		if (offset < lengthOfList) {
			data.ipsets[idx] = list.substring(offset, lengthOfList);
			ZaldenorLog
					.write(this, 2, "IPSETS : " + data.ipsets[idx]);
		}
		return true;
	}

	/**
	 * 로딩된 &lt;InValidSearchIPSettings&gt; tag 아래의 엘리먼트 및 값들만 화면에 출력
	 * @param ps 출력 스트림
	 */
	private void testValidSearchIPSettings(PrintStream ps) {
		if (ps == null)
			ps = System.out;
		ps.println("IPCount : " + data.ipsets_count);
		// Prints count entries, including any slots that the split left null.
		for (int idx = 0; idx < data.ipsets_count; idx++) {
			ps.println("IPSets : " + data.ipsets[idx]);
		}
	}

	/**
	 * &lt;E2E&gt; tag 아래에 정의된 엘리멘트 및 값들읿 로딩
	 * @return boolean true : 성공, false : 실패(config. file 의 구조 미비시)
	 */
	private boolean loadE2E() {
		if (!xmlSeeker.setToRoot())
			return false;
		if (!xmlSeeker.moveToFirstChild("E2E"))
			return false;

		String e2eParam = xmlSeeker.getAttribute("e2eParam");
		// A missing or unrecognised e2eParam maps to 0, which testE2E prints as "none".
		if(e2eParam == null) {
			data.e2eMethod = 0;
		} else if(e2eParam.equals("all")) {
			data.e2eMethod = 1;
		} else if(e2eParam.equals("all2")) {
			data.e2eMethod = 2;
		} else if(e2eParam.equals("partial")){
			data.e2eMethod = 3;
		} else {
			data.e2eMethod = 0;
		}

		// prefix, prefix2 and cutPrefix are read only for "partial"; in other modes they keep
		// their prior values.
		if(data.e2eMethod == 3) {
			data.e2ePrefix = xmlSeeker.getAttribute("prefix");
			// An empty prefix is stored as null, so callers only need a null check.
			if(data.e2ePrefix != null && data.e2ePrefix.equals("")) {
				data.e2ePrefix = null;
			}

			data.e2ePrefixSwap = xmlSeeker.getAttribute("prefix2");
			if(data.e2ePrefixSwap != null && data.e2ePrefixSwap.equals("")) {
				data.e2ePrefixSwap = null;
			}

			String ch = xmlSeeker.getAttribute("cutPrefix");
			data.e2eCutPrefix = ch == null ? false : ch.equals("true");
		}

		return true;
	}

	/**
	 * 로딩된 &lt;E2E&gt; tag 아래의 엘리먼트 및 값들만 화면에 출력
	 * @param ps 출력 스트림
	 */
	private void testE2E(PrintStream ps) {
		if (ps == null)
			ps = System.out;

		ps.print("E2E e2eParam : ");
		// These labels mirror the mapping in loadE2E and must change together with it.
		switch(data.e2eMethod) {
		case 1:
			ps.println("all");
			break;
		case 2:
			ps.println("all2");
			break;
		case 3:
			ps.println("partial");
			break;
		default :
			ps.println("none");
			break;
		}
		ps.println("E2E prefix : " + data.e2ePrefix);
		ps.println("E2E prefix2 : " + data.e2ePrefixSwap);
		ps.println("E2E cutPrefix : " + data.e2eCutPrefix);
	}

	/**
	 * &lt;E2ECUST&gt; tag 아래에 정의된 엘리멘트 및 값들읿 로딩
	 * @return boolean true : 성공, false : 실패(config. file 의 구조 미비시)
	 */
	private boolean loadE2ECust() {
		if (!xmlSeeker.setToRoot())
			return false;
		if (!xmlSeeker.moveToFirstChild("E2ECUST"))
			return false;

		data.e2eCustClass = xmlSeeker.getAttribute("custclass");
		data.e2eCustMethod = xmlSeeker.getAttribute("custmethod");
		data.e2eCustConfig = xmlSeeker.getAttribute("custconfig");
		
		String ch = xmlSeeker.getAttribute("custonly");
		// Unlike the other flags, a missing custonly means true.
		data.e2eCustOnly = ch == null ? true : ch.equals("true");

		// Both custclass and custmethod must be non-empty to set the flag. Nothing here sets it
		// back to 0.
		if(data.e2eCustClass != null && data.e2eCustClass.length() > 0
				&& data.e2eCustMethod != null && data.e2eCustMethod.length() > 0) {
			data.e2eCustFlag = 1;
		}
		return true;
	}

	/**
	 * 로딩된 &lt;E2ECUST&gt; tag 아래의 엘리먼트 및 값들만 화면에 출력
	 * @param ps 출력 스트림
	 */
	private void testE2ECUST(PrintStream ps) {
		if (ps == null)
			ps = System.out;
		ps.println("E2ECUST e2eCustClass : " + data.e2eCustClass);
		ps.println("E2ECUST e2eCustMethod : " + data.e2eCustMethod);
		ps.println("E2ECUST e2eCustConfig : " + data.e2eCustConfig);
		ps.println("E2ECUST e2eCustOnly : " + data.e2eCustOnly);
	}

	/**
	 * &lt;AnySignMAC&gt; tag 아래에 정의된 엘리멘트 및 값들읿 로딩
	 * @return boolean true : 성공, false : 실패(config. file 의 구조 미비시)
	 */
	private boolean loadAnySignMAC() {
		if (!xmlSeeker.setToRoot())
			return false;
		if (!xmlSeeker.moveToFirstChild("AnySignMAC"))
			return false;

		data.anysign_mac = xmlSeeker.getAttribute("anysign_mac");
		return true;
	}

	/**
	 * 로딩된 &lt;AnySignMAC&gt; tag 아래의 엘리먼트 및 값들만 화면에 출력
	 * @param ps 출력 스트림
	 */
	private void testAnySignMAC(PrintStream ps) {
		if (ps == null)
			ps = System.out;
		ps.println("AnySignMAC anysign_mac : " + data.anysign_mac);
	}

	/**
	 * &lt;General&gt; tag 아래의 logDir 속성값을 반환
	 * @return String logDir 값. 로깅 디렉토리명
	 */
	public String getLogDir() {
		return data.logDir;
	}

	/**
	 * &lt;General&gt; tag 아래의 logFile 속성값을 반환
	 * @return String logFile 값. 로깅 파일명
	 */
	public String getLogFile() {
		return data.logFile;
	}

	/**
	 * &lt;General&gt; tag 아래의 logFileSchedule 속성값을 반환
	 * @return boolean logFileSchedule 값이 true인 경우 true 반환, 아니면 false 반환
	 */
	public boolean getLogFileSchedule() {
		if(data.logFileSchedule != null) {
			// Only the exact string "true" counts; a missing attribute is false.
			return data.logFileSchedule.equals("true");
		} else {
			return false;
		}
	}

	/**
	 * &lt;General&gt; tag 아래의 logLevel 속성값을 반환
	 * @return int logLevel 값. 로킹 레벨
	 */
	public int getLogLevel() {
		return data.logLevel;
	}

	/**
	 * &lt;Certificate&gt; tag 아래의 rootStoreDir 속성값을 반환
	 * @return String rootStoreDir 값. 루트 저장소 디렉토리
	 */
	public String getKeydbDir() {
		return data.keydbDir;
	}

	/**
	 * &lt;General&gt; tag 아래의 useStartSession 의 속성값이 true 이면 true, 아니면 false 반환
	 * @return boolean useStartSession 값이 true 이면 true, 아니면 false 반환
	 */
	public boolean useStartSession() {
		if(data.useStartFunction != null) {
			return data.useStartFunction.equals("true");
		} else {
			return false;
		}
	}

	/**
	 * &lt;General&gt; tag 아래의 responseBufferSize 속성값을 반환
	 * @return int responseBufferSize 값
	 */
	public int getResponseBufferSize() {
		return data.responseBufferSize;
	}

	/**
	 * &lt;General&gt; tag 아래의 useSIDCookie 의 속성값이 true 이면 true, 아니면 false 반환
	 * @return boolean useSIDCookie 값이 true 이면 true, 아니면 false 반환
	 */
	public boolean isUseSIDCookie() {
		if(data.useSIDCookie != null) {
			return data.useSIDCookie.equals("true");
		} else {
			return false;
		}
	}

	/**
	 * &lt;General&gt; tag 아래의 cookieDomainName 속성값을 반환
	 * @return String cookieDomainName 값
	 */
	public String getCookieDomainName() {
		return data.cookieDomainName;
	}

	/**
	 * &lt;SFRA&gt; tag 아래의 addr 속성값을 반환
	 * @return String addr 값. SFRA ip
	 */
	public String getRaHost() {
		return data.raHost;
	}

	/**
	 * &lt;SFRA&gt; tag 아래의 addrPort 속성값을 반환
	 * @return int addrPort 값. SFRA port
	 */
	public int getRaPort() {
		return data.raPort;
	}

	/**
	 * &lt;SFRA&gt; tag 아래의 protocol 속성값을 반환
	 * @return int protocol 값. SFRA protocol
	 */
	public int getRaProtocol() {
		return data.raProtocol;
	}

	/**
	 * &lt;SFRA&gt; tag 아래의 raSockTimeout 속성값을 반환
	 * @return int raSockTimeout 값. SFRA 의 socket timeout
	 */
	public int getRaSockTimeOut() {
		return data.raSockTimeout;
	}

	/**
	 * &lt;XECURERA&gt; tag 아래의 addr 속성값을 반환
	 * @return String XECURERA의 ip 번호
	 */
	public String getZaldenorRaHost() {
		return data.zaldenorRaHost;
	}

	/**
	 * &lt;XECURERA&gt; tag 아래의 addrPort 속성값을 반환
	 * @return int XECURERA 의 port 번호
	 */
	public int getZaldenorRaPort() {
		return data.zaldenorRaPort;
	}

	/**
	 * &lt;XECURECA&gt; tag 아래의 addr 속성값을 반환
	 * @return String XECURECA의 ip 번호
	 */
	public String getZaldenorCaHost() {
		return data.zaldenorCaHost;
	}

	/**
	 * &lt;XECURECA&gt; tag 아래의 addrPort 속성값을 반환
	 * @return int XECURECA 의 port 번호
	 */
	public int getZaldenorCaPort() {
		return data.zaldenorCaPort;
	}

	/**
	 * &lt;RELAYRA&gt; 의 중계 RA 종류별 ip 를 반환한다.
	 * @param relay_ra_type 1:signGate, 2:signKorea, 3:crossCert, 4:tradeSign, 5:ncaSign
	 * @return String 해당 RA 의 ip, 그 외의 값이면 null
	 */
	public String getRelayRaHost(int relay_ra_type) {
		if(relay_ra_type==1) return data.signGateHost;
		else if(relay_ra_type==2) return data.signKoreaHost;
		else if(relay_ra_type==3) return data.crossCertHost;
		else if(relay_ra_type==4) return data.tradeSignHost;
		else if(relay_ra_type==5) return data.ncaSignHost;
		else {
			return null;
		}
	}

	/**
	 * &lt;RELAYRA&gt; 의 중계 RA 종류별 port 를 반환한다.
	 * @param relay_ra_type 1:signGate, 2:signKorea, 3:crossCert, 4:tradeSign, 5:ncaSign
	 * @return int 해당 RA 의 port, 그 외의 값이면 0
	 */
	public int getRelayRaPort(int relay_ra_type) {
		if(relay_ra_type==1) return data.signGatePort;
		else if(relay_ra_type==2) return data.signKoreaPort;
		else if(relay_ra_type==3) return data.crossCertPort;
		else if(relay_ra_type==4) return data.tradeSignPort;
		else if(relay_ra_type==5) return data.ncaSignPort;
		else {
			return 0;
		}
	}

	public int getRelayRaProtocol() {
		return data.relayRaProtocol;
	}

	/**
	 * &lt;RELAYRA&gt; tag 아래의 raSockTimeout 속성값을 반환
	 * @return int 중계 RA 의 socket timeout
	 */
	public int getRelayRaSockTimeout() {
		return data.relayRaSockTimeout;
	}

	/**
	 * &lt;Certificate&gt; tag 아래의 certPolicy 속성값을 반환
	 * @return String certPolicy 값. policy 명
	 */
	public String getCertPolicy() {
		return data.certPolicy;
	}

	/**
	 * &lt;PSFRA&gt; tag 아래의 serverCertFile 속성값을 반환
	 * @return String serverCertFile 값. 서버 인증서 파일명
	 */
	public String getPrivateSrvCertFN() {
		return data.privateSrvCertFN;
	}

	/**
	 * &lt;PSFRA&gt; tag 아래의 serverKeyFile 속성값을 반환
	 * @return String serverKeyFile 값. 서버 private 키 파일명
	 */
	public String getPrivateSrvKeyFN() {
		return data.privateSrvKeyFN;
	}

	/**
	 * &lt;PSFRA&gt; tag 아래의 raCertFile 속성값을 반환
	 * @return String raCertFile 값
	 */
	public String getPrivateRaCertFN() {
		return data.privateRaCertFN;
	}

	/**
	 * &lt;PSFRA&gt; tag 아래의 caCertFile 속성값을 반환
	 * @return String caCertFile 값
	 */
	public String getPrivateCaCertFN() {
		return data.privateCaCertFN;
	}

	/**
	 * &lt;PSFRA&gt; tag 아래의 addr 속성값을 반환
	 * @return String addr 값. PSFRA(암호화 RA) ip
	 */
	public String getPrivateRaAddr() {
		return data.privateRaAddr;
	}

	/**
	 * &lt;PSFRA&gt; tag 아래의 addrPort 속성값을 반환
	 * @return int addrPort 값. PSFRA(암호화 RA) port
	 */
	public int getPrivateRaPort() {
		return data.privateRaPort;
	}

	/**
	 * &lt;PSFRA&gt; tag 아래의 socketTimeOut 속성값을 반환
	 * @return int socketTimeOut 값. PSFRA(암호화 RA) sock timeout
	 */
	public int getPrivateRaSocketTimeOut() {
		return data.privateRaSocketTimeOut;
	}

	/**
	 * &lt;Certificate&gt; tag 아래의 serverCertDN 속성값을 반환
	 * @return String serverCertDN 값. 서버 인증서의 고유ID
	 */
	public String getServerCertDN() {
		return data.serverCertDN;
	}

	/**
	 * &lt;Certificate&gt; tag 아래의 serverKeyPwd 속성값을 반환
	 * @return String serverKeyPwd 값. 서버 private 키의 비밀번호
	 */
	public String getKeyPwd() {
		return data.serverKeyPwd;
	}

	/**
	 * &lt;RmpCert&gt; tag 아래의 DN 속성값을 반환
	 * @return String DN 값. RMP 서버의 인증서 고유 ID
	 */
	public String getRmpCertDN() {
		return data.rmpCertDN;
	}

	/**
	 * &lt;RmpCert&gt; tag 아래의 keyPwd 속성값을 반환
	 * @return String keyPwd 값. RMP 서버의 private 키 비밀번호
	 */
	public String getRmpKeyPwd() {
		return data.rmpKeyPwd;
	}


	/**
	 * &lt;RmpCert&gt; tag 아래의 useRmp 속성값을 반환
	 * @return int useRmp 값.
	 */
	public int getUseRmp() {
		return data.useRmp;
	}

	/**
	 * &lt;RmpCert&gt; tag 아래의 useRmpAgent 속성값을 반환
	 * @return int useRmpAgent 값.
	 */
	public int getUseRmpAgent() {
		return data.useRmpAgent;
	}


	/**
	 * &lt;ZaldenorRA&gt; tag 아래의 DN 속성값을 반환
	 * @return String DN 값. ZaldenorRA 서버의 인증서 고유 ID
	 */
	public String getZaldenorRACertDN() {
		return data.zaldenorRaCertDN;
	}

	/**
	 * &lt;ZaldenorRA&gt; tag 아래의 keyPwd 속성값을 반환
	 * @return String keyPwd 값. ZaldenorRA 서버의 private 키 비밀번호
	 */
	public String getZaldenorRAKeyPwd() {
		return data.zaldenorRaKeyPwd;
	}



	/**
	 * &lt;XECURERA&gt; tag 아래의 raType 속성값을 반환
	 * @return int raType 값. XECURERA의 타입
	 */
	public int getZaldenorRAType() {
		return data.zaldenorRaType;
	}

	/**
	 * &lt;XECURERA&gt; tag 아래의 rmpType 속성값을 반환<br>
	 * @return int rmpType. XECURERA의 RMP 타입
	 */
	public int getZaldenorRARmpType() {
		return data.zaldenorRmpType;
	}

	/**
	 * &lt;XECURECA&gt; tag 아래의 DN 속성값을 반환
	 * @return String DN 값. XECURECA 서버의 인증서 고유 ID
	 */
	public String getZaldenorCACertDN() {
		return data.zaldenorCaCertDN;
	}

	/**
	 * &lt;XECURECA&gt; tag 아래의 keyPwd 속성값을 반환
	 * @return String keyPwd 값. XECURECA 서버의 private 키 비밀번호
	 */
	public String getZaldenorCAKeyPwd() {
		return data.zaldenorCaKeyPwd;
	}


	/**
	 * &lt;XECURECA&gt; tag 아래의 caType 속성값을 반환
	 * @return int caType 값. XECURECA의 타입
	 */
	public int getZaldenorCAType() {
		return data.zaldenorCaType;
	}

	/**
	 * &lt;XECURECA&gt; tag 아래의 carmpType 속성값을 반환<br>
	 * @return int carmpType. XECURECA의 RMP 타입
	 */
	public int getZaldenorCARmpType() {
		return data.zaldenorCaRmpType;
	}

	/**
	 * &lt;XECURECA&gt; tag 아래의 carmpSockTimeout 속성값을 반환<br>
	 * @return int carmpSockTimeout. XECURECA RMP 의 socket timeout
	 */
	public int getZaldenorCARmpSockTimeOut() {
		return data.zaldenorCaRmpSocketTimeout;
	}


	/**
	 * &lt;General&gt; tag 아래의 VIDTimeout 속성값을 반환
	 * @return int VIDTimeout 값. SessionID가 VID로 사용되었을 때 사용자의 idle time
	 */
	public int getVirtualIDTimeOut() {
		return data.virtualIDTimeOut;
	}

	/**
	 * &lt;AuthorizedCertificateSettings&gt; tag 아래의 CADN 속성값을 반환
	 * @return String CADN 값. DN list로 "//"로 합쳐서 만들어진다.
	 * 예) //첫번째DN//두번째DN//세번째DN
	 */
	public String getAcceptableDnList() {
		return data.acceptableDnList;
	}

	/**
	 * &lt;General&gt; tag 아래의 errorPageURL 속성값을 반환
	 * @return String errorPageURL 값. 에러발생시 리다이렉트할 페이지명
	 */
	public String getErrorPageURL() {
		return data.errorPageURL;
	}

	/**
	 * &lt;General&gt; tag 아래의 downloadDir 속성값을 반환
	 * @return String downloadDir 값. 파일 다운로드(filename 파라미터)를 허용하는 디렉토리, 없으면 다운로드 불가
	 */
	public String getDownloadDir() {
		return data.downloadDir;
	}

	/**
	 * &lt;SFRA&gt; 또는 &lt;KMB&gt; tag 아래의 authorityCode 속성값을 반환
	 * @return String authorityCode 값. 인증기관 식별코드
	 */
	public String getAuthorityCode() {
		return data.authorityCode;
	}

	/**
	 * &lt;SFRA&gt; tag 아래의 sfraAddr2 속성값을 반환
	 * @return String sfraAddr2 값. SFRA 이중화시 REAL(추가된) IP
	 */
	public String getRaHost2() {
		return data.raHost2;
	}

	/**
	 * &lt;SFRA&gt; tag 아래의 sfraPort2 속성값을 반환
	 * @return int sfraPort2 값. SFRA 이중화시 REAL(추가된) PORT
	 */
	public int getRaPort2() {
		return data.raPort2;
	}

	/**
	 * &lt;SFRA&gt; tag 아래의 raAdminAddr 속성값을 반환
	 * @return String	raAdminAddr 값.
	 */
	public String getRaAdminHost() {
		return data.raAdminHost;
	}

	/**
	 * &lt;SFRA&gt; tag 아래의 raAdminPort 속성값을 반환
	 * @return int raAdminPort 값. RA 관리자 포트
	 */
	public int getRaAdminPort() {
		return data.raAdminPort;
	}

	/**
	 * &lt;General&gt; tag 아래의 clientVersion 속성값을 반환
	 * @return String clientVersion 값. zaldenor client 서비스 버전
	 */
	public String getClientVersion() {
		return data.clientVersion;
	}

	/**
	 * Server Key PIN HSM 사용 유무 (&lt;Certificate&gt; tag 아래의 useHSM 속성값을 반환)
	 * @return boolean server key의 PIN을 HSM을 사용하는 여부(true: 사용, false:미사용)
	 */
	public boolean getServerUseHSM() {
		return data.serverCert_useHSM;
	}

	/**
	 * Server HSM Slot ID (Certificate > slotID)
	 * @return Server key PIN을 저장한 HSM의 slot ID
	 */
	public int getServerSlotID() {
		return data.serverCert_slotID;
	}

	/**
	 * 암호화된 Server Key PIN (Certificate > encPIN)
	 * @return 암호화된 PIN
	 */
	public byte[] getServerEncPIN() {
		return data.serverCert_encPIN;
	}

	/**
	 * Server Key Object ID (Certificate > keyObjectID)
	 * @return Server Key object ID
	 */
	public int getServerKeyObjID() {
		return data.serverCert_keyObjID;
	}

	/**
	 * Server Certificate Object ID (Certificate > certObjectID)
	 * @return Server Certificate object ID
	 */
	public int getServerCertObjID() {
		return data.serverCert_certObjID;
	}

	/**
	 * RMP Cert using HSM 여부
	 * @return true : RMP Cert를 HSM으로 저장, false : RMP Cert를 File로 저장한 경우
	 */
	public boolean getRmpUseHSM() {
		return data.rmpCert_useHSM;
	}

	/**
	 * RMP Cert가 저장된 HSM의 Slot ID
	 * @return RMP Cert가 저장된 HSM의 Slot ID
	 */
	public int getRmpSlotID() {
		return data.rmpCert_slotID;
	}

	/**
	 * 암호화된 RMP Key PIN
	 * @return 암호화된 RMP Key PIN
	 */
	public byte[] getRmpEncPIN() {
		return data.rmpCert_encPIN;
	}

	/**
	 * RMP Key Object ID
	 * @return RMP Key Object ID
	 */
	public int getRmpKeyObjID() {
		return data.rmpCert_keyObjID;
	}

	/**
	 * RMP 인증서 Object ID
	 * @return RMP 인증서 Object ID
	 */
	public int getRmpCertObjID() {
		return data.rmpCert_certObjID;
	}

	/**
	 * XECURECA 인증서 using HSM 여부
	 * @return true : XECURECA 인증서를 HSM으로 저장, false : XECURECA 인증서를 File로 저장한 경우
	 */
	public boolean getZaldenorCAUseHSM() {
		return data.xcaCert_useHSM;
	}

	/**
	 * XECURECA 인증서가 저장된 HSM의 Slot ID
	 * @return XECURECA 인증서가 저장된 HSM의 Slot ID
	 */
	public int getZaldenorCASlotID() {
		return data.xcaCert_slotID;
	}

	/**
	 * 암호화된 XECURECA Key PIN
	 * @return 암호화된 XECURECA Key PIN
	 */
	public byte[] getZaldenorCAEncPIN() {
		return data.xcaCert_encPIN;
	}

	/**
	 * XECURECA Key Object ID
	 * @return XECURECA Key Object ID
	 */
	public int getZaldenorCAKeyObjID() {
		return data.xcaCert_keyObjID;
	}

	/**
	 * XECURECA 인증서 Object ID
	 * @return XECURECA 인증서 Object ID
	 */
	public int getZaldenorCACertObjID() {
		return data.xcaCert_certObjID;
	}

	/**
	 * &lt;TimeStamp&gt; tag 아래의 tsaCert 속성값
	 * @return TSA(Time Stamp) 인증서
	 */
	public String getTSACert() {
		return data.TsaCert;
	}

	/**
	 * TSA(Time Stamp) Root Cert SerialNo
	 * @return TSA(Time Stamp) Root Cert SerialNo
	 */
	public String getTSACertSerial() {
		return data.TsaCertSerial;
	}

	/**
	 * TSA(Time Stamp) ID
	 * @return TSA(Time Stamp) ID
	 */
	public String getTSAId() {
		return data.TsaID;
	}

	/**
	 * TSA(Time Stamp) Password
	 * @return TSA(Time Stamp) Password
	 */
	public String getTSAPwd() {
		return data.TsaPwd;
	}

	/**
	 * TSA(Time Stamp) IP
	 * @return TSA(Time Stamp) IP
	 */
	public String getTSAIp() {
		return data.TsaIP;
	}

	/**
	 * TSA(Time Stamp) Port
	 * @return TSA(Time Stamp) Port
	 */
	public int getTSAPort() {
		return data.TsaPort;
	}

	/**
	 * Hash 값
	 * @return Hash 값
	 */
	public String getHashValue() {
		return data.hash_value;
	}

	/**
	 * &lt;HashValue&gt; tag 아래의 count 속성값
	 * @return Hash count
	 */
	public int getHashCount() {
		return data.hash_count;
	}

	/**
	 * 대고객에 제공하지 않는 IP 갯수
	 * @return 대고객에 제공하지 않는 IP 갯수
	 */
	public int getInValidIPSetsCount() {
		return data.ipsets_count;
	}

	/**
	 * 대고객에 제공하지 않는 IP 리스트
	 * @return 대고객에 제공하지 않는 IP 리스트
	 */
	public String[] getInValidIPSets() {
		return data.ipsets;
	}

	/**
	 * 페이지 문자열을 처리할때 사용되는 Character Set을 응답 헤더의 Content-type에 실을것인가를 정한다.
	 * @return Character Set Flag
	 */
	public boolean getUsePageCharset() {
		return data.usePageCharset;
	}

	/**
	 * 페이지 post 데이터의 암호화 방법 (&lt;E2E&gt; tag 아래의 e2eParam 속성값)<br>
	 * 0:none, 1:all, 2:all2, 3:partial
	 * @return E2E 방법
	 */
	public int getE2EMethod() {
		return data.e2eMethod;
	}

	/**
	 * 3번 방법에서 부분적으로 암호화 하기 위한 해당값.
	 * @return prefix 값
	 */
	public String getE2EPrefix() {
		return data.e2ePrefix;
	}

	/**
	 * 3번 방법에서 부분적으로 암호화 하기 위한 해당값.(UTF-8일 경우)
	 * @return prefix2 값
	 */
	public String getE2EPrefixSwap() {
		return data.e2ePrefixSwap;
	}

	/**
	 * 3번 방법에서 prefix 를 잘라내고 처리할 것인지 여부 (&lt;E2E&gt; tag 아래의 cutPrefix 속성값)<br>
	 * 값이 없으면 false
	 * @return true : prefix없이 처리, false : prefix 굳이 안없애고 처리
	 */
	public boolean getCutE2EPrefix() {
		return data.e2eCutPrefix;
	}

	/**
	 * decrypted.js를 인젝션할때 연산자를 일정한 길이마다 "\n"을 넣어주기 위한 것
	 * @return decScriptLineLength
	 */
	public int getDecScriptLen() {
		return data.decScriptLineLength;
	}

	/**
	 * LDAP Server와 connection timeout.
	 * @return timeout
	 */
	public int getLDAPConnectTimeout() {
		return data.ldapConnectTimeout;
	}

	/**
	 * Xgate SDK 사용을 위한 환경설정 : xgate 서버와의 connection timeout
	 * @return timeout
	 */
	public int getXgateConnectTimeout() {
		return data.xgateConnectTimeout;
	}

	/**
	 * 암호화/복호화 솔루션과 별도로 고객에서 요구하는 solution path<br>
	 * custclass 와 custmethod 가 모두 설정되어 있으면 1
	 * @return CUST Flag
	 */
	public int getE2ECustFlag() {
		return data.e2eCustFlag;
	}

	/**
	 * 암호화/복호화 처리 클래스 명<br>
	 * 값이 없을 경우 class를 찾을 수 없으므로 E2ECUST tag에 필히 존재해야 함<br>
	 * CUST Flag가 0일때는 없어도 된다.
	 * @return CUST Class Name
	 */
	public String getE2ECustClass() {
		return data.e2eCustClass;
	}

	/**
	 * 암호화/복호화 처리 메소드 명<br>
	 * 값이 없을 경우 클래스의 메소드를 찾을 수 없으므로 E2ECUST tag에 필히 존재해야 함<br>
	 * CUST Flag가 0일때는 없어도 된다.
	 * @return CUST Method Name
	 */
	public String getE2ECustMethod() {
		return data.e2eCustMethod;
	}

	/**
	 * &lt;E2ECUST&gt; tag 아래의 custconfig 속성값
	 * @return CUST Config
	 */
	public String getE2ECustConfig() {
		return data.e2eCustConfig;
	}

	/**
	 * &lt;E2ECUST&gt; tag 아래의 custonly 속성값. 값이 없으면 true
	 * @return CUST Only
	 */
	public boolean getE2ECustOnly() {
		return data.e2eCustOnly;
	}

	/**
	 * &lt;AnySignMAC&gt; tag 아래의 anysign_mac 속성값
	 * @return anysign_mac 값
	 */
	public String getAnySignMAC() {
		return data.anysign_mac;
	}

	/**
	 * config 를 읽어 그 내용을 화면에 출력한다.
	 * @param args 첫번째 값이 있으면 configuration file 의 전체 경로로 사용
	 */
	public static void main(String[] args) {

		ZaldenorConfig conf = null;
		try {
			// The first argument is the full path of the configuration file, not a directory.
			if (args.length > 0) {
				conf = new ZaldenorConfig(args[0]);
			} else {
				conf = new ZaldenorConfig();

			}
		} catch (IOException e) {
			// FileNotFoundException is caught here too, and the process exits with status 1 before
			// conf could be used as null.
			e.printStackTrace();
			System.exit(1);
		}
		conf.printContents();
	}

}

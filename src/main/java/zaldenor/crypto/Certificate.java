/*
 * Wraps one certificate: the constructor hands its PEM text to a ZaldenorLib owned by this
 * instance, which parses it, and the library's fields are then assigned to this object's byte
 * arrays. The getters turn those arrays back into strings. Most use the platform default charset,
 * while the subject and user notice use euc-kr. The issuer and subject getters can also pull
 * single name components out by mark. The stored text also feeds two JavaScript builders and the
 * verification path, which reads its settings from the config and records the last error code and
 * message for getLastError and getLastErrorMsg.
 */
package zaldenor.crypto;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * 인증서에 관한 클래스로, 인증서 정보를 관리하고,
 * 인증서를 유효화한다.
 * @see zaldenor.servlet.ZaldenorConfig
 */
public class Certificate
{
	/** 서버에 설정될 CA 인증서 설치 컨스턴트 */
	public static final int INSTALL_CA_CERT = 0x01;

	/** 브라우저에 설정될 사용자 인증서 설치 컨스턴트 */
	public static final int INSTALL_USER_CERT = 0x02;

	/** 브라우저에 설정될 서버 인증서 설치 컨스턴트 */
	public static final int INSTALL_SERVER_CERT = 0x03;
	
	/** 브라우저에 설정될 사용자 인증서 설치 컨스턴트 */
	public static final int INSTALL_PEOPLE_CERT = 0x04;

	/** 브라우저에 설정될 암호화된 사용자 인증서 설치 컨스턴트 */
	public static final int INSTALL_ENCRYPTED_USER_CERT = 0x05;
	
	
	/**
	 * Stored without a null check; VerifyCertificateEX reads its settings from it and every log
	 * call passes it.
	 */
	private ZaldenorConfig	config;
	/**
	 * Used by the constructor for parsing and reused by VerifyCertificateEX, which clears its
	 * errno before each verification.
	 */
	private ZaldenorLib 	xecurelib;
	/**
	 * Holds the text as the constructor received it, or the PEM built from DER bytes; getCertPem
	 * returns it unchanged, both script builders walk it character by character, and
	 * VerifyCertificate() verifies it.
	 */
	private String			cert_pem;

	/**
	 * pem 문자열 형식을 가지는 인증서로부터 인증서 정보를 추출하여 클래스를 생성한다.
	 * @see zaldenor.servlet.ZaldenorConfig
	 * @param config 설정 내용에 접근하기 위한 {@link ZaldenorConfig} 객체.
	 * 			본 클래스를 생성하기 전에 반드시 생성되어 있어야 한다.
	 * @param cert_pem pem 형식으로 인코딩된 인증서 문자열
	 * @exception InvalidCertificateFormatException 인증서가 없거나 인증서 정보를 추출할 수 없음
	 * @exception NullPointerException
	 */
	public Certificate(ZaldenorConfig config, String cert_pem) throws InvalidCertificateFormatException, NullPointerException
	{
		// A null PEM is reported as a format error, so callers handle it like any input that
		// cannot be parsed.
		if (cert_pem == null) {
			throw new InvalidCertificateFormatException() ;
		}

		this.config = config;
		this.cert_pem = cert_pem;
		
		// Each Certificate creates its own ZaldenorLib, so the library fields read below and in
		// VerifyCertificateEX come from this object's instance only.
		xecurelib = new ZaldenorLib(config);

		// cert pem 문자열로부터 인증서 정보를 추출한다.
		xecurelib.is_vid = 0;
		// The text is turned into bytes with the platform default charset, and is_vid was zeroed
		// just before, so the value copied below comes from this parse. Any nonzero result aborts
		// construction, so every constructed object has passed extraction.
		if (xecurelib.extractCertInfo(this.cert_pem.getBytes()) != 0) {
			throw new InvalidCertificateFormatException() ;
		}
		// These are plain reference assignments; any field the parse left null makes the matching
		// getter return null.
		this.cert_Version = xecurelib.cert_Version;
		this.cert_Serial = xecurelib.cert_Serial;
		this.cert_SignatureAlgId = xecurelib.cert_SignatureAlgId;
		this.cert_Issuer = xecurelib.cert_Issuer;
		this.cert_Subject = xecurelib.cert_Subject;
		this.cert_SubjectPublicKeyAlgId = xecurelib.cert_SubjectPublicKeyAlgId;
		this.cert_From = xecurelib.cert_From;
		this.cert_To = xecurelib.cert_To;
		this.cert_Signature = xecurelib.cert_Signature;
		this.cert_IssuerAltName = xecurelib.cert_IssuerAltName;
		this.cert_SubjectAltName = xecurelib.cert_SubjectAltName;
		this.cert_KeyUsage = xecurelib.cert_KeyUsage;
		this.cert_ExtKeyUsage = xecurelib.cert_ExtKeyUsage;
		this.cert_Policy = xecurelib.cert_Policy;
		this.cert_PolicyMapping = xecurelib.cert_PolicyMapping;
		this.cert_BasicConstraint = xecurelib.cert_BasicConstraint;
		this.cert_PolicyConstraint = xecurelib.cert_PolicyConstraint;
		this.cert_DistributionPoints = xecurelib.cert_DistributionPoints;
		this.cert_AuthorityKeyId = xecurelib.cert_AuthorityKeyId;
		this.cert_SubjectKeyId = xecurelib.cert_SubjectKeyId;
		this.cert_PublicKey = xecurelib.cert_PublicKey;
		this.cert_PubKeyLen = xecurelib.cert_PubKeyLen;
		this.cert_UserNotice = xecurelib.cert_UserNotice;
		this.cert_CPS = xecurelib.cert_CPS;
		this.cert_AIA = xecurelib.cert_AIA;
		this.cert_MSFP = xecurelib.cert_MSFP;
		this.cert_VID = xecurelib.cert_VID;
		this.cert_VidHashAlg = xecurelib.cert_VidHashAlg;
		this.cert_IssuerSerial = xecurelib.cert_IssuerSerial;
		this.cert_RsaModulus = xecurelib.cert_RsaModulus;
		this.cert_RsaExponent = xecurelib.cert_RsaExponent;
		this.cert_KcdsaP = xecurelib.cert_KcdsaP;
		this.cert_KcdsaQ = xecurelib.cert_KcdsaQ;
		this.cert_KcdsaG = xecurelib.cert_KcdsaG;
		this.cert_KcdsaJ = xecurelib.cert_KcdsaJ;
		this.cert_KcdsaSEED = xecurelib.cert_KcdsaSEED;
		this.cert_KcdsaCounter = xecurelib.cert_KcdsaCounter;
		this.cert_RegisteredNumber = xecurelib.cert_RegisteredNumber;
		this.cert_RepresentativeName = xecurelib.cert_RepresentativeName;
		this.cert_RepresentativeTitle = xecurelib.cert_RepresentativeTitle;
		this.cert_CorporationName = xecurelib.cert_CorporationName;
		this.is_vid = xecurelib.is_vid;

		// The flag depends on getSubject finding an "id" mark in the euc-kr decoded subject,
		// matched case-sensitively: a subject "cn=A,id=B" gives true, while "cn=A,ID=B" gives
		// false.
		if (getSubject("id") != null) {
			bIsSFCAcert = true;
		} else {
			bIsSFCAcert = false;
		}
	}

	/**
	 * The bytes are decoded with the platform default charset before parsing. DER bytes (a
	 * SEQUENCE, 0x30), which that decoding would not keep, are written as PEM text first.
	 */
	public Certificate(ZaldenorConfig config, byte cert[]) throws InvalidCertificateFormatException, NullPointerException {
		// A null array throws NullPointerException here at cert.length, before the other
		// constructor's null check is reached. An empty array, or one not starting with 0x30, is
		// decoded as text. A DER array is Base64-encoded in 64-character MIME lines between BEGIN
		// and END markers, so getCertPem and the script builders later see that PEM, not the raw
		// bytes.
		this(config, cert.length > 0 && cert[0] == 0x30 ? "-----BEGIN CERTIFICATE-----\n"
				+ java.util.Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert) + "\n-----END CERTIFICATE-----\n" : new String(cert));
	}

	/**
	 * cert_Version 추출
	 */
	public String getVersion()
	{
		// Like most getters here, this decodes with the platform default charset and builds a new
		// String on each call; only the getSubject methods and getUserNotice use euc-kr.
		return cert_Version == null ? null : new String(cert_Version);
	}

	/**
	 * cert_Serial 추출
	 */
	public String getSerial()
	{
		return cert_Serial == null ? null : new String(cert_Serial);
	}

	/**
	 * cert_SignatureAlgId 추출
	 */
	public String getSignatureAlgId()
	{
		return cert_SignatureAlgId == null ? null : new String(cert_SignatureAlgId);
	}

	/**
	 * cert_Issuer 추출
	 */
	public String getIssuer()
	{
		return cert_Issuer == null? null : new String(cert_Issuer);
	}

	/**
	 * cert_Issuer에 포합된 요소의 첫번째 값을 추출한다.
	 */
	public String getIssuer(String _mark)
	{
		// Splits the issuer on both '=' and ',' and reads the tokens as mark/value pairs,
		// returning the value of the first pair whose mark equals _mark exactly, case-sensitive
		// and with spaces kept. For "cn=Root,ou=Unit,c=KR", _mark "ou" reads (cn,Root), then
		// (ou,Unit), and returns "Unit".
		String tmp;

		if(cert_Issuer == null) return null;

		tmp = new String(cert_Issuer);

		StringTokenizer st = new StringTokenizer(tmp, "=,");

		while (st.hasMoreTokens())
		{
			String mark = st.nextToken();
	
			// StringTokenizer skips empty tokens, so "cn=,ou=X" yields cn, ou, X: the first pair
			// becomes (cn,ou) and the leftover X has no value, which returns null. That result is
			// the same as no match, because the earlier pairs were already checked.
			if(!st.hasMoreTokens()) return null;
	
			String value = st.nextToken();
	
			if(mark.equals(_mark)) {
				return new String(value);
			}
		}
		return null;
	}

	/**
	 * cert_Issuer의의 요소 중 발견된 차례를 지정할 수 있다.
	 */
	public String getIssuer(String _mark, int index)
	{
		String tmp;
		// The index is 1-based, since foundIndex counts matches from 1. Index 1 behaves like
		// getIssuer(_mark), and 0 or below never matches. For "ou=A,ou=B", index 2 returns "B" and
		// index 3 returns null.
		int foundIndex = 1;
	
		if (cert_Issuer == null)	 return null;
		tmp = new String(cert_Issuer);
		StringTokenizer st = new StringTokenizer(tmp, "=,");
		while (st.hasMoreTokens())
		{
			String mark = st.nextToken();
			if (!st.hasMoreTokens())	return null;
			String value = st.nextToken();
			if (mark.equals(_mark))
			{
				if (foundIndex == index)
				{
					return new String(value);
				}
				foundIndex++;
			}
		}
		return null;
	}


	/**
	 * cert_Subject 추출
	 */
	public String getSubject()
	{
		// Unlike getIssuer, this decodes through ByteToString with encodeFrom, and gives null if
		// that charset is unavailable.
		return cert_Subject == null ? null :  ByteToString(cert_Subject);
	}


	/**
	 * cert_Subject에 포합된 요소의 첫번째 값을 추출한다.
	 */
	public String getSubject(String _mark)
	{
		// Uses the same mark/value pairing and odd-token rule as getIssuer(String), but over the
		// euc-kr text; the constructor calls it with "id".
		String tmp;

		if(cert_Subject == null) return null;

		tmp = ByteToString(cert_Subject);
		StringTokenizer st = new StringTokenizer(tmp, "=,");
		while (st.hasMoreTokens()) 
		{
			String mark = st.nextToken();
	
			if(!st.hasMoreTokens())	return null;
	
			String value = st.nextToken();
	
			if(mark.equals(_mark)) return new String(value);
		}
		return null;
	}


	/**
 	 * cert_Subject의 요소 중 발견된 차례를 지정할 수 있다.
	 */
	public String getSubject(String _mark, int index)
	{
		String tmp;
		// Also 1-based: the second "ou" component is index 2, and index 0 returns null.
		int foundIndex = 1;
	
		if(cert_Subject == null)		 return null;
	
		tmp = ByteToString(cert_Subject);
		StringTokenizer st = new StringTokenizer(tmp, "=,");
		while (st.hasMoreTokens())
		{
			String mark = st.nextToken();
			if (!st.hasMoreTokens())	return null;
			String value = st.nextToken();
			if (mark.equals(_mark))
			{
				if (foundIndex == index)
				{
					return new String(value);
				}
				foundIndex++;
			}
		}
		return null;
	}


	/**
	 * cert_Subject의 Public Key 암호화 알고리즘 추출
	 */
	public String getSubjectPublicKeyAlgId()
	{
		return cert_SubjectPublicKeyAlgId == null ? null : new String(cert_SubjectPublicKeyAlgId);
	}



	/**
	 * cert_From 추출
	 */
	public String getFrom()
	{
		return cert_From == null ? null : new String(cert_From);
	}



	/**
	 * cert_To 추출
	 */
	public String getTo()
	{
		return cert_To == null ? null : new String(cert_To);
	}



	/**
	 * cert_Signature 추출
	 */
	public String getSignature()
	{
		return cert_Signature == null ? null : new String(cert_Signature);
	}



	/**
	 * cert_IssuerAltName 추출
	 */
	public String getIssuerAltName()
	{
		return cert_IssuerAltName == null ? null : new String(cert_IssuerAltName);
	}




	/**
	 * cert_SubjectAltName 추출
	 */
	public String getSubjectAltName()
	{
		return cert_SubjectAltName == null ? null : new String(cert_SubjectAltName);
	}



	/**
	 * cert_KeyUsage 추출
	 */
	public String getKeyUsage()
	{
		return cert_KeyUsage == null ? null : new String(cert_KeyUsage);
	}



	/**
	 * cert_ExtKeyUsage 추출
	 */
	public String getExtKeyUsage()
	{
		return cert_ExtKeyUsage == null ? null : new String(cert_ExtKeyUsage);
	}



	/**
	 * cert_Policy 추출
	 */
	public String getPolicy()
	{
		return cert_Policy == null ? null : new String(cert_Policy);
	} 


	/**
	 * cert_PolicyMapping 추출
	 */
	public String getPolicyMapping()
	{
		return cert_PolicyMapping == null ? null : new String(cert_PolicyMapping);
	}



	/**
	 * cert_BasicConstraint 추출
	 */
	public String getBasicConstraint()
	{
		return cert_BasicConstraint == null ? null : new String(cert_BasicConstraint);
	}



	/**
	 * cert_PolicyConstraint 추출
	 */
	public String getPolicyConstraint()
	{
		return cert_PolicyConstraint == null ? null : new String(cert_PolicyConstraint);
	}



	/**
	 * cert_DistributionPoints 추출
	 */
	public String getDistributionPoints()
	{	 
		return cert_DistributionPoints == null ? null : new String(cert_DistributionPoints);
	}



	/**
	 * cert_AuthorityKeyId 추출
	 */
	public String getAuthorityKeyId()
	{
		return cert_AuthorityKeyId == null ? null : new String(cert_AuthorityKeyId);
	}



	/**
	 * cert_SubjectKeyId 추출
	 */
	public String getSubjectKeyId()
	{
		return cert_SubjectKeyId == null ? null : new String(cert_SubjectKeyId);
	}



	/**
	 * cert_PublicKey 추출
	 */
	public String getPublicKey()
	{
		return cert_PublicKey == null ? null : new String(cert_PublicKey);
	}



	/**
	 * cert_PubKeyLen 컴포넌트 추출
	 */
	public int getPubKeyLen()
	{
		return cert_PubKeyLen;
	}



	/**
	 * cert_UserNotice 추출
	 */
	public String getUserNotice()
	{
		// Decoded as euc-kr through ByteToString, like the subject; the other extension getters
		// use the platform default charset.
		return cert_UserNotice == null ? null : ByteToString(cert_UserNotice);
	}



	/**
	 * cert_CPS 추출
	 */
	public String getCPS()
	{
		return cert_CPS == null ? null : new String(cert_CPS);
	}



	/**
 	 * cert_AIA 추출
	 */
	public String getAIA()
	{
		return cert_AIA == null ? null : new String(cert_AIA);
	}



	/**
	 * cert_MSFP 추출
	 */
	public String getMSFP()
	{
		return cert_MSFP == null ? null : new String(cert_MSFP);
	}



	/**
	 * cert_VID 추출
	 */
	public String getVID()
	{
		return cert_VID == null ? null : new String(cert_VID);
	}


	/**
	 * cert_VidHashAlg 추출
	 */
	public String getVIDHashAlg()
	{
		return cert_VidHashAlg == null ? null : new String(cert_VidHashAlg);
	}


	/**
	 * cert_IssuerSerial 추출
	 */
	public String getIssuerSerial()
	{
		return cert_IssuerSerial == null ? null : new String(cert_IssuerSerial);
	}



	/**
	 * cert_KcdsaP 추출
	 */
	public String getKcdsaP()
	{
		return cert_KcdsaP == null ? null : new String(cert_KcdsaP);
	}



	/**
	 * cert_KcdsaQ 추출
	 */
	public String getKcdsaQ()
	{
		return cert_KcdsaQ == null ? null : new String(cert_KcdsaQ);
	}



	/**
	 * cert_KcdsaG 추출
	 */
	public String getKcdsaG()
	{
		return cert_KcdsaG == null ? null : new String(cert_KcdsaG);
	}


	/**
	 * cert_RsaModulus 추출
	 */
	public String getRsaModulus()
	{
		return cert_RsaModulus == null ? null : new String(cert_RsaModulus);
	}



	/**
	 * cert_RsaExponent 추출
	 */
	public String getRsaExponent()
	{
		return cert_RsaExponent == null ? null : new String(cert_RsaExponent);
	}



	/**
	 * cert_KcdsaJ 추출
	 */
	public String getKcdsaJ()
	{
		return cert_KcdsaJ == null ? null : new String(cert_KcdsaJ);
	}


	/**
	 * cert_KcdsaSEED 추출
	 */
	public String getKcdsaSEED()
	{
		return cert_KcdsaSEED == null ? null : new String(cert_KcdsaSEED);
	}


	/**
	 * cert_KcdsaCounter 추출
	 */
	public String getKcdsaCounter()
	{
		return cert_KcdsaCounter == null ? null : new String(cert_KcdsaCounter);
	}

	///< 국세청 등록번호 (9세부규격)
	public String getRegisteredNumber()
	{
		return cert_RegisteredNumber == null ? null : new String(cert_RegisteredNumber);
	}

	///< 국세청 대표자 성명 (9세부규격)
	public String getRepresentativeName()
	{
		return cert_RepresentativeName == null ? null : new String(cert_RepresentativeName);
	}

	///< 국세청 대표자 구분 (9세부규격)
	public String getRepresentativeTitle()
	{
		return cert_RepresentativeTitle == null ? null : new String(cert_RepresentativeTitle);
	}

	///< 국세청 사업자 등록상호 (9세부규격)
	public String getCorporationName()
	{
		return cert_CorporationName == null ? null : new String(cert_CorporationName);
	}

	
	/**
	 * VID 인증서 추출
	 */
	public int isVirtualID()
	{
		// Holds the library's is_vid after extraction, which starts from 0 because the constructor
		// zeroes it before parsing.
		return is_vid;
	}

	public boolean isSFCAcert() {
		// Fixed at construction from the "id" mark check; it is never recomputed.
		return bIsSFCAcert;
	}


	/**
	 * CA Type을 추출한다.
	 * 서비스를 제공중인 인증서 발급기관들의 CA Type 값을 관리하고 있다. 물론 zaldenor 에 적용되고 있는 공인인증 업체들이다.
	 */
	public int getCertType()
	{
		// Starts at -1, which is returned only for a null issuer. Each branch compares the whole
		// issuer string, ignoring case, with one known issuer name and returns that name's number,
		// and several names share a number: five different names return 1.
		int type = -1;
		if (cert_Issuer == null) return type; 
		// Decoded with the platform default charset. A match needs the exact component order and
		// spacing, so "cn=X, ou=Y" with a space after the comma differs from "cn=X,ou=Y".
		String tmp =  new String(cert_Issuer);
	
		//INICIS
		if (tmp.equalsIgnoreCase("cn=INIPASS CA,ou=AccreditedCA,o=INIPASS,c=KR")) 
		{
			type = 7;
			return type;
		}

		if (tmp.equalsIgnoreCase("cn=yessignCA Class 2,ou=AccreditedCA,o=yessign,c=kr"))
		{
			type = 1;
			return type;
		}
		if (tmp.equalsIgnoreCase("cn=signGATE CA5,ou=AccreditedCA,o=KICA,c=KR"))
		{
			type = 2;
			return type;
		}
		if (tmp.equalsIgnoreCase("cn=SignKorea CA3,ou=AccreditedCA,o=SignKorea,c=KR"))
		{
			type = 3;
			return type;
		}
		if (tmp.equalsIgnoreCase("cn=CrossCertCA3,ou=AccreditedCA,o=CrossCert,c=KR"))
		{
			type = 5;
			return type;
		}
		if (tmp.equalsIgnoreCase("cn=TradeSignCA3,ou=AccreditedCA,o=TradeSign,c=KR"))
		{
			type = 6;
			return type;
		}

		if (tmp.equalsIgnoreCase("cn=yessignCA Class 1,ou=AccreditedCA,o=yessign,c=kr"))
		{
			type = 1;
			return type;
		}
		if (tmp.equalsIgnoreCase("cn=yessignCA Class 0,ou=AccreditedCA,o=yessign,c=kr"))
		{
			type = 1;
			return type;
		}

		if (tmp.equalsIgnoreCase("cn=signGATE CA4,ou=AccreditedCA,o=KICA,c=KR"))
		{
			type = 2;
			return type;
		}
		if (tmp.equalsIgnoreCase("cn=SignKorea CA2,ou=AccreditedCA,o=SignKorea,c=KR"))
		{
			type = 3;
			return type;
		}
		if (tmp.equalsIgnoreCase("cn=CrossCertCA2,ou=AccreditedCA,o=CrossCert,c=KR"))
		{
			type = 5;
			return type;
		}
		if (tmp.equalsIgnoreCase("cn=TradeSignCA2,ou=AccreditedCA,o=TradeSign,c=KR"))
		{
			type = 6;
			return type;
		}

		if (tmp.equalsIgnoreCase("cn=yessignCA,ou=AccreditedCA,o=yessign,c=kr"))
		{
			type = 1;
			return type;
		}
		if (tmp.equalsIgnoreCase("cn=signGATE CA2,ou=AccreditedCA,o=KICA,c=KR"))
		{
			type = 2;
			return type;
		}
		if (tmp.equalsIgnoreCase("cn=SignKorea CA,ou=AccreditedCA,o=SignKorea,c=KR"))
		{
			type = 3;
			return type;
		}
		if (tmp.equalsIgnoreCase("cn=NCASignCA,ou=AccreditedCA,o=NCASign,c=KR"))
		{
			type = 4;
			return type;
		}
		if (tmp.equalsIgnoreCase("cn=CrossCert Certificate Authority,ou=AccreditedCA,o=CrossCert,c=KR"))
		{
			type = 5;
			return type;
		}
		if (tmp.equalsIgnoreCase("cn=TradeSignCA,ou=AccreditedCA,o=TradeSign,c=KR"))
		{
			type = 6;
			return type;
		}

		if (tmp.equalsIgnoreCase("cn=yessignCA,ou=LicensedCA,o=yessign,c=kr"))
		{
			type = 1;
			return type;
		}
		if (tmp.equalsIgnoreCase("cn=signGATE CA,ou=licensedCA,o=KICA,c=KR"))
		{
			type = 2;
			return type;
		}
		if (tmp.equalsIgnoreCase("cn=SignKorea CA,ou=LicensedCA,o=SignKorea,c=KR"))
		{
			type = 3;
			return type;
		}
		if (tmp.equalsIgnoreCase("cn=NCASign CA,ou=LicensedCA,o=NCASign,c=kr"))
		{
			type = 4;
			return type;
		}
		if (tmp.equalsIgnoreCase("cn=CrossCertCA,ou=licensedCA,o=CrossCert,c=KR"))
		{
			type = 5;
			return type;
		}
		if (tmp.equalsIgnoreCase("ou=TradeSignCA,ou=LicensedCA,o=TradeSign,c=kr"))
		{
			type = 6;
			return type;
		}


		// Reached only for a non-null issuer that matched none of the comparisons above.
		type = 0;
		return type;
	}


	/**
	 * 인증서 정보를 BASE64로 인코딩 된 PEM 문자열로 추출한다.
	 */
	public String getCertPem()
	{
		// Returns the stored text; for DER input given to the byte[] constructor, this is the
		// generated PEM.
		return cert_pem;
	}


	/**
	 * 인증서정보를 javascript 형식의 문자열로 추출한다.
	 * @param varName javascript var 이름
	 */
	public String getCertPemScript(String varName)
	{
		// Emits one JavaScript statement per PEM line: each '\n' closes the current literal with
		// an escaped newline and opens a new += statement, and each '\r' is dropped, so CRLF and
		// LF input give the same script. For varName c and text AB, newline, CD, the statements
		// are var c = ''; then c += 'AB\n'; then c += 'CD';. A trailing newline ends the script
		// with c += '';. 6144 is only the starting capacity.
		StringBuffer buf = new StringBuffer(6144);
		buf.append("var ");
		buf.append(varName);
		buf.append(" = '';\n");
		buf.append(varName);
		buf.append(" += '");
		for(int i=0; i<cert_pem.length(); i++) {
			String s = cert_pem.substring(i, i+1);
			if (s.equals("\n")) {
				buf.append("\\n';\n");
				buf.append(varName);
				buf.append(" += '");
			} else if(s.equals("\r")) {
				;
			} else {
				buf.append(s);
			}
		}
		buf.append("';\n");
		return buf.toString();
	}


	/**
	 * 인증서정보를 javascript 형식의 문자열로 추출한다.
	 * 본 script 를 실행 하면, 인증서를 설치한다.
	 */
	public String certInstallScript(int certType)
	{
		// Splits lines the same way as getCertPemScript, with the variable fixed to s. It then
		// appends a call with certType written as a decimal literal, so INSTALL_USER_CERT gives
		// InstallCertificate(2, s);. InstallCertificate itself is not defined in the returned
		// text.
		StringBuffer buf = new StringBuffer(6144);
		buf.append("var s = '';\n");
		buf.append("s += '");
		for(int i=0; i<cert_pem.length(); i++) {
			String str = cert_pem.substring(i, i+1);
			if (str.equals("\n")) {
				buf.append("\\n';\n");
				buf.append("s += '");
			} else if (str.equals("\r")) {
			} else {
				buf.append(str);
			}
		}
		buf.append("';\n");
		buf.append("InstallCertificate(" + certType + ", s);\n");
		return buf.toString();
	}
	
	/**
	 * Verifies this object's own stored text with the same defaults as VerifyCertificate(String).
	 */
	public int VerifyCertificate()
	{
		return VerifyCertificate(cert_pem);
	}

	public int VerifyCertificate(String cert)
	{
		// Defaults istoken to "internet" and scanLog to an empty string.
		return VerifyCertificateEX(cert, "internet", "");
	}

	public int VerifyCertificate(String cert, String istoken)
	{
		return VerifyCertificateEX(cert, istoken, "");
	}

	public int VerifyCertificate(String cert, String istoken, String scanLog)
	{
		return VerifyCertificateEX(cert, istoken, scanLog);
	}

	private int VerifyCertificateEX(final String cert, final String istoken, final String scanLog)
	{
		int		ret;
		// Returns 0 on success. It returns -3010 or -3011 when keydbDir or certPolicy is missing,
		// checked in that order before the library is called. Otherwise it returns the negated
		// library code, while getLastError keeps that code's original sign: a library result of 5
		// returns -5 here and 5 from getLastError.
		String	keydbDir			= config.getKeydbDir();
		
		// Only the library's errno is cleared here. This object's errno keeps its value through a
		// success, so getLastError reports the last failure, not the last call.
		xecurelib.errno = 0;
		if (keydbDir == null) {
		  	ZaldenorLog.write(config, 0, "Certificate.VerifyCertificate : keydbDir value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "keydbDir value is null. Check zaldenor_servlet.conf";
			return errno;
		}
		
		if (config.getCertPolicy() == null) {
		  	ZaldenorLog.write(config, 2, "Certificate.VerifyCertificate : certPolicy value is null. Check zaldenor_servlet.conf");
			errno = -3011;
			errMsg = "certPolicy value is null. Check zaldenor_servlet.conf";
			return errno;
		}
		
		String raHost;
		// A missing optional setting is logged at level 2 and replaced by a single space before
		// being passed to the library; this block and the four below follow the same pattern.
		if (config.getRaHost() == null) {
			ZaldenorLog.write(config, 2, "Certificate.VerifyCertificate : raHost value is null.");
			raHost = new String(" ");
		} else {
			raHost		= config.getRaHost();
		}
	   
		String privateRaAddr;
		if (config.getPrivateRaAddr() == null) {
			ZaldenorLog.write(config, 2, "Certificate.VerifyCertificate : privateRaAddr value is null.");
			privateRaAddr = new String(" ");
		} else {
			privateRaAddr	= config.getPrivateRaAddr();
		}

		String privateSrvCertFN;
		if (config.getPrivateSrvCertFN() == null) {
			ZaldenorLog.write(config, 2, "Certificate.VerifyCertificate : privateSrvCertFN value is null.");
			privateSrvCertFN = new String(" ");
		} else {
			privateSrvCertFN=config.getPrivateSrvCertFN();
		}
		
		String privateSrvKeyFN;
		if (config.getPrivateSrvKeyFN() == null) {
			ZaldenorLog.write(config, 2, "Certificate.VerifyCertificate : privateSrvKeyFN value is null.");
			privateSrvKeyFN = new String(" ");
		} else {
			privateSrvKeyFN = config.getPrivateSrvKeyFN();
		}
		
		String privateRaCertFN;
		if (config.getPrivateRaCertFN() == null) {
			ZaldenorLog.write(config, 2, "Certificate.VerifyCertificate : privateRaCertFN value is null.");
			privateRaCertFN = new String(" ");
		} else {
			privateRaCertFN = config.getPrivateRaCertFN();
		}

		// Every string is converted with the platform default charset, and certPolicy is known to
		// be non-null from the check above. cert, istoken and scanLog must be non-null, since
		// getBytes is called on each of them.
		ret=xecurelib.VerifyCertificate(cert.getBytes(), keydbDir.getBytes(),
											raHost.getBytes(), config.getRaPort(), config.getCertPolicy().getBytes(),
											privateRaAddr.getBytes(), config.getPrivateRaPort(), privateSrvCertFN.getBytes(),
											privateSrvKeyFN.getBytes(), privateRaCertFN.getBytes(),
											istoken.getBytes(), scanLog.getBytes() );

		// The message is taken whenever the library holds one, whether or not ret is 0; otherwise
		// the previous errMsg stays.
		if(xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg); 
		
		if (ret == 0) {
			return 0;
		} else {
		  	ZaldenorLog.write(config, 1, "Certificate.VerifyCertificate: error while VerifyCertificate.");
		  	errno = ret;
		  	return -(errno);
		}
	}

	public String getLastErrorMsg()
	{
		// Never returns null: when no message has been recorded, it gives an empty string.
		if(errMsg == null)	return "";
		return errMsg;
	}

	
	public int getLastError()
	{
		// Stays 0 until a verification fails; after that it holds -3010 or -3011 for the two
		// configuration errors, or the raw library code.
		return errno;
	}

	public String ByteToString(byte[] bytes)
	{
		// Decodes with encodeFrom; if that charset is unsupported, it logs at level 1 and returns
		// null.
		String ret = null;
		try {
			ret = new String(bytes, encodeFrom);
		} catch (UnsupportedEncodingException ex) {
			ZaldenorLog.write(config, 1, "Certificate.ByteToString() : UnsupportedEncodingException");
		}
		return ret;
	}

	/**
	 * The charset ByteToString uses, and so the decoding behind the getSubject methods,
	 * getUserNotice and the "id" check that sets bIsSFCAcert.
	 */
	private String encodeFrom = "euc-kr";

	/** cert_Version */
	private byte cert_Version[];

	/** cert_Serial */
	private byte cert_Serial[];

	/** cert_SignatureAlgId */
	private byte cert_SignatureAlgId[];

	/** cert_Issuer */
	private byte cert_Issuer[];

	/** cert_Subject */
	private byte cert_Subject[];

	/** cert_SubjectPublicKeyAlgId */
	private byte cert_SubjectPublicKeyAlgId[];

	/** cert_From */
	private byte cert_From[];

	/** cert_To */
	private byte cert_To[];

	/** cert_Signature */
	private byte cert_Signature[];

	/** cert_IssuerAltName */
	private byte cert_IssuerAltName[];

	/** cert_SubjectAltName */
	private byte cert_SubjectAltName[];

	/** cert_KeyUsage */
	private byte cert_KeyUsage[];

	/** cert_ExtKeyUsage */
	private byte cert_ExtKeyUsage[];

	/** cert_Policy */
	private byte cert_Policy[];

	/** cert_PolicyMapping */
	private byte cert_PolicyMapping[];

	/** cert_BasicConstraint */
	private byte cert_BasicConstraint[];

	/** cert_PolicyConstraint */
	private byte cert_PolicyConstraint[];

	/** cert_DistributionPoints */
	private byte cert_DistributionPoints[];

	/** cert_AuthorityKeyId */
	private byte cert_AuthorityKeyId[];

	/** cert_SubjectKeyId */
	private byte cert_SubjectKeyId[];

	/** cert_PublicKey */
	private byte cert_PublicKey[];

	/** cert_PubKeyLen */
	private int cert_PubKeyLen;
	
	/** cert_UserNotice */
	private byte cert_UserNotice[];

	/** cert_CPS */
	private byte cert_CPS[];

	/** cert_AIA */
	private byte cert_AIA[];

	/** cert_MSFP */
	private byte cert_MSFP[];

	/** cert_VID */
	private byte cert_VID[];

	/** cert_VidHashAlg */
	private byte cert_VidHashAlg[];

	/** cert_IssuerSerial */
	private byte cert_IssuerSerial[];

	/** cert_RsaModulus */
	private byte cert_RsaModulus[];

	/** cert_RsaExponent */
	private byte cert_RsaExponent[];

	/** cert_KcdsaP */
	private byte cert_KcdsaP[];

	/** cert_KcdsaQ */
	private byte cert_KcdsaQ[];

	/** cert_KcdsaG */
	private byte cert_KcdsaG[];

	/** cert_KcdsaJ */
	private byte cert_KcdsaJ[];

	/** cert_KcdsaSEED */
	private byte cert_KcdsaSEED[];

	/** cert_KcdsaCounter */
	private byte cert_KcdsaCounter[];

	///< 국세청 등록번호 (9세부규격)
	private byte cert_RegisteredNumber[];
	///< 국세청 대표자 성명 (9세부규격)
	private byte cert_RepresentativeName[];
	///< 국세청 대표자 구분 (9세부규격)
	private byte cert_RepresentativeTitle[];
	///< 국세청 사업자 등록상호 (9세부규격)
	private byte cert_CorporationName[];

	/** is_vid */
	private int is_vid;

	/** bIsSFCAcert */
	private boolean bIsSFCAcert;

	/** 마지막 에러 메시지 저장 */
	private String errMsg;
	
	/** 마지막 에러 값 저장 */
	private int	errno;
}

/*
 * Forwards registration-authority requests to the ZaldenorLib library. Each public operation
 * checks its arguments first; a bad value sets errno and errMsg and returns early. Otherwise the
 * strings are encoded to bytes and sent along with host, port and protocol read from
 * ZaldenorConfig. The library's result code becomes both the return value and errno; on failure
 * the library's error text is copied into errMsg. On success, single-valued results are copied
 * into fields here, while record lists stay in arrays on the xecurelib object. The list views must
 * run before their getters, because they size those arrays and record how many slots the getter
 * may read.
 */
package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * Client for the registration-authority operations, passing each request to ZaldenorLib with the RA
 * host, port and protocol from ZaldenorConfig. Results and errors live in instance fields and in the
 * single xecurelib object, so each call overwrites what the one before it left, and the
 * getResponseFrom* getters only reflect the most recent matching call.
 */
public class PublicRA {
    /**
     * The one library handle, created in the constructor. Besides making the calls it carries
     * every output buffer, so the list getters read its arrays directly and the view methods
     * replace those arrays before each request.
     */
    private ZaldenorLib xecurelib;
    /**
     * Read at call time rather than cached. Each request fetches the RA host, port and protocol
     * again; forced revocation uses the admin host and port, and the cert-status and cert-view
     * calls also pass getUseRmpAgent.
     */
    private ZaldenorConfig config;

    /**
     * Zero means success. Negative values are errors: the -11xx codes come from the checks in this
     * class, -3010 means no RA host is configured, and any other value comes from ZaldenorLib. The
     * view calls accept any non-negative return as success.
     */
    private int     errno;
    /**
     * Text of the last failure. Successful calls leave it unchanged, so after a later success it
     * can still hold an older message.
     */
    private String  errMsg;
    /**
     * Filled on success by the three register methods and by registerNlNewUser, and returned by
     * getResponseFromRegUser under MESSAGE.
     */
    private String  reguser_Message;

    /**
     * Set only by registerNlNewUser; the other register methods never write it. CODE in
     * getResponseFromRegUser therefore reports the last successful registerNlNewUser.
     */
    private String  reguser_Code;
    private String  reguser_RegDate;
    private String  reguser_RegSerial;
    private String  reguser_Company;
    private String  reguser_UserName;
    private String  reguser_UserId;
    private String  reguser_Ssn;
    /**
     * This field and reguser_AuthCode are written by registerNewUser, registerRenewUser and
     * authDataView, so whichever ran last supplies REFCODE and AUTHCODE to both
     * getResponseFromRegUser and getResponseFromAuthDataView. registerUpdateUser leaves both as
     * they were.
     */
    private String  reguser_RefCode;
    private String  reguser_AuthCode;
    private String  reguser_PolicyType;
    private String  reguser_RootHash;
    
    /**
     * This field and change_uid_Message are written only when changeUserID succeeds; a failed call
     * keeps the previous pair.
     */
    private String  change_uid_Code;
    private String  change_uid_Message;
    
    /**
     * Slot count of the last accepted viewCertificate; getResponseFromCertView refuses record
     * numbers above it. It is 0 until the first such call, so every record lookup returns null
     * before any view.
     */
    private int    viewcert_rec_req_num;
    
    /**
     * Same bound, but for viewCertificateNew and getResponseFromCertViewNew.
     */
    private int	   viewcertNew_rec_req_num;
    
    /**
     * Same bound, but for viewUserStatus and getResponseFromUserStatusView.
     */
    private int    viewuserstatus_rec_req_num;
    /**
     * This field and offLimitsIssued_Message are written only when offLimitsIssued returns zero.
     */
    private String offLimitsIssued_Code;
    private String offLimitsIssued_Message;

    public PublicRA(ZaldenorConfig config) {
        this.config = config;
        xecurelib = new ZaldenorLib(config);
    }

    /**
     * Accepts exactly "1", "2" or "3", compared case by case. The argument must be non-null, which
     * every caller ensures through its earlier presence check. On success errno is left untouched.
     */
    private boolean checkUserType(String userType) {
        if(userType.equals("1") == false && userType.equals("2") == false && userType.equals("3") == false) {
            errno = -1104; 
            errMsg = "Invalid user type";
            return false;
        }
        return true;
    }

    /**
     * Master list of 17 accepted policy codes, matched exactly. It only proves that a code exists;
     * checkUserAndPolicyType then narrows it by user type.
     */
    private boolean checkPolicyType(String policyType) {
    	if( policyType.equals("01") == false && 
    		policyType.equals("02") == false && 
    		policyType.equals("03") == false && 
    		policyType.equals("04") == false && 
    		policyType.equals("05") == false && 
    		policyType.equals("61") == false && 
    		policyType.equals("62") == false && 
    		policyType.equals("68") == false && 
    		policyType.equals("69") == false && 
    		policyType.equals("11") == false && 
    		policyType.equals("12") == false && 
    		policyType.equals("14") == false &&
    		policyType.equals("15") == false &&
    		policyType.equals("24") == false && 
    		policyType.equals("34") == false && 
    		policyType.equals("06") == false && 
    		policyType.equals("07") == false) 
    	{
            errno = -1105; 
            errMsg = "Invalid policy type";
            return false;
        }
        return true;
    }

    /*
     * policy type 관련해서 중요한검증작업
     */
    private boolean checkUserAndPolicyType(String userType, String policyType) {
        // User type "3" has no branch here, so it accepts any code from the master list. "03" is
        // in neither list below, so it only passes for user type "3", while "69" is accepted for
        // both "1" and "2".
        if(userType.equals("1")) {
            if(policyType.equals("01") == false &&
            	policyType.equals("04") == false &&
            	policyType.equals("06") == false &&
            	policyType.equals("11") == false &&
            	policyType.equals("14") == false &&
                policyType.equals("62") == false &&
                policyType.equals("69") == false &&
                policyType.equals("24") == false &&
                policyType.equals("34") == false) {
                errno = -1106; 
                errMsg = "People Cert requires policy type '01, 04, 06, 11, 14, 24, 34, 62, 69'";
                return false;
            }
        } else if(userType.equals("2")) {
            if(policyType.equals("02") == false &&
            	policyType.equals("05") == false &&
            	policyType.equals("07") == false &&
            	policyType.equals("12") == false &&
            	policyType.equals("15") == false &&
                policyType.equals("61") == false &&
                policyType.equals("68") == false &&
                policyType.equals("69") == false) {
                errno = -1107; 
                errMsg = "Company Cert requires policy type '02, 05, 07, 12, 15, 61, 68, 69'";
                return false;
            }
        }
        return true;
    }

    /**
     * Validates in a fixed order and stops at the first failure. The order is: missing required
     * fields (-1101), then the type-specific fields (-1102 for "1", -1103 for "2"), then user
     * type, policy list and user/policy pairing, and only then the RA host (-3010). Because the
     * type-specific checks run before checkUserType, an unknown type such as "9" skips them and
     * fails with -1104.
     */
    public int registerNewUser(String user_id, String user_type, String company_name, String user_name, String company_dept,
                             String ssn, String user_domain, String policy_type, String email, String mobile, 
                             String fax, String zipcode, String address, String telno, String company_zipcode, 
                             String company_address, String company_telno) {
        byte[] bmailadd;
        byte[] bmobileno;
        byte[] bfaxno;
        byte[] bzipcode;
        byte[] baddress;
        byte[] btelno;
        byte[] bcompany_zipcode;
        byte[] bcompany_address;
        byte[] bcompany_telno;
        byte[] bcompany_dept;
        byte[] bcompany_name;

        // Optional fields start as null, so an absent argument reaches the library as a null
        // array. An empty string instead becomes a zero-length array.
        bmailadd = bmobileno = bfaxno = bzipcode = baddress = btelno = bcompany_dept
            = bcompany_zipcode = bcompany_address = bcompany_telno
            = bcompany_name = null;
        
        // company_name and company_dept are not required at this stage; company_name is enforced
        // only for user type "2" below.
        if(user_id == null || user_id.length() < 1 	|| 
           user_type == null || user_type.length() < 1 ||  
           user_name == null || user_name.length() < 1 || 
           ssn == null || ssn.length() < 1 ||
           user_domain == null || user_domain.length() < 1 || 
           policy_type == null || policy_type.length() < 1) {
            errno = -1101;
            errMsg = "missing user_type, user_name, user_id, ssn, policy_type";
            return errno;
        }
        
        // For user type "1", an empty telno returns -1102 even when every company field is
        // present. Type "3" has no field requirement of its own.
        if(user_type.equals("1") &&
           (zipcode == null || zipcode.length() < 1 || address == null || address.length() < 1
            || telno == null || telno.length() < 1)) {
            errno = -1102;
            errMsg = "People Cert requires zipcode, address, phone field.";
            return errno;
        }

        if(user_type.equals("2") && 
           (company_name == null || company_name.length() < 1 || company_zipcode == null 
            || company_zipcode.length() < 1 || company_address == null || company_address.length() < 1
            || company_telno == null || company_telno.length() < 1)) {
            errno = -1103;
            errMsg = "Company Cert requires company_name, company zipcode, company address, company phone field.";
            return errno;
        }
        
        if(checkUserType(user_type) == false)
            return errno;
        
        if(checkPolicyType(policy_type) == false)
            return errno;
        
        // Example: user_type "1" with policy_type "02" passes checkUserType and checkPolicyType,
        // because "02" is on the master list, and then fails here with -1106.
        if(checkUserAndPolicyType(user_type, policy_type) == false)
            return errno;

        // String.getBytes() uses the JVM default charset, so non-ASCII names and addresses are
        // sent in the platform default encoding. The results are decoded back with the same
        // default through new String(byte[]).
        if (company_name != null) bcompany_name = company_name.getBytes();
        if (company_dept != null) bcompany_dept = company_dept.getBytes();
        if (email != null) bmailadd = email.getBytes();
        if (mobile != null) bmobileno = mobile.getBytes();
        if (fax != null) bfaxno = fax.getBytes();
        if (zipcode != null) bzipcode = zipcode.getBytes();
        if (address != null) baddress = address.getBytes();
        if (telno != null) btelno = telno.getBytes();
        if (company_zipcode != null) bcompany_zipcode = company_zipcode.getBytes();
        if (company_address != null) bcompany_address = company_address.getBytes();
        if (company_telno != null) bcompany_telno = company_telno.getBytes();

        // Checked after argument validation, so a bad argument is reported ahead of a missing
        // host. This branch logs at level 0, while the call's outcome is logged at level 4.
        if (config.getRaHost() == null) {
        	ZaldenorLog.write(config, 0, "PublicRA.registerNewUser : raHost value is null. Check zaldenor_servlet.conf");
        	errno = -3010;
        	errMsg = "raHost value is null. Check zaldenor_servlet.conf";
        	return errno;
        }
        
        // The returned code replaces errno outright. Any non-zero value, positive ones included,
        // is treated as failure below.
        errno = xecurelib.registerNewUser(config.getRaHost().getBytes(), config.getRaPort(), 
        		config.getRaProtocol(), user_id.getBytes(), user_type.getBytes(), bcompany_name, 
                user_name.getBytes(), bcompany_dept, ssn.getBytes(), user_domain.getBytes(),
                policy_type.getBytes(), bmailadd, bmobileno, bfaxno, bzipcode,
                baddress, btelno, bcompany_zipcode, bcompany_address, bcompany_telno);
        
        ZaldenorLog.write(config, 4, "PublicRA.registerNewUser : registerNewUser ret "+errno);
        
        // On failure none of the reguser fields change, so the getter keeps returning the last
        // successful registration.
        if(errno != 0) {
            errMsg = new String(xecurelib.errMsg);
        } else {
            // Only reguser_Company is null-checked. The other result buffers are decoded
            // unconditionally and must be present after a zero return, or new String throws
            // NullPointerException.
            reguser_Message = new String(xecurelib.reguser_Message);
            ZaldenorLog.write(config, 4, "PublicRA.registerNewUser : reguser_Message "+reguser_Message);
            
            reguser_RegDate = new String(xecurelib.reguser_RegDate);
            ZaldenorLog.write(config, 4, "PublicRA.registerNewUser : reguser_RegDate "+reguser_RegDate);
            reguser_RegSerial = new String(xecurelib.reguser_RegSerial);
            ZaldenorLog.write(config, 4, "PublicRA.registerNewUser : reguser_RegSerial 1"+reguser_RegSerial);
            // When the library reports no company, reguser_Company keeps its previous value rather
            // than becoming null.
            if(xecurelib.reguser_Company != null) {
            	ZaldenorLog.write(config, 4, "PublicRA.registerNewUser : reguser_RegSerial ");
                reguser_Company = new String(xecurelib.reguser_Company);
                
            }
            reguser_UserName = new String(xecurelib.reguser_UserName);
            reguser_UserId = new String(xecurelib.reguser_UserId);
            reguser_Ssn = new String(xecurelib.reguser_Ssn);
            reguser_RefCode = new String(xecurelib.reguser_RefCode);
            reguser_AuthCode = new String(xecurelib.reguser_AuthCode);
            reguser_PolicyType = new String(xecurelib.reguser_PolicyType);
            reguser_RootHash = new String(xecurelib.reguser_RootHash);
        }
        
        return errno;
    }
    
    /**
     * Same validation sequence, error codes and encoding as registerNewUser, and the same reguser
     * fields on success; only the library entry point differs.
     */
    public int registerRenewUser(String user_id, String user_type, String company_name, String user_name, String company_dept,
            												 String ssn, String user_domain, String policy_type, String email, String mobile, 
			                                                 String fax, String zipcode, String address, String telno, String company_zipcode, 
			                                                 String company_address, String company_telno) {
		
		byte[] bmailadd;
		byte[] bmobileno;
		byte[] bfaxno;
		byte[] bzipcode;
		byte[] baddress;
		byte[] btelno;
		byte[] bcompany_zipcode;
		byte[] bcompany_address;
		byte[] bcompany_telno;
		byte[] bcompany_dept;
		byte[] bcompany_name;
		
		bmailadd = bmobileno = bfaxno = bzipcode = baddress = btelno = bcompany_dept
		= bcompany_zipcode = bcompany_address = bcompany_telno
		= bcompany_name = null;
		
		if(user_id == null || user_id.length() < 1 	|| 
		user_type == null || user_type.length() < 1 ||  
		user_name == null || user_name.length() < 1 || 
		ssn == null || ssn.length() < 1 ||
		user_domain == null || user_domain.length() < 1 || 
		policy_type == null || policy_type.length() < 1) {
			errno = -1101;
			errMsg = "missing user_type, user_name, user_id, ssn, policy_type";
			return errno;
		}
		
		if(user_type.equals("1") &&
		(zipcode == null || zipcode.length() < 1 || address == null || address.length() < 1
		|| telno == null || telno.length() < 1)) {
			errno = -1102;
			errMsg = "People Cert requires zipcode, address, phone field.";
			return errno;
		}
		
		if(user_type.equals("2") && 
		(company_name == null || company_name.length() < 1 || company_zipcode == null 
		|| company_zipcode.length() < 1 || company_address == null || company_address.length() < 1
		|| company_telno == null || company_telno.length() < 1)) {
			errno = -1103;
			errMsg = "Company Cert requires company_name, company zipcode, company address, company phone field.";
			return errno;
		}
		
		if(checkUserType(user_type) == false)
		return errno;
		
		if(checkPolicyType(policy_type) == false)
		return errno;
		
		if(checkUserAndPolicyType(user_type, policy_type) == false)
		return errno;
		
		if (company_name != null) bcompany_name = company_name.getBytes();
		if (company_dept != null) bcompany_dept = company_dept.getBytes();
		if (email != null) bmailadd = email.getBytes();
		if (mobile != null) bmobileno = mobile.getBytes();
		if (fax != null) bfaxno = fax.getBytes();
		if (zipcode != null) bzipcode = zipcode.getBytes();
		if (address != null) baddress = address.getBytes();
		if (telno != null) btelno = telno.getBytes();
		if (company_zipcode != null) bcompany_zipcode = company_zipcode.getBytes();
		if (company_address != null) bcompany_address = company_address.getBytes();
		if (company_telno != null) bcompany_telno = company_telno.getBytes();
		
		if (config.getRaHost() == null) {
			ZaldenorLog.write(config, 0, "PublicRA.registerRenewUser : raHost value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "raHost value is null. Check zaldenor_servlet.conf";
			return errno;
		}
		
		errno = xecurelib.registerRenewUser(config.getRaHost().getBytes(), config.getRaPort(), 
			config.getRaProtocol(), user_id.getBytes(), user_type.getBytes(), bcompany_name, 
			user_name.getBytes(), bcompany_dept, ssn.getBytes(), user_domain.getBytes(),
			policy_type.getBytes(), bmailadd, bmobileno, bfaxno, bzipcode,
			baddress, btelno, bcompany_zipcode, bcompany_address, bcompany_telno);
		
		ZaldenorLog.write(config, 4, "PublicRA.registerRenewUser : registerNewUser ret "+errno);
		
		// Success overwrites the same fields registerNewUser fills, RefCode and AuthCode included,
		// so a renewal replaces what an earlier registration left.
		if(errno != 0) {
			errMsg = new String(xecurelib.errMsg);
		} else {
			reguser_Message = new String(xecurelib.reguser_Message);
			ZaldenorLog.write(config, 4, "PublicRA.registerRenewUser : reguser_Message "+reguser_Message);
			
			reguser_RegDate = new String(xecurelib.reguser_RegDate);
			ZaldenorLog.write(config, 4, "PublicRA.registerRenewUser : reguser_RegDate "+reguser_RegDate);
			 
			reguser_RegSerial = new String(xecurelib.reguser_RegSerial);
			ZaldenorLog.write(config, 4, "PublicRA.registerRenewUser : reguser_RegSerial "+reguser_RegSerial);
			if(xecurelib.reguser_Company != null) {
				reguser_Company = new String(xecurelib.reguser_Company);
			}
			reguser_UserName = new String(xecurelib.reguser_UserName);
			reguser_UserId = new String(xecurelib.reguser_UserId);
			reguser_Ssn = new String(xecurelib.reguser_Ssn);
			reguser_RefCode = new String(xecurelib.reguser_RefCode);
			reguser_AuthCode = new String(xecurelib.reguser_AuthCode);
			reguser_PolicyType = new String(xecurelib.reguser_PolicyType);
			reguser_RootHash = new String(xecurelib.reguser_RootHash);
		}
		
		return errno;
	}
    
    /**
     * Mirrors registerNewUser in its checks and argument encoding but calls the library's update
     * operation.
     */
    public int registerUpdateUser(String user_id, String user_type, String company_name, String user_name, String company_dept,
            												 String ssn, String user_domain, String policy_type, String email, String mobile, 
			                                                 String fax, String zipcode, String address, String telno, String company_zipcode, 
			                                                 String company_address, String company_telno) {
		
		byte[] bmailadd;
		byte[] bmobileno;
		byte[] bfaxno;
		byte[] bzipcode;
		byte[] baddress;
		byte[] btelno;
		byte[] bcompany_zipcode;
		byte[] bcompany_address;
		byte[] bcompany_telno;
		byte[] bcompany_dept;
		byte[] bcompany_name;
		
		bmailadd = bmobileno = bfaxno = bzipcode = baddress = btelno = bcompany_dept
		= bcompany_zipcode = bcompany_address = bcompany_telno
		= bcompany_name = null;
		
		if(user_id == null || user_id.length() < 1 	|| 
		user_type == null || user_type.length() < 1 ||  
		user_name == null || user_name.length() < 1 || 
		ssn == null || ssn.length() < 1 ||
		user_domain == null || user_domain.length() < 1 || 
		policy_type == null || policy_type.length() < 1) {
			errno = -1101;
			errMsg = "missing user_type, user_name, user_id, ssn, policy_type";
			return errno;
		}
		
		if(user_type.equals("1") &&
		(zipcode == null || zipcode.length() < 1 || address == null || address.length() < 1
		|| telno == null || telno.length() < 1)) {
			errno = -1102;
			errMsg = "People Cert requires zipcode, address, phone field.";
			return errno;
		}
		
		if(user_type.equals("2") && 
		(company_name == null || company_name.length() < 1 || company_zipcode == null 
		|| company_zipcode.length() < 1 || company_address == null || company_address.length() < 1
		|| company_telno == null || company_telno.length() < 1)) {
			errno = -1103;
			errMsg = "Company Cert requires company_name, company zipcode, company address, company phone field.";
			return errno;
		}
		
		if(checkUserType(user_type) == false)
		return errno;
		
		if(checkPolicyType(policy_type) == false)
		return errno;
		
		if(checkUserAndPolicyType(user_type, policy_type) == false)
		return errno;
		
		if (company_name != null) bcompany_name = company_name.getBytes();
		if (company_dept != null) bcompany_dept = company_dept.getBytes();
		if (email != null) bmailadd = email.getBytes();
		if (mobile != null) bmobileno = mobile.getBytes();
		if (fax != null) bfaxno = fax.getBytes();
		if (zipcode != null) bzipcode = zipcode.getBytes();
		if (address != null) baddress = address.getBytes();
		if (telno != null) btelno = telno.getBytes();
		if (company_zipcode != null) bcompany_zipcode = company_zipcode.getBytes();
		if (company_address != null) bcompany_address = company_address.getBytes();
		if (company_telno != null) bcompany_telno = company_telno.getBytes();
		
		if (config.getRaHost() == null) {
			ZaldenorLog.write(config, 0, "PublicRA.registerRenewUser : raHost value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "raHost value is null. Check zaldenor_servlet.conf";
			return errno;
		}
		
		errno = xecurelib.registerUpdateUser(config.getRaHost().getBytes(), config.getRaPort(), 
			config.getRaProtocol(), user_id.getBytes(), user_type.getBytes(), bcompany_name, 
			user_name.getBytes(), bcompany_dept, ssn.getBytes(), user_domain.getBytes(),
			policy_type.getBytes(), bmailadd, bmobileno, bfaxno, bzipcode,
			baddress, btelno, bcompany_zipcode, bcompany_address, bcompany_telno);
		
		ZaldenorLog.write(config, 4, "PublicRA.registerUpdateUser : registerNewUser ret "+errno);
		
		if(errno != 0) {
			errMsg = new String(xecurelib.errMsg);
		} else {
			reguser_Message = new String(xecurelib.reguser_Message);
			ZaldenorLog.write(config, 4, "PublicRA.registerUpdateUser : reguser_Message "+reguser_Message);
			
			reguser_RegDate = new String(xecurelib.reguser_RegDate);
			ZaldenorLog.write(config, 4, "PublicRA.registerUpdateUser : reguser_RegDate "+reguser_RegDate);
			 
			reguser_RegSerial = new String(xecurelib.reguser_RegSerial);
			ZaldenorLog.write(config, 4, "PublicRA.registerUpdateUser : reguser_RegSerial "+reguser_RegSerial);
			if(xecurelib.reguser_Company != null) {
				reguser_Company = new String(xecurelib.reguser_Company);
			}
			reguser_UserName = new String(xecurelib.reguser_UserName);
			reguser_UserId = new String(xecurelib.reguser_UserId);
			reguser_Ssn = new String(xecurelib.reguser_Ssn);
			// Unlike the other two register methods, success here copies neither RefCode nor
			// AuthCode. REFCODE and AUTHCODE therefore still return the values from an earlier
			// registration or authDataView.
			reguser_PolicyType = new String(xecurelib.reguser_PolicyType);
			reguser_RootHash = new String(xecurelib.reguser_RootHash);
		}
		
		return errno;
	}
	
    /**
     * Lighter registration path. Only userid and ref_cdn are required, and the three nl_reguser
     * values go to the library as null when absent. No user-type or policy checks run, and the
     * only log line is in the missing-host branch.
     */
    public int registerNlNewUser(String userid, String ref_cdn, String nl_reguser_name, String nl_reguser_email, String nl_reguser_mobile) {
    	byte[] bnl_reguser_name;
    	byte[] bnl_reguser_email;
    	byte[] bnl_reguser_mobile;
    	
    	bnl_reguser_name = bnl_reguser_email = bnl_reguser_mobile = null;
    	
    	if(userid == null || userid.length() < 1 || ref_cdn == null || ref_cdn.length() < 1) {
    		errno = -1101;
    		errMsg = "missing UserId, certSerial";
    		return errno;
    	}
    	
    	if (nl_reguser_name != null) bnl_reguser_name = nl_reguser_name.getBytes();
    	if (nl_reguser_email != null) bnl_reguser_email = nl_reguser_email.getBytes();
    	if (nl_reguser_mobile != null) bnl_reguser_mobile = nl_reguser_mobile.getBytes();
    	
    	if (config.getRaHost() == null) {
        	ZaldenorLog.write(config, 0, "PublicRA.registerNlNewUser : raHost value is null. Check zaldenor_servlet.conf");
        	errno = -3010;
        	errMsg = "raHost value is null. Check zaldenor_servlet.conf";
        	return errno;
        }
        
    	
    	errno = xecurelib.registerNlNewUser(config.getRaHost().getBytes(), config.getRaPort(), 
    			config.getRaProtocol(), userid.getBytes(), ref_cdn.getBytes(), bnl_reguser_name, bnl_reguser_email, bnl_reguser_mobile);
    	
    	if(errno != 0 ) {
    		errMsg = new String(xecurelib.errMsg);
    	} else {
    		// Success updates just reguser_Message and reguser_Code; every other reguser field
    		// keeps what an earlier register call left.
    		reguser_Message = new String(xecurelib.reguser_Message);
    		reguser_Code = new String(xecurelib.reguser_Code);
    	}
    	
    	return errno;
    	
    }

    /**
     * Returns the stored string for one upper-case key, matched case-sensitively. It returns null
     * for any other key, or for a field no call has filled yet. field must be non-null because
     * equals is called on it, and the same holds for every getter here.
     */
    public String getResponseFromRegUser(String field) {
        if(field.equals("MESSAGE")) return reguser_Message;
        else if(field.equals("REGDATE")) return reguser_RegDate;
        else if(field.equals("CODE")) return reguser_Code;
        else if(field.equals("REGSERIAL")) return reguser_RegSerial;
        else if(field.equals("COMPANY")) return reguser_Company;
        else if(field.equals("USERNAME")) return reguser_UserName;
        else if(field.equals("USERID")) return reguser_UserId;
        else if(field.equals("SSN")) return reguser_Ssn;
        else if(field.equals("REFCODE")) return reguser_RefCode;
        else if(field.equals("AUTHCODE")) return reguser_AuthCode;
        else if(field.equals("POLICYTYPE")) return reguser_PolicyType;
        else if(field.equals("ROOTHASH")) return reguser_RootHash;
        else return null;
    }
    
    /**
     * Accepts only service codes "30", "40" and "41" (-1121 otherwise) and fixes the type argument
     * at 1. The other strings are not checked and there is no -3010 guard, so all four arguments
     * and the configured RA host must be non-null before calling.
     */
    public int modifyCertStatus(String user_id, String ssn, String cert_serial_no,
                                String service_code) {
        if(service_code.equals("30") == false 
           && service_code.equals("40") == false 
           && service_code.equals("41") == false) {
            errno = -1121;
            errMsg = "Invalid service code for modification of cert status";
            return errno;
        }
        
		errno = xecurelib.modifyCertStatus(config.getRaHost().getBytes(), config.getRaPort(), 
										   config.getRaProtocol(), user_id.getBytes(), 
										   ssn.getBytes(), cert_serial_no.getBytes(), 
										   service_code.getBytes(), 1, 
												   config.getUseRmpAgent());
        
        // Only the error text is kept; this operation copies no result fields and has no getter.
        if(errno != 0) 
            errMsg = new String(xecurelib.errMsg);

        return errno;
    }

    /**
     * Same as the four-argument form, except the caller's type is passed through unchanged.
     */
    public int modifyCertStatus(String user_id, String ssn, String cert_serial_no,
            String service_code, int type) {
		if(service_code.equals("30") == false 
		&& service_code.equals("40") == false 
		&& service_code.equals("41") == false) {
			errno = -1121;
			errMsg = "Invalid service code for modification of cert status";
			return errno;
		}
		
		errno = xecurelib.modifyCertStatus(config.getRaHost().getBytes(), config.getRaPort(), 
											config.getRaProtocol(), user_id.getBytes(), 
											ssn.getBytes(), cert_serial_no.getBytes(), 
											service_code.getBytes(), 
											type, 
											config.getUseRmpAgent());
		
		if(errno != 0) 
			errMsg = new String(xecurelib.errMsg);
			
		return errno;
	}
    

	/**
	 * The service code must be "1", "2" or "3" (-1122), and at most 20 records may be requested
	 * (-1123). A rejected request returns before anything is reset, so the getter still serves the
	 * previous result.
	 */
	public int viewCertificate(String user_id, String ssn, String service_code, String policy_type,
                             int start_record_no, int rec_req_num) {
        if(service_code.equals("1") == false && service_code.equals("2") == false 
                && service_code.equals("3") == false) {
            errno = -1122;
            errMsg = "Invalid service code for cert view ";
            return errno;
        }

        if(rec_req_num > 20) {
            errno = -1123;
            errMsg = "Request Record number cannot exceed 20.";
            return errno;
        }

        // Recorded before the library call, so getResponseFromCertView knows the slot count even
        // if the call then fails. After a failed request the getter sees freshly allocated empty
        // slots, not the old data.
        viewcert_rec_req_num = rec_req_num;

        // Fresh per-record arrays with one slot per requested record replace the previous result.
        // Each inner byte array starts null and stays null unless set, which the getter reports as
        // null. With rec_req_num 0 every array is empty and any record lookup returns null.
        xecurelib.viewcert_Serial = new byte[rec_req_num][];
        xecurelib.viewcert_UserId = new byte[rec_req_num][];
        xecurelib.viewcert_UserDN = new byte[rec_req_num][];
        xecurelib.viewcert_Ssn = new byte[rec_req_num][];
        xecurelib.viewcert_Validfrom = new byte[rec_req_num][];
        xecurelib.viewcert_Validto = new byte[rec_req_num][];
        xecurelib.viewcert_Status = new byte[rec_req_num][];
        xecurelib.viewcert_RecNum = new int[rec_req_num];
        xecurelib.viewcert_PolicyType = new byte[rec_req_num][];
        
        // Besides host, port and protocol, passes the fixed type value 1 and the config's
        // getUseRmpAgent value.
        errno = xecurelib.viewCertificate(config.getRaHost().getBytes(), config.getRaPort(), 
                                          config.getRaProtocol(), 
                                          user_id.getBytes(), ssn.getBytes(),
                                          service_code.getBytes(),
                                          policy_type.getBytes(), start_record_no, rec_req_num,
                                          1, config.getUseRmpAgent());

        // errMsg is refreshed only for negative results; the return value is handed back unchanged
        // either way.
        if(errno <  0) { 
            errMsg = new String(xecurelib.errMsg);
        }
        return errno;
    }

    /**
     * Same as the six-argument form, but passes the caller's type instead of 1.
     */
    public int viewCertificate(String user_id, String ssn, String service_code, String policy_type,
            int start_record_no, int rec_req_num, int type) {
    	if(service_code.equals("1") == false && service_code.equals("2") == false 
    			&& service_code.equals("3") == false) {
    		errno = -1122;
    		errMsg = "Invalid service code for cert view ";
    		return errno;
    	}
    	
    	if(rec_req_num > 20) {
    		errno = -1123;
    		errMsg = "Request Record number cannot exceed 20.";
    		return errno;
    	}
    	
    	viewcert_rec_req_num = rec_req_num;
    	
    	xecurelib.viewcert_Serial = new byte[rec_req_num][];
    	xecurelib.viewcert_UserId = new byte[rec_req_num][];
    	xecurelib.viewcert_UserDN = new byte[rec_req_num][];
    	xecurelib.viewcert_Ssn = new byte[rec_req_num][];
    	xecurelib.viewcert_Validfrom = new byte[rec_req_num][];
    	xecurelib.viewcert_Validto = new byte[rec_req_num][];
    	xecurelib.viewcert_Status = new byte[rec_req_num][];
    	xecurelib.viewcert_RecNum = new int[rec_req_num];
    	xecurelib.viewcert_PolicyType = new byte[rec_req_num][];
    	
    	errno = xecurelib.viewCertificate(config.getRaHost().getBytes(), config.getRaPort(), 
                                          config.getRaProtocol(), 
                                          user_id.getBytes(), ssn.getBytes(),
                                          service_code.getBytes(),
                                          policy_type.getBytes(), start_record_no, rec_req_num,
                                          type, config.getUseRmpAgent());
        
        if(errno <  0) { 
        	errMsg = new String(xecurelib.errMsg);
        }
        return errno;
	}
    
    /**
     * TOTALRECNUM is answered before the range check, so it works with any rec_no and comes
     * straight from viewcert_TotalRecNum on the library object. Record keys use a 1-based rec_no:
     * with 10 slots requested, rec_no 3 reads index 2 and rec_no 11 returns null. rec_no must be
     * at least 1, since 0 would index -1 and throw ArrayIndexOutOfBoundsException.
     */
    public Object getResponseFromCertView(String field, int rec_no) {
        // Both branches of the conditional produce an Integer of the same value, so zero and
        // non-zero totals come back alike.
        if(field.equals("TOTALRECNUM")) 
            return (xecurelib.viewcert_TotalRecNum == 0) ? (new Integer(0)) :
                    (new Integer(xecurelib.viewcert_TotalRecNum));
        if(rec_no > viewcert_rec_req_num) return null;

        // String keys decode the slot with the default charset, or return null for an unset slot.
        // RECNUM reads an int slot, so an unset record yields Integer 0 rather than null.
        if(field.equals("SERIAL")) 
            return (xecurelib.viewcert_Serial[rec_no-1] == null)?null:
                    new String(xecurelib.viewcert_Serial[rec_no-1]);
        else if(field.equals("USERID")) 
            return (xecurelib.viewcert_UserId[rec_no-1] == null)?null:
                    new String(xecurelib.viewcert_UserId[rec_no-1]);
        else if(field.equals("USERDN")) 
            return (xecurelib.viewcert_UserDN[rec_no-1] == null)?null:
                    new String(xecurelib.viewcert_UserDN[rec_no-1]);
        else if(field.equals("SSN")) 
            return (xecurelib.viewcert_Ssn[rec_no-1] == null)?null:
                    new String(xecurelib.viewcert_Ssn[rec_no-1]);
        else if(field.equals("VALIDFROM")) 
            return (xecurelib.viewcert_Validfrom[rec_no-1] == null)?null:
                    new String(xecurelib.viewcert_Validfrom[rec_no-1]);
        else if(field.equals("VALIDTO")) 
            return (xecurelib.viewcert_Validto[rec_no-1] == null)?null:
                    new String(xecurelib.viewcert_Validto[rec_no-1]);
        else if(field.equals("STATUS")) 
            return (xecurelib.viewcert_Status[rec_no-1] == null)?null:
                    new String(xecurelib.viewcert_Status[rec_no-1]);
        else if(field.equals("RECNUM")) 
            return (xecurelib.viewcert_RecNum[rec_no-1] == 0) ? (new Integer(0)) :
                    (new Integer(xecurelib.viewcert_RecNum[rec_no-1]));
        else if(field.equals("POLICYTYPE")) 
			return (xecurelib.viewcert_PolicyType[rec_no-1] == null)?null:
				new String(xecurelib.viewcert_PolicyType[rec_no-1]);
        
        // An unknown key falls through to null, even for a valid rec_no.
        return null;
    }

    /**
     * Needs regdate and regserial, returning -1131 if either is null or empty. regtype and ssn are
     * not checked and must be non-null, and the RA host is read without the -3010 guard.
     */
    public int viewRegisterUserResult(String regdate, String regserial, String regtype, String ssn) {
        if(regdate == null || regserial == null || regdate.length() < 1 || regserial.length() < 1) {
            errno = -1131;
            errMsg = "등록일시와 접수일련번호가 입력이 되지 않았습니다.";
            return errno;
        }

        int ret = xecurelib.viewRegisterUserResult(config.getRaHost().getBytes(), 
                                                 config.getRaPort(), 
                                                 config.getRaProtocol(), 
                                                 regdate.getBytes(), regserial.getBytes(), 
                                                 regtype.getBytes(), ssn.getBytes());

        // errno is only updated on failure
        if(ret <  0) { 
            // Judge success by the returned ret, because after a success getLastError may still
            // show an earlier call's code.
            errno = ret;
            errMsg = new String(xecurelib.errMsg);
        }

        return ret;
    }

    /**
     * Decodes straight from the library's resultview buffers on every call, keeping no copy here
     * and checking nothing for null. Each requested buffer must therefore be set, or new String
     * throws NullPointerException. Keys are tested in turn, and an unknown key returns null.
     */
    public String getResponseFromResultView(String field) {
        if(field.equals("MESSAGE")) return new String(xecurelib.resultview_Message);
        if(field.equals("REGDATE")) return new String(xecurelib.resultview_RegDate);
        if(field.equals("REGSERIAL")) return new String(xecurelib.resultview_RegSerial);
        if(field.equals("REGTYPE")) return new String(xecurelib.resultview_RegType);
        if(field.equals("COMPANY")) return new String(xecurelib.resultview_Company);
        if(field.equals("USERNAME")) return new String(xecurelib.resultview_UserName);
        if(field.equals("USERID")) return new String(xecurelib.resultview_UserId);
        if(field.equals("SSN")) return new String(xecurelib.resultview_Ssn);
        if(field.equals("REFCODE")) return new String(xecurelib.resultview_RefCode);
        if(field.equals("AUTHCODE")) return new String(xecurelib.resultview_AuthCode);
        if(field.equals("EVENTDATE")) return new String(xecurelib.resultview_EventDate);
        if(field.equals("SERIAL")) return new String(xecurelib.resultview_CertSerial);
        if(field.equals("EVENTTYPE")) return new String(xecurelib.resultview_EventType);
        if(field.equals("VALIDFROM")) return new String(xecurelib.resultview_Validfrom);
        if(field.equals("VALIDTO")) return new String(xecurelib.resultview_Validto);
        if(field.equals("DN")) return new String(xecurelib.resultview_Dn);
        if(field.equals("POLICYTYPE")) return new String(xecurelib.resultview_PolicyType);
        if(field.equals("ROOTHASH")) return new String(xecurelib.resultview_RootHash);
        
        return null;
    }
    
    /**
     * Needs both ids non-empty (-1101) and a configured RA host (-3010). On a zero return the code
     * and message are copied for getResponseFromChangeUserID.
     */
    public int changeUserID(String old_user_id, String new_user_id) {
        if(old_user_id == null || old_user_id.length() < 1 || new_user_id == null || new_user_id.length() < 1) {
            errno = -1101;
            errMsg = "missing old_user_id, new_user_id ";
            return errno;
        }
        
        if (config.getRaHost() == null) {
        	ZaldenorLog.write(config, 0, "PublicRA.changeUserID : raHost value is null. Check zaldenor_servlet.conf");
        	errno = -3010;
        	errMsg = "raHost value is null. Check zaldenor_servlet.conf";
        	return errno;
        }
        
        errno = xecurelib.changeUserID(config.getRaHost().getBytes(), 
                                       config.getRaPort(), config.getRaProtocol(),
                                       old_user_id.getBytes(), new_user_id.getBytes());

        // Any non-zero return, positive included, counts as failure here.
        if(errno != 0) {
            errMsg = new String(xecurelib.errMsg);
        } else {
            change_uid_Code = new String(xecurelib.change_uid_Code);
            change_uid_Message = new String(xecurelib.change_uid_Message);
        }
        
        return errno;
    }
    
    /**
     * Accepts the keys MESSAGE and CODE and returns null for anything else; both are also null
     * before the first successful changeUserID.
     */
    public String getResponseFromChangeUserID(String field) {
        if(field.equals("MESSAGE")) return change_uid_Message;
        else if(field.equals("CODE")) return change_uid_Code;
        else return null;
    }
    
    /**
     * Goes to the admin endpoint through getRaAdminHost and getRaAdminPort, with no protocol
     * argument and no -3010 guard, so the admin host must be configured. The caller's type is
     * forwarded unchanged.
     */
    public int forceRevokeCertificate(String policy_type, String ssn, String user_id, int type) {
        if(policy_type == null || policy_type.length() <1 || ssn == null || ssn.length() < 1 ||
           user_id == null || user_id.length() < 1) {
            errno = -1101;
            errMsg = "missing policy_type, ssn, user_id";
            return errno;
        }
        
        errno = xecurelib.forceRevokeCertificate(config.getRaAdminHost().getBytes(), config.getRaAdminPort(), 
                                                 policy_type.getBytes(), ssn.getBytes(), user_id.getBytes(), type);
        
        // Only negative returns set errMsg. Nothing is copied here; getResponseFromForceRevoke
        // reads the library buffers directly.
        if(errno < 0) {
            errMsg = new String(xecurelib.errMsg);
        }

        return errno;
    }
    
    /**
     * Only CORPCODE is null-guarded and returns an empty string when unset. The other keys decode
     * their buffers directly, so those must be set.
     */
    public String getResponseFromForceRevoke(String field) {
        if(field.equals("CODE")) return new String(xecurelib.forceRevoke_code);
        else if(field.equals("MESSAGE")) return new String(xecurelib.forceRevoke_message);
        else if(field.equals("CORPCODE")) return (xecurelib.forceRevoke_corpcode == null)?(new String("")):
            new String(xecurelib.forceRevoke_corpcode);
        else if(field.equals("POLICYTYPE")) return new String(xecurelib.forceRevoke_policytype);
        else if(field.equals("SSN")) return new String(xecurelib.forceRevoke_ssn);
        else if(field.equals("USERID")) return new String(xecurelib.forceRevoke_userid);
        else return null;
    }
    
    /**
     * Normalises binary_code to an even number of characters before sending. Leading '0'
     * characters are dropped, but one is kept, or added, when the rest would have odd length. A
     * null binary_code or user_id is sent as a zero-length array rather than rejected.
     */
    public int authDataView(String binary_code,String user_id) {
        String hex_code=null;
        byte[] bhex_code=null;
        byte[] bbuser_id=null;
        int num_extra_padding=0;
        
        // Traces: "000abc" counts 3 zeros and leaves 3 characters (odd), so the count drops to 2
        // and "0abc" is sent. "00ab" sends "ab". "abc" counts 0, goes to -1 and becomes "0abc".
        // "00" sends an empty string.
        if (binary_code != null) {   
        	// strip extra padding char '0' 
        	for(int i=0;i< binary_code.length();i++)  {
        		if (binary_code.charAt(i) == '0') {
        			num_extra_padding++;   
        		}
        		else break;
        	} 
        	// Lowering the count by one keeps a single zero, or when the count was 0 asks for one
        	// to be prepended, so the resulting length is always even.
        	if (((binary_code.length()-num_extra_padding)%2) != 0 ) {
        		num_extra_padding--;
        	}
        	if (num_extra_padding > 0 ) {
        		hex_code = binary_code.substring(num_extra_padding);
        	}
        	else if (num_extra_padding < 0) { 
        		// add extra padding char '0' 
        		hex_code = "0"+binary_code;
        	}
        	else {
        		hex_code = binary_code;
        	}
        	bhex_code=hex_code.getBytes(); 
        }
        else {
        	bhex_code="".getBytes(); 
        }
        
        if (user_id != null) {
        	bbuser_id=user_id.getBytes(); 
        }
        else {
        	bbuser_id="".getBytes(); 
        }
        
        	
        // Reads the regular RA host without the -3010 guard, so getRaHost() must be non-null.
        errno = xecurelib.authDataView(config.getRaHost().getBytes(),config.getRaPort(),  
        						   config.getRaProtocol(),              
        						   bhex_code,       
                                   bbuser_id );
                
       if (errno !=0 )
       {
       	   errMsg = new String(xecurelib.errMsg);
       }
       else 
       {
       	   errno=0;
           // A null library value clears the stored field instead of keeping the old one, unlike
           // reguser_Company in the register methods. These are the same fields
           // getResponseFromRegUser reads.
           if(xecurelib.reguser_RefCode != null) 
           		reguser_RefCode = new String(xecurelib.reguser_RefCode);
           else 
               reguser_RefCode = null;
               
           if(xecurelib.reguser_AuthCode != null) 
           		reguser_AuthCode = new String(xecurelib.reguser_AuthCode);
           else 
               reguser_AuthCode = null;
       } 
   
       return errno;
    }
    
    /**
     * The only getter that throws, with IllegalArgumentException, on an unknown key instead of
     * returning null.
     */
    public String getResponseFromAuthDataView(String field) {
        if(field.equals("REFCODE")) return reguser_RefCode;
        else if(field.equals("AUTHCODE")) return reguser_AuthCode;
        else throw new IllegalArgumentException("entry value should be 'REFCODE' or 'AUTHCODE'");
    }
    
    /**
     * Needs policy_type and ssn non-empty (-1101), but does not check policy_type against the
     * policy list, and the RA host is read without a -3010 guard. There is no result getter, so
     * only the returned code and errMsg report the outcome.
     */
    public int certIssueConfirm(String policy_type, String ssn) {
        if(policy_type == null || policy_type.length() <1 || ssn == null || ssn.length() < 1 ) {
            errno = -1101;
            errMsg = "missing policy_type, ssn ";
            return errno;
        }
        
        errno = xecurelib.certIssueConfirm(config.getRaHost().getBytes(), config.getRaPort(), 
                                          config.getRaProtocol(),
                                          policy_type.getBytes(), ssn.getBytes());
        
        if(errno != 0) {
            errMsg = new String(xecurelib.errMsg);
        }
        
        return errno;
    }
    
    /**
     * Variant of viewCertificate with the same service-code and 20-record limits, plus a -3010
     * host check before any state is reset. It fills its own viewcertNew arrays, adding TokenUsing
     * and CorpName slots, so it leaves the viewCertificate results intact.
     */
    public int viewCertificateNew(String user_id, String ssn, String service_code, String policy_type,
            int start_record_no, int rec_req_num) {
    	
		if(service_code.equals("1") == false && 
		   service_code.equals("2") == false && 
		   service_code.equals("3") == false) {
			errno = -1122;
			errMsg = "Invalid service code for cert view ";
			return errno;
		}
		
		if(rec_req_num > 20) {
			errno = -1123;
			errMsg = "Request Record number cannot exceed 20.";
			return errno;
		}
		
		if (config.getRaHost() == null) {
			ZaldenorLog.write(config, 0, "PublicRA.viewCertificateNew : raHost value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "raHost value is null. Check zaldenor_servlet.conf";
			return errno;
		}
		
		// Set only after every check passes, so a rejected request keeps the previous count and
		// arrays for getResponseFromCertViewNew.
		viewcertNew_rec_req_num = rec_req_num;
		
		xecurelib.viewcertNew_PolicyType = new byte[rec_req_num][];
		xecurelib.viewcertNew_Serial = new byte[rec_req_num][];
		xecurelib.viewcertNew_UserId = new byte[rec_req_num][];
		xecurelib.viewcertNew_UserDN = new byte[rec_req_num][];
		xecurelib.viewcertNew_Ssn = new byte[rec_req_num][];
		xecurelib.viewcertNew_Validfrom = new byte[rec_req_num][];
		xecurelib.viewcertNew_Validto = new byte[rec_req_num][];
		xecurelib.viewcertNew_Status = new byte[rec_req_num][];
		xecurelib.viewcertNew_RecNum = new int[rec_req_num];
		xecurelib.viewcertNew_TokenUsing = new byte[rec_req_num][];
		xecurelib.viewcertNew_CorpName = new byte[rec_req_num][];
		
		// Passes type 1; the seven-argument overload passes the caller's type instead.
		errno = xecurelib.viewCertificateNew(config.getRaHost().getBytes(), config.getRaPort(), 
		          config.getRaProtocol(), 
		          user_id.getBytes(), ssn.getBytes(),
		          service_code.getBytes(),
		          policy_type.getBytes(), start_record_no, rec_req_num,
		          1, config.getUseRmpAgent());
		 
		if(errno <  0) { 
			errMsg = new String(xecurelib.errMsg);
		}
		
		return errno;
    }
    
    /**
     * Same as the six-argument form, but forwards the caller's type.
     */
    public int viewCertificateNew(String user_id, String ssn, String service_code, String policy_type,
            int start_record_no, int rec_req_num, int type) {
    	
    	if(service_code.equals("1") == false && 
    	   service_code.equals("2") == false && 
    	   service_code.equals("3") == false) {
    		errno = -1122;
    		errMsg = "Invalid service code for cert view ";
    		return errno;
    	}
    	
    	if(rec_req_num > 20) {
    		errno = -1123;
    		errMsg = "Request Record number cannot exceed 20.";
    		return errno;
    	}
    	
    	if (config.getRaHost() == null) {
			ZaldenorLog.write(config, 0, "PublicRA.viewCertificateNew : raHost value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "raHost value is null. Check zaldenor_servlet.conf";
			return errno;
		}
    	
    	viewcertNew_rec_req_num = rec_req_num;
    	
    	xecurelib.viewcertNew_PolicyType = new byte[rec_req_num][];
    	xecurelib.viewcertNew_Serial = new byte[rec_req_num][];
    	xecurelib.viewcertNew_UserId = new byte[rec_req_num][];
    	xecurelib.viewcertNew_UserDN = new byte[rec_req_num][];
    	xecurelib.viewcertNew_Ssn = new byte[rec_req_num][];
    	xecurelib.viewcertNew_Validfrom = new byte[rec_req_num][];
    	xecurelib.viewcertNew_Validto = new byte[rec_req_num][];
    	xecurelib.viewcertNew_Status = new byte[rec_req_num][];
    	xecurelib.viewcertNew_RecNum = new int[rec_req_num];
    	xecurelib.viewcertNew_TokenUsing = new byte[rec_req_num][];
		xecurelib.viewcertNew_CorpName = new byte[rec_req_num][];
    	
    	errno = xecurelib.viewCertificateNew(config.getRaHost().getBytes(), config.getRaPort(), 
                                          config.getRaProtocol(), 
                                          user_id.getBytes(), ssn.getBytes(),
                                          service_code.getBytes(),
                                          policy_type.getBytes(), start_record_no, rec_req_num,
                                          type, config.getUseRmpAgent());
        
        if(errno <  0) { 
        	errMsg = new String(xecurelib.errMsg);
        }
        
        return errno;
	}
    
    /**
     * Same lookup rules as getResponseFromCertView, applied to the viewcertNew arrays and count,
     * with the TOKENUSING and CORPNAME keys added.
     */
    public Object getResponseFromCertViewNew(String field, int rec_no) {
        if(field.equals("TOTALRECNUM")) 
            return (xecurelib.viewcertNew_TotalRecNum == 0) ? (new Integer(0)) :
                    (new Integer(xecurelib.viewcertNew_TotalRecNum));
        if(rec_no > viewcertNew_rec_req_num) return null;

        // Example: after viewCertificateNew with rec_req_num 5, rec_no 5 reads index 4 and rec_no
        // 6 returns null. RECNUM for an unset slot gives Integer 0.
        if(field.equals("SERIAL")) 
            return (xecurelib.viewcertNew_Serial[rec_no-1] == null)?null:
                    new String(xecurelib.viewcertNew_Serial[rec_no-1]);
        else if(field.equals("USERID")) 
            return (xecurelib.viewcertNew_UserId[rec_no-1] == null)?null:
                    new String(xecurelib.viewcertNew_UserId[rec_no-1]);
        else if(field.equals("USERDN")) 
            return (xecurelib.viewcertNew_UserDN[rec_no-1] == null)?null:
                    new String(xecurelib.viewcertNew_UserDN[rec_no-1]);
        else if(field.equals("SSN")) 
            return (xecurelib.viewcertNew_Ssn[rec_no-1] == null)?null:
                    new String(xecurelib.viewcertNew_Ssn[rec_no-1]);
        else if(field.equals("VALIDFROM")) 
            return (xecurelib.viewcertNew_Validfrom[rec_no-1] == null)?null:
                    new String(xecurelib.viewcertNew_Validfrom[rec_no-1]);
        else if(field.equals("VALIDTO")) 
            return (xecurelib.viewcertNew_Validto[rec_no-1] == null)?null:
                    new String(xecurelib.viewcertNew_Validto[rec_no-1]);
        else if(field.equals("STATUS")) 
            return (xecurelib.viewcertNew_Status[rec_no-1] == null)?null:
                    new String(xecurelib.viewcertNew_Status[rec_no-1]);
        else if(field.equals("RECNUM")) 
            return (xecurelib.viewcertNew_RecNum[rec_no-1] == 0) ? (new Integer(0)) :
                    (new Integer(xecurelib.viewcertNew_RecNum[rec_no-1]));
        else if(field.equals("POLICYTYPE")) 
            return (xecurelib.viewcertNew_PolicyType[rec_no-1] == null)?null:
                    new String(xecurelib.viewcertNew_PolicyType[rec_no-1]);
        else if(field.equals("TOKENUSING")) 
            return (xecurelib.viewcertNew_TokenUsing[rec_no-1] == null)?null:
                    new String(xecurelib.viewcertNew_TokenUsing[rec_no-1]);
        else if(field.equals("CORPNAME")) 
            return (xecurelib.viewcertNew_CorpName[rec_no-1] == null)?null:
                    new String(xecurelib.viewcertNew_CorpName[rec_no-1]);
        
        return null;
    }
    
    /**
     * Requires user_type and ssn non-empty (-1101) but does not run checkUserType, so any
     * non-empty user_type reaches the library. No service code, policy, type or getUseRmpAgent
     * value is passed.
     */
    public int viewUserStatus(String user_type, String ssn, int start_record_no, int rec_req_num) {
		if(user_type == null || user_type.length() < 1 ||
				ssn == null || ssn.length() < 1) {
			errno = -1101;
			errMsg = "missing user_type, ssn";
			return errno;
		}
		
		if(rec_req_num > 20) {
			errno = -1123;
			errMsg = "Request Record number cannot exceed 20.";
			return errno;
		}
		
		if (config.getRaHost() == null) {
			ZaldenorLog.write(config, 0, "PublicRA.viewUserStatus : raHost value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "raHost value is null. Check zaldenor_servlet.conf";
			return errno;
		}
		
		// The count and all eleven arrays are replaced only after the checks and the host guard
		// pass. A rejected request leaves the earlier result readable.
		viewuserstatus_rec_req_num = rec_req_num;
		
		xecurelib.viewUserStatus_Code = new byte[rec_req_num][];
		xecurelib.viewUserStatus_Message = new byte[rec_req_num][];
		xecurelib.viewUserStatus_IsLimited = new byte[rec_req_num][];
		xecurelib.viewUserStatus_LimitsCorpType = new byte[rec_req_num][];
		xecurelib.viewUserStatus_LimitsRegDate = new byte[rec_req_num][];
		xecurelib.viewUserStatus_UserStatusCode = new byte[rec_req_num][];
		xecurelib.viewUserStatus_UserRegDate = new byte[rec_req_num][];
		xecurelib.viewUserStatus_UserRegCorpName = new byte[rec_req_num][];
		xecurelib.viewUserStatus_PolicyType = new byte[rec_req_num][];
		xecurelib.viewUserStatus_UserId = new byte[rec_req_num][];
		xecurelib.viewUserStatus_RecNum = new int[rec_req_num];
		
		errno = xecurelib.viewUserStatus(config.getRaHost().getBytes(), config.getRaPort(), 
		          config.getRaProtocol(), 
		          user_type.getBytes(), ssn.getBytes(), start_record_no, rec_req_num);
		  
		// Positive returns are passed back as success without touching errMsg.
		if(errno <  0) { 
			errMsg = new String(xecurelib.errMsg);
		} 
		
		return errno;
    }
    
    /**
     * Reads the viewUserStatus arrays with the same rules as the cert-view getters. TOTALRECNUM is
     * answered before the range check, rec_no is 1-based up to viewuserstatus_rec_req_num, unset
     * string slots give null and an unset RECNUM gives Integer 0.
     */
    public Object getResponseFromUserStatusView(String field, int rec_no) {
        if(field.equals("TOTALRECNUM")) 
            return (xecurelib.viewUserStatus_TotalRecNum == 0) ? (new Integer(0)) :
                    (new Integer(xecurelib.viewUserStatus_TotalRecNum));
        if(rec_no > viewuserstatus_rec_req_num) return null;
        if(field.equals("CODE")) 
            return (xecurelib.viewUserStatus_Code[rec_no-1] == null)?null:
                    new String(xecurelib.viewUserStatus_Code[rec_no-1]);
        else if(field.equals("MESSAGE")) 
            return (xecurelib.viewUserStatus_Message[rec_no-1] == null)?null:
                    new String(xecurelib.viewUserStatus_Message[rec_no-1]);
        else if(field.equals("ISLIMITED")) 
            return (xecurelib.viewUserStatus_IsLimited[rec_no-1] == null)?null:
                    new String(xecurelib.viewUserStatus_IsLimited[rec_no-1]);
        else if(field.equals("LIMITSCORPTYPE")) 
            return (xecurelib.viewUserStatus_LimitsCorpType[rec_no-1] == null)?null:
                    new String(xecurelib.viewUserStatus_LimitsCorpType[rec_no-1]);
        else if(field.equals("LIMITSREGDATE")) 
            return (xecurelib.viewUserStatus_LimitsRegDate[rec_no-1] == null)?null:
                    new String(xecurelib.viewUserStatus_LimitsRegDate[rec_no-1]);
        else if(field.equals("USERSTATUSCODE")) 
            return (xecurelib.viewUserStatus_UserStatusCode[rec_no-1] == null)?null:
                    new String(xecurelib.viewUserStatus_UserStatusCode[rec_no-1]);
        else if(field.equals("USERREGDATE")) 
            return (xecurelib.viewUserStatus_UserRegDate[rec_no-1] == null)?null:
                    new String(xecurelib.viewUserStatus_UserRegDate[rec_no-1]);
        else if(field.equals("USERREGCORPNAME")) 
            return (xecurelib.viewUserStatus_UserRegCorpName[rec_no-1] == null)?null:
                    new String(xecurelib.viewUserStatus_UserRegCorpName[rec_no-1]);
        else if(field.equals("POLICYTYPE")) 
            return (xecurelib.viewUserStatus_PolicyType[rec_no-1] == null)?null:
                    new String(xecurelib.viewUserStatus_PolicyType[rec_no-1]);
        else if(field.equals("USERID")) 
            return (xecurelib.viewUserStatus_UserId[rec_no-1] == null)?null:
                    new String(xecurelib.viewUserStatus_UserId[rec_no-1]);
        else if(field.equals("RECNUM")) 
            return (xecurelib.viewUserStatus_RecNum[rec_no-1] == 0) ? (new Integer(0)) :
                    (new Integer(xecurelib.viewUserStatus_RecNum[rec_no-1]));
        
        return null;
	}
    
    /**
     * Same required-field and host checks as viewUserStatus, but returns one result instead of a
     * list. On a zero return the code and message are copied for getResponseFromOffLimitsIssued.
     */
    public int offLimitsIssued(String user_type, String ssn) {
		if(user_type == null || user_type.length() < 1 ||
				ssn == null || ssn.length() < 1) {
			errno = -1101;
			errMsg = "missing user_type, ssn ";
			return errno;
		}
		
		if (config.getRaHost() == null) {
			ZaldenorLog.write(config, 0, "PublicRA.offLimitsIssued : raHost value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "raHost value is null. Check zaldenor_servlet.conf";
			return errno;
		}
		
		errno = xecurelib.offLimitsIssued(config.getRaHost().getBytes(), config.getRaPort(), 
				config.getRaProtocol(), 
				user_type.getBytes(), ssn.getBytes());

		// Any non-zero return, positive included, counts as failure and leaves the previous code
		// and message in place.
		if(errno != 0) {
			errMsg = new String(xecurelib.errMsg);
		} else {
			offLimitsIssued_Code = new String(xecurelib.offLimitsIssued_Code);
			offLimitsIssued_Message = new String(xecurelib.offLimitsIssued_Message);
		}
		
		return errno;
    }
    
    /**
     * Accepts the keys MESSAGE and CODE and returns null for anything else; both are also null
     * before the first successful offLimitsIssued.
     */
    public String getResponseFromOffLimitsIssued(String field) {
        if(field.equals("MESSAGE")) return offLimitsIssued_Message;
        else if(field.equals("CODE")) return offLimitsIssued_Code;
        else return null;
    }
    
    /**
     * Code from the last call that wrote errno; viewRegisterUserResult writes it only when it
     * fails.
     */
    public int getLastError() {
        return errno;
    }

    /**
     * Returns "" until a failure sets a message. After that the text stays until a later failure
     * replaces it, so check the returned code before reading it.
     */
    public String getLastErrorMsg() {
        return (errMsg == null) ? ("") : (errMsg);
    }
}

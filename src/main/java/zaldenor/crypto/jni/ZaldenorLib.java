/*
 * Exposes a native cryptographic and certificate-registration library to Java through JNI. A
 * static initializer loads the shared library. The first constructor call that receives a non-null
 * ZaldenorConfig then pushes logging, license, key, TSA, DN-list, authority-code and
 * socket-timeout settings into the library, under a class-wide lock and once per class load. Most
 * members are native declarations that take and return byte arrays, beside many public
 * per-instance fields that start null or zero on the Java side. One Java path lets a caller's
 * OutputStream be reached during a native call: the stream-taking envelopeFile stores the stream
 * in an instance field that writeStream reads, then clears it afterwards.
 */
package zaldenor.crypto.jni;

import java.io.IOException;
import java.io.OutputStream;

import zaldenor.servlet.ZaldenorConfig;

/**
 * Native methods bind to library symbols by package, class and method name, so renaming this
 * package, this class or any native method breaks linking with the loaded library. The init flag
 * and its lock are static, so every instance shares one native configuration. Result fields and
 * the output stream are per instance.
 */
public class ZaldenorLib {

    /**
     * Set true once a configured constructor finishes setup, whether or not the license check
     * passed, so later constructors skip all native setup; nothing in this class resets it.
     */
    private static boolean inited;
    /**
     * Dedicated static lock created in the static block, so the one-time setup is serialised
     * across every instance and thread.
     */
    private static Object  init_sync;

    /**
     * The constructor treats only a return of 0 as success; any other value skips every key, TSA,
     * DN-list, authority-code and timeout setting.
     */
    public native int       check_license(byte[] license_file);
    public native void      set_acc_dn_list(byte[] dnlist);
    public native void      set_SetAuthorityCode(byte[] authority_code, byte[] ra_host, int ra_port);
    /**
     * Called during setup with whatever getUseRmpAgent returns, including 0, on every path where
     * the license check passes.
     */
    public native void      set_SetUseRmpAgent(int use_rmp_agent);
    public native void      set_TSACertificate(byte[] key_file, byte[] tsa, byte[] serial, byte[] id, byte[] pwd);

    /**
     * The constructor calls this up to four times, with a trailing argument of 1 for the server
     * key, 2 for the Rmp key, 3 for the ZaldenorRA key and 4 for the ZaldenorCA key, always in
     * that order.
     */
    public native void      set_SetServerKeyPWD(byte[] keydb_dir, byte[] certdn, byte[] password, int encpass);
    /**
     * Private, so only the constructor's HSM branches reach it. Slot, PIN and object ids are
     * passed straight from config, while the key directory and DN are converted with getBytes.
     */
    private native void     set_SetServerKeyPWD_HSM(int slot_id, byte[] enc_pin, int key_obj_id, int cert_obj_id, byte[] keydb_dir, byte[] certdn, int encpass);
    private native void     set_FinalizeHSM();

    /**
     * Runs first in the one-time setup, before the license check, so log settings are applied even
     * when the license later fails.
     */
    public native void      init_jni_log(byte[] log_dir, byte[] log_file, int log_level);

    public native byte[] envelopeData(byte[] cert, byte[] enc_data, int option);
    public native byte[] keKeyEnvelopeData(byte[] kekey, byte[] enc_data, int option);
    public native byte[] envelopeBinData(byte[] cert, byte[] enc_data);

    public native byte[] envelopeBinDataCMS(byte[] enc_data, byte[] cert);
    public native byte[] envelopeDataCMS(byte[] cert, byte[] enc_data, int option);
    public native byte[] multiCertsEnvDataCMS(byte[][] certs, byte[] enc_data, int option);
    public native byte[] keKeyEnvelopeDataCMS(byte[] kekey, byte[] enc_data, int option);


    public native byte[] deEnvelopeData(byte[] data);
    public native byte[] keKeyDeEnvelopeData(byte[] kekey, byte[] data);

    public native int envelopeFile(byte[] input_file, byte[] output_file, byte[] cert);
    public native int envelopeFileCMS(byte[] input_file, byte[] output_file, byte[] cert);
    public native int deEnvelopeFile(byte[] input_file, byte[] output_file);
    public native int keKeyEnvelopeFile(byte[] input_file, byte[] output_file, byte[] kekey);
    public native int keKeyEnvelopeFileCMS(byte[] input_file, byte[] output_file, byte[] kekey);
    public native int keKeyDeEnvelopeFile(byte[] input_file, byte[] output_file, byte[] kekey);
    public native int multiCertsEnvFileCMS(byte[][] certs, byte[] input_file, byte[] output_file);

    public native byte[] keKeyEnvelopeDataEx(byte[] kekey, int alg, byte[] enc_data, boolean two_message);
    public native byte[] keKeyDeEnvelopeDataEx(byte[] kekey, int alg, byte[] data);
    public native int keKeyEnvelopeFileEx(byte[] input_file, int alg, byte[] kekey, byte[] output_file, boolean use_cms);
    public native int keKeyDeEnvelopeFileEx(byte[] input_file, int alg, byte[] kekey, byte[] output_file);

    static {
        // Load failures are caught and only printed to standard output, so class initialisation
        // still completes. Any native method invoked afterwards then throws UnsatisfiedLinkError
        // at that call.
        try {
            // System.loadLibrary maps this base name to the platform file name, such as a lib
            // prefix and .so suffix on Linux or a .dll suffix on Windows, and searches
            // java.library.path.
            System.loadLibrary("XWservlet");
        } catch (SecurityException e) {
            System.out.println("[ZaldenorLib]: security exception occurred. loading library failed.");
        } catch (UnsatisfiedLinkError e) {
            System.out.println("[ZaldenorLib]: unsatisfied link error. loading library failed.");
            System.out.println( e.getMessage() );
        }

        // Runs after the load attempt and before any constructor can run, so init_sync exists
        // before anything synchronises on it; the explicit false only restates the default.
        inited      = false;
        init_sync   = new Object();
    };

    /**
     * A null config returns before inited is touched, so setup is left for a later constructor
     * that passes a real config. The instance still works as a handle for native calls and result
     * fields.
     */
    public ZaldenorLib(ZaldenorConfig config) {
        if ( config == null ) {
            return;
        }

        // Unlocked fast path: once setup has finished, construction costs only this check.
        if ( inited == true ) {
            return;
        }

        synchronized ( init_sync ) {
            // Rechecked inside the lock because two threads can both pass the first check. Only
            // the thread that enters first runs the setup; the other sees true and falls through.
            if ( inited == false ){

                // getLogDir and getLogFile must be non-null, because getBytes is called on them
                // directly. getBytes uses the platform default charset, so non-ASCII paths and DNs
                // are encoded according to the JVM's settings.
                init_jni_log(config.getLogDir().getBytes(), config.getLogFile().getBytes(), config.getLogLevel());

                // On failure only a message is printed; no exception is raised, and construction
                // still succeeds.
                if ( check_license(config.getLicenseFile().getBytes()) != 0 ) {
                    System.out.println("[ZaldenorLib] : license failed");
                } else {

                    // For the server key, the HSM flag takes priority over a software key. The HSM
                    // branch calls getBytes on getServerCertDN and getKeydbDir without a null
                    // check, so both are required when HSM is on. The software branch runs only
                    // for a non-null DN.
                    if ( config.getServerUseHSM() == true ) {
                        set_SetServerKeyPWD_HSM(config.getServerSlotID(), config.getServerEncPIN(), config.getServerKeyObjID(), config.getServerCertObjID(), config.getKeydbDir().getBytes(), config.getServerCertDN().getBytes(), 1);
                    } else if ( config.getServerCertDN() != null ) {
                        // A null key password is replaced by a single-space byte array rather than
                        // skipping the call, so the key is still registered. The same substitution
                        // is repeated for the Rmp, ZaldenorRA and ZaldenorCA keys.
                        if ( config.getKeyPwd() != null ) {
                            set_SetServerKeyPWD(config.getKeydbDir().getBytes(), config.getServerCertDN().getBytes(), config.getKeyPwd().getBytes(), 1);
                        } else {
                            set_SetServerKeyPWD(config.getKeydbDir().getBytes(), config.getServerCertDN().getBytes(), " ".getBytes(), 1);
                        }
                    }

                    // Rmp keys are considered only when getUseRmp returns exactly 1. Any other
                    // value, 0 included, skips both the HSM and the software path for tag 2.
                    if ( config.getUseRmp() == 1) {
                        if ( config.getRmpUseHSM() == true ) {
                            set_SetServerKeyPWD_HSM(config.getRmpSlotID(), config.getRmpEncPIN(), config.getRmpKeyObjID(), config.getRmpCertObjID(), config.getKeydbDir().getBytes(), config.getRmpCertDN().getBytes(), 2);
                        } else if ( config.getRmpCertDN() != null ) {
                            if ( config.getRmpKeyPwd() != null ) {
                                set_SetServerKeyPWD(config.getKeydbDir().getBytes(), config.getRmpCertDN().getBytes(), config.getRmpKeyPwd().getBytes(), 2);
                            } else {
                                set_SetServerKeyPWD(config.getKeydbDir().getBytes(), config.getRmpCertDN().getBytes(), " ".getBytes(), 2);
                            }
                        }
                    }

                    // Unlike the server and Rmp blocks, the ZaldenorRA key also needs a DN of
                    // length above zero, so an empty string skips it. It has no HSM alternative.
                    if ( config.getZaldenorRACertDN() != null && config.getZaldenorRACertDN().length() > 0 ) {
                        if ( config.getZaldenorRAKeyPwd() != null ) {
                            set_SetServerKeyPWD(config.getKeydbDir().getBytes(), config.getZaldenorRACertDN().getBytes(), config.getZaldenorRAKeyPwd().getBytes(), 3);
                        } else {
                            set_SetServerKeyPWD(config.getKeydbDir().getBytes(), config.getZaldenorRACertDN().getBytes(), " ".getBytes(), 3);
                        }                                            
                    }

                    // Mirrors the server block with tag 4, but the software path also requires a
                    // DN of length above zero. For example, a null DN with HSM off skips tag 4
                    // entirely.
                    if ( config.getZaldenorCAUseHSM() == true ) {
                        set_SetServerKeyPWD_HSM(config.getZaldenorCASlotID(), config.getZaldenorCAEncPIN(), config.getZaldenorCAKeyObjID(), config.getZaldenorCACertObjID(), config.getKeydbDir().getBytes(), config.getZaldenorCACertDN().getBytes(), 4);
                    } else if ( config.getZaldenorCACertDN() != null && config.getZaldenorCACertDN().length() > 0 ) {                                                                                
                        if ( config.getZaldenorCAKeyPwd() != null ) {
                            set_SetServerKeyPWD(config.getKeydbDir().getBytes(), config.getZaldenorCACertDN().getBytes(), config.getZaldenorCAKeyPwd().getBytes(), 4);
                        } else {
                            set_SetServerKeyPWD(config.getKeydbDir().getBytes(), config.getZaldenorCACertDN().getBytes(), " ".getBytes(), 4);
                        }                                            
                    }

                    // Called on every passing license check. Each null config value becomes a
                    // zero-length byte array, so getBytes never runs on null here. For example,
                    // with only getTSAId unset, the fourth argument is empty and the other four
                    // carry their encoded strings.
                    set_TSACertificate(
                        ((config.getKeydbDir() != null) ? config.getKeydbDir().getBytes() : "".getBytes()),
                        ((config.getTSACert() != null) ? config.getTSACert().getBytes() : "".getBytes()),
                        ((config.getTSACertSerial() != null) ? config.getTSACertSerial().getBytes() : "".getBytes()),
                        ((config.getTSAId() != null) ? config.getTSAId().getBytes() : "".getBytes()),
                        ((config.getTSAPwd() != null) ? config.getTSAPwd().getBytes() : "".getBytes())
                        );

                    // Skipped entirely when the list is null, unlike the TSA values, which are
                    // always sent.
                    if ( config.getAcceptableDnList() != null ) {
                        set_acc_dn_list(config.getAcceptableDnList().getBytes());
                    }

                    // All three values must be set. A null code, a null host or a port of 0 skips
                    // the call, so 0 acts as the unset port.
                    if ( config.getAuthorityCode() != null && config.getRaHost2() != null && config.getRaPort2() != 0) {
                        set_SetAuthorityCode(config.getAuthorityCode().getBytes(), config.getRaHost2().getBytes(), config.getRaPort2());
                    }

                    set_SetUseRmpAgent(config.getUseRmpAgent());
                    // The three timeouts are applied with whatever config returns, zero included.
                    // setSocketTimeOut_SFPRA is not part of this sequence.
                    setSocketTimeOut_SFRA(config.getRaSockTimeOut());
                    setSocketTimeOut_ZaldenorCA(config.getZaldenorCARmpSockTimeOut());
                    setSocketTimeOut_LDAP(config.getLDAPConnectTimeout());

                }

                // Reached after every setup path, including a failed license, so a failed license
                // is not retried in the same class load. If any earlier step throws, such as
                // getBytes on a null config value, the exception leaves the constructor with
                // inited still false, and the next configured constructor reruns the whole
                // sequence.
                inited = true;
            }
        }
    }

    public native byte[] urlEnc(byte[] rawdata);
    public native byte[] urlDec(byte[] rawdata);
    public native byte[] hexDec(byte[] rawdata);
    public native byte[] base64Enc(byte[] rawdata);
    public native byte[] base64Dec(byte[] rawdata);
    public native byte[] getHash(int alg, byte[] rawdata);
    public native byte[] blockEnc(int bulk_cipher_algorithm, int hash_algorithm, byte[] mac_key, byte[] key, byte[] iv, byte[] data);
    public native byte[] blockEnc2(int bulk_cipher_algorithm, int hash_algorithm, byte[] mac_key, byte[] key, byte[] iv, byte[] data);
    public native byte[] blockDec(int bulk_cipher_algorithm, int hash_algorithm, byte[] mac_key, byte[] key, byte[] iv, byte[] data);
    public native byte[] blockDec2(int bulk_cipher_algorithm, int hash_algorithm, byte[] mac_key, byte[] key, byte[] iv, byte[] data);

    public native byte[] blockEncFile(int bulk_cipher_algorithm, int hash_algorithm, byte[] mac_key, byte[] key, byte[] iv, byte[] data);
    public native byte[] blockDecFile(int bulk_cipher_algorithm, int hash_algorithm, byte[] mac_key, byte[] key, byte[] iv, byte[] data);

    /**
     * Only mallocSplitedCerts assigns this in Java. Being public, it can also be replaced or read
     * directly by callers.
     */
    public byte[][] splitedCerts = null;
    public byte[] content = null;

    /**
     * Allocates only the outer array and leaves each row null; count 3 gives a length-3 array of
     * three null entries. A count of 0 or below keeps the previous array, so rows from an earlier
     * call can remain.
     */
    public void mallocSplitedCerts(int count) {
        if ( count > 0 ) {
            this.splitedCerts = new byte[count][];
        }
    }

    /**
     * These are per instance, and no Java code here writes them after initialisation. A value from
     * one call therefore stays until something overwrites it, and reusing an instance across
     * threads shares them.
     */
    public byte[] signFileMsg = null;
    public int errno;
    public byte[] errMsg;

    public native byte[] splitSignedMsg(byte[] signed_msg, boolean with_signed_data, int max_count);

    public native byte[] mergeSignedMsg(byte[] signedData, byte[] content, byte[][] certlist, byte[][] user_dn_list);

    
    public native byte[] splitSignedFile(byte[] signedMsg, byte[] outPath, int max_cnt);
    public native int mergeSignedFile(byte[] signedFile, byte[] outputFile, byte[] content);
    public native byte[] mergeSignedFileData(byte[] signedFile, byte[][] certlist, byte[][] user_dn_list);
    

    /**
     * Fields without initializers still default to null for arrays and 0 for ints, so szSubject,
     * certPem, PlainDataLen and nSigner start the same as the explicitly nulled ones.
     */
    public byte[] MultiSignedData = null;
    public byte[] PlainData = null;
    public int PlainDataLen;
    public byte[][] szSubject;
    public byte[][] certPem;
    public int nSigner;

    /**
     * These fields have the same shapes as the group above but are separate fields, so writing one
     * group leaves the other unchanged. All start null or 0.
     */
    public byte[] VerifyPlain;
    public byte[][] szVerifySubject;
    public byte[][] VerfiyCertPem;
    public int VerifynSigner;


    /* Get certificate */
    public byte[] cert_Version = null, cert_Serial = null, cert_SignatureAlgId = null, cert_Issuer = null, 
        cert_Subject = null, cert_SubjectPublicKeyAlgId = null, cert_From = null, cert_To = null,
        cert_Signature = null, cert_IssuerAltName = null, cert_SubjectAltName = null, cert_KeyUsage = null,
        cert_ExtKeyUsage = null, cert_Policy = null, cert_PolicyMapping = null, cert_BasicConstraint = null,
        cert_PolicyConstraint = null, cert_DistributionPoints = null, cert_AuthorityKeyId = null, cert_SubjectKeyId = null,
        cert_PublicKey = null, cert_UserNotice = null, cert_CPS = null, cert_AIA = null, cert_MSFP = null, 
        cert_VID = null, cert_VidHashAlg = null, cert_IssuerSerial = null,
        cert_RsaModulus = null, cert_RsaExponent = null, cert_KcdsaP = null, cert_KcdsaQ = null, cert_KcdsaG = null, cert_KcdsaJ = null, cert_KcdsaSEED = null, cert_KcdsaCounter = null,
        cert_RegisteredNumber = null, cert_RepresentativeName = null, cert_RepresentativeTitle = null, cert_CorporationName = null;
    /**
     * Both ints start at 0 and sit with the cert_ byte-array fields, which all start null. Readers
     * must null-check each cert_ field on its own.
     */
    public int is_vid, cert_PubKeyLen;

    public byte[] signer_pem = null;

    /**
     * Declared beside the cert_ fields. Because those fields start null and no Java code here
     * assigns them, a caller reading them after this call must handle null for any single field.
     */
    public native int extractCertInfo(byte[] cert);

    public native byte[] verifyMessage(byte[] signedMsg, byte[] plain, byte[] cert, byte[] ca, int nLevel, byte[] LDAPAddr, byte[] RevokeListAttr, int pResultMax, byte[] pResultArray, byte[] pEnvCert, byte[] pVid, byte[] pRealNm, byte[] pResultPolicy, int chkMulti, int bLDAPPort);
    public native byte[] verifyMessageM(byte[] signedMsg, byte[] plain);

    public native int verifyFile(byte[] signedFile, byte[] plainFile, byte[] cert, byte[] ca, int nLevel, byte[] LDAPAddr, byte[] RevokeListAttr, int pResultMax, byte[] pResultArray, byte[] pEnvCert, byte[] pVid, byte[] pRealNm, byte[] pResultPolicy, int chkMulti, int bLDAPPort);
    public native int verifyFileMulti(byte[] signedFile, byte[] outputFile);
    public native int verifyFileS(byte[] signedFile, byte[] plainFile, byte[] cert, byte[] ca, int nLevel, byte[] LDAPAddr, byte[] RevokeListAttr, int pResultMax, byte[] pResultArray, byte[] pEnvCert, byte[] pVid, byte[] pRealNm, byte[] pResultPolicy);
    public native int verifyFileMultiS(byte[] signedFile, byte[] outputFile);
    public native int signFile(byte[] inputFile, byte[] outputFile, int alg, int chkCRL, int chkNLAttr);
    public native int signFileMulti(byte[] inputFile, byte[] outputFile, int alg);
    public native int signFileMultiWithKey(byte[] inputFile, byte[] outputFile, byte[] cert, byte[] key, byte[] key_password, int alg);

    public native int detachedFileSignCombine(byte[] signed_file, byte[] plainfile, byte[] output_file);

    public native byte[] getSignedDataFromFile(byte[] filepath);
    public native int VerifyCertificate(byte[] cert, byte[] ca, byte[] fix_param, int fix_param_len, byte[] rv_dp, byte[] revoke_sn, int revoke_count, byte[] pResultArray, byte[] pEnvCert, byte[] pVid, byte[] pRealNm, byte[] pResultPolicy);

    public native byte[] genSignature(byte[] msg, int alg);
    public native int verifySignature(byte[] msg, byte[] sig, int alg, byte[] pub_key);

    public native byte[] signMessage(byte[] msg);
    public native byte[] signMessageExt(byte[] msg, int alg, int option);
    public native byte[] signMessageCMS(byte[] msg);    
    public native byte[] signMessageBase64(byte[] msg);
    public native byte[] signMessageBase64_PKCS7(byte[] msg, boolean with_subject);
    public native byte[] signMessageWithCertAndKey(byte[] msg, byte[] cert, byte[] key, byte[] key_password);
    public native byte[] signMessageBase64WithCertAndKey(byte[] msg, byte[] cert, byte[] key, byte[] key_password);


    /**
     * Per-instance byte arrays that start null. The _XRA and _XCA groups further down are distinct
     * fields with overlapping names, so a value in one group never shows up in another.
     */
    public byte[] reguser_Message = null, reguser_Code = null,
        reguser_RegDate = null, reguser_RegSerial = null, reguser_Company = null, reguser_UserName = null, 
        reguser_UserId = null, reguser_Ssn = null, reguser_RefCode = null, reguser_AuthCode = null,
        reguser_PolicyType = null, reguser_RootHash = null;
    /**
     * Same parameter list as registerNewUser below, but a separate native entry point. A change to
     * either signature must be matched in the library for that name alone.
     */
    public native int registerNewUserR(byte[] corp_password, int days, int issued, byte[] pid, byte[] keylen, byte[] authname, byte[] authzip, byte[] authaddr1, byte[] authaddr2, byte[] authcall, byte[] corpname, byte[] userid, byte[] deptname, byte[] manager, byte[] teller, byte[] enable_date, byte[] expire_date, byte[] policy_type, byte[] auth_chk, byte[] pin);
    public native int registerReNewUserR(byte[] corp_password, int days, int rekey, byte[] keylen, byte[] password, byte[] reg_serial, byte[] auth_name, byte[] auth_zip, byte[] auth_addr1, byte[] auth_addr2, byte[] auth_call, byte[] corpname, byte[] deptname, byte[] manager, byte[] teller, byte[] enable_date, byte[] expire_date, byte[] policy_type, byte[] auth_chk, byte[] pin);
    public native int registerUpdateUserR(byte[] corp_password, int days, int update_opt, byte[] keylen, byte[] password, byte[] reg_serial, byte[] auth_name, byte[] auth_zip, byte[] auth_addr1, byte[] auth_addr2, byte[] auth_call, byte[] corpname, byte[] deptname, byte[] manager, byte[] teller, byte[] enable_date, byte[] expire_date, byte[] policy_type, byte[] auth_chk, byte[] pin);
    public native int registerNlNewUserR(byte[] password, int days, int hash_alg, byte[] ldap_server, byte[] ldap_credential, byte[] nl_attributes, byte[] authdata, byte[] authcheckdata);
    public native int modifyCertStatusR(byte[] corp_password, int days, int cmd, byte[] reg_serial, byte[] reason, byte[] credential, byte[] userid, int option);
    public native int viewCertificateR(byte[] corp_password, int days, int cmd, byte[] ssn, byte[] name, byte[] crn, byte[] other, int page, int rows, int option);
    public native int viewRegisterUserResultR(byte[] corp_password, int days, int cmd, byte[] regserial, byte[] ssn, byte[] credential, byte[] userid);
    public native int forceRevokeCertificateR(byte[] corp_password, int days, int cmd, byte[] ssn, byte[] userid, byte[] corp_code);

    public native int registerNewUser(byte[] corp_password, int days, int issued, byte[] pid, byte[] keylen, byte[] authname, byte[] authzip, byte[] authaddr1, byte[] authaddr2, byte[] authcall, byte[] corpname, byte[] userid, byte[] deptname, byte[] manager, byte[] teller, byte[] enable_date, byte[] expire_date, byte[] policy_type, byte[] auth_chk, byte[] pin);
    public native int registerRenewUser(byte[] corp_password, int days, int rekey, byte[] keylen, byte[] password, byte[] reg_serial, byte[] auth_name, byte[] auth_zip, byte[] auth_addr1, byte[] auth_addr2, byte[] auth_call, byte[] corpname, byte[] deptname, byte[] manager, byte[] teller, byte[] enable_date, byte[] expire_date, byte[] policy_type, byte[] auth_chk, byte[] pin);
    public native int registerUpdateUser(byte[] corp_password, int days, int update_opt, byte[] keylen, byte[] password, byte[] reg_serial, byte[] auth_name, byte[] auth_zip, byte[] auth_addr1, byte[] auth_addr2, byte[] auth_call, byte[] corpname, byte[] deptname, byte[] manager, byte[] teller, byte[] enable_date, byte[] expire_date, byte[] policy_type, byte[] auth_chk, byte[] pin);
    
    /**
     * Declared without initializers, so these start null exactly like the explicitly nulled
     * viewcertNew_ fields. The RecNum int array and TotalRecNum int declared beside them start
     * null and 0.
     */
    public byte[][] viewcert_Serial, viewcert_UserId, viewcert_UserDN, viewcert_Ssn, viewcert_Validfrom, viewcert_Validto, viewcert_Status;
    public int[] viewcert_RecNum;
    public byte[][] viewcert_PolicyType;
    public int viewcert_TotalRecNum;
    public byte[][] viewcertNew_PolicyType = null, viewcertNew_Serial = null, viewcertNew_UserId = null, viewcertNew_UserDN = null, viewcertNew_Ssn = null, viewcertNew_Validfrom = null, viewcertNew_Validto = null, viewcertNew_Status = null ;
    public int[] viewcertNew_RecNum;
    public byte[][] viewcertNew_TokenUsing = null, viewcertNew_CorpName = null;
    public int viewcertNew_TotalRecNum;

    public byte[] resultview_Message = null, resultview_RegDate = null, resultview_RegSerial = null, resultview_RegType = null,
        resultview_Company = null, resultview_UserName = null, resultview_UserId = null, resultview_Ssn = null,
        resultview_RefCode = null, resultview_AuthCode = null, resultview_EventDate = null,
        resultview_CertSerial = null, resultview_EventType = null, resultview_Validfrom = null,
        resultview_Validto = null, resultview_Dn = null, resultview_PolicyType = null,
        resultview_RootHash = null;
    
    public byte[] change_uid_Code = null, change_uid_Message = null;

    public byte[] forceRevoke_message = null, forceRevoke_ssn = null, forceRevoke_userid = null, forceRevoke_code = null;
    public byte[] forceRevoke_corpcode = null, forceRevoke_policytype = null;

    /**
     * Ten byte-array-of-arrays fields, all starting null, plus an int array and an int count that
     * start null and 0.
     */
    public byte[][] viewUserStatus_Code = null, viewUserStatus_Message = null, viewUserStatus_IsLimited = null, viewUserStatus_LimitsCorpType = null, viewUserStatus_LimitsRegDate = null, viewUserStatus_UserStatusCode = null, viewUserStatus_UserRegDate = null, viewUserStatus_UserRegCorpName = null, viewUserStatus_PolicyType = null, viewUserStatus_UserId = null;
    public int[] viewUserStatus_RecNum;
    public int viewUserStatus_TotalRecNum;
    
    public byte[] offLimitsIssued_Code = null, offLimitsIssued_Message = null;

    public native int registerNlNewUser(byte[] ldap_dn, int days, int admin_hash_alg, byte[] ldap_credential, byte[] ldap_password, byte[] nl_attributes, byte[] authdata, byte[] pid);
    public native int modifyCertStatus(byte[] corp_password, int days, int bool1, byte[] regserial, byte[] reason, byte[] credential, byte[] userid, int bool2, int bool3);
    public native int viewCertificate(byte[] corp_password, int days, int cmd, byte[] ssn, byte[] name, byte[] crn, byte[] other, int page, int rows, int OK2, int OK3);
    public native int viewCertificateNew(byte[] corp_password, int days, int cmd, byte[] ssn, byte[] name, byte[] crn, byte[] other, int page, int rows, int OK2, int OK3);
    public native int viewRegisterUserResult(byte[] corp_password, int days, int cmd, byte[] regserial, byte[] ssn, byte[] credential, byte[] userid);
    public native int changeUserID(byte[] corp_password, int days, int cmd, byte[] old_userid, byte[] new_userid);
    public native int forceRevokeCertificate(byte[] corp_password, int days, byte[] ssn, byte[] userid, byte[] corp_code, int cmd);
    public native int authDataView(byte[] corp_password, int days, int cmd, byte[] ssn, byte[] userid);
    public native int certIssueConfirm(byte[] corp_password, int days, int cmd, byte[] ssn, byte[] userid);
    public native int viewUserStatus(byte[] corp_password, int days, int cmd, byte[] ssn, byte[] userid, int page, int rows);
    public native int offLimitsIssued(byte[] corp_password, int days, int cmd, byte[] ssn, byte[] userid);

    /**
     * The constructor sets the SFRA, ZaldenorCA and LDAP timeouts during one-time setup. SFPRA is
     * set only when a caller invokes it directly.
     */
    public native int setSocketTimeOut_SFRA(int second);
    public native int setSocketTimeOut_ZaldenorCA(int second);
    public native int setSocketTimeOut_LDAP(int second);
    public native int setSocketTimeOut_SFPRA(int second);

    public native byte[] requestCertificate_SFPRA(byte[] ra_host, int ra_port, byte[] corp_code, byte[] ref_code, byte[] auth_code, byte[] user_id, byte[] ssn, byte[] user_name, byte[] policy, byte[] sign_req, byte[] km_req, byte[] option, byte[] pin);
    public native byte[] replaceCertificate_SFPRA(byte[] ra_host, int ra_port, byte[] corp_code, byte[] ref_code, byte[] auth_code, byte[] user_id, byte[] ssn, byte[] user_name, byte[] policy, byte[] sign_req, byte[] km_req, byte[] option, byte[] pin);
    public native byte[] renewCertificate_SFPRA(byte[] ra_host, int ra_port, byte[] corp_code, byte[] ref_code, byte[] auth_code, byte[] user_id, byte[] ssn, byte[] user_name, byte[] policy, byte[] sign_req, byte[] km_req, byte[] option, byte[] pin);
    public native byte[] updateCertificate_SFPRA(byte[] ra_host, int ra_port, byte[] corp_code, byte[] ref_code, byte[] auth_code, byte[] user_id, byte[] ssn, byte[] user_name, byte[] policy, byte[] sign_req, byte[] km_req, byte[] option);
    public native byte[] revokeCertificate_SFPRA(byte[] ra_host, int ra_port, byte[] corp_code, byte[] cert_serial, byte[] reason, byte[] pin);
    public native byte[] getCertificate_SFPRA(byte[] ra_host, int ra_port, byte[] corp_code, byte[] ref_code, byte[] auth_code, byte[] pin);


    public byte[] ocsp_code = null, ocsp_message = null, ocsp_issuer_dn = null, ocsp_cert_serial = null,
        ocsp_cert_status = null, ocsp_revoked_time = null, ocsp_revoked_reason = null, ocsp_produceat = null;

    /**
     * Takes a key directory, DN and password like set_SetServerKeyPWD, but it is not part of the
     * constructor's setup sequence.
     */
    public native int registerOCSPCertificate(byte[] keydb_dir, byte[] certdn, byte[] password, byte[] ocsp_url, byte[] ca);
        
    public native byte[] verifyMultiSignMessage(byte[] SignedData, byte[] szContent, byte[] szSubject, int nSigner, byte[] pRootCert, byte[] pOCSP, int nOCSP, byte[] pVID);
    

    /*	Time Stamp
     */
    public byte[] timestamp_time, timestamp_accuracy;
    public native byte[] addTimeStampMsg(byte[] msg, byte[] hash, int cert_type, int alg, int use_nonce);
    public native int addFileTimeStampMsg(byte[] inputFile, byte[] outputFile, byte[] hash, int cert_type, int alg, int use_nonce);
    public native byte[] MultiSignMessage(byte[] szContent);
    public native byte[] MultiSignMessageCMS(byte[] szContent);


    /*	Signed Attribute
     */
    public byte[][] signedAttr_signTime = null;

    /**
     * A separate result group for the _XRA methods below; all fields start null.
     */
    public byte[] reguser_Message_XRA = null, reguser_Code_XRA = null,
        reguser_RegDate_XRA = null, reguser_RegSerial_XRA = null, reguser_Company_XRA = null,
        reguser_UserName_XRA = null, reguser_UserId_XRA = null, reguser_Ssn_XRA = null,
        reguser_RefCode_XRA = null, reguser_AuthCode_XRA = null, reguser_CertType_XRA = null,
        reguser_CertClass_XRA = null, reguser_CorpCode_XRA = null;

    /**
     * TotalRecNum_XRA is explicitly 0, the same value it would have by default.
     */
    public byte[][] viewcert_Serial_XRA=null, viewcert_UserId_XRA=null, viewcert_UserDN_XRA=null, viewcert_Ssn_XRA=null, viewcert_Validfrom_XRA=null, viewcert_Validto_XRA=null, viewcert_Status_XRA=null;
    public int[] viewcert_RecNum_XRA;
    public byte[][] viewcert_CertType_XRA=null, viewcert_CertClass_XRA=null;
    public int viewcert_TotalRecNum_XRA=0;

    public byte[] resultview_Message_XRA = null, resultview_RegDate_XRA = null, resultview_RegSerial_XRA = null, resultview_RegType_XRA = null,
        resultview_Company_XRA = null, resultview_UserName_XRA = null, resultview_UserId_XRA = null, resultview_Ssn_XRA = null,
        resultview_RefCode_XRA = null, resultview_AuthCode_XRA = null, resultview_EventDate_XRA = null,
        resultview_CertSerial_XRA = null, resultview_EventType_XRA = null, resultview_Validfrom_XRA = null,
        resultview_Validto_XRA = null, resultview_CertType_XRA = null, resultview_CertClass_XRA = null;


    public native int registerNewUser_XRA(byte[] corp_password, int days, int cmd, int bool1, byte[] user_name, byte[] ssn, byte[] user_id, byte[] corp_name, byte[] dept_name, byte[] zip, byte[] addr1, byte[] addr2, byte[] phone, byte[] email, byte[] manager, byte[] teller, byte[] cert_type, byte[] cert_class, byte[] corp_code, byte[] policy_type, byte[] auth_chk, byte[] pin);
    public native int modifyCertStatus_XRA(byte[] corp_password, int days, int cmd, int bool1, byte[] reg_serial, byte[] reason, byte[] credential, byte[] user_id);
    public native int viewCertificate_XRA(byte[] corp_password, int days, int cmd, int bool1, byte[] ssn, byte[] user_name, byte[] corp_name, byte[] user_id, int page, int rows);
    public native int viewRegisterUserResult_XRA(byte[] corp_password, int days, int cmd, int bool1, byte[] reg_serial, byte[] ssn);

    public byte[] userid = null;

    /**
     * One declaration covers the reguser_, pre_reguser_ and reqsec_ _XCA groups, and every field
     * in it starts null.
     */
    public byte[] reguser_Message_XCA = null, reguser_Code_XCA = null, reguser_RegDate_XCA = null, reguser_RegSerial_XCA = null, reguser_Company_XCA = null, reguser_UserName_XCA = null, reguser_UserId_XCA = null, reguser_Ssn_XCA = null, reguser_RefCode_XCA = null, reguser_AuthCode_XCA = null, reguser_CertType_XCA = null, reguser_CertClass_XCA = null, reguser_CorpCode_XCA = null,
    pre_reguser_Message_XCA = null, pre_reguser_Code_XCA = null,

    reqsec_Code_XCA = null, reqsec_Message_XCA = null, reqsec_CorpCode_XCA = null, reqsec_SignCert_XCA = null, reqsec_SignKey_XCA = null, reqsec_SignRandom_XCA = null, reqsec_KmCert_XCA = null, reqsec_KmKey_XCA = null, reqsec_KmRandom_XCA = null;
    public byte[][] viewcert_Serial_XCA=null, viewcert_UserId_XCA=null, viewcert_UserDN_XCA=null, viewcert_Ssn_XCA=null, viewcert_Validfrom_XCA=null, viewcert_Validto_XCA=null, viewcert_Status_XCA=null;
    public int[] viewcert_RecNum_XCA;
    public byte[][] viewcert_CertType_XCA=null, viewcert_CertClass_XCA=null;
    public int viewcert_TotalRecNum_XCA=0;
    public native int registerNewUser_XCA(byte[] corp_password, int days, int cmd, int bool1, byte[] user_name, byte[] ssn, byte[] user_id, byte[] corp_name, byte[] dept_name, byte[] zip, byte[] addr1, byte[] addr2, byte[] home_zip, byte[] home_addr1, byte[] home_addr2, byte[] home_phone, byte[] phone, byte[] email, byte[] mobile, byte[] cert_type, byte[] cert_class, byte[] corp_code, byte[] dn, byte[] ref_code, byte[] auth_code, byte[] policy, byte[] telecom, byte[] vid, byte[] cdp, byte[] kmkey, int opt);
    public native int registerReNewUser_XCA(byte[] corp_password, int days, int cmd, int bool1, byte[] user_name, byte[] ssn, byte[] user_id, byte[] corp_name, byte[] dept_name, byte[] zip, byte[] addr1, byte[] addr2, byte[] home_zip, byte[] home_addr1, byte[] home_addr2, byte[] home_phone, byte[] phone, byte[] email, byte[] mobile, byte[] cert_type, byte[] cert_class, byte[] corp_code, byte[] dn, byte[] ref_code, byte[] auth_code, byte[] policy, byte[] telecom, byte[] vid, byte[] cdp, byte[] kmkey, int opt);
    public native int registerPreNewUser_XCA(byte[] corp_password, int days, int cmd, int bool1, byte[] user_name, byte[] ssn, byte[] user_id, byte[] corp_name, byte[] dept_name, byte[] zip, byte[] addr1, byte[] addr2, byte[] home_zip, byte[] home_addr1, byte[] home_addr2, byte[] home_phone, byte[] phone, byte[] email, byte[] mobile, byte[] cert_type, byte[] cert_class, byte[] corp_code, byte[] dn, byte[] ref_code, byte[] auth_code, byte[] policy, byte[] telecom, byte[] vid, byte[] cdp, byte[] kmkey);
    public native int requestSecretDownload(byte[] corp_password, int days, int cmd, int bool1, byte[] user_id, byte[] ssn, byte[] ref_code, byte[] auth_code, byte[] corp_code);
    public native int modifyCertStatus_XCA(byte[] corp_password, int days, int cmd, int bool1, byte[] reg_serial, byte[] reason, byte[] credential);
    public native int viewCertificate_XCA(byte[] corp_password, int days, int cmd, int bool1, byte[] ssn, byte[] user_name, byte[] corp_name, byte[] user_id, int page, int rows);

    /**
     * Only env_vid has an explicit null initializer, but all four fields start null by default.
     */
    public byte[] vid_CertPem, vid_Idn, vid_RealName, env_vid = null;
    public native int virtualIDVerify(byte[] cert, int alg, byte[] vid);
    public native int virtualIDVerifyS(byte[] cert, byte[] pem, byte[] vid);
    public native int virtualIDVerifyEx(byte[] cert, byte[] LDAPServerAddr, byte[] RootCert, byte[] pVID, int bUseSSL);
    public native long UTCTime();
    public native byte[] getServerCertPem();
    public native int setCertAndKey(int keyidx, byte[] szPrivateKey, byte[] szCert, byte[] szCA);
    public native int getCertAndKey(int keyidx, byte[] szPrivateKey, byte[] szCert);
    public native byte[] getRamdomMessage(int length);
    public native int AnySignIntegrity(byte[] msg, byte[] signed, byte[] cert);

    /**
     * Shared by setOutputStream, clearOutputStream, writeStream and the stream-taking
     * envelopeFile. Calls on one instance that set this field must not overlap, or one call's
     * stream replaces another's.
     */
    private OutputStream outputStream = null;

    /**
     * Replaces any earlier stream without closing or flushing it; closing stays with the caller.
     */
    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * Only drops the reference; the caller still owns and closes the stream.
     */
    public void clearOutputStream() {
        outputStream = null;
    }

    /* Writes to the stream set by setOutputStream; -1 when none is set. */
    public int writeStream(byte[] data) throws IOException {
        if ( outputStream == null ) {
            return -1;
        }
        // The whole array is written in one call with no flush, so a buffered stream holds data
        // until the caller flushes. An IOException propagates without clearing the field.
        outputStream.write(data);
        return 0;
    }

    /**
     * Overloads the native envelopeFile by parameter types. This version replaces any stream set
     * earlier with setOutputStream, so that earlier stream is no longer held after the call.
     */
    public int envelopeFile(byte[] input_file, byte[] cert, OutputStream outputStream, boolean use_cms) {
        this.outputStream = outputStream;
        // The caller's stream is held in the field only while envelopeFile_stream runs, so
        // writeStream targets it during that window.
        int result = envelopeFile_stream(input_file, cert, use_cms);
        // Reached only when envelopeFile_stream returns normally. If it throws, the field keeps
        // the caller's stream until the next set or clear.
        this.outputStream = null;
        return result;
    }

    /**
     * Calling this directly skips the set-and-clear done by the overload above, leaving
     * outputStream as whatever was last set, possibly null.
     */
    public native int envelopeFile_stream(byte[] input_file, byte[] cert, boolean use_cms);

}

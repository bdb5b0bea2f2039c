package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * 분리 서명 데이터와 서명자 인증서로 서명 데이터를 다시 만든다.
 */
public class SplitFileSign {

	private ZaldenorConfig config;
	private ZaldenorLib xecurelib;
	private int errno;
	private String errMsg;

	public SplitFileSign(ZaldenorConfig config) {
		this.config = config;
		this.xecurelib = new ZaldenorLib(config);
	}

	public byte[] mergeSign(byte[] splitSignData, String[] certPem) {
		byte[][] certs = new byte[certPem.length][];
		for (int i = 0; i < certPem.length; i++)
			certs[i] = certPem[i].getBytes();
		return mergeSign(splitSignData, certs);
	}

	public byte[] mergeSign(byte[] splitSignData, byte[][] certDer) {
		xecurelib.errno = 0;
		byte[] signed = xecurelib.mergeSignedFileData(splitSignData, certDer, null);
		errno = xecurelib.errno;
		errMsg = xecurelib.errMsg == null ? null : new String(xecurelib.errMsg);
		if (signed == null)
			ZaldenorLog.write(config, 1, "SplitFileSign.mergeSign: error while mergeSignedFileData. [" + errno + "]");
		return signed;
	}

	public int getLastError() {
		return errno;
	}

	public String getLastErrorMsg() {
		if (errMsg == null) return "";
		return errMsg;
	}
}

package zaldenor.servlet;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 로그 기록. level 이 config 의 logLevel 이하인 메시지를 한 줄씩 시각과 함께 로그 파일에 쓴다.
 * level -1 : 설정 메시지(항상 기록), 0 : fatal, 1 : error, 2 : information, 4 : debug
 */
public class ZaldenorLog {

	public static void write(ZaldenorConfig config, int level, String msg) {
		try {
			if (level > config.getLogLevel())
				return;
			String line = "[" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + "] " + msg;
			String path = config.getLogPath();
			synchronized (ZaldenorLog.class) {
				if (path.equals("")) {
					System.out.println(line);
				} else {
					PrintStream ps = new PrintStream(new FileOutputStream(path, true));
					ps.println(line);
					ps.close();
				}
			}
		} catch (Throwable e) {
			// logging never throws into its caller
		}
	}
}

package zaldenor.servlet;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 로그 파일을 하루에 한 번, 자정에 넘긴다. 지난 날의 기록은 "이름_yyyyMMdd.log" 로 남는다.
 */
public class ZaldenorLogSchedule extends TimerTask {

	private ZaldenorConfig config;

	public ZaldenorLogSchedule(ZaldenorConfig config) {
		this.config = config;
	}

	public void init() {
		Calendar midnight = Calendar.getInstance();
		midnight.add(Calendar.DATE, 1);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		new Timer("ZaldenorLogSchedule", true).scheduleAtFixedRate(this, midnight.getTime(), 24L * 60 * 60 * 1000);
	}

	/** Renames the log file after the day that has just ended. */
	public void run() {
		String path = config.getLogPath();
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 60 * 60 * 1000));
		File dated = new File(path.substring(0, path.length() - ".log".length()) + "_" + day + ".log");
		synchronized (ZaldenorLog.class) {
			if (!dated.exists() && new File(path).renameTo(dated))
				return;
		}
		ZaldenorLog.write(config, 1, "ZaldenorLogSchedule : log file [" + path + "] not rolled over to [" + dated + "]");
	}
}

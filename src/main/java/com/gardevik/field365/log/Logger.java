/*
 * Writes every log call, at any level, as a record appended to a per-day text file in an errorlog
 * folder under the app's file save path. Each level method (d, e, i, v, w, wtf) passes its tag,
 * content and optional throwable straight to saveLog2File, so all levels produce the same record
 * format. saveLog2File builds a timestamped block and adds the stack traces when a throwable is
 * given. It then calls createDir so the folder exists and appends the block to the file named for
 * the current date. Any exception while writing is caught and dropped, so a log call never throws
 * to its caller.
 */
package com.gardevik.field365.log;

import com.gardevik.field365.config.AppConfig;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * LOG
 * 
 * @ClassName: Logger
 */
public class Logger implements LogUtils.CustomLogger {

	/**
	 * 创建目录
	 * 
	 */
	private String createDir() {
		// The folder name is appended to the save path with no separator, so the save path must
		// end with one for errorlog to sit inside it.
		String path = AppConfig.getFileSavePath() + "errorlog";
		File fLog = new File(path);
		if (!fLog.exists()) {
			// The result of mkdirs is not checked; if it fails, the later file creation throws and
			// saveLog2File drops the exception.
			fLog.mkdirs();
		}
		return path;
	}

	/**
	 * 获取异常详细信息
	 * 
	 * @param ex
	 * @return
	 */
	private String getExMsg(Throwable ex) {
		// 详细异常信息
		Writer info = new StringWriter();
		PrintWriter printWriter = new PrintWriter(info);
		ex.printStackTrace(printWriter);

		// Walks the cause chain after the top-level trace, printing each cause in turn until
		// getCause returns null.
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		// The text is read from the StringWriter before the PrintWriter is closed.
		String exMsg = info.toString();
		printWriter.close();
		return exMsg;
	}

	/**
	 * 保存日志到文件
	 */
	private void saveLog2File(String tag, String content, Throwable ex) {
		Date todayDate = new Date();
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String aTime = sdf1.format(todayDate);
		// The date-only format picks the file name, so every record from the same calendar day
		// lands in the same file.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		// A null content, as passed by w and wtf with only a throwable, prints as the text null
		// through %s.
		String strDetail = String.format(
				"\ntime:%s\ntag:%s\ncontect:%s\n",
				aTime, tag, content);

		if (ex != null) {
			strDetail += "Ex:" + getExMsg(ex);
		}

		try {
			String day = sdf.format(todayDate);
			String path = createDir() + "/" + day + ".log";
			File fileLog = new File(path);
			if (!fileLog.exists()) {
				fileLog.createNewFile();
			}
			// Opening with append set to true adds each record to the end of the day's file
			// instead of overwriting it.
			FileWriter writer = new FileWriter(path, true);
			try {
				writer.write(strDetail);
			} finally {
				// Closing in finally releases the file even when write throws.
				writer.close();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void d(String tag, String content) {
		saveLog2File(tag, content, null);
	}

	@Override
	public void d(String tag, String content, Throwable tr) {
		saveLog2File(tag, content, tr);
	}

	@Override
	public void e(String tag, String content) {
		saveLog2File(tag, content, null);
	}

	@Override
	public void e(String tag, String content, Throwable tr) {
		saveLog2File(tag, content, tr);
	}

	@Override
	public void i(String tag, String content) {

		saveLog2File(tag, content, null);
	}

	@Override
	public void i(String tag, String content, Throwable tr) {
		saveLog2File(tag, content, tr);
	}

	@Override
	public void v(String tag, String content) {
		saveLog2File(tag, content, null);
	}

	@Override
	public void v(String tag, String content, Throwable tr) {
		saveLog2File(tag, content, tr);
	}

	@Override
	public void w(String tag, String content) {
		saveLog2File(tag, content, null);
	}

	@Override
	public void w(String tag, String content, Throwable tr) {
		saveLog2File(tag, content, tr);
	}

	@Override
	public void w(String tag, Throwable tr) {
		// Content is null here, so the record's content line shows null and only the stack trace
		// carries information.
		saveLog2File(tag, null, tr);
	}

	@Override
	public void wtf(String tag, String content) {
		saveLog2File(tag, content, null);
	}

	@Override
	public void wtf(String tag, String content, Throwable tr) {
		saveLog2File(tag, content, tr);
	}

	@Override
	public void wtf(String tag, Throwable tr) {

		saveLog2File(tag, null, tr);
	}

}

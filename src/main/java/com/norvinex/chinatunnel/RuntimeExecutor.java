/*
 * Runs one command through a given shell binary and captures its output in a temporary file.
 * execute feeds the shell "sh <command>" with output redirected to that file, sends exit, and
 * waits. With a finite timeout, a Timer interrupts the waiting thread, and that becomes a
 * TimeoutException. Other exceptions are logged and swallowed. The results land in static fields
 * that every instance shares, and each call overwrites them.
 */
package com.norvinex.chinatunnel;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SyncFailedException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

public class RuntimeExecutor {

	public RuntimeExecutor() {

	}

	public RuntimeExecutor(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Long.MAX_VALUE means no timer is scheduled, so waitFor can block for as long as the command
	 * runs.
	 */
	private long timeout = Long.MAX_VALUE;
	/**
	 * Reset to null at the start of each call and set only when waitFor returns, so it stays null
	 * after a swallowed exception.
	 */
	public static Integer exit_value = null;
	public static String stdout = null;
	public static String stderr = null;
	
	public String execute(final String command, final String SHELL , final String[] commandEnvironment)
			throws IOException, TimeoutException {

		exit_value = null;
		// the command writes to a file, as a full pipe would block it until the timeout
		final File output = File.createTempFile("chinatunnel", null);
		// The shell starts with no arguments; the command reaches it through standard input.
		final ProcessBuilder builder = new ProcessBuilder(SHELL);
		builder.redirectErrorStream(true);
		final Process process= builder.start();
		DataOutputStream writerStream=new DataOutputStream(process.getOutputStream());
		Timer timer = new Timer();
		// the default timeout waits without limit
		if (timeout != Long.MAX_VALUE)
			timer.schedule(new InterruptScheduler(Thread.currentThread()), timeout);

		try {
			// For example, a command of "/d/files/proxy.sh stop" becomes "sh /d/files/proxy.sh
			// stop > <temp path> 2>&1", so its stdout and stderr both go to the temp file.
			writerStream.writeBytes("sh "+command + " > " + output + " 2>&1\n");
			// Without exit, the shell would keep waiting for input and waitFor would not return.
			writerStream.writeBytes("exit\n");
			writerStream.flush();
			writerStream.close();
			exit_value = process.waitFor();
		
		} catch (InterruptedException e) {
			String msg;
			// Reached when the timer interrupts this thread; the shell is killed and the caller
			// gets a TimeoutException that names the timeout.
			process.destroy();
			if (e.getMessage() == null){
				msg= "shell command failed!";
			}
			else{
				msg=e.getMessage();
			}
			Log.v("chinatunnel_shell","shell command exception 1: shell commond was interrupted, "+msg);
			throw new TimeoutException(command + "did not return after " + timeout
					+ " milliseconds");
		} catch (NullPointerException e)
		{
			String msg;
			process.destroy();
			if (e.getMessage() == null)
				msg= "shell command failed!";
			else
				msg=e.getMessage();
			Log.v("chinatunnel_shell", "shell command exception 2: "+msg);
		
		} catch (SyncFailedException e){
			String msg;
			process.destroy();
			if (e.getMessage() == null)
				msg= "shell command failed!";
			else
				msg=e.getMessage();
			Log.v("chinatunnel_shell", "shell command exception 3: "+msg);
		
		
		} catch (Exception e) {
			String msg;
			process.destroy();
			e.printStackTrace();
			if (e.getMessage() == null)
				msg="shell command failed!";
			else
				msg=e.getMessage();
			Log.v("chinatunnel_shell", "shell command exception 4: "+msg);
		} finally {
			writerStream.close();
			timer.cancel();
		}
		// The temp file is read even after a swallowed exception, so stdout holds whatever the
		// command wrote before it stopped.
		stdout = getStreamLines(new FileInputStream(output));
		output.delete();
		stderr = getStreamLines(process.getErrorStream());
		Log.v("chinatunnel","process result code:" + exit_value);
		Log.v("chinatunnel", "process error info:" + stderr);
		Log.v("chinatunnel", "process output info:" + stdout);
		return stdout;
	}
	/**
	 * Holds the thread that called execute and interrupts it when the timer fires.
	 */
	private class InterruptScheduler extends TimerTask {

		Thread target = null;

		public InterruptScheduler(Thread target) {
			this.target = target;
		}

		@Override
		public void run() {
			target.interrupt();
		}
	}

	/**
	 * Reads lines while available() reports data and joins them with newlines, then prefixes "
	 * \n". For example, lines a and b give " \na\nb". It returns null when nothing is available or
	 * when the text contains "protoent*".
	 */
	private String getStreamLines(InputStream inputStream) {
		DataInputStream dis;
		String errinfo = null;
		String out = null;
		StringBuffer buffer = null;
		int index=0;
		dis = new DataInputStream(inputStream);
	
		try {
			if (dis.available() > 0) {
				while (dis.available() > 0) {
					if (errinfo == null)
						errinfo = dis.readLine();
					else
						errinfo = errinfo + "\n" + dis.readLine();
								
				}
				if (errinfo != null) {
					if (!errinfo.contains("protoent*")) {
					   if (index == 0) {
							buffer = new StringBuffer(" ");	
							}
					   buffer.append("\n").append(errinfo);
					}
				}
			}
			dis.close();
		} catch (Exception e) {
		
			Log.v("chinatunnel_shell","get shell command result: "
							+ (e.getMessage() == null ? "get shell command  result failed!":e.getMessage()));
		}
		if (buffer != null) {
			out = buffer.toString();
		}
		return out;
	}

}

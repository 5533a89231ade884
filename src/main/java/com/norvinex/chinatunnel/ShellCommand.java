/*
 * Runs a command through a named shell with RuntimeExecutor under the TIMEOUT limit and wraps exit
 * code, stdout and stderr in a CommandResult; su is the ready-made instance for the su shell.
 */
package com.norvinex.chinatunnel;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class ShellCommand {
	private static final long TIMEOUT = 60000;

	public final SH su = new SH("su");

	public class SH {
		private final String shell;

		public SH(String shell) {
			this.shell = shell;
		}

		public CommandResult runWaitFor(String command) {
			try {
				new RuntimeExecutor(TIMEOUT).execute(command, shell, null);
			} catch (IOException | TimeoutException e) {
				return new CommandResult(null, null, e.getMessage());
			}
			// The result is read from RuntimeExecutor's static fields after execute returns, not
			// from its return value.
			return new CommandResult(RuntimeExecutor.exit_value, RuntimeExecutor.stdout, RuntimeExecutor.stderr);
		}
	}

	public static class CommandResult {
		public final int exit_value;
		public final String stdout;
		public final String stderr;

		CommandResult(Integer exit_value, String stdout, String stderr) {
			// A null exit value, as passed after an IOException or timeout, becomes -1, so
			// success() is false for a run that never finished.
			this.exit_value = exit_value == null ? -1 : exit_value;
			this.stdout = stdout;
			this.stderr = stderr;
		}

		public boolean success() {
			return exit_value == 0;
		}
	}
}

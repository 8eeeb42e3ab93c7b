package vc.bjn.catalyst.data.message.result;

import java.io.PrintWriter;
import java.io.StringWriter;

import vc.bjn.catalyst.common.enums.EventSource;

/**
 * The reply to a remote command that failed: the exception's type, message and stack trace, and where it came from.
 */
public class ErrorResult extends RemoteResult {

	private String exceptionType;

	private String message;

	private String stacktrace;

	private EventSource source;

	public ErrorResult(Exception exception, EventSource source) {
		StringWriter stacktraceWriter = new StringWriter();
		exception.printStackTrace(new PrintWriter(stacktraceWriter));
		this.exceptionType = exception.getClass().getName();
		this.message = exception.getMessage();
		this.stacktrace = stacktraceWriter.toString();
		this.source = source;
	}

	public String getExceptionType() {
		return exceptionType;
	}

	public String getMessage() {
		return message;
	}

	public String getStacktrace() {
		return stacktrace;
	}

	public EventSource getSource() {
		return source;
	}
}

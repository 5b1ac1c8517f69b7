/*
 * Unchecked exception that carries an ErrorCode and builds its message from that code's fixed
 * text, with optional extra detail appended after ".Extra info: " and an optional cause.
 */
package com.baidu.driver4j.bns;

public class BNSException extends RuntimeException {

	private static final long serialVersionUID = 7908972279839116645L;

	private ErrorCode errCode;

	/**
	 * 错误码
	 */
	public enum ErrorCode {

		/**
		 * 所给的服务不存在
		 */
		BNS_SERVICE_NOTEXIST,

		/**
		 * 参数输入错误
		 */
		BNS_INPUT_ERROR_PARAM,

		/**
		 * 与本地agent通讯遭遇失败
		 */
		BNS_TALK_TO_AGENT_ERROR,

		/**
		 * 交互中出现超时现象
		 */
		BNS_INTERACT_TIMEOUT_ERROR,

		/**
		 * 服务不可用instance数量超过阈值
		 */
		BNS_SERVICE_BEYOND_THRESHOLD,

		/**
		 * unknown error.
		 */
		BNS_RET_UNKNOWN,

		/**
		 * bns result code error
		 */
		BNS_RET_ERROR

	}

	public BNSException(ErrorCode errorCode) {
		super(errorToString(errorCode));
		this.errCode = errorCode;
	}

	/**
	 * For example, BNS_INPUT_ERROR_PARAM with msg "x" gives "Your input is illegal. Consider this
	 * your bug..Extra info: x".
	 */
	public BNSException(ErrorCode errorCode, String msg) {
		super(errorToString(errorCode) + ".Extra info: " + msg);
		this.errCode = errorCode;
	}

	public BNSException(ErrorCode errorCode, String msg, Exception e) {
		super(errorToString(errorCode) + ".Extra info: " + msg, e);
		this.errCode = errorCode;
	}

	/**
	 * ERROR no to String
	 */
	public static String errorToString(ErrorCode errorNo) {
		// BNS_RET_UNKNOWN has no case of its own and falls to the default text. A null code throws
		// NullPointerException here, so every constructor does too.
		switch (errorNo) {

		case BNS_SERVICE_NOTEXIST:
			return "The service Name does not exist. Check this with your op.";

		case BNS_INPUT_ERROR_PARAM:
			return "Your input is illegal. Consider this your bug.";

		case BNS_TALK_TO_AGENT_ERROR:
			return "// Some communication errors occur. Retry several times, if still failure, contact support@team.example";

		case BNS_INTERACT_TIMEOUT_ERROR:
			return "// Timeout occur. Retry several times, if still failure, change your timeout parameter or contact support@team.example";

		case BNS_SERVICE_BEYOND_THRESHOLD:
			return "The current instance list is beyond the threshold you configured on the web. Make sure this is what you want. You can change the threshold on the web.";

		case BNS_RET_ERROR:
			return "This is error response from service wich error code is '-1'";
			
		default:
			return "Unkown error, Retry several times, if still failure, contact support@team.example";
		}
	}

	/**
	 * Returns the code given at construction; nothing in the class changes it afterwards.
	 */
	public ErrorCode getErrorCode() {
		return errCode;
	}

}

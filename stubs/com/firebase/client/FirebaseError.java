// Stand-in for the Firebase client: an error reported by the in-process database shared by all
// clients in this process.
package com.firebase.client;

public class FirebaseError {
	public static final int INVALID_EMAIL = -15;
	public static final int INVALID_PASSWORD = -16;
	public static final int USER_DOES_NOT_EXIST = -17;
	public static final int EMAIL_TAKEN = -18;
	/** doTransaction threw; the transaction is not committed. */
	static final int TRANSACTION_THREW = -11;

	private final int code;
	private final String message;

	FirebaseError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}

/*
 * Reads only error_description; Gson skips other keys such as error and leaves the field null when
 * the body lacks it.
 */
package au.com.minetra.atomicauth.model;

import com.google.gson.annotations.SerializedName;

/**
 * The OAuth error body, parsed by {@link au.com.minetra.atomicauth.callback.RestCallback} on a failed call.
 */
public class ErrorResponse {
	@SerializedName("error_description")
	private String errorDescription;

	/**
	 * @return The server's human readable description of the error.
	 */
	public String getErrorDescription() {
		return errorDescription;
	}
}

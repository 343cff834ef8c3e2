/*
 * Bridges a Retrofit callback to a jdeferred DeferredObject. A successful body resolves it, while
 * an HTTP error or a transport failure rejects it with a message string.
 */
package au.com.minetra.atomicauth.callback;

import au.com.minetra.atomicauth.model.ErrorResponse;

import org.jdeferred.impl.DeferredObject;

public class DeferredRestCallback<S> extends RestCallback<S, ErrorResponse> {
	private final DeferredObject<S, String, Void> deferredObject;

	public DeferredRestCallback(DeferredObject<S, String, Void> deferred) {
		super(ErrorResponse.class);
		this.deferredObject = deferred;
	}

	@Override
	public void success(S result) {
		this.deferredObject.resolve(result);
	}

	@Override
	public void failure(ErrorResponse error) {
		// The error body may be missing or unparseable
		this.deferredObject.reject(error != null ? error.getErrorDescription() : null);
	}

	@Override
	public void networkFailure(Throwable throwable) {
		// The rejection value is null when the throwable carries no message.
		this.deferredObject.reject(throwable.getMessage());
	}
}

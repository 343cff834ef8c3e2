package au.com.minetra.atomicauth.callback;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.Reader;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Wraps the global {@link Callback} for easier implementation. Will parse the response to determine whether it was
 * successful or not, and will parse the failure case to deliver the body object to the failure handler. This way
 * the implementor of the callback will not have to meddle in the traffic speak of HTTP response codes.
 *
 * @param <S> The expected success response body.
 * @param <E> The expected error response body.
 */
@Deprecated
public abstract class RestCallback<S, E> implements Callback<S>, SuccessCallback<S>, FailureCallback<E> {
	/**
	 * One Gson instance is shared by all callbacks; Gson instances are thread-safe.
	 */
	private static final Gson GSON = new GsonBuilder().create();

	private final Class<E> errorType;

	public RestCallback(Class<E> errorClass) {
		this.errorType = errorClass;
	}

	@Override
	public void onResponse(Call<S> call, Response<S> response) {
		// isSuccessful() covers 2xx codes only; the body can still be null, for example on 204.
		if (response.isSuccessful()) {
			success(response.body());
			return;
		}

		ResponseBody responseBody = response.errorBody();
		// No error body means failure is called with null.
		if (responseBody == null) {
			failure(null);
			return;
		}

		Reader errorStream = responseBody.charStream();
		// The error body is parsed as JSON into errorType; an empty body yields null, and a body
		// that is not JSON, such as a gateway's HTML page, reaches failure as null too.
		E error;
		try {
			error = GSON.fromJson(errorStream, errorType);
		} catch (JsonParseException e) {
			error = null;
		}
		failure(error);
	}

	@Override
	public void onFailure(Call<S> call, Throwable t) {
		// Transport errors and cancellations arrive here rather than in onResponse.
		networkFailure(t);
	}

	/**
	 * The success state for the call. Will deliver the body object.
	 * @param result The result object contained in the response's body.
	 */
	@Override
	public abstract void success(S result);

	/**
	 * A failure has occurred to the call. Usually must be parsed following a HTTP failure.
	 * @param error The response body for the failure, or null if it cannot be obtained.
	 */
	@Override
	public abstract void failure(E error);

	/**
	 * A failure has occurred at the transport level.
	 * @param t The throwable source explaining the failure.
	 */
	public abstract void networkFailure(Throwable t);
}

/*
 * Every write call of any API succeeds at once with null; the TaskApiCall itself never runs.
 */
package ir.galdedor.radif.host;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Google Play services app, which Robolectric lacks: a write call such as
 * SmsRetriever's startSmsUserConsent is accepted at once, as the app does when it starts listening.
 * The SMS itself arrives as the SMS_RETRIEVED broadcast that the app would send.
 */
@Implements(GoogleApi.class)
public class ShadowGoogleApi {
    @Implementation
    protected <TResult, A extends Api.AnyClient> Task<TResult> doWrite(TaskApiCall<A, TResult> call) {
        return Tasks.forResult(null);
    }
}

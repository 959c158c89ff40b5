package com.google.android.ads.gms.common.api.internal;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.api.Result;
import com.google.android.ads.gms.common.api.Status;

/**
 * The base of an API's calls.
 */
public class BaseImplementation {
    private BaseImplementation() {
    }

    /**
     * One call of an API, run on its connected client: d() the key of the client it needs,
     * a(client) runs it, a(status) fails it.
     */
    public abstract static class ApiMethodImpl<R extends Result, A extends Api.AnyClient> extends BasePendingResult<R> {
        private final Api.AnyClientKey<A> clientKey;

        protected ApiMethodImpl(Api.AnyClientKey<A> clientKey) {
            this.clientKey = clientKey;
        }

        /** Runs the call on the client. */
        protected abstract void b(A client) throws RemoteException;

        public final Api.AnyClientKey<A> d() {
            return clientKey;
        }

        @SuppressWarnings("unchecked")
        public final void a(Api.AnyClient client) throws DeadObjectException {
            try {
                b((A) client);
            } catch (DeadObjectException e) {
                a(new Status(8, e.getLocalizedMessage()));
                throw e;
            } catch (RemoteException e) {
                a(new Status(8, e.getLocalizedMessage()));
            }
        }

        public final void a(Status status) {
            c(status);
        }
    }
}

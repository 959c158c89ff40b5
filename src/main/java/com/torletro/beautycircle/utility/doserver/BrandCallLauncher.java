package com.torletro.beautycircle.utility.doserver;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.io.IOException;

/**
 * Builds the deep-link request that starts a brand call with a BA, adding brand details only after
 * the BA has been looked up.
 */
public final class BrandCallLauncher {
    /**
     * Do validation of BAInfo whether it is a valid BA or not.
     * And then compose a call with the specifying BAInfo
     * @param sourceBAInfo the BAInfo of the BA to call
     * @param previousPage the page ym request used
     * @return a future of ym http request with the specifying target BA
     */
    public static ListenableFuture<HttpRequest> buildBrandCall(
            @Nullable final DoNetworkUser.BAInfo sourceBAInfo,
            @Nullable final String previousPage) {
        // A missing account fails the same way as missing info: as a failed future, not a thrown
        // exception.
        if (sourceBAInfo == null || sourceBAInfo.getBaAccount() == null) {
            return Futures.immediateFailedFuture(new IOException("ba info is null"));
        } else {
            // An empty avatar URL becomes null, so no BAAvatar field is added.
            return buildBrandCall(
                    sourceBAInfo.getBaAccount().getUserId(),
                    sourceBAInfo.getBaAccount().getName(),
                    !TextUtils.isEmpty(sourceBAInfo.getBaAccount().getAvatar())? Uri.parse(sourceBAInfo.getBaAccount().getAvatar()) : null,
                    previousPage);
        }
    }

    /**
     * Do validation of user info whether it is a valid BA or not.
     * And then compose a call with the specifying user info
     * @param sourceUserInfo the user info of the BA to call
     * @param previousPage the page ym request used
     * @return a future of ym http request with the specifying target BA
     */
    public static ListenableFuture<HttpRequest> buildBrandCall(
            @Nullable final UserInfo sourceUserInfo,
            @Nullable final String previousPage) {
        if (sourceUserInfo == null) {
            return Futures.immediateFailedFuture(new IOException("user info is null"));
        } else {
            return buildBrandCall(
                    sourceUserInfo.id,
                    sourceUserInfo.displayName,
                    sourceUserInfo.avatarUrl,
                    previousPage);
        }
    }

    /**
     * Do validation of the BA whether it is a valid BA or not.
     * And then compose a call with the specifying BA
     * @param baId - BA id
     * @param baName - BA display name
     * @param baAvatar - BA avatar url
     * @param previousPage - The page which ym request is used
     *
     * @return a future of ym http request with the specifying target BA
     */
    public static ListenableFuture<HttpRequest> buildBrandCall(
            final long baId,
            @Nullable final String baName,
            @Nullable final Uri baAvatar,
            @Nullable final String previousPage) {
        // Returned at once and completed only from the callbacks below, after the BA and brand
        // lookups.
        final SettableFuture<HttpRequest> future = SettableFuture.create();
        final HttpRequest request = new HttpRequest("ymk://action_consult/brand_call_from_bc_ba?");
        // BAId is always sent; the fields after it are sent only when present.
        request.addFormField("BAId", baId);
        // optional info
        if (!TextUtils.isEmpty(baName)) {
            request.addFormField("BAName", baName);
        }
        if (baAvatar != null) {
            request.addFormField("BAAvatar", baAvatar);
        }
        if (!TextUtils.isEmpty(previousPage)) {
            request.addFormField("PreviousPage", previousPage);
        }

        // we should validate the ba status and brand status first
        // before composing a call to the target BA
        DoNetworkBA.queryIsBA(baId)
                .then(new PromisedTask<DoNetworkBA.Result<DoNetworkBA.IsBAResult>, Object, DoNetworkBrand.Result<DoNetworkBrand.BrandResult>>() {
                    @Override
                    protected DoNetworkBrand.Result<DoNetworkBrand.BrandResult> run(DoNetworkBA.Result<DoNetworkBA.IsBAResult> isBAResultResult) throws PromisedTask.TaskError {
                        if (isBAResultResult != null && isBAResultResult.getResult() != null) {
                            // ba is found
                            request.addFormField("BrandId", isBAResultResult.getResult().getBrandId());
                            // This value may later be replaced by false if the brand can't be
                            // loaded.
                            request.addFormField("BAIsActive", isBAResultResult.getResult().isActive());
                            try {
                                // Blocks the thread running this task until the brand lookup
                                // finishes.
                                DoNetworkBrand.Result<DoNetworkBrand.BrandResult> result =
                                        DoNetworkBrand.getBrand(isBAResultResult.getResult().getBrandId()).get();
                                return result;
                            } catch (Throwable e) {
                                // A failed brand lookup still completes the future with a usable
                                // request, marked inactive, instead of failing the call.
                                request.removeFormField("BAIsActive");
                                request.addFormField("BAIsActive", false);
                                future.set(request);
                            }
                        } else {
                            // return failed future if ba is not exists
                            onError(new PromisedTask.TaskError().setErrorMessage("User is not a BA!"));
                        }
                        return null;
                    }

                    @Override
                    protected void onError(TaskError taskError) {
                        super.onError(taskError);
                        future.setException(taskError);
                    }
                })
                .then(new PromisedTask.ResultCallback<DoNetworkBrand.Result<DoNetworkBrand.BrandResult>>() {
                    @Override
                    protected void onDone(DoNetworkBrand.Result<DoNetworkBrand.BrandResult> result) {
                        onBrandLoaded(result);
                    }

                    // Errors at this stage don't fail the future; the request goes out with
                    // BAIsActive set to false.
                    @Override
                    protected void onError(final TaskError taskError) {
                        Log.e("DoNetworkUtility", "", taskError);
                        request.removeFormField("BAIsActive");
                        request.addFormField("BAIsActive", false);
                        future.set(request);
                    }

                    protected void onBrandLoaded(@Nullable DoNetworkBrand.Result<DoNetworkBrand.BrandResult> result) {
                        // FeePerMin is sent only when a brand result arrived; otherwise the BA is
                        // marked inactive.
                        if (result != null && result.getResult() != null) {
                            request.addFormField("FeePerMin", result.getResult().getFee());
                            future.set(request);
                        } else {
                            request.removeFormField("BAIsActive");
                            request.addFormField("BAIsActive", false);
                            future.set(request);
                        }
                    }
                });
        return future;
    }
}

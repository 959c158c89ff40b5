/*
 * Shows a paged list of the signed-in account's customers as sub-items under one header row, and
 * opens a customer's calling history when a row is tapped. requestData resets the list on reload
 * and asks fetchCustomers for a page. fetchCustomers turns the network promise into a future and
 * stores the next-page cursor in nextPage, where -1 means start from the first page and -2 means
 * there are no more pages. The success callback appends each customer under the header and pushes
 * the list to the adapter. A failure shows one OK dialog at a time, guarded by dialogShowing, and
 * navigateBack picks where to go back to from the launching intent's extras, a sender intent, or
 * the launcher.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.controller.fragment.BaseRecyclerFragment;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkUser;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.PfCommon;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Locales;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.SenderIntentHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.history.HistoryHeaderItem;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

import w.PfImageView;
import ui.dialogs.AlertDialog;

public class CustomerListFragment extends BaseRecyclerFragment implements FlexibleAdapter.OnItemClickListener {

    private HistoryHeaderItem header;

    /**
     * Set before the dialog is shown and cleared in its dismiss listener, so a second failure
     * while a dialog is up does not stack another one.
     */
    private volatile boolean dialogShowing = false;

    /**
     * Checks run in a fixed order: the finish flag, then an explicit back class (start it, then
     * finish), then ActivityHelper.handleBack. If none of these applies, or the intent is null, it
     * opens the sender reply or the launcher and finishes.
     */
    public void navigateBack() {
        if (!HangupFilters.isActivityAlive(getActivity())) {
            return;
        }
        Intent launcherIntent = getActivity().getIntent();
        if (launcherIntent != null) {
            boolean shouldFinishOnBack = launcherIntent.getBooleanExtra(PfCommon.getContext().getResources().getString(R.string.BACK_TARGET_FINISH), false);
            // A true BACK_TARGET_FINISH only finishes this activity, leaving whatever sits below
            // it on the stack to resume.
            if (shouldFinishOnBack) {
                getActivity().finish();
                return;
            }
            Class backClass = (Class) launcherIntent.getSerializableExtra(PfCommon.getContext().getResources().getString(R.string.BACK_TARGET_CLASS));
            if (backClass != null) {
                Intent returnLauncherIntent = new Intent(Globals.getInstance().getApplicationContext(), backClass);
                startActivity(returnLauncherIntent);
                getActivity().finish();
                return;
            } else {
                // Reached only when no back class was passed; a true result means the helper
                // handled navigation, so this method neither starts nor finishes anything.
                if (ActivityHelper.handleBack(getActivity())) {
                    return;
                }
            }
        }
        if (SenderIntentHelper.hasSenderIntent(getActivity())) {
            startActivity(SenderIntentHelper.createSenderReply(getActivity()));
        } else {
            Intent returnLauncherIntent = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
            startActivity(returnLauncherIntent);
        }
        getActivity().finish();

    }

    @Override
    protected void requestData(boolean reload, boolean isRefresh) {
        final UserInfo userInfo = AccountManager.getUserInfo();
        // With no signed-in user no request is made, and the loading state is cleared so the list
        // is not left spinning.
        if(userInfo == null) {
            Log.d("CustomerListFragment", "getAccountInfo is null", new IllegalArgumentException());
            setLoading(false);
            return;
        }

        // A reload starts over: nextPage -1 makes the next request send a null cursor, and a fresh
        // header becomes the only top-level item, with customers added to it as sub-items.
        if(reload) {
            nextPage = -1;
            items = new ArrayList<>();
            header = new HistoryHeaderItem(PfCommon.getContext().getString(R.string.consultation_customers));
            header.setEmptyText(PfCommon.getContext().getString(R.string.bc_error_empty_data));
            items.add(header);

        }
        // The cursor maps -1 to null for the first page and otherwise passes nextPage as stored,
        // for example 20 after a page whose next value was 20.
        FutureUtils.attach(fetchCustomers(userInfo.id, nextPage == -1? null : nextPage, isRefresh),
                new DefaultFutureCallback<List<DoNetworkUser.CustomerInfo>>() {
                    @Override
                    public void onSuccess(List<DoNetworkUser.CustomerInfo> customerInfo){
                        addCustomers(customerInfo);
                    }
                    // Customers are appended to the current header. On a non-reload call they add
                    // to the rows already there, and the whole items list is handed to the adapter
                    // again.
                    public void addCustomers(List<DoNetworkUser.CustomerInfo> customerInfos) {
                        for (DoNetworkUser.CustomerInfo customerInfo : customerInfos) {
                            final CustomerItem customerItem = new CustomerItem(customerInfo);

                            header.addSubItem(customerItem);
                        }
                        flexibleAdapter.updateDataSet(items, false);
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        super.onFailure(ex);
                        showDialog(R.string.check_connection_prompt, false);
                    }

                    // Ends the adapter's load-more state, the loading flag and the swipe-refresh
                    // spinner.
                    @Override
                    public void cleanup() {
                        flexibleAdapter.onLoadMoreComplete((List) null);
                        setLoading(false);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }


    /**
     * Marks loading, requests a page of 10 customers after the given cursor, and adapts the
     * promise callbacks into a SettableFuture. A result sets its value, an error fails it with an
     * IOException wrapping the TaskError, and cancellation fails it with a CancellationException.
     */
    private ListenableFuture<List<DoNetworkUser.CustomerInfo>> fetchCustomers(long customerId, Long cursor, boolean isRefresh) {
        setLoading(true);

        final SettableFuture<List<DoNetworkUser.CustomerInfo>> future = SettableFuture.create();

        DoNetworkUser.listCustomers(customerId, 10, cursor, isRefresh).then(new PromisedTask.ResultCallback<DoNetworkUser.Result<List<DoNetworkUser.CustomerInfo>>>() {
            @Override
            protected void onDone(DoNetworkUser.Result<List<DoNetworkUser.CustomerInfo>> customerInfoResult) { onResult(customerInfoResult); }

            // nextPage is written before the future completes, so the callback in requestData, and
            // any request it triggers, already sees the new cursor.
            protected void onResult(DoNetworkUser.Result<List<DoNetworkUser.CustomerInfo>> customerInfoResults){

                // -2 marks that there is no further page
                CustomerListFragment.this.nextPage = customerInfoResults.getNext() == null ? -2L : (long) customerInfoResults.getNext();
                future.set(customerInfoResults.getResult());
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                super.onError(error);
                future.setException(new IOException(error));
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                future.setException(new CancellationException());
            }
        });

        return future;
    }

    /**
     * Only a CustomerItem acts on a click, so the header row does nothing. The customer is
     * serialized to JSON with Gson and URL-encoded as UTF-8 under the "CustomerInfo" extra.
     * BACK_TARGET_CLASS is set so a screen reading that extra, as navigateBack here does, can
     * return to CustomerListActivity. It always returns false.
     */
    @Override
    public boolean onItemClick(View view, int position) {

        if(flexibleAdapter.getItem(position) instanceof CustomerItem){
            CustomerItem item = (CustomerItem)flexibleAdapter.getItem(position);
            if ( item!= null && item.getCustomerInfo() != null && HangupFilters.isActivityAlive(getActivity()) ) {
                Intent viewIntent = new Intent(getActivity(), CallingHistoryActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing CallingHistoryActivity in the task is
                // brought forward and the activities above it are cleared, rather than a second
                // copy being stacked.
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    ActivityHelper.putExtra(viewIntent, "CustomerInfo", URLEncoder.encode(new com.google.gson.Gson().toJson(item.getCustomerInfo()), "UTF-8"));
                    viewIntent.putExtra(PfCommon.getContext().getResources().getString(R.string.BACK_TARGET_CLASS), CustomerListActivity.class);
                    getActivity().startActivity(viewIntent);
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java runtime must support, so this branch only
                    // logs.
                    Log.d("CustomerListFragment", "", e);
                }
            }
        }
        return false;
    }

    /**
     * Does nothing when the activity is gone or a dialog is already up. When exitWhileDismissed is
     * true, closing the dialog also runs navigateBack.
     */
    private void showDialog(int titleId, final boolean exitWhileDismissed) {
        if (!HangupFilters.isActivityAlive(getActivity()))
            return;

        if (dialogShowing)
            return;

        dialogShowing = true;
        final AlertDialog dialog = new AlertDialog.StyledBuilder(getActivity())
                .useNoTitleStyle()
                .setPositiveButton(R.string.dialog_Ok, (di, which) -> dismissDialog(di, which))
                .setTitleRes(titleId)
                .create();
        dialog.setOnDismissListener(di -> this.onDialogDismissed(exitWhileDismissed, di));
        dialog.show();
    }

    /**
     * Used as the OK button handler; dismissing the dialog in turn fires the dismiss listener set
     * in showDialog.
     */
    private static void dismissDialog(DialogInterface di, int which) {
        di.dismiss();
    }

    private void onDialogDismissed(boolean exitWhileDismissed, final DialogInterface dialogInterface) {
        // The flag is cleared first so a later failure can show a new dialog even when no
        // navigation follows.
        dialogShowing = false;
        if (exitWhileDismissed)
            navigateBack();
    }

    /**
     * Left empty; items are built in requestData instead.
     */
    @Override
    protected void initData() {

    }

    /**
     * Looks up the avatar and name views once when a row is created, so binding does not search
     * the layout again.
     */
    private class CustomerViewHolder extends FlexibleViewHolder {
        final PfImageView avatarView;
        final TextView nameView;

        CustomerViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            avatarView = (PfImageView)view.findViewById(R.id.customer_avatar);
            nameView = (TextView)view.findViewById(R.id.customer_name_text);
        }
    }

    private class CustomerItem extends AbstractFlexibleItem<CustomerViewHolder> implements IFilterable {
        private final DoNetworkUser.CustomerInfo customerInfo;

        CustomerItem(DoNetworkUser.CustomerInfo customerInfo){
            this.customerInfo = customerInfo;
        }

        @Override
        public boolean equals(Object o) {
            // Two items are equal when their customers have the same id, compared as primitives
            // with ==.
            return (o instanceof CustomerItem &&
                    ((CustomerItem)o).getCustomerInfo().getId() == getCustomerInfo().getId());
        }

        @Override
        public CustomerViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new CustomerViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, CustomerViewHolder holder, int position, List payloads) {
            // Skips binding while the fragment is not visible, so the row keeps whatever it last
            // showed.
            if (!CustomerListFragment.this.isVisible()) {
                return;
            }

            // Uses the avatar URL when there is one and falls back to the placeholder drawable
            // otherwise, so a recycled row never keeps another customer's picture.
            if(getCustomerInfo()!=null && !TextUtils.isEmpty(getCustomerInfo().getUserAccount().getAvatar())) {
                holder.avatarView.setImageURI(Uri.parse(getCustomerInfo().getUserAccount().getAvatar()));
            }
            else{
                holder.avatarView.setImageResource(R.drawable.bc_avatar_mugshot);
            }

            if(getCustomerInfo()!=null && !TextUtils.isEmpty(getCustomerInfo().getUserAccount().getName())) {
                holder.nameView.setText(getCustomerInfo().getUserAccount().getName());
            }
            else{
                // Clears the text so a recycled row does not keep the previous customer's name.
                holder.nameView.setText("");
            }
        }

        public DoNetworkUser.CustomerInfo getCustomerInfo(){
            return this.customerInfo;
        }

        /**
         * Matches when the trimmed name, lowercased in the default locale, contains the constraint
         * exactly as given. For example, a name of " Anna " becomes "anna", which matches "ann"
         * but not "Ann", since the constraint is not lowercased. A customer without a name never
         * matches.
         */
        @Override
        public boolean filter(Serializable constraint) {
            return getCustomerInfo()!=null && !TextUtils.isEmpty(getCustomerInfo().getUserAccount().getName())
                    && getCustomerInfo().getUserAccount().getName().trim().toLowerCase(Locales.getDefaultLocale()).contains(constraint.toString());
        }

        @Override
        public int getLayoutRes() {
            return R.layout.view_item_customer;
        }
    }
}

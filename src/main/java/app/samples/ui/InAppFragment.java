/*
 * Lists the billing manager's products in a RecyclerView, each row showing title, detail, price
 * and a switch reflecting whether the product is valid. Tapping a row, or toggling its switch away
 * from that state, starts the billing helper's purchase flow for a product that is not yet valid;
 * a valid product does nothing. The products list is read once in onCreateView and used by the
 * adapter by position.
 */
package app.samples.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import lib.store.billing.util.IabHelper;
import app.topics.model.DeviceKey;
import app.ui.AppContext;
import app.ui.BillingManager;

import java.util.List;

import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class InAppFragment extends Fragment {
    public RecyclerView recyclerView;
    /**
     * Set in onCreateView before the adapter is attached; the adapter reads it for counts and
     * binding.
     */
    public List<DeviceKey> products;
    public InAppAdapter adapter;


    public InAppFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_in_app, container, false);
        BillingManager billingManager = AppContext.getBilling();
        products = billingManager.getProducts();
        adapter = new InAppAdapter();
        recyclerView = view.findViewById(R.id.in_app_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * Raw adapter type, so holders are cast back to InAppViewHolder on bind.
     */
    public class InAppAdapter extends RecyclerView.Adapter {

        @Override
        public InAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.list_item_in_app, parent, false);
            return new InAppViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            InAppViewHolder inAppViewHolder = (InAppViewHolder) holder;
            DeviceKey product = products.get(position);
            // The holder keeps the bound product so its click and switch handlers act on the
            // current row after recycling.
            inAppViewHolder.product = product;
            inAppViewHolder.titleView.setText(product.label);
            inAppViewHolder.detailView.setText(product.detail);
            // Without the store's details, the price falls back to our own price followed by "$".
            inAppViewHolder.priceView.setText( product.skuDetails == null ?
                    product.price + "$" : product.skuDetails.price);
            boolean isPurchased = product.isValid();
            inAppViewHolder.purchaseSwitch.setChecked(isPurchased);
        }

        @Override
        public int getItemCount() {
            return products.size();
        }

    }

    public class InAppViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public DeviceKey product;
        public TextView titleView;
        public TextView detailView;
        public TextView priceView;
        public Switch purchaseSwitch;

        public InAppViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.in_app_title_text_view);
            detailView = itemView.findViewById(R.id.in_app_detail_text_view);
            priceView = itemView.findViewById(R.id.in_app_price_text_view);
            purchaseSwitch = itemView.findViewById(R.id.in_app_switch);
            // A toggle away from the product's validity is routed to onClick, which sets the switch
            // back, so the switch cannot be flipped by hand. Binding a row sets it to the validity
            // and so starts nothing.
            purchaseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked != product.isValid()) onClick(null);
                }
            });
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Resets the switch first so a tap never leaves it showing a state the product lacks;
            // the listener then sees matching states and does not call back here.
            purchaseSwitch.setChecked(product.isValid());
            if (product.isValid()) return;
            BillingManager billing = AppContext.getBilling();
            DeviceKey available = product;
            Log.d(billing.tag, "Launching purchase flow for " + available.label + ".");
            try {
                if (billing.helper != null) {
                    // Starts setup if it is not done, then launches the flow in the same call.
                    if (!billing.helper.setupDone) {
                        billing.startSetup();
                    }
                    // AppContext.context is cast to Activity, so it must hold an activity when a
                    // row is tapped.
                    Activity host = (Activity) AppContext.context;
                    // 10001 is the request code passed with the flow; its result goes to the
                    // billing manager's purchase listener.
                    billing.helper.launchPurchaseFlow(host, available.salt, 10001,
                            billing.purchaseListener, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                }
            } catch (IabHelper.AsyncInProgressException e) {
                Log.e(billing.tag, "Error launching purchase flow. Another async operation in progress.");
                billing.handlePurchaseError();
            }

        }

    }
}

/*
 * Concrete binding for the user-purchase cell. The constructor maps seven view slots, passes six
 * text views to the base class in parameter order, keeps the root layout itself and starts with a
 * full rebind. setPurchase stores the purchase, sets dirty bit 0x1 and requests a rebind.
 * executeBindings then formats the purchase's creation time into the date view and passes the
 * redeemed event id to a helper that fills the stream-name view.
 */
package com.cyvotor.eventphotos.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cyvotor.eventphotos.BR;
import com.cyvotor.eventphotos.R;

public class CellUserPurchaseBindingImpl extends CellUserPurchaseBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Slots 3 to 6 are resolved by id. Slots 0 to 2, the root, the date view and the
        // stream-name view, are left for mapBindings.
        sViewsWithIds.put(R.id.textView26, 3);
        sViewsWithIds.put(R.id.textView27, 4);
        sViewsWithIds.put(R.id.textView24, 5);
        sViewsWithIds.put(R.id.amountTextView, 6);
    }
    /**
     * The root layout is held here because the base class keeps no reference to it.
     */
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    private long mDirtyFlags = -1L;

    public CellUserPurchaseBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 7 is the length of the bindings array, indexed 0 to 6.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private CellUserPurchaseBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The array order is not the parameter order: amount is slot 6, date 1, stream name 2,
        // textView24 5, textView26 3, textView27 4. Any change to the slot numbers must keep these
        // casts in step.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            );
        this.dateTextView.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.streamNameTextView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the full-rebind bit. Together with the purchase bit 0x1 it makes the 0x3
                // mask that executeBindings tests.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Only BR.purchase is accepted. Any other id returns false.
        boolean variableSet = true;
        if (BR.purchase == variableId) {
            setPurchase((com.cyvotor.eventphotos.models.EventUserPurchase) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setPurchase(@Nullable com.cyvotor.eventphotos.models.EventUserPurchase Purchase) {
        this.mPurchase = Purchase;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // The id here must match the one setVariable routes to setPurchase.
        notifyPropertyChanged(BR.purchase);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.cyvotor.eventphotos.models.EventUserPurchase purchase = mPurchase;
        // These defaults stay in place when the purchase is null: 0 for the time and null for the
        // event id.
        long purchaseCreatedAt = 0;
        java.lang.String stringPurchaseCreatedAt = null;
        java.lang.String purchaseRedeemedEventId = null;

        // After setPurchase the flags are 0x1, and 0x1 & 0x3 is nonzero. stringFromEventDate is
        // called even for a null purchase, and in that case receives 0.
        if ((dirtyFlags & 0x3L) != 0) {

                if (purchase != null) {
                    // read purchase.createdAt
                    purchaseCreatedAt = purchase.getCreatedAt();
                    // read purchase.redeemedEventId
                    purchaseRedeemedEventId = purchase.getRedeemedEventId();
                }


                // read DateTimeHelper.INSTANCE.stringFromEventDate(purchase.createdAt)
                stringPurchaseCreatedAt = com.cyvotor.eventphotos.helpers.DateTimeHelper.INSTANCE.stringFromEventDate(purchaseCreatedAt);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.dateTextView, stringPurchaseCreatedAt);
            // Receives the stream-name view together with the raw event id, which may be null, and
            // sets the text from that id.
            com.cyvotor.eventphotos.helpers.DataBinderHelper.getEventNameFromID(this.streamNameTextView,
                purchaseRedeemedEventId);
        }
    }
}
